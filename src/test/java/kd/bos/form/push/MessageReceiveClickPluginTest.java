/*
 * Tests the click plugin behind push notifications: each case pushes one notification to user 1
 * through the handler the factory picks, then fires a button or close on a portal view. It then
 * reads the push record's four flags and checks which urls the view opened and whether the
 * notification remains in the client cache.
 */
package kd.bos.form.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.notification.AbstractNotificationClick;
import kd.bos.notification.NotificationClientCache;

class MessageReceiveClickPluginTest {
    /**
     * A fresh portal view per test collects the urls the plugin opens.
     */
    private AbstractFormView view;

    @BeforeEach
    void setUp() {
        PushTestHost.reset();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_portal");
        view = new AbstractFormView(parameter, new AbstractFormDataModel(new MainEntityType("bos_portal")));
    }

    @AfterEach
    void tearDown() {
        PushTestHost.reset();
    }

    /** A notification pushed to user 1 by the notification handler; its id (the push record's key). */
    private static String notify(String url, String showType) {
        MessageData data = new MessageData();
        data.setTitle(new LocaleString("zh_CN", "标题"));
        data.setContent(new LocaleString("zh_CN", "内容"));
        data.setPkId("5001");
        data.setUrl(url);
        data.setShowType(showType);
        data.setMessageId(50010L);
        // The cast holds for both showNotification and showModal, the two show types these tests
        // pass.
        NotificationMsgHandler handler = (NotificationMsgHandler)MessageHandlerFactory.getHandler(data);
        SinglePushContext context = new SinglePushContext();
        context.setUserId(1L);
        handler.push(context);
        // Reads back the id of the first notification cached for user 1, which is the key of its
        // push record.
        return NotificationClientCache.getUserAllNotificationFormInfos("1").get(0).getNotification().getNotificationId();
    }

    private static String flags(String recordId) {
        Map<String, Object> record = PushTestHost.record(recordId);
        // Joins the flags in the order received, ack, read detail, ignore, so "1011" means
        // received, not acknowledged, read in detail and ignored.
        return "" + record.get("freceived") + record.get("fack") + record.get("freaddetail") + record.get("fignore");
    }

    @Test
    void ignoreMarksTheRecordAndDismissesTheNotification() {
        String id = notify(null, "showNotification");
        // Ignore marks the record, makes user 1 a reader of message 50010, dismisses the
        // notification and opens no url.
        AbstractNotificationClick.fireButtonClick(view, "1", id, "ignore");
        assertEquals("1011", flags(id));
        assertTrue(PushTestHost.messageCenter.getReaders(50010L).contains(1L));
        assertTrue(NotificationClientCache.getUserAllNotificationFormInfos("1").isEmpty());
        assertTrue(view.getOpenedUrls().isEmpty());
    }

    @Test
    void closingAcknowledgesAndIgnoresWithoutDismissing() {
        String id = notify(null, "showNotification");
        // Closing sets received, acknowledged and ignored but leaves read detail off, and the
        // notification stays cached.
        AbstractNotificationClick.fireClose(view, "1", id);
        assertEquals("1101", flags(id));
        assertEquals(1, NotificationClientCache.getUserAllNotificationFormInfos("1").size());
    }

    @Test
    void listedPrefixesGetTheChannelLevelOthersOpenAsGiven() throws Exception {
        // The url has surrounding spaces and ends in "?", so the opened url is the trimmed one
        // with channel_level appended directly; the modal show type gives the value compared
        // below.
        AbstractNotificationClick.fireButtonClick(view, "1", notify(" https://club.vendorforum.example/t? ", "showModal"), "openurl");
        // This url is not on the prefix list, so it opens unchanged.
        AbstractNotificationClick.fireButtonClick(view, "1", notify("https://example.org/x", "showNotification"), "openurl");
        assertEquals("https://club.vendorforum.example/t?channel_level="
                + URLEncoder.encode("精准推送|产品端中央弹框", StandardCharsets.UTF_8.name()), view.getOpenedUrls().get(0));
        assertEquals("https://example.org/x", view.getOpenedUrls().get(1));
    }

    @Test
    void blankUrlOpensNothing() {
        // An empty url still counts the click: the record ends received, acknowledged and read in
        // detail, but no url is opened.
        String id = notify("", "showNotification");
        AbstractNotificationClick.fireButtonClick(view, "1", id, "openurl");
        assertTrue(view.getOpenedUrls().isEmpty());
        assertEquals("1110", flags(id));
    }
}
