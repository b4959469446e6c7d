// Stand-in for the host platform: a field holding a Boolean value.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp(String name) {
        super(name, Boolean.class);
        setDefValue(false);
    }
}
