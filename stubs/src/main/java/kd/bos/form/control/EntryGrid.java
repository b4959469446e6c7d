// Stand-in for the host platform: the grid of an entry; keeps its listeners, column properties, paging and row-selection pause, and binds a row's values.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataListener;

public class EntryGrid extends AbstractGrid {
    private final List<HyperLinkClickListener> hyperLinkListeners = newListenerList();
    private final List<EntryGridBindDataListener> bindDataListeners = newListenerList();
    private final List<PackageDataListener> packageDataListeners = newListenerList();
    private final List<RowClickEventListener> rowClickListeners = newListenerList();
    private final Map<String, Object> columnProperties = new HashMap<>();
    private List<CellStyle> cellStyles = new ArrayList<>();
    private boolean serverFilterModle;
    private boolean stopSelectRow;
    private int pageRow = 100;

    public EntryGrid(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The host's part of a click on a hyperlink cell: the row becomes the current one, then every listener hears it. */
    public void hyperLinkClick(String fieldName, int row) {
        request(() -> {
            view.getModel().setEntryCurrentRowIndex(getEntryKey(), row);
            HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
            for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
                listener.hyperLinkClick(event);
            }
        });
    }

    /** The values of the bound row, one per property of the row's type, in the type's order. */
    public List<Object> getRowBindValue(BindingContext context) {
        DynamicObject row = (DynamicObject)context.getDataEntity();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            values.add(row.get(property));
        }
        return values;
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** The host binds the grid's rows (every row of the entry): every bind listener hears it. */
    public void bindData(Object context) {
        request(() -> {
            List<RowDataEntity> rows = new ArrayList<>();
            for (DynamicObject row : view.getModel().getEntryEntity(getEntryKey())) {
                rows.add(new RowDataEntity(rows.size(), row));
            }
            EntryGridBindDataEvent event = new EntryGridBindDataEvent(this, rows);
            for (EntryGridBindDataListener listener : new ArrayList<>(bindDataListeners)) {
                listener.entryGridBindData(event);
            }
        });
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** A user's click on a row: it becomes the current row, then the row click listeners hear it. */
    public void entryRowClick(int row) {
        request(() -> {
            view.getModel().setEntryCurrentRowIndex(getEntryKey(), row);
            RowClickEvent event = new RowClickEvent(this, row);
            for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
                listener.entryRowClick(event);
            }
        });
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles = cellStyles;
    }

    public List<CellStyle> getCellStyle() {
        return cellStyles;
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.put(columnKey + "." + property, value);
    }

    public Object getColumnProperty(String columnKey, String property) {
        return columnProperties.get(columnKey + "." + property);
    }

    public boolean isServerFilterModle() {
        return serverFilterModle;
    }

    public void setStopSelectRow(boolean stopSelectRow) {
        this.stopSelectRow = stopSelectRow;
    }

    public int getPageRow() {
        return pageRow;
    }

    private final List<kd.bos.form.control.events.EntryGridColAllCheckedListener> colAllCheckedListeners = newListenerList();

    public void addColAllCheckedListener(kd.bos.form.control.events.EntryGridColAllCheckedListener listener) {
        colAllCheckedListeners.add(listener);
    }

    /** The user's click on a column's select-all box: listeners hear it; unless one cancels, every row takes the value. */
    public void colAllChecked(String colKey, boolean checked) {
        request(() -> {
            kd.bos.form.control.events.EntryGridColAllCheckedEvent event = new kd.bos.form.control.events.EntryGridColAllCheckedEvent(this, colKey, checked);
            for (kd.bos.form.control.events.EntryGridColAllCheckedListener listener : new ArrayList<>(colAllCheckedListeners)) {
                listener.entryGridColAllChecked(event);
            }
            if (!event.isCancel()) {
                for (int row = 0; row < view.getModel().getEntryRowCount(key); row++) {
                    view.getModel().setValue(colKey, checked, row);
                }
            }
        });
    }
}
