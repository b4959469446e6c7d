/*
 * Exercises the recycle-bin list plug-in on list views built by TrashFixture. The tests cover
 * opening without an entity filter, restoring one row at once versus several through a dispatched
 * job, and failures opening the error form. They also cover the 1000-row cap, deletion settings
 * that hide buttons and refuse operations, and opening deleted records for viewing. Each test
 * registers the demo bill first and resets after, because trash rows, metadata and open views are
 * held in static state.
 */
package kd.bos.form.plugin.trash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.data.MemoryStore;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.metadata.entity.operation.DelParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.service.operation.trash.DataTrashService;

class DataTrashListPluginTest {
    /**
     * The success text expected after both the direct restore and the job callback.
     */
    private static final String RESTORED = "恢复成功。若有附件未恢复，请联系管理员。";

    @BeforeEach
    void setUp() {
        TrashFixture.register();
    }

    @AfterEach
    void tearDown() {
        TrashFixture.reset();
    }

    /**
     * Lists the numbers of the bills currently stored, so a test can tell which trashed bills have
     * come back.
     */
    private static List<String> billNumbers() {
        List<String> numbers = new ArrayList<>();
        MemoryStore.query(TrashFixture.BILL).forEach(bill -> numbers.add(bill.getString("number")));
        return numbers;
    }

    @Test
    void openedWithoutEntityFilterIsCancelledWithMessage() {
        // With no parent and no entityid filter, the view is expected to close itself on open and
        // leave a message.
        ListView view = TrashFixture.trashList(null, false);
        assertTrue(view.isClosed());
        assertEquals("请从单据列表界面进入回收站。", view.getLastNotice("message"));
    }

    @Test
    void restoreOneRowRestoresAtOnceAndRefreshesBothLists() {
        Object trashId = TrashFixture.trash("B-001");
        ListView parent = TrashFixture.billList();
        // Opened from a bill list, so the refresh of the parent can be checked as well.
        ListView view = TrashFixture.trashList(parent, true, trashId);

        view.invokeOperation("dorecover");

        assertEquals(Arrays.asList("B-001"), billNumbers());
        assertNull(MemoryStore.get(DataTrashService.TRASH_ENTITY, trashId));
        assertEquals(RESTORED, view.getLastNotice("success"));
        // After restoring, the list runs its own refresh and sends a refresh to the parent bill
        // list, which is therefore the only target of the form actions.
        assertEquals(Arrays.asList("dorecover", "refresh"), view.getInvokedOperations());
        assertEquals(Arrays.asList("refresh"), parent.getInvokedOperations());
        assertEquals(Arrays.asList(parent), view.getFormActionsSent());
    }

    @Test
    void restoreManyRowsRunsAsAJobThatCallsBack() {
        Object[] ids = {TrashFixture.trash("B-1"), TrashFixture.trash("B-2"), TrashFixture.trash("B-3")};
        ListView view = TrashFixture.trashList(TrashFixture.billList(), true, ids);

        // With three rows, nothing is restored during the operation itself and no success notice
        // appears yet.
        view.invokeOperation("dorecover");
        assertTrue(billNumbers().isEmpty());
        assertNull(view.getLastNotice("success"));

        // Running the dispatched restore job completes the work, and its callback then shows the
        // success notice and refreshes the list.
        ScheduleServiceHelper.runDispatchedTasks(DataTrashRestoreTask.class);

        assertEquals(3, billNumbers().size());
        assertTrue(MemoryStore.query(DataTrashService.TRASH_ENTITY).isEmpty());
        assertEquals(RESTORED, view.getLastNotice("success"));
        assertEquals(Arrays.asList("dorecover", "refresh"), view.getInvokedOperations());
    }

    @Test
    void failedRestoresOpenTheErrorForm() {
        Object gone = TrashFixture.trash("B-1");
        // Restoring this row before the list opens makes the plug-in's own restore of the same row
        // fail.
        DataTrashService.create().restore(new Object[] {gone});
        ListView one = TrashFixture.trashList(null, true, gone);
        one.invokeOperation("dorecover");
        assertEquals("bos_trashdata_error", one.getLastShownForm().getFormId());
        assertEquals(ShowType.Modal, one.getLastShownForm().getOpenStyle().getShowType());

        // in the task, the failure comes back as success "false" through the progress form's callback
        ListView many = TrashFixture.trashList(null, true, gone, TrashFixture.trash("B-2"));
        // The job runs on two rows, one of them already restored, so the failure comes through the
        // job path.
        many.invokeOperation("dorecover");
        ScheduleServiceHelper.runDispatchedTasks(DataTrashRestoreTask.class);
        assertEquals("bos_trashdata_error", many.getLastShownForm().getFormId());
        assertNull(many.getLastNotice("success"));
    }

