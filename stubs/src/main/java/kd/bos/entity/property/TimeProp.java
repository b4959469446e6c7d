// Stand-in for the host platform: a time-of-day field (seconds of the day), maybe one end of a time range.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
    private String relateTimeRange;

    public String getRelateTimeRange() {
        return relateTimeRange;
    }
}
