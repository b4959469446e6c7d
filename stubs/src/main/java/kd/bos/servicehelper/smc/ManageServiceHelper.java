// Stand-in for the host platform: the apps and clouds switched off in system management: the ids listed, comma-separated, in
// the tenant properties "smc.disabledapps" and "smc.disabledclouds" (none by default); each call gives a new set.
package kd.bos.servicehelper.smc;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

public class ManageServiceHelper {
    public static Set<String> getDisabledAppIds() {
        return ids("smc.disabledapps");
    }

    public static Set<String> getDisabledCloudIds() {
        return ids("smc.disabledclouds");
    }

    private static Set<String> ids(String key) {
        String ids = SystemPropertyUtils.getProptyByTenant(key, RequestContext.get().getTenantId());
        return ids == null || ids.isEmpty() ? new HashSet<>() : new HashSet<>(Arrays.asList(ids.split(",")));
    }
}
