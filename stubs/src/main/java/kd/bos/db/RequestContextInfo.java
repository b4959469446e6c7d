// Stand-in for the host platform: the tenant and account of the current request, as the data layer sees them.
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {
    private final String tenantId;
    private final String accountId;

    private RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public static RequestContextInfo get() {
        return new RequestContextInfo(RequestContext.get().getTenantId(), RequestContext.get().getAccountId());
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
