// Stand-in for the host platform: an entity's operation keys grouped by operation type.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Operations;

public class OperateUtils {
    public static Map<String, List<String>> getAllOperate(String entityId) {
        Map<String, List<String>> byType = new HashMap<>();
        Operations operations = EntityMetadataCache.getDataEntityOperations(entityId);
        if (operations != null) {
            for (Map<String, Object> operation : operations.getOperations()) {
                byType.computeIfAbsent((String)operation.get("type"), k -> new ArrayList<>()).add((String)operation.get("key"));
            }
        }
        return byType;
    }
}
