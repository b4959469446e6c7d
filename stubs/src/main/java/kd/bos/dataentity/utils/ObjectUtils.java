// Stand-in for the host platform: object helpers; empty is null, an empty string or an empty collection.
package kd.bos.dataentity.utils;

import java.util.Collection;

public class ObjectUtils {
    public static boolean isEmpty(Object value) {
        return value == null || "".equals(value) || (value instanceof Collection && ((Collection<?>)value).isEmpty());
    }
}
