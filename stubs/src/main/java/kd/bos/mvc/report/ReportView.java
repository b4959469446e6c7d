// Stand-in for the host platform: the view of a report form: the plain view plus its report cache, report list and refresh count.
package kd.bos.mvc.report;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;

public class ReportView extends AbstractFormView implements IReportView {
    private boolean largeData;
    private boolean exportLimit;
    private int refreshCount;

    public ReportView(FormShowParameter showParameter, IDataModel model) {
        super(showParameter, model);
    }

    public IReportCache getReportCache() {
        return ReportCacheManager.getInstance().getCache();
    }

    public ReportList getReportList() {
        return getControl("reportlistap");
    }

    public boolean isLargeData() {
        return largeData;
    }

    public void setLargeData(boolean largeData) {
        this.largeData = largeData;
    }

    public boolean isExportLimit() {
        return exportLimit;
    }

    public void setExportLimit(boolean exportLimit) {
        this.exportLimit = exportLimit;
    }

    /** Re-queries the report; the stand-in counts it. */
    public void refresh() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
