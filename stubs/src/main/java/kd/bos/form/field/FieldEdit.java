// Stand-in for the host platform: the editor of a field; its property comes from the view's model.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String entryKey;

    public FieldEdit() {
    }

    public FieldEdit(String key) {
        super(key);
    }

    private String displayName;

    /** The editor's caption, as the layout gives it. */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFieldKey() {
        return key;
    }

    /** The entry the field belongs to (as set, or else its property's), or null for a header field. */
    public String getEntryKey() {
        if (entryKey != null) {
            return entryKey;
        }
        IDataEntityProperty property = getProperty();
        kd.bos.dataentity.metadata.IDataEntityType parent = property == null ? null : property.getParent();
        return parent == null || parent == view.getModel().getDataEntityType() ? null : parent.getName();
    }

    public IDataEntityProperty getProperty() {
        return view.getModel().getDataEntityType().findProperty(key);
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    /** Shows or hides this field's editor (the first argument names the policy; "" for none). */
    public void setVisible(String policy, boolean visible) {
        view.setVisible(visible, key);
    }

    /** Enables or disables this field's editor on one row (-1: every row). */
    public void setEnable(String policy, boolean enable, int row) {
        if (row < 0) {
            view.setEnable(enable, key);
        } else {
            view.setEnable(enable, row, key);
        }
    }
}
