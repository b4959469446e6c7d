// Stand-in for the host platform: the title and text lines of a timeline entry.
package kd.bos.form.control;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class TimelineContentOption {
    private final LocaleString title;
    private final List<TimelineText> texts;

    public TimelineContentOption(LocaleString title, List<TimelineText> texts) {
        this.title = title;
        this.texts = texts;
    }

    public LocaleString getTitle() {
        return title;
    }

    public List<TimelineText> getTexts() {
        return texts;
    }
}
