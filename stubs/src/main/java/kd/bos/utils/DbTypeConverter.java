// Stand-in for the host platform: converts a value to the Java type of a java.sql.Types column, null when it cannot.
package kd.bos.utils;

import java.sql.Types;

public class DbTypeConverter {
    public static Object safeConvert(int dbType, Object value) {
        if (value == null) {
            return null;
        }
        try {
            switch (dbType) {
                case Types.BIGINT:
                    return value instanceof Number ? ((Number)value).longValue() : Long.parseLong(value.toString().trim());
                case Types.INTEGER:
                    return value instanceof Number ? ((Number)value).intValue() : Integer.parseInt(value.toString().trim());
                case Types.VARCHAR:
                    return value.toString();
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
