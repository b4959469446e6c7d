// Stand-in for the host platform: JSON text to an object of a class (fastjson); lists and maps come back as plain ArrayList and LinkedHashMap.
package kd.bos.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class JSONUtils {
    /**
     * ignoreUnknown is ignored in this stub; fastjson's parseObject skips unknown fields in any
     * case.
     */
    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) throws IOException {
        return JSON.parseObject(json, clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        if (List.class.isAssignableFrom(clazz) || Map.class.isAssignableFrom(clazz)) {
            return (T)plain(JSON.parse(json, Feature.OrderedField));
        }
        return JSON.parseObject(json, clazz);
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>)value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>)value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }
}
