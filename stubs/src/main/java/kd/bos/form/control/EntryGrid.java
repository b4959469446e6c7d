// Stand-in for the host platform: the grid of an entry; keeps its bind and package-data listeners, column properties,
// paging and its pause of row selection.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.PackageDataListener;

public class EntryGrid extends AbstractGrid {
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final Map<String, Object> columnProperties = new HashMap<>();
    private boolean serverFilterModle;
    private boolean stopSelectRow;
    private int pageRow = 100;

    public EntryGrid() {
    }

    public EntryGrid(String key) {
        super(key);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** The host binds the grid's rows: every bind listener hears it. */
    public void bindData(Object context) {
        EntryGridBindDataEvent event = new EntryGridBindDataEvent(this);
        for (EntryGridBindDataListener listener : new ArrayList<>(bindListeners)) {
            listener.entryGridBindData(event);
        }
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.put(columnKey.toLowerCase() + "." + property, value);
    }

    public Object getColumnProperty(String columnKey, String property) {
        return columnProperties.get(columnKey.toLowerCase() + "." + property);
    }

    public boolean isServerFilterModle() {
        return serverFilterModle;
    }

    public void setServerFilterModle(boolean serverFilterModle) {
        this.serverFilterModle = serverFilterModle;
    }

    public boolean isStopSelectRow() {
        return stopSelectRow;
    }

    public void setStopSelectRow(boolean stopSelectRow) {
        this.stopSelectRow = stopSelectRow;
    }

    public int getPageRow() {
        return pageRow;
    }
}
