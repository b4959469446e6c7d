// Stand-in for the host platform: what the report export service gives back: the file url or the error to show.
package kd.bos.mvc.report.export;

import java.io.Serializable;

import kd.bos.entity.report.ReportException;

public class ReportExportResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String url;
    private final ReportException exception;

    public ReportExportResult(String url, ReportException exception) {
        this.url = url;
        this.exception = exception;
    }

    public String getUrl() {
        return url;
    }

    public ReportException getException() {
        return exception;
    }
}
