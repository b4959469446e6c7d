// Stand-in for the host platform: a field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private boolean mustInput;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> type) {
        super(name, type, null);
    }

    /** Builder helper: the caption shown for this field. */
    public FieldProp caption(String caption) {
        setDisplayName(new LocaleString(caption));
        return this;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
