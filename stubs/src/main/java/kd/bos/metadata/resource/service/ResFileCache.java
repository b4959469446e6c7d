// Stand-in for the host platform: the cache of resource files' text, by file name, shared by every instance.
package kd.bos.metadata.resource.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class ResFileCache {
    private static final Map<Object, Object> FILES = new ConcurrentHashMap<>();

    ResFileCache(int maximumSize, long duration, TimeUnit unit) {
    }

    /** The cached value of the key; on a miss the loader (when given) computes and caches it. */
    Object get(Object key, Function<Object, Object> loader) {
        Object value = FILES.get(key);
        if (value == null && loader != null) {
            value = loader.apply(key);
            FILES.put(key, value);
        }
        return value;
    }

    public static void put(Object key, Object value) {
        FILES.put(key, value);
    }

    public static void remove(Object key) {
        FILES.remove(key);
    }
}
