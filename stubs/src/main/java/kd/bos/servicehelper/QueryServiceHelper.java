// Stand-in for the host platform: flat queries over the in-memory store; each row holds the selected fields (dotted paths resolved, "x as y" aliases kept).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

/**
 * Filters, sorts and cuts to the top rows of the in-memory store in Java, where the platform's
 * helper sends such queries to the database through its ORM.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = MemoryStore.query(entityName, filters);
        sort(rows, orderBy);
        List<String[]> fields = new ArrayList<>();
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(new String[] {parts[0], parts.length > 1 ? parts[1] : parts[0]});
                type.addProperty(new DynamicSimpleProperty(parts.length > 1 ? parts[1] : parts[0], Object.class, null));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (DynamicObject row : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject flat = new DynamicObject(type);
            for (String[] field : fields) {
                flat.set(field[1], value(row, field[0]));
            }
            result.add(flat);
        }
        return result;
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1, false);
    }

    /** The flat rows as a data set (distinct: equal rows once). */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top, boolean distinct) {
        java.util.List<java.util.Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : query(entityName, selectFields, filters, orderBy, top)) {
            java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
            for (kd.bos.dataentity.metadata.IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
                values.put(property.getName(), row.get(property.getName()));
            }
            if (!distinct || !rows.contains(values)) {
                rows.add(values);
            }
        }
        return new kd.bos.algo.RowsDataSet(rows);
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryStore.get(entityName, pk) != null;
    }

    /** The first value a dotted path reaches from a row. */
    static Object value(DynamicObject row, String path) {
        List<Object> found = new ArrayList<>();
        QFilter.resolve(row, path.split("\\."), 0, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Sorts by "field [asc|desc], ..." as the query's order-by. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = Comparator.comparing(row -> (Comparable)comparable(value(row, words[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    private static Object comparable(Object value) {
        if (value instanceof Number) {
            return new java.math.BigDecimal(value.toString());
        }
        return value instanceof Comparable ? value : value == null ? null : value.toString();
    }
}
