// Stand-in for the host platform: a code editor that holds its text (the user's input or what the plug-in shows).
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public CodeEdit(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