    @Test
    void moreThan1000RowsOnlyTips() {
        Object[] ids = new Object[1001];
        // Fills all 1001 slots with the same id, because only the count matters: one row over the
        // 1000 limit gives the tip, and nothing is restored.
        Arrays.fill(ids, TrashFixture.trash("B-1"));
        ListView view = TrashFixture.trashList(null, true, ids);
        view.invokeOperation("dorecover");
        assertEquals("最大只能选择1000行数据。", view.getLastNotice("tip"));
        assertTrue(billNumbers().isEmpty());
    }

    @Test
    void deletionSettingsHideButtonsAndRefuseRestoreAndView() {
        DelParameter parameter = new DelParameter();
        parameter.setEnableRestoreData(false);
        parameter.setEnableTrashView(false);
        DataTrashService.putDelParameter(TrashFixture.BILL, parameter);
        Object trashId = TrashFixture.trash("B-1");
        ListView view = TrashFixture.trashList(null, true, trashId);

        assertEquals(Boolean.FALSE, view.getVisible("btnrecover"));
        assertEquals(Boolean.FALSE, view.getVisible("btnviewdata"));
        // The first client action switches off the ln property of the number column in the grid.
        Object[] action = view.getClientProxy().getActions().get(0);
        assertEquals(Arrays.asList("invokeControlMethod", "gridview", "setColProp", Arrays.asList("number", "ln", false)),
                Arrays.asList(action));
        // Both operations are refused even when invoked directly, so no bill comes back and no
        // form is shown.
        view.invokeOperation("dorecover");
        view.invokeOperation("doviewdata");
        assertTrue(billNumbers().isEmpty());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void viewDataOpensTheDeletedRecordsFormInViewMode() {
        Object trashId = TrashFixture.trash("B-1");
        FormConfig listConfig = new FormConfig();
        listConfig.setShowType(ShowType.NewTabPage);
        // Separate configurations for the bill form and its list. Only the list configuration sets
        // NewTabPage, and the shown form is expected to open that way.
        FormMetadataCache.putFormConfig(TrashFixture.BILL, new FormConfig());
        FormMetadataCache.putListFormConfig(TrashFixture.BILL, listConfig);
        ListView view = TrashFixture.trashList(null, true, trashId);
        // With viewing enabled by default, the button's visibility is never set, so the lookup
        // gives null.
        assertNull(view.getVisible("btnviewdata"));

        view.invokeOperation("doviewdata");

        BillShowParameter shown = (BillShowParameter)view.getLastShownForm();
        assertFalse(shown instanceof BaseShowParameter);
        assertEquals(TrashFixture.BILL, shown.getFormId());
        assertEquals(BillOperationStatus.VIEW, shown.getBillStatus());
        assertEquals(trashId, shown.getCustomParam("bos_trashdata"));
        assertEquals(Arrays.asList(ViewTrashDataFormPlugin.class.getName()), shown.getCustPlugins());
        // The page id joins the list page id, the bill form id and the trash id with underscores,
        // so each deleted record gets its own page.
        assertEquals(view.getPageId() + "_" + TrashFixture.BILL + "_" + trashId, shown.getPageId());
        assertEquals(ShowType.NewTabPage, shown.getOpenStyle().getShowType());
    }

    @Test
    void hyperlinkOnABasedataRowOpensItWithABaseShowParameter() {
        BasedataEntityType material = new BasedataEntityType("bd_material");
        material.addProperty(new TextProp("number"));
        EntityMetadataCache.register(material);
        kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(material);
        row.set("number", "M-1");
        // A base-data record is saved and deleted directly through the service, and the list is
        // then opened without an entity filter.
        Object trashId = DataTrashService.create().delete("bd_material", MemoryStore.save(row), "number", new java.util.Date());
        FormMetadataCache.putFormConfig("bd_material", new FormConfig());
        FormMetadataCache.putListFormConfig("bd_material", new FormConfig());
        ListView view = TrashFixture.trashList(null, true);

        // The hyperlink click is expected to come back cancelled, and a BaseShowParameter for
        // bd_material carrying the trash id is shown in its place.
        assertTrue(view.hyperLinkClick(trashId).isCancel());

        FormShowParameter shown = view.getLastShownForm();
        assertTrue(shown instanceof BaseShowParameter);
        assertNotNull(shown.getCustomParam("bos_trashdata"));
        assertEquals("bd_material", shown.getFormId());
    }
}
