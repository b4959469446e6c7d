// Stand-in for the host platform: a permission check request (user, org, app, form, permission item).
package kd.bos.permission.model.perm.req;

public class CheckPermissionReq {
    private final Long userId;
    private final String orgId;
    private final String appId;
    private final String entityNum;
    private final String permItemId;

    public CheckPermissionReq(Long userId, String orgId, String appId, String entityNum, String permItemId) {
        this.userId = userId;
        this.orgId = orgId;
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
    }

    public Long getUserId() { return userId; }

    public String getEntityNum() { return entityNum; }

    public String getPermItemId() { return permItemId; }
}
