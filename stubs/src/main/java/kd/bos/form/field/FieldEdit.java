// Stand-in for the host platform: the editor of a field; its property comes from the view's model.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public FieldEdit() {
    }

    public FieldEdit(String key) {
        super(key);
    }

    public String getFieldKey() {
        return key;
    }

    public IDataEntityProperty getProperty() {
        return view.getModel().getDataEntityType().findProperty(key);
    }
}
