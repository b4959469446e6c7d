// Stand-in for the host platform: the run mode's black lists (app id -> number, entity id -> number), plain maps.
package kd.bos.servicehelper.runmode;

import java.util.LinkedHashMap;
import java.util.Map;

public class RunModeServiceHelper {
    private static final Map<String, String> APP_BLACKLIST = new LinkedHashMap<>();
    private static final Map<String, String> ENTITY_BLACKLIST = new LinkedHashMap<>();

    public static Map<String, String> getAppBlacklist() {
        return APP_BLACKLIST;
    }

    public static Map<String, String> getAllEntityBlacklist() {
        return ENTITY_BLACKLIST;
    }
}
