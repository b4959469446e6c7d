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

    public String getFieldKey() {
        return key;
    }

    public IDataEntityProperty getProperty() {
        return view.getModel().getDataEntityType().findProperty(key);
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    /** Enables or disables this editor's cell on one row of its entry. */
    public void setEnable(String privilegeType, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }
}
