/*
 * Delivers the handler's MessageData to users as client notifications, either to one user or to a
 * batch. Every delivery first stores a push record through PushMessageDao and then puts that
 * record's id in the notification id. This lets a later click on the notification lead back to its
 * record. buildFormInfo builds one notification from the message: it picks the title and content
 * for the language, sets the level from the show type and adds one button depending on whether a
 * url exists.
 */
package kd.bos.form.push;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.notification.NotificationBody;
import kd.bos.notification.NotificationClientCache;
import kd.bos.notification.NotificationFormInfo;
import kd.bos.notification.NotificationLevel;
import kd.bos.servicehelper.notification.NotificationServiceHelper;

public class NotificationMsgHandler extends AbstractMsgHandler {

    @Override
    public void push(SinglePushContext context) {
        PushMessageDao dao = new PushMessageDao();
        // The record is inserted before sending so that its id exists. That id then replaces the
        // message id that buildFormInfo put in the notification.
        long recordId = dao.insertPushRecord(context.getUserId(), this.getMessageData());
        NotificationFormInfo formInfo = this.buildFormInfo(context.getPushLang());
        formInfo.getNotification().setNotificationId(String.valueOf(recordId));
        // With a session the notification goes only to that session, sent in the push language.
        // Without one, sendNotification addresses the user id alone.
        if (StringUtils.isNotBlank(context.getSession())) {
            Map<String, List<String>> sessionMapping = new HashMap<>(3);
            // The key is the user id as a string, mapped to a list holding just this one session.
            sessionMapping.put(context.getUserId() + "", Collections.singletonList(context.getSession()));
            NotificationServiceHelper.sendNotificationByLang(sessionMapping, formInfo, context.getPushLang().toString());
        } else {
            NotificationServiceHelper.sendNotification(Collections.singletonList(String.valueOf(context.getUserId())), formInfo);
        }
    }

    /**
     * 批量推送
     */
    @Override
    public void batchPush(BatchPushContext context) {
        // A null or empty user list returns before any record is written.
        if (context.getUserIds() == null || context.getUserIds().isEmpty()) {
            return;
        }
        PushMessageDao dao = new PushMessageDao();
        // One id is generated per user in a single call, and the index i keeps ids and users
        // aligned. For example, users [7, 9] with ids [a, b] give "7"→a and "9"→b. A user id
        // listed twice gets two saved records, but the map keeps only the later id, so only one
        // notification is sent for that user.
        long[] pkids = DB.genGlobalLongIds(context.getUserIds().size());
        // 用户和记录号的映射
        Map<String, Long> mapping = new HashMap<>(10);
        int i = 0;
        List<OpPushRecordEntity> recordEntities = new ArrayList<>(10);
        for (Long l : context.getUserIds()) {
            long userId = l;
            mapping.put(String.valueOf(userId), pkids[i]);
            OpPushRecordEntity entity = dao.buildRecord(userId, this.getMessageData());
            entity.setPkid(pkids[i] + "");
            recordEntities.add(entity);
            i++;
        }
        // All records are saved in one batch before any notification is sent.
        dao.batchSaveRecord(recordEntities.toArray(new OpPushRecordEntity[0]));
        for (Map.Entry<String, Long> it : mapping.entrySet()) {
            try {
                // The form info is rebuilt for each user because the notification id differs per
                // record.
                NotificationFormInfo formInfo = this.buildFormInfo(context.getPushLang());
                formInfo.getNotification().setNotificationId(String.valueOf(it.getValue()));
                NotificationServiceHelper.sendNotification(Collections.singletonList(it.getKey()), formInfo);
            } catch (KDException e) {
                List<NotificationFormInfo> formInfos = NotificationClientCache.getUserAllNotificationFormInfos(it.getKey());
                // Cleanup runs only when the user's cache holds more than 3 notifications; with
                // exactly 3 nothing is removed.
                if (formInfos.size() > 3) {
                    // 发送失败且用户已有超过3条通知时，清除由消息推送产生的通知
                    formInfos.forEach(
                            t -> {
                                // Push notifications are recognised by their click class name,
                                // which buildFormInfo sets on every notification it builds.
                                if (t.getNotification() != null && "kd.bos.form.push.MessageReceiveClickPlugin".equals(t.getNotification().getClickClassName())) {
                                    NotificationClientCache.removeNotification(it.getKey(), t.getNotification().getNotificationId());
                                    // Each matching notification is removed from the client cache
                                    // and an ignore is sent for its id.
                                    NotificationServiceHelper.sendIgnoreNotification(it.getKey(), t.getNotification().getNotificationId());
                                }
                            }
                    );
                }
            }
        }
    }


    /**
     * 构建通知消息，模态消息使用 center 级别，其余使用 normal 级别
     *
     * @param lang 语种
     * @return 消息
     */
    private NotificationFormInfo buildFormInfo(Lang lang) {
        MessageData data = this.getMessageData();
        String msgId = data.getMessageId() + "";
        String appId = data.getApp();

        NotificationBody notificationBody = new NotificationBody();
        notificationBody.setAppId(appId);

        // The title is looked up by the language string. If that gives a blank, it falls back to
        // the whole title object's toString(). Content follows the same rule below.
        String title = data.getTitle().get(lang.toString());
        if (StringUtils.isBlank(title)) {
            title = data.getTitle().toString();
        }
        String content = data.getContent().get(lang.toString());
        if (StringUtils.isBlank(content)) {
            content = data.getContent().toString();
        }

        notificationBody.setTitle(title);
        notificationBody.setNotificationId(msgId);
        notificationBody.setContent(content);
        notificationBody.setHideIgnoreBtn(true);
        // The level starts as normal and is raised to center only when the message's show type
        // equals the MODAL type value.
        notificationBody.setLevel(NotificationLevel.normal.getLevel());
        if (StringUtils.equals(this.getMessageData().getShowType(), MessageShowType.MODAL.getTypeValue())) {
            notificationBody.setLevel(NotificationLevel.center.getLevel());
        }

        // With a url, the button key is "openurl" and the url travels in the body params. Without
        // one, a "bar_ok" button is added instead.
        if (StringUtils.isNotBlank(data.getUrl())) {
            NotificationBody.ButtonInfo detailButton = new NotificationBody.ButtonInfo();
            detailButton.setKey("openurl");
            notificationBody.getParams().put("url", data.getUrl());
            detailButton.setText(ResManager.loadKDString(Lang.get(), "查看详情", "MessageEventService_0",
                    "bos-form-business", new Object[0]));
            detailButton.setStyle("1");
            notificationBody.addButtonInfo(detailButton);
        } else {
            NotificationBody.ButtonInfo detailButton = new NotificationBody.ButtonInfo();
            detailButton.setKey("bar_ok");
            detailButton.setText(ResManager.loadKDString(Lang.get(), "我知道了", "MessageEventService_1",
                    "bos-form-business", new Object[0]));
            notificationBody.addButtonInfo(detailButton);
        }
        notificationBody.setClickClassName("kd.bos.form.push.MessageReceiveClickPlugin");
        NotificationFormInfo notificationFormInfo = new NotificationFormInfo();
        notificationFormInfo.setNotification(notificationBody);
        // The create time is stamped at build time, so in a batch each user's notification carries
        // its own time.
        notificationBody.setCreateTime(System.currentTimeMillis());
        return notificationFormInfo;
    }
}
