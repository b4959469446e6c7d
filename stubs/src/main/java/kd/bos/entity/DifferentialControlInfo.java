// Stand-in for the host platform: a field's control settings that a bill type changes from its layout.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class DifferentialControlInfo {
    private String fieldKey;
    private String fieldId;
    private String entityFieldKey;
    private Boolean mustInput;
    private String defaultValue;
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> lock = new HashMap<>();

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setEntityFieldKey(String entityFieldKey) {
        this.entityFieldKey = entityFieldKey;
    }

    public Boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Map<String, Boolean> getLock() {
        return lock;
    }

    public void addVisible(String status, boolean value) {
        visible.put(status, value);
    }

    public void addLock(String status, boolean value) {
        lock.put(status, value);
    }

    public boolean isVisible(String status) {
        return Boolean.TRUE.equals(visible.get(status));
    }

    public boolean isLock(String status) {
        return Boolean.TRUE.equals(lock.get(status));
    }
}
