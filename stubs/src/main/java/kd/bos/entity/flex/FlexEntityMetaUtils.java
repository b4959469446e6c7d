// Stand-in for the host platform: the dimensions of each flex type (filled by a test or example), and the flex entity type of a flex field built (and cached) from the bos_flexproperty rows of the store.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

/**
 * Keeps two static maps: flex dimensions registered per type id, and flex entity types built from
 * bos_flexproperty store rows and cached under a key made of form, edit key, type id and property
 * ids.
 */
public class FlexEntityMetaUtils {
    private static final Map<String, FlexEntityType> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, List<FlexProperty>> FLEX_PROPERTIES = new ConcurrentHashMap<>();

    public static List<FlexProperty> getFlexProperties(String flexTypeId) {
        // An unknown type id yields a new empty list that is not stored, so adding to it changes
        // nothing.
        return FLEX_PROPERTIES.getOrDefault(flexTypeId, new ArrayList<>());
    }

    public static void putFlexProperties(String flexTypeId, List<FlexProperty> properties) {
        FLEX_PROPERTIES.put(flexTypeId, properties);
    }

    public static void clearFlexEntityMeta() {
        // Empties only the built types; registered dimensions stay.
        CACHE.clear();
    }

    /**
     * Fields are named "$$<flexEditKey>__<flexfield>": text for a manual value, a base data reference plus its
     * "_id" long otherwise.
     */
    public static FlexEntityType getBasedataPropFlexEntityType(String formId, String flexEditKey, int flexTypeId,
            List<Long> propertyIds) {
        String cacheKey = formId + "|" + flexEditKey + "|" + flexTypeId + "|" + propertyIds;
        return CACHE.computeIfAbsent(cacheKey, k -> {
            FlexEntityType type = new FlexEntityType("bos_flex_" + flexTypeId);
            for (Long id : propertyIds) {
                DynamicObject row = MemoryStore.get("bos_flexproperty", id);
                if (row == null) {
                    continue;
                }
                FlexProperty property = toFlexProperty(row);
                type.getFlexProperties().add(property);
                String key = "$$" + flexEditKey + "__" + property.getFlexField();
                if ("3".equals(property.getValueType())) {
                    type.addProperty(new TextProp(key));
                } else {
                    String source = "2".equals(property.getValueType()) ? "bos_assistantdata_detail" : property.getValueSource();
                    type.addProperty(new BasedataProp(key, EntityMetadataCache.getDataEntityType(source)));
                    type.addProperty(new LongProp(key + "_id"));
                }
            }
            return type;
        });
    }

    private static FlexProperty toFlexProperty(DynamicObject row) {
        FlexProperty property = new FlexProperty();
        property.setFlexField(row.getString("flexfield"));
        property.setName(new LocaleString(row.getString("name")));
        property.setValueType(row.getString("valuetype"));
        Object source = row.get("valuesource");
        property.setValueSource(source instanceof DynamicObject ? ((DynamicObject)source).getString("number")
                : (String)source);
        property.setAssistantType(row.containsProperty("assistanttype") ? row.getString("assistanttype") : null);
        property.setDispProps(row.containsProperty("disprops") ? row.getString("disprops") : null);
        property.setDataType(row.getString("manuallydatatype"));
        Object orgFunc = row.containsProperty("orgfunc") ? row.get("orgfunc") : null;
        if (orgFunc instanceof DynamicObject) {
            property.setOrgFunc(((DynamicObject)orgFunc).getLong("id"));
            property.setOrgFuncNumber(((DynamicObject)orgFunc).getString("number"));
        }
        return property;
    }
}
