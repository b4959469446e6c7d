// Stand-in for the host platform: one text line of a timeline entry with its style.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class TimelineText {
    private LocaleString text;
    private TimeLineStyle style;

    public LocaleString getText() {
        return text;
    }

    public void setText(LocaleString text) {
        this.text = text;
    }

    public void setStyle(TimeLineStyle style) {
        this.style = style;
    }
}
