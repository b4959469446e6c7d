package kd.bos.form.plugin.aduitlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.plugin.logbill.ESDataProvider;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

class ViewLogDetailsListPluginTest {
    private ListView view;
    private ViewLogDetailsListPlugin plugin;

    @BeforeEach
    void open() {
        AuditLogFixture.setUp();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("bos_history_log_new");
        parameter.setCustomParam("aduitLog", "esAduitLog");
        view = new ListView(parameter, EntityMetadataCache.getDataEntityType(AuditLogFixture.LOG));
        view.addControl(new Toolbar("toolbarap"));
        plugin = new ViewLogDetailsListPlugin();
        view.addPlugin(plugin);
        view.open();
    }

    @AfterEach
    void tearDown() {
        FormMetadataCache.clear();
        AuditLogFixture.reset();
    }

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
        select(5L);
        compare();
        assertEquals("请选择两条数据进行对比。", view.getLastNotice("tip"));
        assertNull(view.getLastShownForm());
    }

    @Test
    void viewDetailsOpensTheFirstSelectedLog() {
        FormMetadataCache.putOperation("bos_list", DefaultDynamicFormOperate.class, Map.of("key", "viewdetails", "type", "donothing"));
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
        DynamicObject log = AuditLogFixture.log("1001-", "ann", new Date(), ",billname,", "{}");
        log.set("orgid", 7L);
        plugin.beforePackageData(new BeforePackageDataEvent(view, new DynamicObjectCollection(log.getDynamicObjectType(), null, List.of(log))));
        PackageDataEvent org = new PackageDataEvent(new ColumnDesc("orgname"), log, null);
        plugin.packageData(org);
        assertEquals("Head office", org.getFormatValue());
        PackageDataEvent kind = new PackageDataEvent(new ColumnDesc("modifybillid"), log, "1001-");
        plugin.packageData(kind);
        assertEquals("删除", kind.getFormatValue());
        PackageDataEvent modified = new PackageDataEvent(new ColumnDesc("modifybillid"), log, "1001");
        plugin.packageData(modified);
        assertEquals("修改", modified.getFormatValue());
    }

    @Test
    void theLogStoreProviderIsWrapped() {
        ESDataProvider provider = new ESDataProvider(view);
        provider.setEndDate(new Date(9L));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view, provider);
        plugin.beforeCreateListDataProvider(args);
        assertEquals(AduitLogListDataProviderWrapper.class, args.getListDataProvider().getClass());
        ESDataProvider wrapper = (ESDataProvider)args.getListDataProvider();
        assertEquals(new Date(9L), wrapper.getEndDate());
        // the wrapper always reads the org of each log for the org name column
        AuditLogFixture.log("1001", "ann", new Date(5L), ",billname,", "{}").set("orgid", 7L);
        wrapper.setEntityType(EntityMetadataCache.getDataEntityType(AuditLogFixture.LOG));
        wrapper.setListFields(new ArrayList<>(List.of(new ListField("username"))));
        DynamicObject row = wrapper.getData(0, 10).get(0);
        assertEquals("ann", row.getString("username"));
        assertEquals(7L, row.getLong("orgid"));
    }
}
