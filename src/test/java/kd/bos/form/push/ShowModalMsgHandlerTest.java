/*
 * Tests that the modal-message handler publishes a JSON "showForm" action for the
 * bos_pushmsg_modal form and writes push records to T_FRAME_PUSHRECORD. A batch push goes as
 * Session-range messages to the open sessions of its users, and a single push goes as one
 * RootPage-range message. setUp clears the shared PushTestHost state, then opens sessions s1 and
 * s2 for user 7 and gives s1 the root page ids root1 and page2. tearDown clears that state again,
 * so sessions, records and sent messages from one test never reach the next. handler() builds the
 * handler from shared message data, and config() unpacks the show-form config of a sent message.
 */
package kd.bos.form.push;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.mvc.cache.RootPageCache;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.pushservice.WebSocketIdReader;

class ShowModalMsgHandlerTest {
    @BeforeEach
    void setUp() {
        PushTestHost.reset();
        // User 7 gets two sessions, so the batch push expects two messages. User 9 opens none and
        // gets no message.
        WebSocketIdReader.openSession("account", "7", "s1");
        WebSocketIdReader.openSession("account", "7", "s2");
        // The single-push test expects only root1, the first root page id registered for s1, as
        // its target, although page2 is registered too.
        RootPageCache.addRootPageId("s1", "root1");
        RootPageCache.addRootPageId("s1", "page2");
    }

    @AfterEach
    void tearDown() {
        PushTestHost.reset();
    }

    private static ShowModalMsgHandler handler() {
        // The handler reuses the "showModal" data from NotificationMsgHandlerTest and adds the URL
        // that the tests later find in customParams.
        MessageData data = NotificationMsgHandlerTest.data("showModal");
        data.setUrl("https://example.org/m");
        ShowModalMsgHandler handler = new ShowModalMsgHandler();
        handler.setMessageData(data);
        return handler;
    }

    /** The show-form config a pushed message carries. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> config(PushMessage message) {
        // The message text is a JSON array. Its first element is an action whose "a" names it and
        // whose "p" list holds the show-form config as its first item.
        Map<String, Object> action = (Map<String, Object>)JSON.parseArray(message.getMessage(), Map.class).get(0);
        assertEquals("showForm", action.get("a"));
        return (Map<String, Object>)((List<Object>)action.get("p")).get(0);
    }

    @Test
    void batchPushSendsTheModalFormToEverySessionOfEachUser() {
        BatchPushContext context = new BatchPushContext();
        context.setUserIds(new HashSet<>(Arrays.asList(7L, 9L)));
        handler().batchPush(context);
        // Two push records exist in all, and each sent message points through recordId to a record
        // whose receiver is 7.
        assertEquals(2, PushTestHost.count("select count(*) from T_FRAME_PUSHRECORD"));
        List<PushMessage> sent = PushMessagePublisher.getSent();
        assertEquals(2, sent.size());
        for (PushMessage message : sent) {
            assertEquals(PushMessageRange.Session, message.getRange());
            Map<String, Object> config = config(message);
            Map<String, Object> params = (Map<String, Object>)config.get("customParams");
            // Each message's config names the same session that the message is targeted at.
            assertEquals(message.getTarget(), config.get("sessionId"));
            assertEquals("bos_pushmsg_modal", config.get("formId"));
            assertEquals("中文标题", params.get("title"));
            assertEquals("https://example.org/m", params.get("url"));
            assertEquals(7L, PushTestHost.record(params.get("recordId").toString()).get("freceiver"));
            // A modal push carries no watermark key in its config.
            assertEquals(null, config.get("watermark"));
        }
    }

    @Test
    void singlePushGoesToTheRootPagesOfTheUsersSessions() {
        SinglePushContext context = new SinglePushContext();
        context.setUserId(7L);
        handler().push(context);
        List<PushMessage> sent = PushMessagePublisher.getSent();
        assertEquals(1, sent.size());
        assertEquals(PushMessageRange.RootPage, sent.get(0).getRange());
        assertEquals("root1", sent.get(0).getTarget());
        // A single push to user 7 writes exactly one record with receiver 7.
        assertEquals(1, PushTestHost.count("select count(*) from T_FRAME_PUSHRECORD where freceiver = 7"));
    }
}
