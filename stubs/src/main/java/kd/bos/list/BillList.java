// Stand-in for the host platform: the grid of a bill list ("billlistap"); holds the rows the user selected and the
// focused row.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;

    private final kd.bos.entity.filter.FilterParameter filterParameter = new kd.bos.entity.filter.FilterParameter();
    private QFilter filter;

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

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow;
    }

    public void clearSelection() {
        select(new ListSelectedRowCollection(), null);
    }
}
