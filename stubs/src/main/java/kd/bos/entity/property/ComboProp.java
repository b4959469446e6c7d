// Stand-in for the host platform: a field holding a String value.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    private final java.util.List<kd.bos.entity.ValueMapItem> comboItems = new java.util.ArrayList<>();

    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name, String.class);
    }

    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        return comboItems;
    }
}
