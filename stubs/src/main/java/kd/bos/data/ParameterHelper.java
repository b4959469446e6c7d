// Stand-in for the host platform: user options by user, form and option key; a test sets them as the user would.
package kd.bos.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParameterHelper {
    private static final Map<String, Object> USER_OPTIONS = new ConcurrentHashMap<>();

    public static Object getUserOption(long userId, String formId, String appId, String key) {
        return USER_OPTIONS.get(userId + "/" + formId + "/" + key);
    }

    public static void setUserOption(long userId, String formId, String key, Object value) {
        USER_OPTIONS.put(userId + "/" + formId + "/" + key, value);
    }

    public static void clearUserOptions() {
        USER_OPTIONS.clear();
    }
}
