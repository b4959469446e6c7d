// Stand-in for the host platform: an error a report query or export left for the page, with how to show it.
package kd.bos.entity.report;

import java.io.Serializable;

public class ReportException implements Serializable {
    private static final long serialVersionUID = 1L;
    private String content;
    private ShowType showType = ShowType.SHOW_MESSAGE;

    public ReportException(String content, ShowType showType) {
        this.content = content;
        this.showType = showType;
    }

    public String getContent() {
        return content;
    }

    public ShowType getShowType() {
        return showType;
    }

    public enum ShowType {
        SHOW_MESSAGE(0), SHOW_TIP_NOTIFICATION(1), SHOW_NOTIFICATION_MSG(2);

        private final int type;

        ShowType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
