// Stand-in for the host platform: which app ids are deployed here (none unless a test or example deploys one).
package kd.bos.service.lookup;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceLookup {
    private static final Set<String> DEPLOYED = ConcurrentHashMap.newKeySet();

    public static String getServiceAppId(String appId) {
        return DEPLOYED.contains(appId) ? appId : null;
    }

    /** The in-process dispatcher: every app's services run here. */
    @SuppressWarnings("unchecked")
    public static <T> T lookup(Class<T> serviceClass, String appId) {
        return serviceClass == kd.bos.service.DispatchService.class ? (T)new kd.bos.service.LocalDispatchService() : null;
    }

    public static boolean hasDeployedAppId(String appId) {
        return DEPLOYED.contains(appId);
    }
}
