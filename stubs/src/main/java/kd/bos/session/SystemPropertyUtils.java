// Stand-in for the host platform: system and tenant properties, a map that a test or example fills (falls back to JVM system properties).
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemPropertyUtils {
    private static final Map<String, String> TENANT_PROPERTIES = new ConcurrentHashMap<>();

    public static String getProptyByTenant(String key, String tenantId) {
        String value = TENANT_PROPERTIES.get(tenantId + "/" + key);
        return value != null ? value : System.getProperty(key);
    }

    public static void setProptyByTenant(String key, String value, String tenantId) {
        if (value == null) {
            TENANT_PROPERTIES.remove(tenantId + "/" + key);
        } else {
            TENANT_PROPERTIES.put(tenantId + "/" + key, value);
        }
    }
}
