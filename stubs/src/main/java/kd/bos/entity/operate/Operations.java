// Stand-in for the host platform: the operations an entity declares ({key, type} maps) and its customized operation
// keys per operation type.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Operations {
    private final List<Map<String, Object>> operations = new ArrayList<>();
    private final Map<String, String> customizedOpKeys = new HashMap<>();

    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    public String getCustomizedOpKey(String operationType) {
        return customizedOpKeys.get(operationType);
    }
}
