// Stand-in for the host platform: the body of a client notification (plain holder).
package kd.bos.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationBody {
    private String appId;
    private String title;
    private String content;
    private String notificationId;
    private boolean hideIgnoreBtn;
    private int level;
    private String clickClassName;
    private long createTime;
    private final Map<String, Object> params = new HashMap<>();
    private final List<ButtonInfo> buttonInfos = new ArrayList<>();

    public void setAppId(String appId) { this.appId = appId; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getContent() { return content; }

    public void setContent(String content) { this.content = content; }

    public String getNotificationId() { return notificationId; }

    public void setNotificationId(String notificationId) { this.notificationId = notificationId; }

    public void setHideIgnoreBtn(boolean hideIgnoreBtn) { this.hideIgnoreBtn = hideIgnoreBtn; }

    public int getLevel() { return level; }

    public void setLevel(int level) { this.level = level; }

    public String getClickClassName() { return clickClassName; }

    public void setClickClassName(String clickClassName) { this.clickClassName = clickClassName; }

    public void setCreateTime(long createTime) { this.createTime = createTime; }

    public Map<String, Object> getParams() { return params; }

    public List<ButtonInfo> getButtonInfos() { return buttonInfos; }

    public void addButtonInfo(ButtonInfo buttonInfo) { buttonInfos.add(buttonInfo); }

    /** One button of the notification. */
    public static class ButtonInfo {
        private String key;
        private String text;
        private String style;

        public String getKey() { return key; }

        public void setKey(String key) { this.key = key; }

        public void setText(String text) { this.text = text; }

        public void setStyle(String style) { this.style = style; }
    }
}
