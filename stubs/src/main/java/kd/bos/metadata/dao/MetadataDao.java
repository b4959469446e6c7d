// Stand-in for the host platform: the designer metadata registry, filled in code: metadata by id and category, ids by number.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.AbstractMetadata;

/**
 * Metadata here lives only in memory and comes only from register calls, unlike the platform's
 * metadata DAO, which reads designer metadata from its metadata store.
 */
public class MetadataDao {
    private static final Map<String, AbstractMetadata> METAS = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private static final Map<String, String> IDS = new ConcurrentHashMap<>();

    public static void register(String number, MetaCategory category, AbstractMetadata metadata) {
        IDS.put(category + "|" + number, metadata.getId());
        METAS.put(category + "|" + metadata.getId(), metadata);
    }

    public static void clear() {
        METAS.clear();
        IDS.clear();
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return IDS.get(category + "|" + number);
    }

    public static String getNumberById(String id) {
        for (Map.Entry<String, String> entry : IDS.entrySet()) {
            if (entry.getValue().equals(id)) {
                return entry.getKey().substring(entry.getKey().indexOf('|') + 1);
            }
        }
        return null;
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return readRuntimeMeta(id, category);
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return id == null ? null : METAS.get(category + "|" + id);
    }

    /** Every registered metadata of a category, in registration order. */
    public static List<AbstractMetadata> getMetas(MetaCategory category) {
        List<AbstractMetadata> metas = new ArrayList<>();
        synchronized (METAS) {
            METAS.forEach((key, meta) -> {
                if (key.startsWith(category + "|")) {
                    metas.add(meta);
                }
            });
        }
        return metas;
    }
}
