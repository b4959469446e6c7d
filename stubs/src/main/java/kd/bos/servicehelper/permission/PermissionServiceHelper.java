// Stand-in for the host platform: permission queries, answered from plain maps.
package kd.bos.servicehelper.permission;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.AdminAppResult;

public class PermissionServiceHelper {
    private static final Map<Long, AdminAppResult> ADMIN_APPS = new ConcurrentHashMap<>();

    /**
     * includeDisabled is ignored in this stub; the answer is only what setAdminApps stored for the
     * user, else null.
     */
    public static AdminAppResult getAdminApps(long userId, boolean includeDisabled) {
        return ADMIN_APPS.get(userId);
    }

    public static void setAdminApps(long userId, AdminAppResult result) {
        if (result == null) {
            ADMIN_APPS.remove(userId);
        } else {
            ADMIN_APPS.put(userId, result);
        }
    }
}
