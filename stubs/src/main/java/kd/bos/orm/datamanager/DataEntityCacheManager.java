// Stand-in for the host platform: the shared cache of query results (primary keys) per entity type and filter set.
package kd.bos.orm.datamanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class DataEntityCacheManager {
    private static final Map<String, Map<String, Object[]>> CACHE = new ConcurrentHashMap<>();
    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    private Map<String, Object[]> typeCache() {
        return CACHE.computeIfAbsent(type.getName().toLowerCase(), k -> new ConcurrentHashMap<>());
    }

    private static String key(QFilter[] filters) {
        StringBuilder key = new StringBuilder();
        for (QFilter filter : filters) {
            key.append(filter == null ? "null" : filter.toSerializedString()).append('|');
        }
        return key.toString();
    }

    /** The cached keys for these filters, or null when nothing is cached. */
    public Object[] getCachePks(QFilter[] filters) {
        return typeCache().get(key(filters));
    }

    public void putCachePks(QFilter[] filters, Object[] pks) {
        typeCache().put(key(filters), pks);
    }

    /** Drops everything cached for this entity type. */
    public void removeByDt() {
        CACHE.remove(type.getName().toLowerCase());
    }
}
