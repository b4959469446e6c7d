// Stand-in for the host platform: the apps an administrator may manage, and whether that range applies.
package kd.bos.permission.api;

import java.util.List;

public class AdminAppResult {
    private final boolean needAdminAppRange;
    private final List<String> appIds;

    public AdminAppResult(boolean needAdminAppRange, List<String> appIds) {
        this.needAdminAppRange = needAdminAppRange;
        this.appIds = appIds;
    }

    public boolean needAdminAppRange() {
        return needAdminAppRange;
    }

    public List<String> getAppIds() {
        return appIds;
    }
}
