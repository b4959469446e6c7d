// Stand-in for the host platform: runs a list query on the log store (LogORM), sorted by the builder's order-by.
package kd.bos.list.query.impl;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.logorm.LogORM;

public class ESQuery implements IQuery {
    private QueryResult queryResult;

    public DynamicObjectCollection getData(QueryBuilder builder) {
        DynamicObjectCollection rows = LogORM.create().query(builder.getEntityName(), builder.getSelectFields(),
                builder.getFilters(), builder.getOrderBys(), builder.getLimit(), builder.getStart());
        queryResult = new QueryResult(rows);
        return rows;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }
}
