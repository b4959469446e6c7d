// Stand-in for the host platform: the layout form a bill type names: the stored bill type (entity "bos_billtype") holds
// it in "billformid" (PC) or "mobformid" (mobile).
package kd.bos.form.field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;

public class ORMUtil {
    public static Map<String, String> getFormIdByBillTypeId(Long billTypeId, boolean isMob) {
        Map<String, String> result = new HashMap<>();
        DynamicObject billType = MemoryStore.get("bos_billtype", billTypeId);
        if (billType != null) {
            String mobFormId = billType.getString("mobformid");
            boolean useMob = isMob && mobFormId != null && !mobFormId.isEmpty();
            result.put("formId", useMob ? mobFormId : billType.getString("billformid"));
            result.put("isMobFormId", String.valueOf(useMob));
        }
        return result;
    }
}
