// Stand-in for the host platform: the product settings service the host registers; its black lists and each form's hidden fields are plain lists.
package kd.bos.product;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProductSettingServiceImpl implements ProductSettingService {
    private final List<String> appIdBlackList = new ArrayList<>();
    private final List<String> formBlackList = new ArrayList<>();
    private final Map<String, List<String>> formDisVisitFields = new ConcurrentHashMap<>();

    public List<String> getAppIdBlackList() {
        return appIdBlackList;
    }

    public List<String> getFormBlackList() {
        return formBlackList;
    }

    public List<String> getFormDisVisitField(String entityId) {
        return formDisVisitFields.computeIfAbsent(entityId, k -> new ArrayList<>());
    }
}
