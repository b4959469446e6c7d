// Stand-in for the host platform: a report column as offered to the sort and filter dialogs.
package kd.bos.report.events;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class SortAndFilterEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String columnName;
    private final LocaleString displayName;

    public SortAndFilterEvent(String columnName, LocaleString displayName) {
        this.columnName = columnName;
        this.displayName = displayName;
    }

    public String getColumnName() {
        return columnName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
