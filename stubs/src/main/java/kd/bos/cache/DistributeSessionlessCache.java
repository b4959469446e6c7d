// Stand-in for the host platform: a distributed cache shared by all sessions, in memory (values by type and key).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String type, String key) {
        return values.get(type + "/" + key);
    }

    public void put(String type, String key, Object value) {
        values.put(type + "/" + key, value);
    }

    public void remove(String type, String key) {
        values.remove(type + "/" + key);
    }
}
