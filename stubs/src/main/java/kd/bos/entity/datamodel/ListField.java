// Stand-in for the host platform: a field shown in a list (key, field name, property).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The one-argument constructor copies the name into all three name fields; only fieldName has a
 * getter.
 */
public class ListField {
    private String listFieldKey;
    private String fieldName;
    private String key;
    private IDataEntityProperty fieldProp;

    public ListField() {
    }

    public ListField(String fieldName) {
        this.listFieldKey = fieldName;
        this.fieldName = fieldName;
        this.key = fieldName;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setFieldProp(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }
}
