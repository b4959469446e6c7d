// Stand-in for the host platform: applies a user's field configuration to a view: each configured field is shown or
// hidden by its hide flag, and each group's field order is sent to the client.
package kd.bos.form.fieldconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public class FieldConfigRenderUtils {
    public static void renderGridConfig(IFormView view, Map<String, List<Map<String, Object>>> fieldConfig) {
        for (Map.Entry<String, List<Map<String, Object>>> group : fieldConfig.entrySet()) {
            List<Object> order = new ArrayList<>();
            for (Map<String, Object> row : group.getValue()) {
                String fieldKey = (String)row.get("fieldKey");
                view.setVisible(!Boolean.TRUE.equals(row.get("hide")), fieldKey);
                order.add(fieldKey);
            }
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("fieldorder", order);
            view.updateControlMetadata(group.getKey(), metadata);
        }
    }
}
