// Stand-in for the host platform: the registry of entity types, filled in code by a test or example.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, kd.bos.entity.operate.Operations> OPERATIONS = new ConcurrentHashMap<>();

    public static void register(MainEntityType type) {
        TYPES.put(type.getName().toLowerCase(), type);
    }

    public static void register(String entityName, kd.bos.entity.operate.Operations operations) {
        OPERATIONS.put(entityName.toLowerCase(), operations);
    }

    /** The operations registered for an entity, or null. */
    public static kd.bos.entity.operate.Operations getDataEntityOperations(String entityName) {
        return entityName == null ? null : OPERATIONS.get(entityName.toLowerCase());
    }

    public static void clear() {
        TYPES.clear();
        OPERATIONS.clear();
    }

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = name == null ? null : TYPES.get(name.toLowerCase());
        if (type == null) {
            throw new IllegalArgumentException("no entity type " + name);
        }
        return type;
    }

    public static boolean contains(String name) {
        return name != null && TYPES.containsKey(name.toLowerCase());
    }
}
