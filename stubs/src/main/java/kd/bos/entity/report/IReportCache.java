// Stand-in for the host platform: the report cache, per report page id.
package kd.bos.entity.report;

public interface IReportCache {
    int getProgress(String pageId);

    void setProgress(String pageId, int progress);

    void setProgressType(String pageId, String progressType);

    String getDownloadUrl(String pageId);

    void setDownloadUrl(String pageId, String url);

    ReportException getException(String pageId);

    void setException(String pageId, ReportException exception);

    String getExcptionMsg(String pageId);

    void clearExceptionMsg(String pageId);

    ReportQueryParam getReportQueryParam(String pageId);

    void setReportQueryParam(String pageId, ReportQueryParam param);

    ReportTaskParam getReportTaskParam(String pageId, String controlKey);

    void setReportTaskParam(String pageId, String controlKey, ReportTaskParam param);
}
