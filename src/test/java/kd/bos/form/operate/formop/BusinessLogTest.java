/*
 * Tests the business-log and entry-log operations on a bill in view status. Setup registers the
 * bill with create and modify dates and an entry grid, stores bill 7 with one entry row and
 * registers the log entity. The log helper saves log rows with a chosen bill id, date, field list
 * and content. Each test then checks either the viewer form the operation opens and its custom
 * parameters, or the tip it shows instead.
 */
package kd.bos.form.operate.formop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.OperateHost;
import kd.bos.mvc.bill.BillView;

/** BusinessLog and EntryBusinessLog: the audit-log viewer opens only when the bill (or the entry row) has log rows. */
class BusinessLogTest {
    /**
     * Fixed epoch millis: the bill is created at T0 and modified at T0 + 60000, so T0 + 30000 lies
     * between them and T0 + 120000 lies after them.
     */
    private static final long T0 = 1_700_000_000_000L;
    private BillEntityType type;
    private MainEntityType logType;
    private BillView bill;
    private long rowPk;

    @BeforeEach
    void setUp() {
        type = OperateHost.billType();
        type.addProperty(new CreateDateProp("createtime"));
        type.addProperty(new ModifyDateProp("modifytime"));
        EntryType entry = new EntryType("entryentity");
        entry.addProperty(new TextProp("qty"));
        // The entry grid "entryentity" with a "qty" text field is added as an entry property of
        // the bill.
        type.addProperty(new EntryProp("entryentity", entry));
        DynamicObject stored = OperateHost.store(type, 7L, "B-7", "stored");
        stored.set("createtime", new Date(T0));
        stored.set("modifytime", new Date(T0 + 60_000));
        // One entry row with a fresh key from the store, kept in rowPk for the entry-log checks.
        DynamicObject row = stored.getDynamicObjectCollection("entryentity").addNew();
        rowPk = MemoryStore.newId();
        row.setPkValue(rowPk);
        // The log entity is registered under "bos_aduit_log_new" with the fields the log helper
        // fills.
        logType = new MainEntityType("bos_aduit_log_new");
        for (String field : new String[] {"bizobjnumber", "modifybillid", "modifyfields", "modifycontent_tag"}) {
            logType.addProperty(new TextProp(field));
        }
        logType.addProperty(new DateTimeProp("opdate"));
        EntityMetadataCache.register(logType);
        // The bill is opened only after bill 7 and its row are stored.
        bill = OperateHost.billView(type, 7L, OperationStatus.VIEW);
        OperateHost.declare(OperateHost.BILL, BusinessLog.class, "businesslog", null);
        // The entry log is told by its entryId parameter which grid to read.
        OperateHost.declare(OperateHost.BILL, EntryBusinessLog.class, "entrylog", OperateHost.params("entryId", "entryentity"));
    }

    @AfterEach
    void tearDown() {
        OperateHost.reset();
    }

    /**
     * Saves one log row for "test_bill" with the given bill id, date, changed fields and content.
     */
    private void log(String billId, long opdate, String fields, String content) {
        DynamicObject log = new DynamicObject(logType);
        log.set("bizobjnumber", OperateHost.BILL);
        log.set("modifybillid", billId);
        log.set("opdate", new Date(opdate));
        log.set("modifyfields", fields);
        log.set("modifycontent_tag", content);
        MemoryStore.save(log);
    }

    @Test
    void aLogRowInTheBillsLifetimeOpensTheViewer() {
        // The saved bill id is "7+" while the viewer is given "7".
        log("7+", T0 + 30_000, "name", "");
        bill.invokeOperation("businesslog");
        FormShowParameter shown = bill.getLastShownForm();
        assertEquals("bos_aduit_operation_view", shown.getFormId());
        assertEquals(OperateHost.BILL, shown.getCustomParam("bizobj"));
        assertEquals("7", shown.getCustomParam("modifybillid"));
        // The "esAduitLog" mark is set when the row came from the log entity.
        assertEquals("esAduitLog", shown.getCustomParam("aduitLog"));
    }

    @Test
    void aLogOutsideTheLifetimeOrNoneOnlyTips() {
        // The date lies after the bill's modify time, so the log is not counted.
        log("7", T0 + 120_000, "name", "");
        bill.invokeOperation("businesslog");
        assertEquals("未能查询到日志记录。", bill.getLastNotice("tip"));
        assertTrue(bill.getShownForms().isEmpty());
    }

    @Test
    void theOlderLogViewOpensTheViewerWithoutTheStoreMark() {
        // A row of "bos_aduit_log_view" for bill id "7-", with no row in the log entity.
        MainEntityType view = new MainEntityType("bos_aduit_log_view");
        view.addProperty(new TextProp("bizobj"));
        view.addProperty(new TextProp("modifybillid"));
        DynamicObject old = new DynamicObject(view);
        old.set("bizobj", OperateHost.BILL);
        old.set("modifybillid", "7-");
        MemoryStore.save(old);
        bill.invokeOperation("businesslog");
        // A match from this view opens the viewer with no "aduitLog" parameter.
        assertNull(bill.getLastShownForm().getCustomParam("aduitLog"));
    }

    @Test
    void anEntryRowsLogOpensTheViewerForThatRow() {
        // The field list names "entryentity.qty" and the content carries the row key under "k",
        // tying the log to the row.
        log("7", T0 + 30_000, "name,entryentity.qty", "[{\"k\":\"" + rowPk + "\"}]");
        EntryGrid grid = bill.getControl("entryentity");
        grid.selectRows(0);
        bill.invokeOperation("entrylog");
        FormShowParameter shown = bill.getLastShownForm();
        // The entry key is passed as text.
        assertEquals(String.valueOf(rowPk), shown.getCustomParam("entrypk"));
        assertEquals("entryentity", shown.getCustomParam("entrykey"));
        assertEquals("esAduitLog", shown.getCustomParam("aduitLog"));
    }

    @Test
    void noOrSeveralEntryRowsSelectedOnlyTips() {
        // With no row selected only a tip is shown.
        bill.invokeOperation("entrylog");
        assertEquals("请选择要执行的数据。", bill.getLastNotice("tip"));
        // A second row is added so two rows can be selected.
        bill.getModel().createNewEntryRow("entryentity");
        ((EntryGrid)bill.getControl("entryentity")).selectRows(new int[] {0, 1});
        bill.invokeOperation("entrylog");
        // Two selected rows are refused just like none.
        assertEquals("请选择一行数据。", bill.getLastNotice("tip"));
        assertTrue(bill.getShownForms().isEmpty());
    }
}
