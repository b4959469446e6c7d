// Stand-in for the host platform: a field holding a String value.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name, String.class);
    }
}
