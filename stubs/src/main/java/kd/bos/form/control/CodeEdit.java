// Stand-in for the host platform's code editor control: its text is sent to the browser.
package kd.bos.form.control;

public class CodeEdit extends Control {
    public void setText(String text) {
        client("setText", text);
    }
}
