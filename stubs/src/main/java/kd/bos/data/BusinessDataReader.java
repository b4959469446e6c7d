// Stand-in for the host platform: reads stored entities from the in-memory store.
package kd.bos.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    /**
     * This stub ignores selectProperties and returns the whole stored entity, whereas the platform
     * loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return MemoryStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return MemoryStore.get(type.getName(), pk);
    }

    /** The stored entities of the given keys (missing keys are left out), by key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = pk == null ? null : MemoryStore.get(type.getName(), pk);
            if (row != null) {
                map.put(row.getPkValue(), row);
            }
        }
        return map;
    }

    /**
     * This stub ignores loadReferenceData and behaves exactly like the two-argument form.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        return loadFromCache(pks, type);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
        List<DynamicObject> rows = new ArrayList<>(loadFromCache(pks, type).values());
        return rows.toArray(new DynamicObject[0]);
    }
}
