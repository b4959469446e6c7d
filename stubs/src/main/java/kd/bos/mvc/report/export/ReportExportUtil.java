// Stand-in for the host platform: turns a stored export file url into a one-time download link for one entity and
// permission item; hands an export option the org ids to verify that the report cached.
package kd.bos.mvc.report.export;

import java.util.UUID;

public class ReportExportUtil {
    /** Puts the org ids the report cached for its page (page cache "verifyOrgIds") on the export option. */
    public static void setVerifyOrgIdsByCache(kd.bos.mvc.report.ReportView view, kd.bos.dataentity.OperateOption option) {
        String orgIds = view.getPageCache().get("verifyOrgIds");
        if (orgIds != null) {
            option.setVariableValue("verifyOrgIds", orgIds);
        }
    }

    public static String generateOneTimeDownloadLink(String entityNumber, String permissionItemId, String url) {
        return url + (url.contains("?") ? "&" : "?") + "entity=" + entityNumber + "&permItem=" + permissionItemId
                + "&onetime=" + UUID.randomUUID();
    }
}
