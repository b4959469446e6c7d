// Stand-in for the host platform: the grid of a list; keeps its selected rows and focus row, and tells its row-click listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private Object focusRowPkId;

    public BillList() {
    }

    public BillList(String key) {
        super(key);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    /** The user ticks rows (the host's part): they join the selection and the last one gets the focus. */
    public void selectRows(ListSelectedRow... rows) {
        for (ListSelectedRow row : rows) {
            selectedRows.add(row);
            focusRowPkId = row.getPrimaryKeyValue();
        }
    }

    /** The user taps a row (the host's part): a selected row leaves the selection, another one joins it; listeners hear it. */
    public void clickRow(ListSelectedRow row) {
        if (!selectedRows.remove(row)) {
            selectRows(row);
        }
        focusRowPkId = row.getPrimaryKeyValue();
        ListRowClickEvent event = new ListRowClickEvent(this, row);
        for (ListRowClickListener listener : new ArrayList<>(rowClickListeners)) {
            listener.listRowClick(event);
        }
    }
}
