// Stand-in for the host platform: the report's list control, holding its report list model; its total is the model's row count.
package kd.bos.report;

import kd.bos.form.control.Control;

public class ReportList extends Control {
    private AbstractReportListModel reportModel;

    public ReportList(String key) {
        super(key);
    }

    public enum LimitType {
        EXPORT_LIMIT
    }

    /** The concurrency scene of a limit of this report: "<limit>_<entity>". */
    public String getLimitSceneCode(LimitType type, String entityId) {
        return type + "_" + entityId;
    }

    public int getTotalRecords() {
        return reportModel == null ? 0 : reportModel.getRowCount();
    }

    public AbstractReportListModel getReportModel() {
        return reportModel;
    }

    public void setReportModel(AbstractReportListModel reportModel) {
        this.reportModel = reportModel;
    }

    private FlexColumnSplitService flexColumnSplitService;

    public FlexColumnSplitService getFlexColumnSplitService() {
        return flexColumnSplitService;
    }

    /** Splits the report's flex columns; tells the number of split columns per "fieldKey,caption". */
    public interface FlexColumnSplitService {
        java.util.Map<String, Integer> getActualSplitColumnSize();
    }
}
