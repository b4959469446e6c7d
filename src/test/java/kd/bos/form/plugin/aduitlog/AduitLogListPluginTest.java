/*
 * Tests the audit-log list with its cloud/app/form tree over three log rows of the voucher form.
 * One row has bill id 1001+ and touches entryentity.qty, one has 1001 and touches billname, and
 * one has 1002 and touches status and qty. An enabled rule on al_voucher covers entryentity.qty.
 * The tests click tree nodes and read the resulting filters, and run list operations through run()
 * to inspect the form or list they show. They also check the dispatch of the sync job, the
 * three-month limit on the operation-time filter, and the page columns filled for each row.
 */
package kd.bos.form.plugin.aduitlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.plugin.logbill.ESDataProvider;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;

class AduitLogListPluginTest {
    private ListView view;
    private TreeListView tree;
    private AduitLogListPlugin plugin;
    private DynamicObject qtyLog;
    private DynamicObject nameLog;
    private DynamicObject bothLog;

    @BeforeEach
    void open() {
        AuditLogFixture.setUp();
        AuditLogFixture.meta();
        qtyLog = AuditLogFixture.log("1001+", "ann", new Date(), ",entryentity.qty,", "{}");
        nameLog = AuditLogFixture.log("1001", "bob", new Date(), ",billname,", "{}");
        bothLog = AuditLogFixture.log("1002", "cid", new Date(), ",status,entryentity.qty,", "{}");
        for (DynamicObject log : new DynamicObject[] {qtyLog, nameLog, bothLog}) {
            // The fixture writes the test bill's number into each log; it is overwritten here so
            // the rows belong to the form listed in the meta tables and named by the rule.
            log.set("bizobjnumber", "al_voucher");
        }
        // The rule's field list is 'Caption(key)' after a leading comma, so only entryentity.qty
        // counts.
        AuditLogFixture.rule("al_voucher", ",Qty(entryentity.qty)");
        plugin = new AduitLogListPlugin();
        view = AuditLogFixture.treeList(AuditLogFixture.LOG, EntityMetadataCache.getDataEntityType(AuditLogFixture.LOG), plugin);
        tree = (TreeListView)view.getTreeListView();
    }

    @AfterEach
    void tearDown() {
        FormMetadataCache.clear();
        AuditLogFixture.reset();
    }

    private BillList list() {
        return view.getControl("billlistap");
    }

    @Test
    void nodesFilterTheLogStoreByBillNumber() {
        // Uses the tree printer from the rule tree test: cloud c1 with apps a1 and a2, whose forms
        // are not loaded yet; c2 has no app and does not appear.
        assertEquals("[cloud_c1[app_a1[], app_a2[]]]", AduitRulesTreeListPluginTest.ids(tree.getTreeModel().getRoot().getChildren()));
        tree.getTreeView().treeNodeClick("cloud_c1", "app_a1");
        // An app node filters the logs by all forms under it, a form node by equality with its
        // number.
        assertEquals("bizobjnumber in [al_voucher]", tree.getTreeFilters().get(0).toString());
        tree.getTreeView().treeNodeClick("app_a1", "al_voucher");
        assertEquals("bizobjnumber = 'al_voucher'", tree.getTreeFilters().get(0).toString());
    }

    @Test
    void aRuleNodeShowsOnlyLogsTouchingTheRuleFields() {
        // The list filter is a list of log primary keys. qtyLog and bothLog share entryentity.qty
        // with the rule, while nameLog touches only billname.
        tree.getTreeView().treeNodeClick("al_voucher", "al_voucher_aduitRule_r1");
        // every log of the bill is weighed, not only the first row the log store gives
        assertEquals(Set.of(qtyLog.getPkValue(), bothLog.getPkValue()), new HashSet<>((List<?>)list().getFilter().getValue()));
    }

