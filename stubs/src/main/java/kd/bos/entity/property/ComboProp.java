// Stand-in for the host platform: a field holding a String value.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    private final java.util.List<kd.bos.entity.ValueMapItem> comboItems = new java.util.ArrayList<>();

    public ComboProp(String name) {
        super(name, String.class);
    }

    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The caption of the item with this value, or null. */
    public String getItemByName(String value) {
        for (kd.bos.entity.ValueMapItem item : comboItems) {
            if (item.getValue() != null && item.getValue().equals(value)) {
                return item.getName() == null ? null : item.getName().toString();
            }
        }
        return null;
    }
}
