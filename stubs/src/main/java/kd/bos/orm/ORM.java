// Stand-in for the host platform: the data access object over the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.data.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** Whole entities of the store meeting the filters. */
    public kd.bos.dataentity.entity.DynamicObjectCollection query(String entityName, QFilter[] filters) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = MemoryStore.query(entityName, filters);
        return new kd.bos.dataentity.entity.DynamicObjectCollection(rows.isEmpty() ? null : rows.get(0).getDynamicObjectType(), null, rows);
    }

    public boolean exists(String entityName, Object pk) {
        return pk != null && MemoryStore.get(entityName, pk) != null;
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.query(entityName, filters).isEmpty();
    }

    /** Rows of the selected fields; with a distinct marker equal rows come once. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
            int top, WithDistinctable distinct) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBy, top, distinct != null);
    }

    public kd.bos.dataentity.entity.DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, filters);
    }
}
