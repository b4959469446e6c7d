// Stand-in for the host platform: the report's list control, holding its report list model.
package kd.bos.report;

import kd.bos.form.control.Control;

public class ReportList extends Control {
    private AbstractReportListModel reportModel;

    public ReportList() {
    }

    public ReportList(String key) {
        super(key);
    }

    public AbstractReportListModel getReportModel() {
        return reportModel;
    }

    public void setReportModel(AbstractReportListModel reportModel) {
        this.reportModel = reportModel;
    }
}
