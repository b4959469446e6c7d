// Stand-in for the host platform: the request context of the current thread; a test or example sets its values.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    /**
     * All fields start at fixed values here. In the platform, the request context carries the
     * values of the logged-in request.
     */
    private String tenantId = "tenant";
    private String accountId = "account";
    private long currUserId = 1L;
    private String lang = "zh_CN";
    private String globalSessionId = "session";
    private String loginIP = "127.0.0.1";
    private long orgId = 1L;
    private String client = "web";
    private String userOpenId = "openid";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void reset() {
        CURRENT.remove();
    }

    public String getTenantId() { return tenantId; }

    public String getAccountId() { return accountId; }

    public long getCurrUserId() { return currUserId; }

    public String getUserId() { return String.valueOf(currUserId); }

    public void setCurrUserId(long currUserId) { this.currUserId = currUserId; }

    public kd.bos.lang.Lang getLang() { return kd.bos.lang.Lang.from(lang); }

    public String getGlobalSessionId() { return globalSessionId; }

    public String getLoginIP() { return loginIP; }

    public void setLoginIP(String loginIP) { this.loginIP = loginIP; }

    public long getOrgId() { return orgId; }

    public void setOrgId(long orgId) { this.orgId = orgId; }

    public String getClient() { return client; }

    public void setClient(String client) { this.client = client; }

    public String getUserOpenId() { return userOpenId; }
}
