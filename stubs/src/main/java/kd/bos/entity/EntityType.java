// Stand-in for the host platform: an entity type built in code; it starts with its primary key "id", and a property added under an existing name replaces it.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.PKFieldProp;

public class EntityType extends DynamicObjectType {
    private String appId;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
        addProperty(new PKFieldProp("id"));
    }

    @Override
    public <T extends IDataEntityProperty> T addProperty(T property) {
        IDataEntityProperty old = getProperties().get(property.getName());
        if (old != null) {
            getProperties().remove(old);
            // later properties keep their slots: rebuild the ordinals from the list
            java.util.List<IDataEntityProperty> rest = new java.util.ArrayList<>(getProperties());
            getProperties().clear();
            rest.forEach(super::addProperty);
        }
        return super.addProperty(property);
    }

    /** This type and every entry and sub-entry type below it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collect(this, entities);
        return entities;
    }

    private static void collect(EntityType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty)property).getItemType() instanceof EntityType) {
                collect((EntityType)((DynamicCollectionProperty)property).getItemType(), entities);
            }
        }
    }

    /** Every field of this type and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (!(property instanceof DynamicCollectionProperty)) {
                    fields.putIfAbsent(property.getName(), property);
                }
            }
        }
        return fields;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
