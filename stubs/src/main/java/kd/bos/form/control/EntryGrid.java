// Stand-in for the host platform: the grid of an entry; keeps its hyperlink listeners and the column properties set on it, and binds a row's values for the client.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.BindingContext;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final Map<String, Object> columnProperties = new HashMap<>();
    private final List<kd.bos.form.control.events.EntryGridBindDataListener> bindDataListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new ArrayList<>();
    private List<kd.bos.entity.report.CellStyle> cellStyles = new ArrayList<>();

    public EntryGrid() {
    }

    public EntryGrid(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The host's part of a click on a hyperlink cell: the row becomes the current one, then every listener hears it. */
    public void hyperLinkClick(String fieldName, int row) {
        view.getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(event);
        }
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

    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.put(columnKey + "." + property, value);
    }

    public Object getColumnProperty(String columnKey, String property) {
        return columnProperties.get(columnKey + "." + property);
    }

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The host binding the entry's rows to the grid: the bind listeners hear every row. */
    public void bindData() {
        List<kd.bos.entity.datamodel.RowDataEntity> rows = new ArrayList<>();
        int index = 0;
        for (DynamicObject row : view.getModel().getEntryEntity(getEntryKey())) {
            rows.add(new kd.bos.entity.datamodel.RowDataEntity(index++, row));
        }
        kd.bos.form.control.events.EntryGridBindDataEvent event = new kd.bos.form.control.events.EntryGridBindDataEvent(this, rows);
        for (kd.bos.form.control.events.EntryGridBindDataListener listener : new ArrayList<>(bindDataListeners)) {
            listener.entryGridBindData(event);
        }
    }

    /** A user's click on a row: it becomes the current row, then the row click listeners hear it. */
    public void entryRowClick(int row) {
        view.getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        kd.bos.form.control.events.RowClickEvent event = new kd.bos.form.control.events.RowClickEvent(this, row);
        for (kd.bos.form.control.events.RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(event);
        }
    }

    public void setCellStyle(List<kd.bos.entity.report.CellStyle> cellStyles) {
        this.cellStyles = cellStyles;
    }

    public List<kd.bos.entity.report.CellStyle> getCellStyle() {
        return cellStyles;
    }
}
