/*
 * Drives MobModalF7Plugin through MobF7Views.open with two flags, and checks what the plugin shows
 * and how its clear, close and row-pick actions end. Each test builds its own view, so the tests
 * share no state. The control keys and label texts asserted here are the ones the plugin writes or
 * reads.
 */
package kd.bos.form.plugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;

class MobModalF7PluginTest {
    @Test
    void multiSelectClearEmptiesTheSelectionAndStaysOpen() {
        // The first flag is true here, the case the test name calls multi-select. In this case
        // "flexclose" is hidden and "fpconfirm" is never set, so getVisible gives null rather than
        // false.
        ListView view = MobF7Views.open(new MobModalF7Plugin(), true, false);
        assertEquals(Boolean.FALSE, view.getVisible("flexclose"));
        assertNull(view.getVisible("fpconfirm"));
        assertEquals("Pick a material", ((Label)view.getControl("titile")).getText());
        BillList list = view.getControl("billlistap");
        list.clickRow(new ListSelectedRow(7L));
        // Picking row 7 makes the count read "1", so the clear below has something to empty.
        assertEquals("1", MobF7Views.selCount(view));

        view.click("lblclear");

        assertTrue(list.getSelectedRows().isEmpty());
        assertEquals("0", MobF7Views.selCount(view));
        assertFalse(view.isReturned());
        assertFalse(view.isClosed());
    }

    @Test
    void singleSelectClearReturnsTheEmptySelection() {
        // With the first flag false, the title goes to "danxuntitile" instead of "titile", and
        // "fpconfirm" is hidden.
        ListView view = MobF7Views.open(new MobModalF7Plugin(), false, false);
        assertEquals(Boolean.FALSE, view.getVisible("fpconfirm"));
        assertEquals("Pick a material", ((Label)view.getControl("danxuntitile")).getText());
        ((BillList)view.getControl("billlistap")).clickRow(new ListSelectedRow(7L));

        view.click("lblclear");

        // In this case, clearing returns an empty collection and closes the picker, unlike the
        // first test, where the picker stays open.
        assertTrue(((ListSelectedRowCollection)view.getReturnedData()).isEmpty());
        assertTrue(view.isClosed());
    }

    @Test
    void mustInputKeepsConfirmDisabledUntilARowIsPicked() {
        // With the second flag true, the clear label is hidden and "flexpanelap1" stays disabled
        // while nothing is picked.
        ListView view = MobF7Views.open(new MobModalF7Plugin(), true, true);
        assertEquals(Boolean.FALSE, view.getVisible("lblclear"));
        assertEquals(Boolean.FALSE, view.getEnable("flexpanelap1"));

        ((BillList)view.getControl("billlistap")).clickRow(new ListSelectedRow(7L));
        assertEquals(Boolean.TRUE, view.getEnable("flexpanelap1"));
    }

    @Test
    void closeLabelAndVectorCloseThePicker() {
        ListView byLabel = MobF7Views.open(new MobModalF7Plugin(), true, false);
        byLabel.click("close");
        assertTrue(byLabel.isClosed());
        ListView byVector = MobF7Views.open(new MobModalF7Plugin(), true, false);
        byVector.click("vectorap");
        assertTrue(byVector.isClosed());
        // Closing by either control returns no data.
        assertFalse(byVector.isReturned());
    }
}
