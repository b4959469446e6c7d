// Stand-in for the host platform: the entity type of an annotated Java class (one per class).
package kd.bos.dataentity.metadata.clr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityType extends DynamicObjectType {
    private static final Map<Class<?>, DataEntityType> TYPES = new ConcurrentHashMap<>();
    private final Class<?> entityClass;

    protected DataEntityType(Class<?> entityClass) {
        super(entityClass.getSimpleName());
        this.entityClass = entityClass;
    }

    public static DataEntityType getDataEntityType(Class<?> entityClass) {
        return TYPES.computeIfAbsent(entityClass, DataEntityType::new);
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }
}
