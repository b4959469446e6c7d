// Stand-in for the host platform: report helpers: the row count of a report list control.
package kd.bos.report;

import kd.bos.form.IFormView;

public class ReportCommonUtils {
    public static int getRowCount(IFormView view, String reportListKey) {
        ReportList list = view.getControl(reportListKey);
        return list == null ? 0 : list.getTotalRecords();
    }
}
