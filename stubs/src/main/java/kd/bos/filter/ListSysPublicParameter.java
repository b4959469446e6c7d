// Stand-in for the host platform: the list's public system parameters, a map of custom parameter maps that a test or example fills.
package kd.bos.filter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ListSysPublicParameter {
    private static final Map<String, Map<String, Object>> CUSTOM = new ConcurrentHashMap<>();

    /** The custom parameter map stored under a key (empty when none). */
    public static Object loadCustom(String key) {
        return new HashMap<>(CUSTOM.getOrDefault(key, new HashMap<>()));
    }

    public static void saveCustom(String key, Map<String, Object> values) {
        CUSTOM.put(key, new HashMap<>(values));
    }
}
