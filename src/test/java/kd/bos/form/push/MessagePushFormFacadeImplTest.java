/*
 * Exercises the form facade called before a form operation runs: when the operation's form, key
 * and app match an enabled push message's condition and the user receives messages, it raises one
 * "bos.poa_messagepush" event whose JSON payload lists the matching message keys. The last test
 * chains the facade, the event handler and the notification click plugin, checking the push
 * record, the message center and the client cache along the way, and that a read message is not
 * shown again.
 */
package kd.bos.form.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.notification.AbstractNotificationClick;
import kd.bos.notification.NotificationBody;
import kd.bos.notification.NotificationClientCache;
import kd.bos.servicehelper.notification.NotificationServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

class MessagePushFormFacadeImplTest {
    @BeforeEach
    void setUp() {
        PushTestHost.reset();
    }

    @AfterEach
    void tearDown() {
        PushTestHost.reset();
    }

    /** The user's view of a form of an app, and the facade raised before operation opKey runs on it. */
    private static AbstractFormView raise(FormShowParameter parameter, String opKey) {
        // Every view here belongs to app "demo", which the messages' app condition must match.
        parameter.setAppId("demo");
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(new MainEntityType(parameter.getFormId())));
        view.open();
        DefaultDynamicFormOperate operate = new DefaultDynamicFormOperate();
        operate.setView(view);
        // The operation's key is given as the map entry "key".
        operate.initialize(new HashMap<>(Collections.singletonMap("key", opKey)));
        Map<String, Object> params = new HashMap<>();
        params.put("formOperate", operate);
        // The facade receives the operation under "formOperate" and returns null in every case
        // tested, including when it raises nothing.
        assertNull(new MessagePushFormFacadeImpl().beforeInvokeOperation(params));
        return view;
    }

    private static FormShowParameter form(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    @Test
    void configuredOperationRaisesTheEvent() {
        PushTestHost.message("1001", "1", false, null, "demo_bill", "save", "demo");
        PushTestHost.message("1002", "1", false, null, "demo_bill", "audit", "demo");
        // Only 1001 matches save on demo_bill; 1002 is configured for audit and must be absent
        // from pushMsgPkIds.
        raise(form("demo_bill"), "save");
        List<KDBizEvent> events = EventServiceHelper.getTriggeredEvents();
        assertEquals(1, events.size());
        assertEquals("bos.poa_messagepush", events.get(0).getEventNumber());
        // The event source is a JSON array whose first element carries the trigger.
        Map<?, ?> payload = JSON.parseArray(events.get(0).getSource(), Map.class).get(0);
        assertEquals("op", payload.get("eventType"));
        assertEquals("demo_bill", payload.get("formNumber"));
        assertEquals("save", payload.get("opKey"));
        assertEquals("demo", payload.get("appNumber"));
        assertEquals(Collections.singletonList("1001"), payload.get("pushMsgPkIds"));
    }

    @Test
    void aListUsesItsBillFormAndAnUnconfiguredOperationRaisesNothing() {
        PushTestHost.message("1001", "1", false, null, "demo_bill", "save", "demo");
        ListShowParameter list = new ListShowParameter();
        // A list's own form id is bos_list; the facade must match on its bill form id, demo_bill,
        // for the event to fire.
        list.setFormId("bos_list");
        list.setBillFormId("demo_bill");
        raise(list, "save");
        assertEquals(1, EventServiceHelper.getTriggeredEvents().size());
        // No message is configured for delete, so the event count stays at one.
        raise(form("demo_bill"), "delete");
        assertEquals(1, EventServiceHelper.getTriggeredEvents().size());
    }

    @Test
    void receivingSwitchedOffRaisesNothing() {
        PushTestHost.message("1001", "1", false, null, "demo_bill", "save", "demo");
        // User 1 is the one every notification in these tests goes to; with receivemessage off for
        // that user the facade raises no event although the message matches.
        PushTestHost.receiveMessages(1L, false);
        raise(form("demo_bill"), "save");
        assertTrue(EventServiceHelper.getTriggeredEvents().isEmpty());
    }

    /** Facade on a stand-in view -> event -> event service -> click on the notification it sent. */
    @Test
    void operationToNotificationClickEndToEnd() {
        PushTestHost.message("1001", "1", false, "https://vip.vendor.example/news?id=7", "demo_bill", "save", "demo");
        AbstractFormView view = raise(form("demo_bill"), "save");
        KDBizEvent event = EventServiceHelper.getTriggeredEvents().get(0);

        // Handing the facade's event to the service completes the path from operation to
        // notification.
        new MessagePushEventService().handleEvent(event);
        NotificationServiceHelper.Sent sent = NotificationServiceHelper.getSent().get(0);
        NotificationBody body = sent.info.getNotification();
        String recordId = body.getNotificationId();
        // The notification is addressed to the single session reported for user 1.
        assertEquals(Collections.singletonList("session"), sent.sessions);
        assertEquals("标题1001", body.getTitle());
        assertEquals(1001L, PushTestHost.record(recordId).get("fid"));

        // Clicking openurl marks the record received, acknowledged and read in detail, adds user 1
        // to the readers of message-center id 10010 (ten times 1001), and removes the notification
        // from the user's client cache.
        AbstractNotificationClick.fireButtonClick(view, "1", recordId, "openurl");
        Map<String, Object> record = PushTestHost.record(recordId);
        assertEquals("1", record.get("freceived"));
        assertEquals("1", record.get("fack"));
        assertEquals("1", record.get("freaddetail"));
        assertEquals("0", record.get("fignore"));
        assertTrue(PushTestHost.messageCenter.getReaders(10010L).contains(1L));
        assertTrue(NotificationClientCache.getUserAllNotificationFormInfos("1").isEmpty());
        // The configured url already holds a query, so channel_level is appended with "&" rather
        // than "?".
        assertTrue(view.getOpenedUrls().get(0).startsWith("https://vip.vendor.example/news?id=7&channel_level=%E7%B2%BE%E5%87%86"));

        // read once: the same operation again shows nothing more
        new MessagePushEventService().handleEvent(event);
        assertEquals(1, NotificationServiceHelper.getSent().size());
    }
}
