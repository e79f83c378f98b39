// Stand-in for the host platform's field editor.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        client("setMustInput", mustInput);
    }

    public String getFieldKey() {
        return key;
    }
}
