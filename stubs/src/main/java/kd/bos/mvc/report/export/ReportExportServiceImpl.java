// Stand-in for the host platform: the export service of the app "report_exp": it records each export asked (page id,
// operation key) and answers with the error the report cache holds for the page, or else the path of the file it writes
// from the page's report list (as the report view writes its own export).
package kd.bos.mvc.report.export;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportException;
import kd.bos.form.AbstractFormView;
import kd.bos.mvc.report.ReportView;

public class ReportExportServiceImpl {
    private final List<String[]> calls = new ArrayList<>();

    public ReportExportResult export(String pageId, String operateKey) {
        calls.add(new String[] {pageId, operateKey});
        ReportException exception = ReportCacheManager.getInstance().getCache().getException(pageId);
        return new ReportExportResult(exception == null ? ((ReportView)AbstractFormView.findView(pageId)).writeCsv() : null, exception);
    }

    /** {page id, operation key} of each export asked. */
    public List<String[]> getCalls() {
        return calls;
    }
}
