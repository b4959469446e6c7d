/*
 * Tests guards that entry-grid operations share, on an EntryForms view. A blank entryId, or no
 * selected row, stops the operation with a tip and leaves the row count unchanged. After a bill
 * operation the field permissions kept in the page cache are applied again.
 */
package kd.bos.form.operate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;

class EntryGridOperateTest {
    @AfterEach
    void reset() {
        FormMetadataCache.clear();
    }

    @Test
    void blankEntryIdStopsWithATip() {
        AbstractFormView view = EntryForms.open("a");
        // Overriding entryId with an empty string leaves the operation without a bound entry.
        EntryForms.declare("newentry", NewEntry.class, "entryId", "");
        OperationResult result = view.invokeOperation("newentry");
        assertFalse(result.isSuccess());
        assertEquals("newentry配置有误：未绑定单据体。", view.getLastNotice("tip"));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void anOperationNeedingRowsStopsWhenNoneIsSelected() {
        AbstractFormView view = EntryForms.open("a");
        EntryForms.declare("copyentryrow", CopyEntryRow.class);
        // A selection made only of -1 counts as no row selected.
        EntryForms.state(view).setSelectedRows(new int[] {-1});
        view.invokeOperation("copyentryrow");
        assertEquals("请选择要执行的数据。", view.getLastNotice("tip"));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void afterABillOperationFieldPermissionsAreAppliedAgain() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(EntryForms.FORM);
        BillView view = new BillView(parameter, new BillModel(EntryForms.type()));
        EntryForms.fill(view, "a");
        // Each page cache key is the permission name followed by the page id: billno and qty
        // cannot be read, and name cannot be written.
        view.getPageCache().put("canNotReadFields" + view.getPageId(), "[\"billno\",\"qty\"]");
        view.getPageCache().put("canNotWriteField" + view.getPageId(), "[\"name\"]");
        EntryForms.declare("newentry", NewEntry.class);
        view.invokeOperation("newentry");
        // newentry still adds its row before the permissions are applied again.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // the entry field is switched on its own editor, the header field goes in one batched client action
        assertEquals(Boolean.FALSE, view.getVisible("qty"));
        assertEquals(Boolean.FALSE, view.getEnable("name"));
        // one setVisible action per unreadable field: the header field's names it, the entry field's is empty
        Object[] keys = view.getClientProxy().getActions().stream().filter(a -> "setVisible".equals(a[0]))
                .flatMap(a -> Arrays.stream((Object[])((Map<?, ?>)a[1]).get("keys"))).toArray();
        assertArrayEquals(new Object[] {"billno"}, keys);
    }
}
