// Stand-in for the host platform: one entry of a timeline: label, content and clickable keys.
package kd.bos.form.control;

import java.util.List;

public class TimelineOption {
    private final TimelineLabelOption label;
    private final TimelineContentOption content;
    private List<TimelineOptionKey> optionKeys;

    public TimelineOption(TimelineLabelOption label, TimelineContentOption content) {
        this.label = label;
        this.content = content;
    }

    public TimelineContentOption getContent() {
        return content;
    }

    public List<TimelineOptionKey> getOptionKeys() {
        return optionKeys;
    }

    public void setOptionKeys(List<TimelineOptionKey> optionKeys) {
        this.optionKeys = optionKeys;
    }
}
