// Stand-in for another application's form plug-in base of its dialogs: the host's form plug-in.
package kd.sihc.soebs.business.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class SoeAbstractFormPlugin extends AbstractFormPlugin {
}
