// Stand-in for the host platform: the product's black lists of apps and forms, and the fields of a form users may not see.
package kd.bos.product;

import java.util.List;

public interface ProductSettingService {
    List<String> getAppIdBlackList();

    List<String> getFormBlackList();

    List<String> getFormDisVisitField(String entityId);
}
