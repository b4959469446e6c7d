// Stand-in for the host platform: a field holding a Date value.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name, java.util.Date.class);
    }
}
