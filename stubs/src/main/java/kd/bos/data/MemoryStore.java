// Stand-in for the host platform: the one in-memory store of entities, per entity number, that the data helpers read and write.
package kd.bos.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class MemoryStore {
    private static final Map<String, Map<Object, DynamicObject>> ENTITIES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private static Map<Object, DynamicObject> table(String entityName) {
        return ENTITIES.computeIfAbsent(entityName.toLowerCase(), k -> new LinkedHashMap<>());
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Stores the entity under its primary key, giving it a new one when it has none. */
    public static DynamicObject save(DynamicObject entity) {
        Object pk = entity.getPkValue();
        if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number)pk).longValue() == 0)) {
            entity.setPkValue(newId());
            pk = entity.getPkValue();
        }
        entity.setFromDatabase(true);
        synchronized (ENTITIES) {
            table(entity.getDynamicObjectType().getName()).put(key(pk), entity);
        }
        return entity;
    }

    public static List<DynamicObject> query(String entityName, QFilter... filters) {
        List<DynamicObject> rows = new ArrayList<>();
        synchronized (ENTITIES) {
            for (DynamicObject entity : table(entityName).values()) {
                if (QFilter.testAll(filters, entity)) {
                    rows.add(entity);
                }
            }
        }
        return rows;
    }

    public static DynamicObject get(String entityName, Object pk) {
        synchronized (ENTITIES) {
            return table(entityName).get(key(pk));
        }
    }

    public static boolean delete(String entityName, Object pk) {
        synchronized (ENTITIES) {
            return table(entityName).remove(key(pk)) != null;
        }
    }

    public static void clear() {
        synchronized (ENTITIES) {
            ENTITIES.clear();
        }
    }

    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number)pk).longValue();
        }
        if (pk instanceof String && ((String)pk).matches("-?\\d{1,18}")) {
            return Long.parseLong((String)pk);
        }
        return pk;
    }
}
