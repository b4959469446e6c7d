// Stand-in for the host's Java 8 runtime class (gone from Java 17): the deep heap size of a value on a 64-bit JVM with compressed references (strings, maps, collections).
package jdk.nashorn.internal.ir.debug;

import java.util.Collection;
import java.util.Map;

public class ObjectSizeCalculator {
    public static long getObjectSize(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof String) {
            return 24 + align(16 + 2L * ((String)value).length());
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>)value;
            long capacity = 16;
            while (capacity * 3 / 4 < map.size()) {
                capacity *= 2;
            }
            long size = 48 + align(16 + 4 * capacity);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                size += 32 + getObjectSize(entry.getKey()) + getObjectSize(entry.getValue());
            }
            return size;
        }
        if (value instanceof Collection) {
            long size = 24 + align(16 + 4L * ((Collection<?>)value).size());
            for (Object item : (Collection<?>)value) {
                size += getObjectSize(item);
            }
            return size;
        }
        return 16;
    }

    private static long align(long size) {
        return (size + 7) / 8 * 8;
    }
}
