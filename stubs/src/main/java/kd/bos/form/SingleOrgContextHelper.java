// Stand-in for the host platform: hides the main organisation fields of a single-org tenant, one whose tenant property
// "singleorg" is "true" (by default the tenant has several orgs, so none is hidden).
package kd.bos.form;

import kd.bos.context.RequestContext;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.session.SystemPropertyUtils;

public class SingleOrgContextHelper {
    public static boolean isNeedHideOrg(FilterField field) {
        return field.getFieldProp() instanceof MainOrgProp
                && Boolean.parseBoolean(SystemPropertyUtils.getProptyByTenant("singleorg", RequestContext.get().getTenantId()));
    }
}
