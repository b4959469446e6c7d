// Stand-in for the host platform: the sum of one list field over all rows of the query.
package kd.bos.entity.list;

import java.math.BigDecimal;

public class SummaryResult {
    private final String fieldName;
    private final BigDecimal sumValue;

    public SummaryResult(String fieldName, BigDecimal sumValue) {
        this.fieldName = fieldName;
        this.sumValue = sumValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public BigDecimal getSumValue() {
        return sumValue;
    }
}
