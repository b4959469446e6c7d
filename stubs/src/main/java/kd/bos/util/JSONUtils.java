// Stand-in for the host platform: JSON text to an object of a class (fastjson).
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) throws IOException {
        return JSON.parseObject(json, clazz);
    }
}
