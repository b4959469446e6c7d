// Stand-in for the host platform: the system time zone is the JVM's default.
package kd.bos.service;

import java.util.TimeZone;

public class InteTimeZone {
    private final TimeZone timeZone;

    private InteTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public static InteTimeZone getSysTimeZone() {
        return new InteTimeZone(TimeZone.getDefault());
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}
