// Stand-in for the host platform: keeps a report page's filter config as JSON in that page's cache.
package kd.bos.report.filter;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportFilterConfig;
import kd.bos.report.IReportView;

public class ReportFilterConfigUtil {
    private static final String CACHE_KEY = "bos_reportFilterConfig";

    public static ReportFilterConfig getReportFilterConfig(IReportView view) {
        String json = view.getPageCache().get(CACHE_KEY);
        return json == null ? null : SerializationUtils.fromJsonString(json, ReportFilterConfig.class);
    }

    public static void cacheReportFilterConfig(IReportView view, ReportFilterConfig config) {
        view.getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(config));
    }
}
