// Stand-in for the host platform: the registry of entity types, filled in code by a test or example.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static void register(MainEntityType type) {
        TYPES.put(type.getName().toLowerCase(), type);
    }

    public static void clear() {
        TYPES.clear();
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
