/*
 * Tests the plugin of the bos_pushmsg_modal form, which shows a pushed message's title and HTML
 * body and updates the message's push record when a button is clicked. Each test builds the form
 * with the custom parameters the modal handler passes, with the record key given as a number or a
 * string, and checks the record's flags and the message-center readers after clicks.
 */
package kd.bos.form.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.TextProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;

class ModalMessagePluginTest {
    @BeforeEach
    void setUp() {
        PushTestHost.reset();
    }

    @AfterEach
    void tearDown() {
        PushTestHost.reset();
    }

    /** The bos_pushmsg_modal form opened with a message, as ShowModalMsgHandler sends it; its record's key. */
    private static AbstractFormView open(String url, Object recordId) {
        // The model needs a title property for the plugin to copy the title into.
        MainEntityType type = new MainEntityType("bos_pushmsg_modal");
        type.addProperty(new TextProp("title"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_pushmsg_modal");
        parameter.setCustomParam("title", "系统升级");
        parameter.setCustomParam("message", "<p>今晚升级</p>");
        // The record key is an Object so tests can pass a long, a numeric string or a blank
        // string.
        parameter.setCustomParam("recordId", recordId);
        if (url != null) {
            parameter.setCustomParam("url", url);
        }
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        // The plugin works with the message and the buttons by these keys, so all four controls
        // are added before open.
        view.addControl(new Html("message"));
        view.addControl(new Button("bar_detail"));
        view.addControl(new Button("bar_ok"));
        view.addControl(new Button("bar_close"));
        view.addPlugin(new ModalMessagePlugin());
        view.open();
        return view;
    }

    private static long record() {
        MessageData data = new MessageData();
        data.setPkId("6001");
        // A record for user 1 with all flags off, the target of the modal's buttons.
        return new PushMessageDao().insertPushRecord(1L, data);
    }

    private static String flags(long recordId) {
        Map<String, Object> record = PushTestHost.record(String.valueOf(recordId));
        return "" + record.get("freceived") + record.get("fack") + record.get("freaddetail") + record.get("fignore");
    }

    @Test
    void detailOpensTheUrlClosesAndMarksTheRecordRead() {
        long recordId = record();
        AbstractFormView view = open("https://example.org/detail", recordId);
        assertEquals("系统升级", view.getModel().getValue("title"));
        assertEquals("<p>今晚升级</p>", ((Html)view.getControl("message")).getConent());
        // With a url, the plugin leaves the detail button's visibility unset rather than setting
        // it to true.
        assertNull(view.getVisible("bar_detail"));
        view.click("bar_detail");
        assertEquals("https://example.org/detail", view.getOpenedUrls().get(0));
        assertTrue(view.isClosed());
        assertEquals("1110", flags(recordId));
        // The readers are looked up under the record key here and must include user 1.
        assertTrue(PushTestHost.messageCenter.getReaders(recordId).contains(1L));
    }

    @Test
    void withoutUrlTheDetailIsHiddenAndCloseMeansIgnored() {
        long recordId = record();
        AbstractFormView view = open(null, String.valueOf(recordId));
        assertFalse(view.getVisible("bar_detail"));
        // Close writes received and ignored only: "1001".
        view.click("bar_close");
        assertEquals("1001", flags(recordId));
        view.click("bar_ok");
        // OK then writes "1100" and clears ignore, so each click replaces all four flags instead
        // of adding to them.
        assertEquals("1100", flags(recordId));
    }

    @Test
    void blankRecordIdUpdatesNothing() {
        long recordId = record();
        // A blank key must stop the update: the record keeps "0000" and gains no reader.
        AbstractFormView view = open(null, " ");
        view.click("bar_ok");
        assertEquals("0000", flags(recordId));
        assertTrue(PushTestHost.messageCenter.getReaders(recordId).isEmpty());
    }
}
