// Stand-in for the host platform: a field holding a String value.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
    }

    public TextProp(String name) {
        super(name, String.class);
    }
}
