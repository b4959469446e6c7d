// Stand-in for the host platform: a bill type's field control differences, read from the stored bos_billtype record; the audit's runtime copy is kept per bill and bill type.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillTypeControlInfo;
import kd.bos.entity.DifferentialControlInfo;
import kd.bos.metadata.FieldApInfoUtils;

/**
 * Builds a bill type's field control differences from the in-memory bos_billtype record alone, and
 * ignores formId, where the platform reads them from its stored bill type data.
 */
public class BillTypeDifferentialHelper {
    private static final Map<String, List<DifferentialControlInfo>> RUNTIME = new ConcurrentHashMap<>();
    private static final String[][] VISIBLE = {{"init", "vinit"}, {"new", "vnew"}, {"edit", "vedit"}, {"view", "vview"},
        {"submit", "vsubmit"}, {"audit", "vaudit"}};
    private static final String[][] LOCK = {{"new", "enabled"}, {"edit", "editenabled"}, {"submit", "submitenabled"},
        {"audit", "auditenabled"}};

    public static Map<String, BillTypeControlInfo> getFullControlInfos(String layoutFormId, String formId) {
        return FieldApInfoUtils.getFullControlInfos(layoutFormId, formId);
    }

    public static List<DifferentialControlInfo> getDifferentialControlInfos(String formId, long billTypeId) {
        List<DifferentialControlInfo> infos = new ArrayList<>();
        DynamicObject billType = MemoryStore.get("bos_billtype", billTypeId);
        if (billType == null) {
            return infos;
        }
        for (DynamicObject row : billType.getDynamicObjectCollection("fieldcontrolentry")) {
            DifferentialControlInfo info = new DifferentialControlInfo();
            info.setFieldKey(row.getString("fieldkey"));
            info.setEntityFieldKey(row.getString("entityfieldkey"));
            info.setMustInput(row.getBoolean("mustinput"));
            info.setDefaultValue(row.getString("defaultvalue"));
            for (String[] status : VISIBLE) {
                info.addVisible(status[0], row.getBoolean(status[1]));
            }
            for (String[] status : LOCK) {
                info.addLock(status[0], row.getBoolean(status[1]));
            }
            infos.add(info);
        }
        return infos;
    }

    public static void storeDifferentialControlInfos(String formId, long billTypeId, List<DifferentialControlInfo> infos) {
        RUNTIME.put(formId + "|" + billTypeId, new ArrayList<>(infos));
    }
}
