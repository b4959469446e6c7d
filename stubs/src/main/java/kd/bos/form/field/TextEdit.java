// Stand-in for the host platform: a text editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    public TextEdit() {
    }
}
