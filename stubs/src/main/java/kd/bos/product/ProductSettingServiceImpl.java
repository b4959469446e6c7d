// Stand-in for the host platform: the product settings service the host registers; its black lists are plain lists.
package kd.bos.product;

import java.util.ArrayList;
import java.util.List;

public class ProductSettingServiceImpl implements ProductSettingService {
    private final List<String> appIdBlackList = new ArrayList<>();
    private final List<String> formBlackList = new ArrayList<>();

    public List<String> getAppIdBlackList() {
        return appIdBlackList;
    }

    public List<String> getFormBlackList() {
        return formBlackList;
    }
}
