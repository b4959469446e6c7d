// Stand-in for the host platform: a field of an entity's designer metadata; its client metadata is its key, name and must-input flag.
package kd.bos.metadata.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Field<T> extends kd.bos.metadata.entity.commonfield.Field<T> {
    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Map<String, Object> createEditor() {
        Map<String, Object> editor = new LinkedHashMap<>();
        editor.put("type", getClass().getSimpleName());
        editor.put("mi", mustInput);
        return editor;
    }
}
