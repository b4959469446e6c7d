// Stand-in for the host platform: counts the rows a list query's filters select.
package kd.bos.list.query.impl;

import kd.bos.data.MemoryStore;
import kd.bos.entity.list.QueryBuilder;

public class CountQuery {
    public static int getCount(QueryBuilder builder) {
        return MemoryStore.query(builder.getEntityName(), builder.getFilters()).size();
    }
}
