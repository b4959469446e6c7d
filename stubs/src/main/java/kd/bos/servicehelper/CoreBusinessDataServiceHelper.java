// Stand-in for the host platform: loads one stored entity by key from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;

public class CoreBusinessDataServiceHelper {
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return MemoryStore.get(entityName, pk);
    }
}
