// Stand-in for the host platform: the primary-key field of an entity.
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
    public PKFieldProp() {
    }

    public PKFieldProp(String name) {
        super(name);
    }
}
