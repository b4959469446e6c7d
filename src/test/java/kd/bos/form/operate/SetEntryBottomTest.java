/*
 * Tests the set-to-bottom operation on the "entryentity" grid. The selected rows move to the end
 * in their old order while a plug-in hears one after-move event. It is refused when nothing is
 * selected, when the selection already ends at the last row, or when the grid is sorted or
 * filtered.
 */
package kd.bos.form.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.AbstractFormView;

class SetEntryBottomTest {
    @Test
    void selectedRowsGoToTheBottomAndTheEventIsHeard() {
        // The move listener of the set-to-top tests records bottom moves as well.
        SetEntryTopTest.MoveListener listener = new SetEntryTopTest.MoveListener();
        AbstractFormView view = EntryForms.open();
        view.addPlugin(listener);
        EntryForms.fill(view, "a", "b", "c", "d");
        EntryForms.state(view).setSelectedRows(new int[] {0, 2});
        new SetEntryBottom("entryentity", view).invokeOperation();
        // Rows a,b,c,d with 0 and 2 (a, c) selected: the unselected b,d stay in order and a,c
        // follow, giving "b,d,a,c,".
        assertEquals("b,d,a,c,", EntryForms.names(view));
        // One event for the two rows moved.
        assertEquals("[bottom 2]", listener.heard.toString());
    }

    @Test
    void aRunEndingAtTheBottomIsRefused() {
        AbstractFormView view = EntryForms.open("a", "b", "c");
        // Rows 1 and 2 (b, c) are already the last two, so the move is refused and the order is
        // unchanged.
        EntryForms.state(view).setSelectedRows(new int[] {1, 2});
        new SetEntryBottom("entryentity", view).invokeOperation();
        assertEquals("所选行已到达底行，无法置底。", view.getLastNotice("tip"));
        assertEquals("a,b,c,", EntryForms.names(view));
    }

    @Test
    void nothingSelectedOrASortedGridIsRefused() {
        AbstractFormView view = EntryForms.open("a", "b", "c");
        new SetEntryBottom("entryentity", view).invokeOperation();
        assertEquals("请选择要执行的数据。", view.getLastNotice("tip"));
        ((AbstractFormDataModel)view.getModel()).setFilterAndSortModel("entryentity", true);
        EntryForms.state(view).setSelectedRows(new int[] {0});
        new SetEntryBottom("entryentity", view).invokeOperation();
        assertEquals("请取消分录排序、过滤后再进行置底操作。", view.getLastNotice("tip"));
        assertEquals("a,b,c,", EntryForms.names(view));
    }
}
