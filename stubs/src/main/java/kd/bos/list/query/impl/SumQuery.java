// Stand-in for the host platform: sums each numeric selected field over all rows a list query's filters select.
package kd.bos.list.query.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class SumQuery {
    public static List<SummaryResult> getSummaryResults(QueryBuilder builder) {
        List<SummaryResult> results = new ArrayList<>();
        List<DynamicObject> rows = QueryServiceHelper.query(builder.getEntityName(), builder.getSelectFields(), builder.getFilters());
        for (String field : builder.getSelectFields().split(",")) {
            String name = field.trim();
            if ("id".equalsIgnoreCase(name)) {
                continue;
            }
            BigDecimal sum = null;
            for (DynamicObject row : rows) {
                Object value = row.get(name);
                if (value instanceof Number) {
                    sum = (sum == null ? BigDecimal.ZERO : sum).add(new BigDecimal(value.toString()));
                }
            }
            if (sum != null) {
                results.add(new SummaryResult(name, sum));
            }
        }
        return results;
    }
}