    /**
     * Registers the operation as a do-nothing list operation, selects the given log keys and
     * invokes it. Returns the last form shown so the caller can read its parameters; with no keys
     * the selection is empty.
     */
    private FormShowParameter run(String operation, Object... selected) {
        FormMetadataCache.putOperation("bos_list", DefaultDynamicFormOperate.class, Map.of("key", operation, "type", "donothing"));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : selected) {
            rows.add(new ListSelectedRow(pk));
        }
        list().select(rows, null);
        view.invokeOperation(operation);
        return view.getLastShownForm();
    }

    @Test
    void detailsAndHistoryOpenFromTheSelectedLog() {
        QFilter from = new QFilter("opdate", ">=", new Date(0L));
        // A filter on opdate in the list's general filter is expected to reach the detail form
        // serialized under qfilter_opdate.
        list().generalFilterParameter().getQFilters().add(from);
        FormShowParameter details = run("viewdetails", nameLog.getPkValue());
        assertEquals("bos_aduit_log_detail", details.getFormId());
        assertEquals(nameLog.getPkValue(), details.getCustomParam("pkId"));
        assertEquals("esAduitLog", details.getCustomParam("aduitLog"));
        assertEquals(from.toString(), QFilter.fromSerializedString(details.getCustomParam("qfilter_opdate")).toString());

        // For the log with bill id 1001+, the history list filters on the bare id and on both
        // suffixed forms. Its page id joins this list's page id with the bare id 1001.
        ListShowParameter history = (ListShowParameter)run("viewhistorylog", qtyLog.getPkValue());
        assertEquals("bos_history_log_new", history.getBillFormId());
        assertEquals("modifybillid in [1001, 1001+, 1001-]", history.getListFilterParameter().getQFilters().get(0).toString());
        assertEquals(view.getPageId() + "_1001", history.getPageId());
    }

    @Test
    void syncDispatchesTheRealtimeJob() {
        run("synsdatatoes");
        // The sync operation is expected to save a sch_job row numbered synsdatatoes in app log
        // and to be the only operation recorded as invoked.
        DynamicObject job = MemoryStore.query("sch_job", new QFilter("number", "=", "synsdatatoes")).get(0);
        assertEquals("log", job.getString("appid"));
        assertEquals(List.of("synsdatatoes"), view.getInvokedOperations());
    }

    @Test
    void aTimeRangeOverThreeMonthsIsRefused() {
        // This range is accepted. Moving its end one day later makes fireSetFilter throw a
        // KDBizException with the three-month message.
        QFilter ok = new QFilter("opdate", ">=", "2024-01-01 00:00:00").and("opdate", "<=", "2024-04-03 00:00:00");
        list().generalFilterParameter().getQFilters().add(ok);
        view.fireSetFilter();
        QFilter tooLong = new QFilter("opdate", ">=", "2024-01-01 00:00:00").and("opdate", "<=", "2024-04-04 00:00:00");
        list().generalFilterParameter().getQFilters().set(0, tooLong);
        KDBizException refused = assertThrows(KDBizException.class, () -> view.fireSetFilter());
        assertEquals("操作时间查询范围不能超过3个月。", refused.getMessage());
    }

    @Test
    void rowsShowTheBillNameAndTheKindOfChange() {
        // bizobjname is filled from bos_entityobject by the log's bizobjnumber, so a row with
        // number al_voucher and name Voucher is saved first.
        MainEntityType objects = new MainEntityType("bos_entityobject");
        objects.addProperty(new TextProp("number"));
        objects.addProperty(new TextProp("name"));
        DynamicObject voucher = new DynamicObject(objects);
        voucher.set("number", "al_voucher");
        voucher.set("name", "Voucher");
        MemoryStore.save(voucher);
        view.showPage(new ESDataProvider(view), 0, 10, "bizobjnumber", "bizobjname", "modifybillid");
        assertEquals("Voucher", view.getPage().get(0).get("bizobjname"));
        // The first log saved has a bill id ending in '+', and the first page row's modifybillid
        // column is expected to read 新增 instead of an id.
        assertEquals("新增", view.getPage().get(0).get("modifybillid"));
    }
}
