// Stand-in for the host platform: the management centre's per-account settings; says whether an account's log store runs on Elastic.
package kd.bos.logorm.datasource.dc;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MCApi {
    private static final Set<String> ELASTIC_ACCOUNTS = ConcurrentHashMap.newKeySet();

    public static MCApi create() {
        return new MCApi();
    }

    /** Sets an account's log store on Elastic or off (the management centre's setting). */
    public static void setEnableElastic(String tenantId, String accountId, boolean enable) {
        if (enable) {
            ELASTIC_ACCOUNTS.add(tenantId + "/" + accountId);
        } else {
            ELASTIC_ACCOUNTS.remove(tenantId + "/" + accountId);
        }
    }

    public boolean enableElastic(String tenantId, String accountId) {
        return ELASTIC_ACCOUNTS.contains(tenantId + "/" + accountId);
    }
}
