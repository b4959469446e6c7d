/*
 * Runs a report's Excel export through the view itself. Before the operation, report views get the
 * option marked as a report export, and the organizations to verify are set from the cache. The
 * export runs only when the view implements IExportExcelOperate.
 */
package kd.bos.form.operate.report;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.export.IExportExcelOperate;
import kd.bos.form.IFormView;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.mvc.report.ReportView;
import kd.bos.mvc.report.export.ReportExportUtil;

/**
 * 导出报表数据
 */
public class ExportReportData extends DefaultDynamicFormOperate {

    @Override
    protected boolean beforeInvokeOperation(OperationResult operationResult) {
        IFormView view = getView();
        if (view instanceof ReportView) {
            //增加参数变量，标记是报表的导出操作
            OperateOption option = getOption();
            option.setVariableValue("isReportExportOp", "true");

            //按缓存设置需校验的组织
            ReportView reportView = (ReportView)view;
            ReportExportUtil.setVerifyOrgIdsByCache(reportView, option);
        }
        return super.beforeInvokeOperation(operationResult);
    }

    @Override
    public OperationResult invokeOperation() {
        if (getView() instanceof IExportExcelOperate) {
            // Put into the thread cache before exportExcel so that code on the same thread during
            // the export can read the export type.
            ThreadCache.put("report:type","ExportReportWithCache");
            ((IExportExcelOperate)getView()).exportExcel();
        }
        return null;
    }
}
