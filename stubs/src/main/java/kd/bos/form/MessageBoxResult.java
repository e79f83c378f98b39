// Stand-in for the host platform's message box answers.
package kd.bos.form;

public enum MessageBoxResult {
    None, Yes, No, Cancel;

    public int getValue() {
        return ordinal();
    }
}
