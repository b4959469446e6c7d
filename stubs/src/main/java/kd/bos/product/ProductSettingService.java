// Stand-in for the host platform: product settings, here the fields of a form users may not see.
package kd.bos.product;

import java.util.List;

public interface ProductSettingService {
    List<String> getFormDisVisitField(String entityId);
}
