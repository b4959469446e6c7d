// Stand-in for the host platform: the data model of a report list: its columns, its rows and its summary title fields.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

public class AbstractReportListModel {
    private final List<String> summaryTitleFields = new ArrayList<>();
    private final List<kd.bos.entity.report.ReportColumn> columns = new ArrayList<>();
    private final List<Object> rows = new ArrayList<>();
    private Object reportTaskResult;

    /** The columns the list shows, in order. */
    public List<kd.bos.entity.report.ReportColumn> getColumns() {
        return columns;
    }

    /** The rows the report query gave: DynamicObjects with a value per column key, or a single value each. */
    public List<Object> getRows() {
        return rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** The row at a 1-based index, or null past the end. */
    public Object getRowData(int index) {
        return index >= 1 && index <= rows.size() ? rows.get(index - 1) : null;
    }

    /** The result of a large-data report's batch task, or null before it ran. */
    public Object getReportTaskResult() {
        return reportTaskResult;
    }

    public void setReportTaskResult(Object reportTaskResult) {
        this.reportTaskResult = reportTaskResult;
    }

    public List<String> getSummaryTitleFields() {
        return summaryTitleFields;
    }
}
