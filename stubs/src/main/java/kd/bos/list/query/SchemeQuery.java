// Stand-in for the host platform: reads saved filter schemes by id from a plain store a test fills.
package kd.bos.list.query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.filter.FilterScheme;

public class SchemeQuery {
    private static final Map<String, FilterScheme> SCHEMES = new ConcurrentHashMap<>();

    public static void saveScheme(FilterScheme scheme) {
        SCHEMES.put(scheme.getId(), scheme);
    }

    public static void clear() {
        SCHEMES.clear();
    }

    /** The scheme, or null when none has that id (deleted). */
    public FilterScheme getScheme(String schemeId) {
        return schemeId == null ? null : SCHEMES.get(schemeId);
    }
}
