// Host stand-in: a list form; it shows the stored rows of its entity.
package host;

import kd.bos.form.FormShowParameter;

public class ListView extends FormView {
    public ListView(FormShowParameter parameter, Meta meta, FormView parent) {
        super(parameter, meta, parent);
    }
}
