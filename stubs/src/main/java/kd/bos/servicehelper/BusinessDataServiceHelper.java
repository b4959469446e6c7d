// Stand-in for the host platform: loads whole entities from the in-memory store (select fields are not trimmed); objects of annotated Java classes are saved to and loaded from their tables.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return MemoryStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = MemoryStore.query(entityName, filters);
        QueryServiceHelper.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return MemoryStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * No cache sits in front here: each call reads the in-memory store afresh, unlike the host,
     * which serves these loads from its data cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (DynamicObject row : MemoryStore.query(entityName, filters)) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new HashMap<>();
        for (Object pk : pks) {
            DynamicObject row = MemoryStore.get(entityName, pk);
            if (row != null) {
                map.put(pk, row);
            }
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** Objects of an annotated class saved to its tables; keys returned. */
    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, Object[] entities) {
        return ((kd.bos.dataentity.metadata.clr.DataEntityType)type).save(entities);
    }

    /** Objects of an annotated class loaded from its tables by key. */
    public static Object[] load(Object[] pks, kd.bos.dataentity.metadata.IDataEntityType type) {
        return ((kd.bos.dataentity.metadata.clr.DataEntityType)type).load(pks);
    }
}
