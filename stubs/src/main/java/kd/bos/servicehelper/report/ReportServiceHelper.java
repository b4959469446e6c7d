// Stand-in for the host platform: the columns of each report form, as its metadata declares them (filled by a test or example).
package kd.bos.servicehelper.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.report.ReportColumn;

public class ReportServiceHelper {
    private static final Map<String, List<ReportColumn>> COLUMNS = new ConcurrentHashMap<>();

    public static List<ReportColumn> fetchRptAllColumns(String formId) {
        List<ReportColumn> columns = COLUMNS.get(formId);
        return columns == null ? new ArrayList<>() : new ArrayList<>(columns);
    }

    public static void putRptColumns(String formId, List<ReportColumn> columns) {
        if (columns == null) {
            COLUMNS.remove(formId);
        } else {
            COLUMNS.put(formId, columns);
        }
    }
}
