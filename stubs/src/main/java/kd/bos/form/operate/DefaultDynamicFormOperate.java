// Stand-in for the host platform: the operation of a dynamic form: before it runs, the user's right to the operation
// is checked (the operation's "permission" item, asked of the permission service when the entity controls function
// rights), then the plug-ins hear beforeDoOperation; invoking it calls the form operation (nothing on the server for a
// dynamic form) and then handles the closing result. It builds the operation's log entries.
package kd.bos.form.operate;

import java.text.MessageFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

public class DefaultDynamicFormOperate extends FormOperate {
    /** The main org of the data the operation runs on. */
    protected Long mainOrgId = 0L;

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if (hasRight(result) == 0 || !super.beforeInvokeOperation(result)) {
            result.setSuccess(false);
            return false;
        }
        return true;
    }

    /** The permission item the operation needs (its metadata's "permission"), or null. */
    public String getPermissionItemId() {
        return (String)getOpMeta("permission");
    }

    /** 1 when the user holds the operation's permission item (or none is needed), else 0 with a validation error. */
    protected int hasRight(OperationResult result) {
        String permItem = getPermissionItemId();
        String entityId = getRealPermissionEntityId();
        if (StringUtils.isBlank(permItem) || !EntityMetadataCache.contains(entityId)
                || !EntityMetadataCache.getDataEntityType(entityId).getPermissionControlType().isControlFunction()) {
            return 1;
        }
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        if (service.hasSpecificPerm(RequestContext.get().getCurrUserId(), getView().getFormShowParameter().getAppId(), entityId, permItem)) {
            return 1;
        }
        ValidateResult validateResult = new ValidateResult();
        validateResult.addErrorInfo(new ValidationErrorInfo("", "", 0, 0, "001", "",
                ResManager.loadKDString("无权限执行此操作。", "DefaultDynamicFormOperate_0", "bos-form-business"), ErrorLevel.Error));
        result.setSuccess(false);
        result.getValidateResult().addValidateError("permission", validateResult);
        return 0;
    }

    /** The entity whose rights are checked: the operation's entity. */
    protected String getRealPermissionEntityId() {
        return getEntityId();
    }

    @Override
    protected OperationResult invokeOperation() {
        OperationResult result = callFormOperate();
        afterOperationClose(result);
        return result;
    }

    protected OperationResult callFormOperate() {
        return new OperationResult();
    }

    protected void afterOperationClose(OperationResult result) {
    }

    /** Logging is on unless the operation's metadata sets "logEnable" false. */
    protected boolean isLogEnable() {
        return !Boolean.FALSE.equals(getOpMeta("logEnable")) && !"false".equals(getOpMeta("logEnable"));
    }

    /** A log entry of this operation: app, entity, org, operation name and the description formatted with the args. */
    protected OpLogAppInfo buildLogInfo(Long orgId, MultiLangEnumBridge descBridge, String... args) {
        return buildOpLogInfo(orgId, MessageFormat.format(descBridge.loadKDString(), (Object[])args));
    }

    protected OpLogAppInfo buildOpLogInfo(Long orgId, String msg) {
        OpLogAppInfo logInfo = new OpLogAppInfo();
        logInfo.setBizAppID(getView().getFormShowParameter().getAppId());
        logInfo.setBizObjID(getEntityId());
        logInfo.setOrgID(orgId);
        logInfo.setOpName(getOperateName().getLocaleValue());
        logInfo.setOpDescription(msg);
        return logInfo;
    }
}
