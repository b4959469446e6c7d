// Stand-in for the host platform: a field's control settings in a layout: visible and locked per status, must-input, default value kinds.
package kd.bos.entity;

import java.util.HashSet;
import java.util.Set;

public class BillTypeControlInfo {
    private String fieldKey;
    private String fieldId;
    private String entityFieldKey;
    private String fieldName;
    private String fieldType;
    private boolean mustInput;
    private int mustInputType;
    private int defValueType;
    private final Set<String> visible = new HashSet<>();
    private final Set<String> lock = new HashSet<>();

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getEntityFieldKey() {
        return entityFieldKey;
    }

    public void setEntityFieldKey(String entityFieldKey) {
        this.entityFieldKey = entityFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public int getMustInputType() {
        return mustInputType;
    }

    public void setMustInputType(int mustInputType) {
        this.mustInputType = mustInputType;
    }

    public int getDefValueType() {
        return defValueType;
    }

    public void setDefValueType(int defValueType) {
        this.defValueType = defValueType;
    }

    public boolean isVisible(String status) {
        return visible.contains(status);
    }

    public Set<String> getVisibleStatus() {
        return visible;
    }

    public boolean isLock(String status) {
        return lock.contains(status);
    }

    public Set<String> getLockStatus() {
        return lock;
    }
}
