// Stand-in for the host platform's rich text editor: its text is kept and sent to the browser.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        client("setText", text);
    }
}
