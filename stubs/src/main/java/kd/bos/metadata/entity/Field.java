// Stand-in for the host platform: a field of an entity's designer metadata; its client metadata is its key, name and must-input flag; the flag may be changed (must-input type 1) unless set to 0.
package kd.bos.metadata.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Field<T> extends kd.bos.metadata.entity.commonfield.Field<T> {
    private boolean mustInput;
    private int defValueType = 1;
    private int mustInputType = 1;

    /** 0: no default value, 1: typed in, 2: chosen in the default value editor. */
    public int getDefValueType() {
        return defValueType;
    }

    public void setDefValueType(int defValueType) {
        this.defValueType = defValueType;
    }

    /** 0: must-input can't be changed, 1: it can. */
    public int getMustInputType() {
        return mustInputType;
    }

    public void setMustInputType(int mustInputType) {
        this.mustInputType = mustInputType;
    }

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
