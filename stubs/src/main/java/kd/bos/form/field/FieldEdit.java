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

    /** The entry the field belongs to, or null for a header field. */
    public String getEntryKey() {
        IDataEntityProperty property = getProperty();
        kd.bos.dataentity.metadata.IDataEntityType parent = property == null ? null : property.getParent();
        return parent == null || parent == view.getModel().getDataEntityType() ? null : parent.getName();
    }

    public IDataEntityProperty getProperty() {
        return view.getModel().getDataEntityType().findProperty(key);
    }
}
