// Stand-in for the host platform: hands out the one report cache, held in maps by page id.
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();
    private final MapReportCache cache = new MapReportCache();

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }

    private static class MapReportCache implements IReportCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        private Object get(String pageId, String what) {
            return values.get(pageId + "#" + what);
        }

        private void put(String pageId, String what, Object value) {
            if (value == null) {
                values.remove(pageId + "#" + what);
            } else {
                values.put(pageId + "#" + what, value);
            }
        }

        public int getProgress(String pageId) {
            Object progress = get(pageId, "progress");
            return progress == null ? 0 : (Integer)progress;
        }

        public void setProgress(String pageId, int progress) {
            put(pageId, "progress", progress);
        }

        public void setProgressType(String pageId, String progressType) {
            put(pageId, "progresstype", progressType);
        }

        public String getDownloadUrl(String pageId) {
            return (String)get(pageId, "downloadurl");
        }

        public void setDownloadUrl(String pageId, String url) {
            put(pageId, "downloadurl", url);
        }

        public ReportException getException(String pageId) {
            return (ReportException)get(pageId, "exception");
        }

        public void setException(String pageId, ReportException exception) {
            put(pageId, "exception", exception);
        }

        public String getExcptionMsg(String pageId) {
            ReportException exception = getException(pageId);
            return exception == null ? null : exception.getContent();
        }

        public void clearExceptionMsg(String pageId) {
            put(pageId, "exception", null);
        }

        public ReportQueryParam getReportQueryParam(String pageId) {
            return (ReportQueryParam)get(pageId, "queryparam");
        }

        public void setReportQueryParam(String pageId, ReportQueryParam param) {
            put(pageId, "queryparam", param);
        }

        public ReportTaskParam getReportTaskParam(String pageId, String controlKey) {
            return (ReportTaskParam)get(pageId, "taskparam#" + controlKey);
        }

        public void setReportTaskParam(String pageId, String controlKey, ReportTaskParam param) {
            put(pageId, "taskparam#" + controlKey, param);
        }
    }
}
