// Stand-in for the host platform: the apps and clouds switched off in system management; the stand-in switches none off.
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

public class ManageServiceHelper {
    public static Set<String> getDisabledAppIds() {
        return new HashSet<>();
    }

    public static Set<String> getDisabledCloudIds() {
        return new HashSet<>();
    }
}
