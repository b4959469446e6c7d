// Stand-in for the host platform: turns a stored export file url into a one-time download link for one entity and permission item.
package kd.bos.mvc.report.export;

import java.util.UUID;

public class ReportExportUtil {
    public static String generateOneTimeDownloadLink(String entityNumber, String permissionItemId, String url) {
        return url + (url.contains("?") ? "&" : "?") + "entity=" + entityNumber + "&permItem=" + permissionItemId
                + "&onetime=" + UUID.randomUUID();
    }
}
