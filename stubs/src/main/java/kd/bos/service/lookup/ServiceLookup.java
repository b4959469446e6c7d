// Stand-in for the host platform: which app ids are deployed here (none unless a test or example deploys one).
package kd.bos.service.lookup;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceLookup {
    private static final Set<String> DEPLOYED = ConcurrentHashMap.newKeySet();

    public static String getServiceAppId(String appId) {
        return appId != null && DEPLOYED.contains(appId) ? appId : null;
    }

    public static void setDeployed(String appId, boolean deployed) {
        if (deployed) {
            DEPLOYED.add(appId);
        } else {
            DEPLOYED.remove(appId);
        }
    }

    public static boolean hasDeployedAppId(String appId) {
        return DEPLOYED.contains(appId);
    }

    /** The service of an app; every app's services run on this node. */
    @SuppressWarnings("unchecked")
    public static <T> T lookup(Class<T> serviceClass, String serviceAppId) {
        if (serviceClass == kd.bos.service.DispatchService.class) {
            return (T)new kd.bos.service.LocalDispatchService();
        }
        return kd.bos.service.ServiceFactory.getService(serviceClass);
    }
}
