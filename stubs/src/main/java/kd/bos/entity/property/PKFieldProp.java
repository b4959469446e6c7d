// Stand-in for the host platform: the primary-key field of an entity; a new entity's key is 0; a key is empty when null, blank or 0.
package kd.bos.entity.property;

import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.entity.validate.IValueComparator;

public class PKFieldProp extends LongProp implements IValidatorHanlder {
    public PKFieldProp(String name) {
        super(name);
        setDefValue(0L);
    }

    public IValueComparator getValueComparator() {
        return value -> value == null || "".equals(value.toString().trim())
                || (value instanceof Number && ((Number)value).longValue() == 0);
    }
}
