/*
 * Drives the push event handler with "bos.poa_messagepush" events whose source is a JSON array of
 * trigger payloads, then checks the notifications sent to user 1 and the push records written for
 * them. A payload either names message keys directly or gives form, operation and app numbers to
 * look the messages up. The tests cover notify types, repeat handling after a record is read, and
 * input that must produce nothing.
 */
package kd.bos.form.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.notification.NotificationBody;
import kd.bos.notification.NotificationLevel;
import kd.bos.servicehelper.notification.NotificationServiceHelper;

class MessagePushEventServiceTest {
    @BeforeEach
    void setUp() {
        PushTestHost.reset();
    }

    @AfterEach
    void tearDown() {
        PushTestHost.reset();
    }

    /**
     * Wraps the JSON source in an event under the push event number the handler reacts to.
     */
    private static void handle(String source) {
        new MessagePushEventService().handleEvent(new KDBizEvent("bos.poa_messagepush", source));
    }

    @Test
    void matchingMessagesAreRecordedAndNotified() {
        PushTestHost.message("2001", "1", false, "https://example.org/a", "demo_bill", "save", "demo");
        // Message 2002 has notify type 2, repeats and has an empty url, while 2001 has type 1, no
        // repeat and a url.
        PushTestHost.message("2002", "2", true, "", "demo_bill", "save", "demo");
        handle("[{\"eventType\":\"op\",\"formNumber\":\"demo_bill\",\"opKey\":\"save\",\"appNumber\":\"demo\",\"pushMsgPkIds\":[\"2001\",\"2002\"]}]");
        List<NotificationServiceHelper.Sent> sent = NotificationServiceHelper.getSent();
        assertEquals(2, sent.size());
        for (NotificationServiceHelper.Sent one : sent) {
            NotificationBody body = one.info.getNotification();
            // The notification id is the key of the push record written for it, which links each
            // sent notification to its row.
            Map<String, Object> record = PushTestHost.record(body.getNotificationId());
            assertEquals("1", one.userId);
            assertEquals("zh_CN", one.lang);
            assertEquals("kd.bos.form.push.MessageReceiveClickPlugin", body.getClickClassName());
            assertEquals(1L, record.get("freceiver"));
            assertEquals("0", record.get("freceived"));
            // Titles come from the zh_CN locale rows the host saves as a prefix plus the id, so
            // the title tells which message a notification belongs to.
            if ("标题2001".equals(body.getTitle())) {
                assertEquals("内容2001", body.getContent());
                assertEquals(2001L, record.get("fid"));
                // fmsgid holds the message-center id the host derives as ten times the message
                // key: 2001 gives 20010.
                assertEquals("20010", record.get("fmsgid"));
                assertEquals("openurl", body.getButtonInfos().get(0).getKey());
                assertEquals("https://example.org/a", body.getParams().get("url"));
                assertEquals(NotificationLevel.normal.getLevel(), body.getLevel());
            } else {
                // modal show type: center level; no url: an OK button
                assertEquals(2002L, record.get("fid"));
                assertEquals("bar_ok", body.getButtonInfos().get(0).getKey());
                assertEquals(NotificationLevel.center.getLevel(), body.getLevel());
            }
        }
    }

    @Test
    void withoutIdsTheMessagesAreLookedUpAndTipsShowNothing() {
        PushTestHost.message("2001", "1", false, null, "demo_bill", "save", "demo");
        PushTestHost.message("2003", "3", false, null, "demo_bill", "save", "demo");
        // With no pushMsgPkIds the handler finds 2001 and 2003 by form, operation and app; 2003
        // has notify type 3 and yields neither a notification nor a record, so both counts are
        // one.
        handle("[{\"formNumber\":\"demo_bill\",\"opKey\":\"save\",\"appNumber\":\"demo\"}]");
        assertEquals(1, NotificationServiceHelper.getSent().size());
        assertEquals("标题2001", NotificationServiceHelper.getSent().get(0).info.getNotification().getTitle());
        assertEquals(1, PushTestHost.count("select count(*) from T_FRAME_PUSHRECORD"));
    }

    @Test
    void readNonRepeatingMessagesAreSkippedRepeatingOnesShownAgain() {
        PushTestHost.message("2001", "1", false, null, "demo_bill", "save", "demo");
        PushTestHost.message("2002", "1", true, null, "demo_bill", "save", "demo");
        String source = "[{\"pushMsgPkIds\":[\"2001\",\"2002\"]}]";
        handle(source);
        for (NotificationServiceHelper.Sent sent : NotificationServiceHelper.getSent()) {
            // Marks every record from the first round as acknowledged and read in detail, the
            // state that stops a non-repeating message.
            new PushMessageDao().updateRecordStatus(sent.info.getNotification().getNotificationId(), true, true, false);
        }
        handle(source);
        List<NotificationServiceHelper.Sent> sent = NotificationServiceHelper.getSent();
        // Two from the first round plus only 2002 from the second, because 2001 does not repeat
        // once read.
        assertEquals(3, sent.size());
        assertEquals("标题2002", sent.get(2).info.getNotification().getTitle());
    }

    @Test
    void blankSourceOrAnotherEventDoesNothing() {
        PushTestHost.message("2001", "1", false, null, "demo_bill", "save", "demo");
        // A whitespace-only source, and a valid payload under another event number, must both be
        // dropped before any record is written.
        handle(" ");
        new MessagePushEventService().handleEvent(new KDBizEvent("bos.other", "[{\"pushMsgPkIds\":[\"2001\"]}]"));
        assertTrue(NotificationServiceHelper.getSent().isEmpty());
        assertEquals(0, PushTestHost.count("select count(*) from T_FRAME_PUSHRECORD"));
    }
}
