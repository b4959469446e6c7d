// Stand-in for the host platform: hides org fields in a single-org tenant; the stand-in's tenant has several orgs, so none is hidden.
package kd.bos.form;

import kd.bos.entity.filter.FilterField;

public class SingleOrgContextHelper {
    public static boolean isNeedHideOrg(FilterField field) {
        return false;
    }
}
