/*
 * Tests for the Refresh operation on a list, a tree list, a bill in edit and add-new status, and a
 * report. setUp builds a bill type through OperateHost and stores pk 7 with number B-7 and name
 * "stored". It then declares refresh on the list form and on the bill form, so every view under
 * test resolves the operation. The report test declares refresh on its own form id before invoking
 * it.
 */
package kd.bos.form.operate.formop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.OperateHost;
import kd.bos.list.BillList;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;

class RefreshTest {
    private BillEntityType type;

    @BeforeEach
    void setUp() {
        type = OperateHost.billType();
        // The bill tests compare against this stored name: after a refresh, the edited value must
        // read "stored" again.
        OperateHost.store(type, 7L, "B-7", "stored");
        OperateHost.declare(OperateHost.LIST_FORM, Refresh.class, "refresh", null);
        OperateHost.declare(OperateHost.BILL, Refresh.class, "refresh", null);
    }

    @AfterEach
    void tearDown() {
        OperateHost.reset();
    }

    @Test
    void aListClearsItsSelectionAndRefreshesAndATreeListRefreshesItsTree() {
        ListView list = OperateHost.listView(type);
        // Pk 7 is selected so the test can check that the refresh empties the selection.
        OperateHost.select(list, 7L, 7L);
        list.invokeOperation("refresh");
        assertTrue(((BillList)list.getControl("billlistap")).getSelectedRows().isEmpty());
        assertEquals(List.of("refresh"), list.getRefreshes());

        ListView tree = OperateHost.listView(type);
        // A tree list records "tree" instead of "refresh" in its refresh log.
        tree.setTreeListView(true);
        tree.invokeOperation("refresh");
        assertEquals(List.of("tree"), tree.getRefreshes());
    }

    @Test
    void aBillReloadsItsStoredDataAndANewBillStartsBlank() {
        BillView bill = OperateHost.billView(type, 7L, OperationStatus.EDIT);
        // The model is edited first so the refresh can prove it reloaded the stored row, while
        // keeping pk 7 on the show parameter.
        bill.getModel().setValue("name", "edited");
        bill.invokeOperation("refresh");
        assertEquals("stored", bill.getModel().getValue("name"));
        assertEquals(7L, ((BillShowParameter)bill.getFormShowParameter()).getPkId());

        // In add-new status the refresh drops the pk and leaves name null instead of loading row
        // 7.
        BillView added = OperateHost.billView(type, 7L, OperationStatus.ADDNEW);
        added.invokeOperation("refresh");
        assertNull(((BillShowParameter)added.getFormShowParameter()).getPkId());
        assertNull(added.getModel().getValue("name"));
    }

    @Test
    void aReportRefreshesItself() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_report");
        ReportView report = new ReportView(parameter, new AbstractFormDataModel(new MainEntityType("test_report")));
        // Declaring after the view is built still works, because the declaration only needs to
        // exist before invokeOperation.
        OperateHost.declare("test_report", Refresh.class, "refresh", null);
        report.invokeOperation("refresh");
        assertEquals(1, report.getRefreshCount());
    }
}
