// Stand-in for the host platform's before-open event of a form.
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private String cancelMessage;

    public PreOpenFormEventArgs(Object view) {
        super(view);
    }

    public FormShowParameter getFormShowParameter() {
        return ((kd.bos.form.IFormView) getSource()).getFormShowParameter();
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
