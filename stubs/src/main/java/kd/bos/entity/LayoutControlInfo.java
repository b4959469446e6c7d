// Stand-in for the host platform: whether bill types switch the bill's layout (tenant property "billtype.layout").
package kd.bos.entity;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

public class LayoutControlInfo {
    public static boolean isBillTypeLayout() {
        return Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant("billtype.layout", RequestContext.get().getTenantId()));
    }
}
