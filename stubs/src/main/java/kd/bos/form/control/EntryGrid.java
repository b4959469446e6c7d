// Stand-in for the host platform: the grid of an entry; keeps the column properties set on it.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class EntryGrid extends AbstractGrid {
    private final Map<String, Object> columnProperties = new HashMap<>();

    public EntryGrid() {
    }

    public EntryGrid(String key) {
        super(key);
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.put(columnKey + "." + property, value);
    }

    public Object getColumnProperty(String columnKey, String property) {
        return columnProperties.get(columnKey + "." + property);
    }
}
