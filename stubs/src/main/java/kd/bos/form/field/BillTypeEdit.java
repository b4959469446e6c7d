// Stand-in for the host platform: the editor of a bill-type field.
package kd.bos.form.field;

public class BillTypeEdit extends FieldEdit {
    public BillTypeEdit(String key) {
        super(key);
    }
}
