// Stand-in for the host platform: builds a list's QueryBuilder from its data provider: entity, list fields (and id), filters, order, window.
package kd.bos.mvc.list;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;

public class QueryBuilderFactory {
    public static QueryBuilder createQueryBuilder(IListDataProvider provider, int start, int limit, boolean selectPkOnly,
            boolean withFilters, boolean defaultOrder) {
        QueryBuilder builder = new QueryBuilder();
        builder.setEntityName(provider.getEntityType().getName());
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        if (!selectPkOnly) {
            for (ListField field : provider.getListFields()) {
                fields.add(field.getFieldName());
            }
        }
        builder.setSelectFields(String.join(",", fields));
        if (withFilters && provider.getQFilters() != null) {
            builder.setFilters(provider.getQFilters().toArray(new QFilter[0]));
        }
        builder.setOrderBys(provider.getOrderByExpr());
        builder.setStart(start);
        builder.setLimit(limit);
        return builder;
    }
}
