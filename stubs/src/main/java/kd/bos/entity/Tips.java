// Stand-in for the host platform: the hover tip of a control: its text, trigger and kind.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private LocaleString content;
    private String triggerType;
    private String type;

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> createTips() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("content", content == null ? null : content.getLocaleValue());
        map.put("triggerType", triggerType);
        map.put("type", type);
        return map;
    }
}
