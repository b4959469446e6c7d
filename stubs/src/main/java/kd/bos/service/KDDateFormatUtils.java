// Stand-in for the host platform: the user's date-time format (yyyy-MM-dd HH:mm:ss) in a time zone.
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class KDDateFormatUtils {
    public static DateFormat getDateTimeFormat(TimeZone timeZone) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(timeZone);
        return format;
    }
}
