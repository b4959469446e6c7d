// Stand-in for the host platform: system custom parameters looked up in a map; none is set, so lookups find nothing.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.CustomParam;

public class SystemParamServiceHelper {
    private static final Map<String, String> CUSTOM = new ConcurrentHashMap<>();

    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> found = new HashMap<>();
        for (String key : param.getSearchKeySet()) {
            if (CUSTOM.containsKey(key)) {
                found.put(key, CUSTOM.get(key));
            }
        }
        return found;
    }
}
