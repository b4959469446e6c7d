// Stand-in for the host platform: runs a list query on the entity's own data (the in-memory store), ordered and paged.
package kd.bos.list.query.impl;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class SqlQuery implements IQuery {
    private QueryResult queryResult;

    public DynamicObjectCollection getData(QueryBuilder builder) {
        DynamicObjectCollection all = QueryServiceHelper.query(builder.getEntityName(), builder.getSelectFields(),
                builder.getFilters(), builder.getOrderBys());
        int start = Math.min(builder.getStart(), all.size());
        int end = Math.min(all.size(), start + builder.getLimit());
        DynamicObjectCollection rows = new DynamicObjectCollection(all.getDynamicObjectType(), null, all.subList(start, end));
        queryResult = new QueryResult(rows);
        return rows;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }
}
