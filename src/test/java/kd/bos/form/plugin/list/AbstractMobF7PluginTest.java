/*
 * Opens the mobile F7 list with the abstract picker plug-in in multi-select and single-select
 * mode. It checks the selection count label, the visibility of the count panel and what confirm
 * returns.
 */
package kd.bos.form.plugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;

class AbstractMobF7PluginTest {
    @Test
    void rowClicksCountDistinctBillsAndConfirmReturnsTheSelection() {
        ListView view = MobF7Views.open(new AbstractMobF7Plugin(), true, false);
        assertEquals("0", MobF7Views.selCount(view));
        assertNull(view.getVisible("flexsel"));
        BillList list = view.getControl("billlistap");

        list.clickRow(new ListSelectedRow(1L));
        list.clickRow(new ListSelectedRow(1L)); // another entry row of bill 1
        list.clickRow(new ListSelectedRow(2L));
        // Three row clicks touch two distinct bills, so the label reads 2.
        assertEquals("2", MobF7Views.selCount(view));

        view.click("confirm");
        // Confirm returns the list's own selected-rows object, all three rows, and closes the
        // view.
        assertSame(list.getSelectedRows(), view.getReturnedData());
        assertEquals(3, list.getSelectedRows().size());
        assertTrue(view.isClosed());
    }

    @Test
    void singleSelectHidesTheCountPanel() {
        ListView view = MobF7Views.open(new AbstractMobF7Plugin(), false, false);
        assertEquals(Boolean.FALSE, view.getVisible("flexsel"));
        // In single select the panel is hidden and the count label holds no text.
        assertNull(MobF7Views.selCount(view));
    }
}
