// Stand-in for the host platform's field editor.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        client("setMustInput", mustInput);
    }

    /** the operations of the form check that a must-input field has a value */
    public boolean isMustInput() {
        return mustInput;
    }

    public String getFieldKey() {
        return key;
    }
}
