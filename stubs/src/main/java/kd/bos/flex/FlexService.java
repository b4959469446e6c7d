// Stand-in for the host platform: saves flex data in the in-memory store; a combination already stored keeps its id.
package kd.bos.flex;

import java.util.List;
import java.util.Objects;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;

public class FlexService {
    public static void batchSaveFlexData(MainEntityType flexEntityType, List<FlexEntireData> flexDatas) {
        for (FlexEntireData flexData : flexDatas) {
            DynamicObject data = flexData.getFlexData();
            DynamicObject stored = MemoryStore.query(flexEntityType.getName()).stream()
                    .filter(row -> sameValues(flexEntityType, row, data)).findFirst().orElse(null);
            if (stored == null) {
                stored = MemoryStore.save(data);
            }
            flexData.setId(((Number)stored.getPkValue()).longValue());
        }
    }

    private static boolean sameValues(MainEntityType type, DynamicObject a, DynamicObject b) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (!"id".equals(property.getName()) && !Objects.equals(a.get(property), b.get(property))) {
                return false;
            }
        }
        return true;
    }
}
