/*
 * Drives the Redis thread trace form. open indexes two trace hits and builds a model of query
 * fields plus an entry grid whose columns match the block maps. It attaches RedisThreadTracePlugin
 * and sets values that read every index with no limit and a count threshold of 100. The search
 * button fills the grid, the clear button empties it, and a hyperlink on the message column opens
 * the detail form. After each test the fixture is closed and open views are dropped.
 */
package kd.bos.form.plugin.diagnostic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;

class RedisThreadTracePluginTest {
    private SearchFixture es;
    private AbstractFormView view;

    @BeforeEach
    void open() throws Exception {
        es = new SearchFixture();
        // Hit a: t1 with 150/2 and t2 with 3/4. Hit b: t3 with 1/200. With count 100 only t2 falls
        // short.
        es.putTrace("c1-assistdiagnose-2026", "a", 1765872000000L,
            SearchFixture.block("t1", 1765872000001L, 150, 2) + SearchFixture.block("t2", 1765872000002L, 3, 4));
        es.putTrace("c1-assistdiagnose-2026", "b", 1765872000001L, SearchFixture.block("t3", 1765872000003L, 1, 200));

        MainEntityType type = new MainEntityType("bos_redisthreadtrace");
        for (String field : new String[] {"indexname", "keyword", "limit", "count"}) {
            type.addProperty(new TextProp(field));
        }
        EntryType entry = new EntryType("entryentity");
        // Column names match the block map keys. xaxis1 is a date, the two counts are longs and
        // message is a text area.
        for (String field : new String[] {"key", "index", "instanceid", "xaxis", "appname", "assisttype", "summary"}) {
            entry.addProperty(new TextProp(field));
        }
        entry.addProperty(new DateTimeProp("xaxis1"));
        entry.addProperty(new LongProp("redismax"));
        entry.addProperty(new LongProp("dbmax"));
        entry.addProperty(new TextAreaProp("message"));
        type.addProperty(new EntryProp("entryentity", entry));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_redisthreadtrace");
        view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        view.addControl(new Button("searchbtn"));
        view.addControl(new Button("clearap"));
        view.addControl(new EntryGrid("entryentity"));
        view.addPlugin(new RedisThreadTracePlugin());
        view.open();
        // All query fields are text, so the limit -1 (no limit) and the count 100 are given as
        // strings.
        view.getModel().setValue("indexname", "");
        view.getModel().setValue("keyword", "");
        view.getModel().setValue("limit", "-1");
        view.getModel().setValue("count", "100");
    }

    @AfterEach
    void close() {
        es.close();
        AbstractFormView.clearViews();
    }

    @Test
    void searchFillsTheGridWithBlocksReachingTheCount() {
        view.click("searchbtn");
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        // Sorted by key, a then b, giving 150/2 and 1/200.
        assertEquals(List.of("150/2", "1/200"), rows.stream().sorted((x, y) -> x.getString("key").compareTo(y.getString("key")))
            .map(r -> r.get("redismax") + "/" + r.get("dbmax")).collect(Collectors.toList()));
        DynamicObject row = rows.stream().filter(r -> "b".equals(r.getString("key"))).findFirst().get();
        // instanceid comes from the fixture's inst-<id>, index from the hit's index, and xaxis1 is
        // filled with a date.
        assertEquals("inst-b", row.getString("instanceid"));
        assertEquals("c1-assistdiagnose-2026", row.getString("index"));
        assertNotNull(row.getDate("xaxis1"));
        // One appendRow action is sent per row, and the grid is marked as updated.
        assertEquals(2, view.getClientProxy().getActions().stream().filter(a -> "appendRow".equals(a[0])).count());
        assertTrue(view.getUpdatedKeys().contains("entryentity"));

        // a second search replaces the rows; the clear button empties the grid
        view.click("searchbtn");
        // Still 2 rows rather than 4, so the grid is emptied before being refilled.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        view.click("clearap");
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void messageLinkOpensTheDetailForm() {
        // Count 0 keeps every block, so the last row exists.
        view.getModel().setValue("count", "0");
        view.click("searchbtn");
        int row = view.getModel().getEntryRowCount("entryentity") - 1;
        DynamicObject clicked = view.getModel().getEntryRowEntity("entryentity", row);
        ((EntryGrid)view.getControl("entryentity")).hyperLinkClick("message", row);
        FormShowParameter shown = view.getLastShownForm();
        // The detail form opens modal, with the row's message as custom parameter value and its
        // key as caption.
        assertEquals("bos_redisbigkey_detail", shown.getFormId());
        assertEquals(clicked.getString("message"), shown.getCustomParam("value"));
        assertEquals(clicked.getString("key"), shown.getCaption());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
    }
}
