// Stand-in for the host platform: per-organisation flex base data; the stand-in keeps none, so it is off.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;

public class FlexPersonalService {
    public static boolean getFlexPersonalEnable() {
        return false;
    }

    public static Object getFlexPersonalBasePkId(long orgId, DynamicObject baseData) {
        return null;
    }
}
