/*
 * Tests the set-to-top operation on the "entryentity" grid. The selected rows move to the front in
 * their old order, the seq field is renumbered and a plug-in hears one after-move event. It is
 * refused when no row is selected or when the selection already starts at the first row.
 */
package kd.bos.form.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.form.AbstractFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

class SetEntryTopTest {
    /** A plug-in hearing the model's after-move events. */
    static class MoveListener extends AbstractFormPlugin {
        /**
         * Records "top n" or "bottom n" per event, n being the count of moved row indexes, so two
         * moved rows print as "[top 2]".
         */
        final List<String> heard = new ArrayList<>();

        public void afterSetEntryTop(AfterMoveEntryEventArgs e) {
            heard.add("top " + e.getRowIndexs().length);
        }

        public void afterSetEntryBottom(AfterMoveEntryEventArgs e) {
            heard.add("bottom " + e.getRowIndexs().length);
        }
    }

    @Test
    void selectedRowsGoToTheTopAndTheEventIsHeard() {
        MoveListener listener = new MoveListener();
        AbstractFormView view = EntryForms.open();
        view.addPlugin(listener);
        EntryForms.fill(view, "a", "b", "c", "d");
        // Rows 1 and 3 (b, d) go before a and c, giving "b,d,a,c,".
        EntryForms.state(view).setSelectedRows(new int[] {1, 3});
        new SetEntryTop("entryentity", view).invokeOperation();
        assertEquals("b,d,a,c,", EntryForms.names(view));
        // Seq is renumbered from 1 after the move.
        assertEquals(1, view.getModel().getEntryRowEntity("entryentity", 0).getInt("seq"));
        assertEquals("[top 2]", listener.heard.toString());
    }

    @Test
    void nothingSelectedOrARunStartingAtTheTopIsRefused() {
        AbstractFormView view = EntryForms.open("a", "b", "c");
        new SetEntryTop("entryentity", view).invokeOperation();
        assertEquals("请选择要执行的数据。", view.getLastNotice("tip"));
        // Rows 0 and 1 already form a run at the top, so the move is refused.
        EntryForms.state(view).setSelectedRows(new int[] {0, 1});
        new SetEntryTop("entryentity", view).invokeOperation();
        assertEquals("所选行已到达顶行，无法置顶。", view.getLastNotice("tip"));
        assertEquals("a,b,c,", EntryForms.names(view));
    }
}
