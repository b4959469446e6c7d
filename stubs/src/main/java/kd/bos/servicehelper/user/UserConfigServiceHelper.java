// Stand-in for the host platform: per-user settings, a map by user and key.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConfigServiceHelper {
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    public static String getSetting(long userId, String key) {
        return SETTINGS.get(userId + "/" + key);
    }

    public static void setSetting(long userId, String key, String value) {
        if (value == null) {
            clearSetting(userId, key);
        } else {
            SETTINGS.put(userId + "/" + key, value);
        }
    }

    public static void clearSetting(long userId, String key) {
        SETTINGS.remove(userId + "/" + key);
    }
}
