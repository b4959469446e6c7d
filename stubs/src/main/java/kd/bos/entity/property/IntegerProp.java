// Stand-in for the host platform: an integer field with its data scope and maximum.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class IntegerProp extends FieldProp {
    private String dataScope;
    private BigDecimal max;

    public IntegerProp(String name) {
        super(name, Integer.class);
        setDefValue(0);
    }

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public BigDecimal getMax() {
        return max;
    }

    public void setMax(BigDecimal max) {
        this.max = max;
    }
}
