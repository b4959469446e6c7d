/*
 * Reacts to button clicks on a push-message notification and to its closing. Each button maps to a
 * set of ack, read-detail and ignore flags, which are written to the push record through
 * PushMessageDao. The open-url button also opens the message link, adding a channel_level query
 * parameter for a fixed set of URL prefixes. After a button click the notification is dismissed
 * for the current user, while closing only writes the flags. A failed status update is logged and
 * does not stop the dismissal.
 */
package kd.bos.form.push;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.notification.AbstractNotificationClick;
import kd.bos.notification.NotificationLevel;
import kd.bos.notification.events.ButtonClickEventArgs;
import kd.bos.servicehelper.notification.NotificationServiceHelper;

/**
 * 消息通知接收框处理
 */
public class MessageReceiveClickPlugin extends AbstractNotificationClick {
    private static final Log log = LogFactory.getLog(MessageReceiveClickPlugin.class);
    private static final String MODULE = "bos-form-business";

    @Override
    public void buttonClick(ButtonClickEventArgs e) {
        final String btnKey = e.getButtonKey();
        final boolean ack, readDetail, ignore;

        // bar_ok and openurl mark the record acknowledged and read. ignore marks it read and
        // ignored but not acknowledged. Any other key is treated like bar_ok.
        switch (btnKey) {
            case "bar_ok": {
                // 确定按钮
                ack = true;
                readDetail = true;
                ignore = false;
                break;
            }
            case "ignore": {
                // 不再提醒按钮
                ack = false;
                readDetail = true;
                ignore = true;
                break;
            }
            case "openurl": {
                openUrl();
                ack = true;
                readDetail = true;
                ignore = false;
                break;
            }
            default: {
                ack = true;
                readDetail = true;
                ignore = false;
            }
        }

        try {
            PushMessageDao dao = new PushMessageDao();
            dao.updateRecordStatus(getNotificationId(), ack, readDetail, ignore);
        } catch (Exception exp) {
            log.error(exp);
        }

        // This runs even when the status update above failed, so a clicked notification is always
        // dismissed.
        NotificationServiceHelper.sendIgnoreNotification(RequestContext.get().getUserId(), getNotificationId());
    }

    @Override
    public void closeCallBack() {
        super.closeCallBack();

        try {
            PushMessageDao dao = new PushMessageDao();
            // Closing marks the record acknowledged and ignored, but not read in detail.
            dao.updateRecordStatus(getNotificationId(), true, false, true);
        } catch (Exception exp) {
            log.error(exp);
        }
    }

    private void openUrl() {
        // Does nothing when there is no notification info or the url param is blank. The url is
        // trimmed before the channel level is appended.
        if (getNotificationFormInfo() != null) {
            Map<String, Object> params = getNotificationFormInfo().getNotification().getParams();
            String url = (String) params.get("url");
            if (StringUtils.isNotBlank(url)) {
                url = url.trim();
                int level = getNotificationFormInfo().getNotification().getLevel();
                url = appendChannelLevel(url, level);
                getFormView().openUrl(url);
            }
        }
    }

    private String appendChannelLevel(String url, int level) {

        if (!isNeedAddChannelLevel(url)) {
            return url;
        }

        String channelLevel = getChannelLevel(level);
        String join = "";
        // Reading the last char here cannot fail, because isNeedAddChannelLevel has already
        // rejected blank urls. A url ending in ? or & gets no separator, one already holding ?
        // gets &, and any other gets ?. For example, a url ending "page?a=1" becomes
        // "page?a=1&channel_level=" followed by the encoded text.
        char lastChar = url.charAt(url.length() - 1);
        if (lastChar == '?' || lastChar == '&') {
            join = "";
        } else if (url.contains("?")) {
            join = "&";
        } else {
            join = "?";
        }
        url = url + join + "channel_level=" + channelLevel;
        return url;
    }

    /**
     * 判断是否需要追加渠道层级
     * 都是 http 开头
     */
    private static boolean isNeedAddChannelLevel(String url) {
        // Returns true only for non-blank urls starting with one of four fixed https prefixes;
        // every other url is opened unchanged.
        if (StringUtils.isBlank(url)) {
            return false;
        }
        return url.startsWith("https://vip.vendor.example") || url.startsWith("https://club.vendorcloud.example") || url.startsWith("https://developer.vendor.example") ||
                url.startsWith("https://club.vendorforum.example");
    }

    /**
     * Picks a resource text by notification level: center and important each have their own text,
     * and every other level shares a third. The text is URL-encoded as UTF-8. On failure it logs
     * and returns "", which leaves channel_level empty.
     */
    private static String getChannelLevel(int level) {
        try {
            String source;
            if (level == NotificationLevel.center.getLevel()) {
                source = ResManager.loadKDString("精准推送|产品端中央弹框", "MessageReceiveClickPlugin_0", MODULE);
            } else if (level == NotificationLevel.important.getLevel()) {
                source = ResManager.loadKDString("精准推送|产品端顶部弹框", "MessageReceiveClickPlugin_1", MODULE);
            } else {
                source = ResManager.loadKDString("精准推送|产品端右下角弹框", "MessageReceiveClickPlugin_2", MODULE);
            }
            return URLEncoder.encode(source, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            log.warn("getChannelLevel failed", e);
        }
        return "";
    }
}
