// Stand-in for the host platform: the string helpers of kd.bos.util.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNumberString(String value) {
        return value != null && value.matches("-?\\d+");
    }
}
