// Stand-in for the host platform: which app ids are deployed here (none unless a test or example deploys one).
package kd.bos.service.lookup;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceLookup {
    private static final Set<String> DEPLOYED = ConcurrentHashMap.newKeySet();

    public static String getServiceAppId(String appId) {
        return DEPLOYED.contains(appId) ? appId : null;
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
}
