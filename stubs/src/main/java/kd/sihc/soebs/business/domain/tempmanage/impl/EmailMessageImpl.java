// Stand-in for another application's parser of e-mail messages: the body is HTML, values are escaped.
package kd.sihc.soebs.business.domain.tempmanage.impl;

public class EmailMessageImpl extends OtherMessageImpl {
    @Override
    protected String text(Object value) {
        return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
