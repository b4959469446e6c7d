/*
 * Tests the handlers MessageHandlerFactory picks by a message's show type: the notification
 * handler writes a record and sends a notification for each user of a batch in the push language,
 * while the tips handler and an empty batch do nothing.
 */
package kd.bos.form.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.notification.NotificationServiceHelper;

class NotificationMsgHandlerTest {
    @BeforeEach
    void setUp() {
        PushTestHost.reset();
    }

    @AfterEach
    void tearDown() {
        PushTestHost.reset();
    }

    /**
     * The title is in zh_CN and en_US but the content only in zh_CN, so a push in English
     * exercises the language fallback.
     */
    static MessageData data(String showType) {
        MessageData data = new MessageData();
        LocaleString title = new LocaleString("zh_CN", "中文标题");
        title.setItem("en_US", "English title");
        data.setTitle(title);
        data.setContent(new LocaleString("zh_CN", "中文内容"));
        data.setPkId("7001");
        data.setShowType(showType);
        data.setMessageId(70010L);
        return data;
    }

    private static BatchPushContext users(Long... ids) {
        BatchPushContext context = new BatchPushContext();
        // The ids go into a set, so batch order is not fixed and the test compares users as a set.
        context.setUserIds(new HashSet<>(Arrays.asList(ids)));
        return context;
    }

    @Test
    void batchPushRecordsAndNotifiesEachUser() {
        BatchPushContext context = users(7L, 9L);
        context.setPushLang(kd.bos.lang.Lang.en_US);
        MessageHandlerFactory.getHandler(data("showNotification")).batchPush(context);
        List<NotificationServiceHelper.Sent> sent = NotificationServiceHelper.getSent();
        assertEquals(2, sent.size());
        for (NotificationServiceHelper.Sent one : sent) {
            String recordId = one.info.getNotification().getNotificationId();
            // Each notification's record names its user as receiver; userId is text while
            // freceiver comes back as a long.
            assertEquals(Long.valueOf(one.userId), PushTestHost.record(recordId).get("freceiver"));
            assertEquals(7001L, PushTestHost.record(recordId).get("fid"));
            // English title; no English content: the content in the current language
            assertEquals("English title", one.info.getNotification().getTitle());
            assertEquals("中文内容", one.info.getNotification().getContent());
        }
        // Each of the two users receives exactly one notification, in whatever order the set
        // gives.
        assertEquals(new HashSet<>(Arrays.asList("7", "9")), new HashSet<>(Arrays.asList(sent.get(0).userId, sent.get(1).userId)));
    }

    @Test
    void noUsersOrTipsPushNothing() {
        // An empty user set must send nothing and write no record.
        MessageHandlerFactory.getHandler(data("showNotification")).batchPush(users());
        BatchPushContext context = users(7L);
        IMessageHandler tips = MessageHandlerFactory.getHandler(data("showTips"));
        assertTrue(tips instanceof ShowTipsMsgHandler);
        tips.batchPush(context);
        // push receives the batch context too; the tips handler must act on neither call.
        tips.push(context);
        assertTrue(NotificationServiceHelper.getSent().isEmpty());
        assertEquals(0, PushTestHost.count("select count(*) from T_FRAME_PUSHRECORD"));
        // No notification is marked ignored either.
        assertEquals(Collections.emptyList(), NotificationServiceHelper.getIgnored());
    }
}
