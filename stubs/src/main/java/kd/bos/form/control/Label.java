// Stand-in for the host platform's label: its text is sent to the browser.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        client("setText", text);
    }

    public String getText() {
        return text;
    }
}
