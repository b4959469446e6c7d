/*
 * Tests four entry-row operations invoked by key on a form built by EntryForms: copy, delete,
 * insert and new. Each test declares one operation, sets the selection and focus on the grid
 * state, invokes by key and checks the row names, the selection, and the notice or option values
 * left behind.
 */
package kd.bos.form.operate.formop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.EntryForms;
import kd.bos.service.operation.OperationServiceImpl;

/** CopyEntryRow, DeleteEntry, InsertEntry and NewEntry invoked by key on a form that declares them. */
class EntryRowOperationsTest {
    /**
     * Only the form metadata and the injected errors are cleared here, not the other stores
     * OperateHost.reset clears.
     */
    @AfterEach
    void reset() {
        FormMetadataCache.clear();
        OperationServiceImpl.clearErrors();
    }

    @Test
    void copyAppendsCopiesOfTheSelectedRows() {
        AbstractFormView view = EntryForms.open("a", "b", "c");
        EntryForms.declare("copyentryrow", CopyEntryRow.class);
        EntryForms.state(view).setSelectedRows(new int[] {0, 2});
        view.invokeOperation("copyentryrow");
        // Rows 0 and 2 (a, c) are copied to the end, giving "a,b,c,a,c,".
        assertEquals("a,b,c,a,c,", EntryForms.names(view));
        // The copy at index 4, taken from c, holds qty 2.
        assertEquals(2, view.getModel().getValue("qty", 4));
        // The copy of a gets a key other than a's.
        assertNotEquals(view.getModel().getEntryRowEntity("entryentity", 0).getPkValue(),
                view.getModel().getEntryRowEntity("entryentity", 3).getPkValue());
        // The copy leaves no "isCopyWithDataDisabledCheck" variable in the model.
        assertEquals(null, view.getModel().getContextVariable("isCopyWithDataDisabledCheck"));
    }

    @Test
    void copyNextPutsTheCopiesAfterTheSelectionAndReselectsIt() {
        AbstractFormView view = EntryForms.open("a", "b", "c");
        // The "CopyEntryPos" parameter "next" places copies after the selection instead of at the
        // end.
        EntryForms.declare("copyentryrow", CopyEntryRow.class, "CopyEntryPos", "next");
        EntryForms.state(view).setSelectedRows(new int[] {0, 1});
        view.invokeOperation("copyentryrow");
        // Copies of a,b go right after b, giving "a,b,a,b,c,".
        assertEquals("a,b,a,b,c,", EntryForms.names(view));
        // The selection stays on rows 0 and 1 with the focus on row 0.
        assertArrayEquals(new int[] {0, 1}, EntryForms.state(view).getSelectedRows());
        assertEquals(0, EntryForms.state(view).getFocusRow());
    }

    @Test
    void deleteRemovesTheSelectedRowsAndTellsSuccess() {
        AbstractFormView view = EntryForms.open("a", "b", "c");
        EntryForms.declare("deleteentry", DeleteEntry.class);
        EntryForms.state(view).setSelectedRows(new int[] {0, 2});
        view.invokeOperation("deleteentry");
        assertEquals("b,", EntryForms.names(view));
        // The success notice is the operation key followed by a fixed message.
        assertEquals("deleteentry成功。", view.getLastNotice("success"));
    }

    @Test
    void aValidationErrorKeepsTheRows() {
        AbstractFormView view = EntryForms.open("a", "b");
        EntryForms.declare("deleteentry", DeleteEntry.class);
        // Makes validation of "deleteentry" fail with this message.
        OperationServiceImpl.putError("deleteentry", "row 2 is referenced");
        EntryForms.state(view).setSelectedRows(new int[] {1});
        OperateOption option = OperateOption.create();
        view.invokeOperation("deleteentry", option);
        assertEquals("a,b,", EntryForms.names(view));
        // The option records the selected indexes as "[1]" and marks the call as validate-only
        // with "true".
        assertEquals("[1]", option.getVariableValue("rowindex"));
        assertEquals("true", option.getVariableValue("onlyvalidate"));
        assertEquals("row 2 is referenced", view.getLastNotice("operationresult"));
    }

    @Test
    void insertPutsANewRowAtTheFocusRowAndSelectsIt() {
        AbstractFormView view = EntryForms.open("a", "b");
        EntryForms.declare("insertentry", InsertEntry.class);
        EntryForms.state(view).setSelectedRows(new int[] {1});
        EntryForms.state(view).setFocusRow(1);
        view.invokeOperation("insertentry");
        // With focus on row 1 a new row is inserted before b; its empty name prints as "null".
        assertEquals("a,null,b,", EntryForms.names(view));
        assertArrayEquals(new int[] {1}, EntryForms.state(view).getSelectedRows());
    }

    @Test
    void insertWithoutAFocusRowGivesATip() {
        AbstractFormView view = EntryForms.open("a", "b");
        EntryForms.declare("insertentry", InsertEntry.class);
        EntryForms.state(view).setSelectedRows(new int[] {1});
        // A selection with no focus row is refused and the row count stays 2.
        view.invokeOperation("insertentry");
        assertEquals("请选择要执行的数据。", view.getLastNotice("tip"));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void newAppendsARowAndSelectsIt() {
        AbstractFormView view = EntryForms.open("a", "b");
        EntryForms.declare("newentry", NewEntry.class);
        view.invokeOperation("newentry");
        assertEquals("a,b,null,", EntryForms.names(view));
        // The appended row at index 2 becomes the only selected row.
        assertArrayEquals(new int[] {2}, EntryForms.state(view).getSelectedRows());
    }
}
