// Stand-in for the host platform: the export service of the app "report_exp", a recorder: it records each export asked
// (page id, operation key) and answers with the error the report cache holds for the page, or else a file url.
package kd.bos.mvc.report.export;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportException;

public class ReportExportServiceImpl {
    private final List<String[]> calls = new ArrayList<>();

    public ReportExportResult export(String pageId, String operateKey) {
        calls.add(new String[] {pageId, operateKey});
        ReportException exception = ReportCacheManager.getInstance().getCache().getException(pageId);
        return new ReportExportResult(exception == null ? "export/" + pageId + "_" + calls.size() + ".xlsx" : null, exception);
    }

    /** {page id, operation key} of each export asked. */
    public List<String[]> getCalls() {
        return calls;
    }
}
