// Stand-in for the host platform: a field holding a BigDecimal value.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class);
    }
}
