// Stand-in for the host platform: reads stored entities from the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return MemoryStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return MemoryStore.get(type.getName(), pk);
    }
}
