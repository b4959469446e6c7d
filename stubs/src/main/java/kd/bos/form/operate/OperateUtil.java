// Stand-in for the host platform: builds the show parameter a list operation opens a bill with: a base data or bill
// parameter for the bill's form (the view form id when given), the status, opened in a new tab of the main page.
package kd.bos.form.operate;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OperateUtil {
    public static FormShowParameter getShowParameter(String entityId, String viewBillFormId, String permissionEntityId,
            OperationStatus status, IFormView view) {
        BillShowParameter parameter = EntityMetadataCache.getDataEntityType(entityId) instanceof BasedataEntityType
                ? new BaseShowParameter() : new BillShowParameter();
        parameter.setFormId(StringUtils.isNotBlank(viewBillFormId) ? viewBillFormId : entityId);
        parameter.setStatus(status);
        parameter.setParentPageId(view.getPageId());
        parameter.setAppId(view.getFormShowParameter().getAppId());
        if (StringUtils.isNotBlank(permissionEntityId)) {
            parameter.setCustomParam("permissionEntityId", permissionEntityId);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
