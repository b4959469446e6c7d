// Stand-in for the host platform: in a single-organization tenant the organization fields are hidden; the stand-in's tenant
// has several organizations, so no field is hidden.
package kd.bos.form;

import kd.bos.entity.filter.FilterField;

public class SingleOrgContextHelper {
    public static boolean isNeedHideOrg(FilterField field) {
        return false;
    }
}
