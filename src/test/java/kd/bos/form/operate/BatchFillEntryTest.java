/*
 * Tests the batchfill entry operation on an EntryForms form that has four rows, a to d, whose qty
 * equals the row index 0 to 3. The focused cell's value is copied into every row below it. A
 * missing focus and a field that is not fillable each stop the operation with a tip, and a user
 * option decides whether an empty value is copied.
 */
package kd.bos.form.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.ParameterHelper;
import kd.bos.form.AbstractFormView;
import kd.bos.form.EntryState;
import kd.bos.form.FormMetadataCache;

class BatchFillEntryTest {
    @AfterEach
    void reset() {
        FormMetadataCache.clear();
        ParameterHelper.clearUserOptions();
    }

    /**
     * Opens a new four-row form, declares batchfill as BatchFillEntry and sets the entry focus to
     * the given row and field; a row of -1 means no cell is selected.
     */
    private AbstractFormView focus(int row, String field) {
        AbstractFormView view = EntryForms.open("a", "b", "c", "d");
        EntryForms.declare("batchfill", BatchFillEntry.class);
        EntryState state = EntryForms.state(view);
        state.setFocusRow(row);
        state.setFocusField(field);
        return view;
    }

    @Test
    void theFocusedCellIsCopiedDownTheFollowingRows() {
        AbstractFormView view = focus(1, "qty");
        view.getModel().setValue("qty", 7, 1);
        view.invokeOperation("batchfill");
        // Row 0 lies above the focus, so it keeps its own qty of 0.
        assertEquals(0, view.getModel().getValue("qty", 0));
        assertEquals(7, view.getModel().getValue("qty", 2));
        assertEquals(7, view.getModel().getValue("qty", 3));
    }

    @Test
    void anEmptyValueIsFilledOnlyWhenTheUserOptionSaysSo() {
        AbstractFormView view = focus(0, "qty");
        view.getModel().setValue("qty", null, 0);
        view.invokeOperation("batchfill");
        // Without the batchfillnull option a null source is not copied, and row 3 keeps its
        // original qty of 3.
        assertEquals(3, view.getModel().getValue("qty", 3));
        ParameterHelper.setUserOption(1L, EntryForms.FORM, "batchfillnull", true);
        view.invokeOperation("batchfill");
        // Once the option is set for user 1 on this form, the null is copied down as well.
        assertEquals(null, view.getModel().getValue("qty", 3));
    }

    @Test
    void noSelectedCellOrAFieldNotFillableGivesATip() {
        AbstractFormView view = focus(-1, "qty");
        view.invokeOperation("batchfill");
        assertEquals("请先选择单元格。", view.getLastNotice("tip"));
        view = focus(0, "name");
        view.invokeOperation("batchfill");
        // name is not marked multi-fillable, unlike qty, so the operation is refused and row 1
        // keeps b.
        assertEquals("name不允许批量填充。", view.getLastNotice("tip"));
        assertEquals("b", view.getModel().getValue("name", 1));
    }
}
