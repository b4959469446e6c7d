// Stand-in for the host platform: the dimensions of each flex type (filled by a test or example).
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlexEntityMetaUtils {
    private static final Map<String, List<FlexProperty>> FLEX_PROPERTIES = new ConcurrentHashMap<>();

    public static List<FlexProperty> getFlexProperties(String flexTypeId) {
        return FLEX_PROPERTIES.getOrDefault(flexTypeId, new ArrayList<>());
    }

    public static void putFlexProperties(String flexTypeId, List<FlexProperty> properties) {
        FLEX_PROPERTIES.put(flexTypeId, properties);
    }
}
