/*
 * Reads the business apps for the app trees: bos_devportal_bizapp rows (id and bizcloud) meeting
 * the filters, leaving out, when asked, the apps switched off in system management.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;

public class TreeListBizApps {
    private TreeListBizApps() {
    }

    /**
     * @param filters conditions on the apps
     * @param excludeDisabled true to leave out the apps switched off in system management
     * @return the apps, each with its id and its cloud (bizcloud)
     */
    public static List<DynamicObject> getApps(QFilter[] filters, boolean excludeDisabled) {
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,bizcloud", filters);
        Set<String> disabled = excludeDisabled ? ManageServiceHelper.getDisabledAppIds() : null;
        List<DynamicObject> result = new ArrayList<>(apps.length);
        for (DynamicObject app : apps) {
            if (disabled == null || !disabled.contains(app.getString("id"))) {
                result.add(app);
            }
        }
        return result;
    }
}
