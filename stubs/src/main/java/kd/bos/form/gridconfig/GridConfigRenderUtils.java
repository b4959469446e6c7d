// Stand-in for the host platform: applies a report's initial column values ({fieldKey, hide, freeze}) to column settings.
package kd.bos.form.gridconfig;

import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.GridConfigurationRow;

public class GridConfigRenderUtils {
    public static void setInitField(List<GridConfigurationRow> rows, List<Map<String, String>> initFields) {
        for (Map<String, String> init : initFields) {
            for (GridConfigurationRow row : rows) {
                if (row.getFieldKey().equals(init.get("fieldKey"))) {
                    if (init.get("hide") != null) {
                        row.setHide(Boolean.parseBoolean(init.get("hide")));
                    }
                    if (init.get("freeze") != null) {
                        row.setFreeze(Boolean.parseBoolean(init.get("freeze")));
                    }
                }
            }
        }
    }
}
