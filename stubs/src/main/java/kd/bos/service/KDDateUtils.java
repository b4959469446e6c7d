// Stand-in for the host platform: date helpers; the user's time zone is this machine's default one.
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {
    public static TimeZone getUserTimeZone() {
        return TimeZone.getDefault();
    }
}
