// Stand-in for the host platform: creates the list query service (the query over the in-memory store).
package kd.bos.list.query;

import kd.bos.entity.list.IQuery;
import kd.bos.list.query.impl.SqlQuery;

public class QueryFactory {
    public static IQuery createQuery() {
        return new SqlQuery();
    }
}
