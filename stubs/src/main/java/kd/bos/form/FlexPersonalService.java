// Stand-in for the host platform: per-organisation flex base data, on when the tenant property "flex.personal" is "true" (off
// by default); the stand-in keeps no organisation's own copy of base data, so it finds none.
package kd.bos.form;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.session.SystemPropertyUtils;

public class FlexPersonalService {
    public static boolean getFlexPersonalEnable() {
        return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant("flex.personal", RequestContext.get().getTenantId()));
    }

    public static Object getFlexPersonalBasePkId(long orgId, DynamicObject baseData) {
        return null;
    }
}
