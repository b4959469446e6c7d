// Stand-in for the host platform: a time range editor over a start and an end time field.
package kd.bos.form.field;

public class TimeRangeEdit extends FieldEdit {
    private String startDateFieldKey;
    private String endDateFieldKey;

    public TimeRangeEdit(String key, String startDateFieldKey, String endDateFieldKey) {
        super(key);
        this.startDateFieldKey = startDateFieldKey;
        this.endDateFieldKey = endDateFieldKey;
    }

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}
