// Stand-in for the host platform: a field holding a Date value.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    private String relateDateTimeRange;

    public DateTimeProp(String name) {
        super(name, java.util.Date.class);
    }

    /** The other end's field of the date range this field belongs to, or null. */
    public String getRelateDateTimeRange() {
        return relateDateTimeRange;
    }
}
