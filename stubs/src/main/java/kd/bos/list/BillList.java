// Stand-in for the host platform: the grid of a bill list ("billlistap"); holds the rows the user selected and the focused row, and tells its row-click listeners of a tap on a row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;
    private final List<ListRowClickListener> rowClickListeners = newListenerList();

    private final kd.bos.entity.filter.FilterParameter filterParameter = new kd.bos.entity.filter.FilterParameter();
    private QFilter filter;
    private boolean showDisabledData;
    private kd.bos.entity.filter.FilterParameter queryFilterParameter;
    private int refreshCount;

    public BillList(String key) {
        super(key);
    }

    /** A plug-in's extra filter on the list's rows. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    /** The list's current filters (the filter panel's conditions). */
    public kd.bos.entity.filter.FilterParameter generalFilterParameter() {
        return filterParameter;
    }

    /** The user's selection: the rows ticked and the row focused (null for none). */
    public void select(ListSelectedRowCollection rows, ListSelectedRow focus) {
        selectedRows = rows;
        focusRow = focus;
    }

    /** The user taps a row: a selected row leaves the selection, another joins it; it gets the focus and listeners hear it. */
    public void clickRow(ListSelectedRow row) {
        request(() -> {
            if (!selectedRows.remove(row)) {
                selectedRows.add(row);
            }
            focusRow = row;
            ListRowClickEvent event = new ListRowClickEvent(this, row);
            for (ListRowClickListener listener : new ArrayList<>(rowClickListeners)) {
                listener.listRowClick(event);
            }
        });
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow;
    }

    public void clearSelection() {
        select(new ListSelectedRowCollection(), null);
    }

    /** The grid's client state: the selected rows are the positions 0..n-1 of the selection. */
    public kd.bos.form.EntryState getEntryState() {
        kd.bos.form.EntryState state = new kd.bos.form.EntryState();
        int[] rows = new int[selectedRows.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        state.setSelectedRows(rows);
        return state;
    }

    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
    }

    public void setShowDisabledData(boolean showDisabledData) {
        this.showDisabledData = showDisabledData;
    }

    public kd.bos.entity.filter.FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setQueryFilterParameter(kd.bos.entity.filter.FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    public void clearEntryState() {
        clearSelection();
    }

    /** Reloads the rows; the stand-in counts the reloads. */
    public void refresh() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
