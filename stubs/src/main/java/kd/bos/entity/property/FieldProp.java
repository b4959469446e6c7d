// Stand-in for the host platform: a field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    private boolean multiFillable;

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

    public boolean isMultiFillable() {
        return multiFillable;
    }

    public void setMultiFillable(boolean multiFillable) {
        this.multiFillable = multiFillable;
    }
}
