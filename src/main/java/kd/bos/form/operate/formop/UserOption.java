/*
 * Opens the entity's configured user-option form in a modal window and refreshes the calling list
 * when that form closes. invokeOperation reads the option form id from the entity metadata. For
 * the shared template form it also works out which combined save, submit, new and audit buttons to
 * offer, and passes them as string flags. Both branches register a close callback under this class
 * name with the id listoption, which leads to closedCallBack. The operation label is also
 * relabelled while it still reads the default option caption.
 */
package kd.bos.form.operate.formop;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.operate.OperateUtils;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListController;
import kd.bos.parameter.ParameterShowParameter;

/**
 * 配置用户自定义选项
 */
public class UserOption extends DefaultDynamicFormOperate implements ICloseCallBack {

	/**
	 * 动态替换“选项”文字
	 */
    @Override
    public LocaleString getOperateName() {
        LocaleString operateName = super.getOperateName();
        String option = ResManager.loadKDString("选项", "UserOption_0", "bos-form-business",new Object[0]);
        // Only the default caption is rewritten. The format wraps the default item itself, so a
        // caption equal to 选项 becomes 选项配置, and any custom caption is returned unchanged.
        if (option.equals(operateName.getDefaultItem())) {
        	operateName.setLocaleValue(String.format(
        			ResManager.loadKDString("%s配置", "UserOption_2", "bos-form-business", new Object[0]), 
        			operateName.getDefaultItem()));
        }
        return operateName;
    }

    @Override
    public OperationResult invokeOperation() {
        // Mobile views get a tip and no form; returning null here, as at the end, produces no
        // OperationResult.
        if (getView() instanceof IMobileView) {
            getView().showTipNotification(ResManager.loadKDString("移动端暂不支持本操作。", "UserOption_1", "bos-form-business", new Object[0]));
            return null;
        }
        MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(getEntityId());
        String option = entityType.getUserOption();
        if (StringUtils.isNotBlank(option)) {
			ParameterShowParameter parameter = new ParameterShowParameter();
			// Set before the branch so that both the template form and a custom option form open
			// modally.
			parameter.getOpenStyle().setShowType(ShowType.Modal);
        	if ("bos_useroptiontpl".equals(option)) {
        		Map<String, List<String>> entityOperates = OperateUtils.getAllOperate(getEntityId());
        		Operations operations = EntityMetadataCache.getDataEntityOperations(getEntityId());
        		// Each flag starts true when the entity customizes that operation key. A null
        		// Operations leaves all four false until the operation counts below are checked.
        		boolean hasNew = operations != null && StringUtils.isNotBlank(operations.getCustomizedOpKey("new"));
        		boolean hasSave = operations != null && StringUtils.isNotBlank(operations.getCustomizedOpKey("save"));
        		boolean hasAudit = operations != null && StringUtils.isNotBlank(operations.getCustomizedOpKey("audit"));
        		boolean hasSubmit = operations != null && StringUtils.isNotBlank(operations.getCustomizedOpKey("submit"));
        		List<String> newOperateKeys = entityOperates.get("new");
        		// An operation type also counts as present when exactly one operation of that type
        		// is defined; with two or more, the flag keeps its customized-key value. Example:
        		// one save, one submit, no new and no customized keys gives showsaveandsubmit true
        		// and showsaveandnew false.
        		if(newOperateKeys != null && newOperateKeys.size() == 1) {
        			hasNew = true;
        		}
        		List<String> saveOperateKeys = entityOperates.get("save");
        		if(saveOperateKeys != null && saveOperateKeys.size() == 1) {
        			hasSave = true;
        		}
        		List<String> submitOperateKeys = entityOperates.get("submit");
        		if(submitOperateKeys != null && submitOperateKeys.size() == 1) {
        			hasSubmit = true;
        		}
        		List<String> auditOperateKeys = entityOperates.get("audit");
        		if(auditOperateKeys != null && auditOperateKeys.size() == 1) {
        			hasAudit = true;
        		}
        		parameter.setFormId(option);
        		parameter.setCaption(ResManager.loadKDString("选项", "UserOption_0", "bos-form-business",new Object[0]));
				parameter.setCustomParam("bindformid", getEntityId()); // 关联表单ID
				parameter.setCustomParam("optype", "useroption"); 
        		//是否支持保存并新增
        		parameter.setCustomParam("showsaveandnew", String.valueOf(hasNew && hasSave));
        		//是否支持保存并提交
        		parameter.setCustomParam("showsaveandsubmit", String.valueOf(hasSave && hasSubmit));
        		//是否支持提交并新增
        		parameter.setCustomParam("showsubmitandnew", String.valueOf(hasSubmit && hasNew));
        		//是否支持提交并审核
        		parameter.setCustomParam("showsubmitandaudit", String.valueOf(hasSubmit && hasAudit));
        		parameter.setCloseCallBack(new CloseCallBack(getClass().getName(), "listoption"));
        		getView().showForm(parameter);
    		} else {
				// Non-template option forms get only the bound entity id, with no caption, optype
				// or button flags.
				parameter.setFormId(option);
				parameter.setCustomParam("bindformid", getEntityId()); // 关联表单ID 
				parameter.setCloseCallBack(new CloseCallBack(getClass().getName(), "listoption"));
				getView().showForm(parameter); 
    		}
        } else {
    		getView().showErrorNotification(ResManager.loadKDString("用户选项未设置。", "UserOption_3", "bos-form-business", new Object[0]));
        }
        return null;
    }

    public boolean needSelectData() {
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only a list source is refreshed; closing the option form from any other kind of view
        // does nothing.
        if (e.getSource() instanceof ListController) {
            ((IListView)((ListController)e.getSource()).getView()).refresh();
        }
    }
}
