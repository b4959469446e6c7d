/*
 * Narrows the application list shown in a base-data picker. It excludes application ids
 * blacklisted by product settings or by run mode, optionally hides the applications of one fixed
 * business cloud and, when the caller asks for admin control, keeps only the applications the
 * current user administers. Each rule goes onto the event as its own QFilter.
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

public class BizAppDataController extends AbstractBasedataController {

    /**
     * 构建基础资料公共筛选条件
     *
     * @param event 包含视图、参数、过滤条件等等
     */
    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        ListShowParameter listShowParameter = event.getListShowParameter();
        // Without a list parameter no filter is added here.
        if (null != listShowParameter){
            // Ids from both blacklists are merged; duplicates are harmless in a not-in filter, and
            // when both sources are empty no filter is added.
            List<String> appIds = new ArrayList<>(10);
            ProductSettingService  productSettingService = (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
            if(!CollectionUtils.isEmpty(productSettingService.getAppIdBlackList())){
                appIds.addAll(productSettingService.getAppIdBlackList());
            }
            // Only the keys of this run-mode map are used as app ids; its values are ignored.
            Map<String, String> map = RunModeServiceHelper.getAppBlacklist();
            if (!CollectionUtils.isEmpty(map)) {
                appIds.addAll(map.keySet());
            }
            if (!appIds.isEmpty()){
                event.addQFilter(new QFilter("id", "not in", appIds.toArray()));
            }
            // Any non-null hideNoCode value, even false, turns this filter on.
            if (null != listShowParameter.getCustomParam("hideNoCode")) {
                //过滤显示无代码
                QFilter qFilter=new QFilter("bizcloud.id", "!=","2HGKCE94QELW");
                event.addQFilter(qFilter);
            }
            Object adminCtrl = listShowParameter.getCustomParam("isAdminCtrl");
            // The value must be the Boolean.TRUE instance; a string such as "true" does not enable
            // the admin range.
            if (null != adminCtrl && adminCtrl == Boolean.TRUE) {
                long userId = RequestContext.get().getCurrUserId();
                AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(userId, true);
                // The range applies only when the result says it is needed and carries ids;
                // otherwise no admin filter is added.
                if (null != adminAppResult && adminAppResult.needAdminAppRange() && adminAppResult.getAppIds() != null) {
                    QFilter qFilter = new QFilter("id", "in", adminAppResult.getAppIds());
                    event.addQFilter(qFilter);
                }
            }
        }
    }
}
