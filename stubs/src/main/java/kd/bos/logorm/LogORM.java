// Stand-in for the host platform: the log store's query API over the in-memory store, rows in stored order or sorted by an order-by; it refuses a field the log entity lacks (BosErrorCode.logorm) and a window past 10000 rows (BosErrorCode.logormWarn).
package kd.bos.logorm;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LogORM {
    private static final int MAX_RESULT_WINDOW = 10000;

    public static LogORM create() {
        return new LogORM();
    }

    /** Flat rows of the selected fields, rows start to start+limit of those meeting the filters, in stored order. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int limit, int start) {
        return query(entityName, selectFields, filters, null, limit, start);
    }

    /** The same, the rows sorted first by the order-by ("field [asc|desc], ..."; none: stored order). */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int limit, int start) {
        if (start + limit > MAX_RESULT_WINDOW) {
            throw new KDException(BosErrorCode.logormWarn, "Result window is too large: " + (start + limit) + " > " + MAX_RESULT_WINDOW);
        }
        check(entityName, selectFields.split(","));
        checkFilters(entityName, filters);
        DynamicObjectCollection all = QueryServiceHelper.query(entityName, selectFields, filters, orderBy);
        int end = Math.min(all.size(), start + limit);
        return new DynamicObjectCollection(all.getDynamicObjectType(), null, start >= end ? java.util.Collections.emptyList() : all.subList(start, end));
    }

    public long count(String entityName, QFilter[] filters) {
        checkFilters(entityName, filters);
        return MemoryStore.query(entityName, filters).size();
    }

    private static void checkFilters(String entityName, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    check(entityName, new String[] {filter.getProperty()});
                }
            }
        }
    }

    /** A log entity known to the metadata must have every field named. */
    private static void check(String entityName, String[] fields) {
        if (!EntityMetadataCache.contains(entityName)) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        for (String field : fields) {
            String name = field.trim().split("\\.")[0];
            if (!name.isEmpty() && !"1".equals(name) && type.findProperty(name) == null) {
                throw new KDException(BosErrorCode.logorm, "No field " + name + " in log entity " + entityName);
            }
        }
    }
}
