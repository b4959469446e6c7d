// Stand-in for the host platform: a field holding a String value.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp() {
    }

    private final java.util.Map<String, String> items = new java.util.LinkedHashMap<>();

    public ComboProp(String name) {
        super(name, String.class);
    }

    /** Builder helper: an item of the combo, its stored value and caption. */
    public ComboProp item(String value, String caption) {
        items.put(value, caption);
        return this;
    }

    /** The caption of the item with this value, or null. */
    public String getItemByName(String value) {
        return items.get(value);
    }
}
