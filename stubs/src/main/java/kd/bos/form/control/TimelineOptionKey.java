// Stand-in for the host platform: a clickable key of a timeline entry (caption and key).
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class TimelineOptionKey {
    private final LocaleString name;
    private final String key;

    public TimelineOptionKey(LocaleString name, String key) {
        this.name = name;
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
