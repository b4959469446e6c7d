/*
 * Checks the plugin on the audit log list. Two selected rows open a non-modal comparison and any
 * other count gives a tip. The view-details operation opens the first selected log in a modal
 * detail form. The list shows org names and the kind of change, and the log store data provider is
 * wrapped. Each test opens a fresh list over the log entity, passing the log store name as a
 * custom parameter.
 */
package kd.bos.form.plugin.aduitlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.plugin.logbill.ESDataProvider;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

class ViewLogDetailsListPluginTest {
    private ListView view;

    @BeforeEach
    void open() {
        // The fixture must be set up before the list is built, because the list reads the log
        // entity type from the metadata cache.
        AuditLogFixture.setUp();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("bos_history_log_new");
        parameter.setCustomParam("aduitLog", "esAduitLog");
        view = new ListView(parameter, EntityMetadataCache.getDataEntityType(AuditLogFixture.LOG));
        view.addPlugin(new ViewLogDetailsListPlugin());
        view.open();
    }

    @AfterEach
    void tearDown() {
        // Clears the form operations, including the one registered by the view-details test.
        FormMetadataCache.clear();
        AuditLogFixture.reset();
    }

    /**
     * Selects rows on the list control by primary key, keeping the given order.
     */
    private void select(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        ((BillList)view.getControl("billlistap")).select(rows, null);
    }

    private void compare() {
        ((Toolbar)view.getControl("toolbarap")).itemClick("compare", "");
    }

    @Test
    void twoSelectedLogsOpenTheComparison() {
        // The selection order 5 then 9 is kept in "selectRows", and the log store name is passed
        // on to the comparison form.
        select(5L, 9L);
        compare();
        FormShowParameter shown = view.getLastShownForm();
        assertEquals("al_data_compasison", shown.getFormId());
        assertEquals(ShowType.NonModal, shown.getOpenStyle().getShowType());
        assertEquals(List.of(5L, 9L), shown.getCustomParam("selectRows"));
        assertEquals("esAduitLog", shown.getCustomParam("aduitLog"));
    }

    @Test
    void anythingButTwoRowsIsRefusedWithATip() {
        // One row, or any count other than two, gives the tip and shows no form.
        select(5L);
        compare();
        assertEquals("请选择两条数据进行对比。", view.getLastNotice("tip"));
        assertNull(view.getLastShownForm());
    }

    @Test
    void viewDetailsOpensTheFirstSelectedLog() {
        // Registers viewdetails as a do-nothing operation on the list, so invoking it reaches the
        // plugin's handling without other work.
        FormMetadataCache.putOperation("bos_list", DefaultDynamicFormOperate.class, Map.of("key", "viewdetails", "type", "donothing"));
        // With 9 selected before 5, the detail form opens for 9, the first selected row and not
        // the smaller key.
        select(9L, 5L);
        view.invokeOperation("viewdetails");
        FormShowParameter shown = view.getLastShownForm();
        assertEquals("bos_aduit_log_detail", shown.getFormId());
        assertEquals(9L, (Object)shown.getCustomParam("pkId"));
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
    }

    @Test
    void rowsShowOrgNamesAndTheKindOfChange() {
        AuditLogFixture.org(7L, "ORG7", "Head office");
        // A record id ending in "-" is shown as "delete" and a plain id as "modify", and the org
        // column takes the name of org 7.
        AuditLogFixture.log("1001-", "ann", new Date(), ",billname,", "{}").set("orgid", 7L);
        AuditLogFixture.log("1001", "bob", new Date(), ",billname,", "{}");
        view.showPage(new ESDataProvider(view), 0, 10, "orgname", "modifybillid");
        assertEquals("Head office", view.getPage().get(0).get("orgname"));
        assertEquals("删除", view.getPage().get(0).get("modifybillid"));
        assertEquals("修改", view.getPage().get(1).get("modifybillid"));
    }

    @Test
    void theLogStoreProviderIsWrapped() {
        AuditLogFixture.org(7L, "ORG7", "Head office");
        AuditLogFixture.log("1001", "ann", new Date(5L), ",billname,", "{}").set("orgid", 7L);
        AuditLogFixture.log("1002", "bob", new Date(10_000L), ",billname,", "{}");
        ESDataProvider provider = new ESDataProvider(view);
        // The end date of 9 ms keeps ann's log at 5 ms and drops bob's at 10 000 ms.
        provider.setEndDate(new Date(9L));
        view.showPage(provider, 0, 10, "username", "orgname");
        assertEquals(AduitLogListDataProviderWrapper.class, view.getDataProvider().getClass());
        // The wrapper still answers as an ESDataProvider and keeps the end date set on the
        // provider it wraps.
        assertEquals(new Date(9L), ((ESDataProvider)view.getDataProvider()).getEndDate());
        // the wrapper always reads the org of each log for the org name column
        assertEquals(List.of(Map.of("username", "ann", "orgname", "Head office")), view.getPage());
    }
}
