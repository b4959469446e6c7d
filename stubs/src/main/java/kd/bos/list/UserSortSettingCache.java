// Stand-in for the host platform: a list's cached sort setting, handed to the sort dialog as JSON.
package kd.bos.list;

import java.util.List;

public class UserSortSettingCache {
    private List<FieldSort> userSortSetting;

    public List<FieldSort> getUserSortSetting() {
        return userSortSetting;
    }

    public void setUserSortSetting(List<FieldSort> userSortSetting) {
        this.userSortSetting = userSortSetting;
    }
}
