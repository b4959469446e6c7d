// Stand-in for the host platform: a field holding a Long value.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
    }

    public LongProp(String name) {
        super(name, Long.class);
    }
}
