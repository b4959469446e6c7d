// Stand-in for the host platform: turns a data entity into a map of its property values (entries as lists of maps, references only when asked).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;
    private boolean serializeComplexProperty = true;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setSerializeComplexProperty(boolean serializeComplexProperty) {
        this.serializeComplexProperty = serializeComplexProperty;
    }

    public Map<String, Object> serializeToMap(DynamicObject entity, Object option) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : entity.getDataEntityType().getProperties()) {
            Object value = entity.get(property);
            if (property instanceof IComplexProperty) {
                if (serializeComplexProperty && value instanceof DynamicObject) {
                    map.put(property.getName(), serializeToMap((DynamicObject)value, option));
                }
            } else if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection)value) {
                    rows.add(serializeToMap(row, option));
                }
                map.put(property.getName(), rows);
            } else if (value != null || binder.isSerializeDefaultValue()) {
                map.put(property.getName(), value);
            }
        }
        return map;
    }
}
