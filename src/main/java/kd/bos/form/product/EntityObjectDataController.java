/*
 * Narrows the entity-object picker, and only for the bos_entityobject list form. It excludes form
 * numbers blacklisted by product settings or by the run-mode entity blacklist, and excludes
 * entities whose bizappid is on the run-mode app blacklist. On request it also keeps only entities
 * belonging to applications the current user administers.
 */
package kd.bos.form.product;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasedataController;
import kd.bos.context.RequestContext;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

public class EntityObjectDataController extends AbstractBasedataController {

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        ListShowParameter listShowParameter = event.getListShowParameter();
        // Any other bill form, or a missing list parameter, returns before a filter is added; the
        // form id comparison ignores case.
        if (null == listShowParameter || !"bos_entityobject".equalsIgnoreCase(listShowParameter.getBillFormId())) {
            return;
        }
        List<String> formNum = new ArrayList<>(10);
        ProductSettingService productSettingService = (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
        if (!CollectionUtils.isEmpty(productSettingService.getFormBlackList())) {
            formNum.addAll(productSettingService.getFormBlackList());
        }
        Map<String, String> entityMap = RunModeServiceHelper.getAllEntityBlacklist();
        if (!CollectionUtils.isEmpty(entityMap)) {
            // Here the map's values are the form numbers, unlike the app blacklist below, where
            // the keys are the app ids.
            formNum.addAll(entityMap.values());
        }
        if (!formNum.isEmpty()) {
            event.addQFilter(new QFilter("number", "not in", formNum.toArray()));
        }

        Map<String, String> appMap = RunModeServiceHelper.getAppBlacklist();
        if (!CollectionUtils.isEmpty(appMap)) {
            event.addQFilter(new QFilter("bizappid", "not in", appMap.keySet()));
        }

        Object adminCtrl = listShowParameter.getCustomParam("isAdminCtrl");
        // As with the application picker, only the Boolean.TRUE instance enables the admin range.
        if (null != adminCtrl && adminCtrl == Boolean.TRUE) {
            long userId = RequestContext.get().getCurrUserId();
            AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(userId, true);
            if (null != adminAppResult && adminAppResult.needAdminAppRange() && adminAppResult.getAppIds() != null) {
                // Matching on bizappid limits entities by their owning application, so an admin
                // sees every entity of the apps they manage.
                QFilter qFilter = new QFilter("bizappid", "in", adminAppResult.getAppIds());
                event.addQFilter(qFilter);
            }
        }
    }
}
