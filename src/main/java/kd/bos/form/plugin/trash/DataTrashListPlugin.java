/*
 * Drives the recycle-bin list. It refuses to open unless the list filter names an entity through
 * entityid, and it reads that entity's deletion parameters to hide the restore and view buttons.
 * It also intercepts the dorecover and doviewdata operations. Restoring one row runs
 * synchronously, while several rows go to DataTrashRestoreTask as a progress job whose close
 * callback returns here under taskUploadFile. Viewing opens the deleted record's own form in view
 * mode with the trash row id attached. A restore ends by refreshing this list and, when this list
 * was opened from another list, that parent list too.
 */
package kd.bos.form.plugin.trash;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.operation.DelParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.operation.trash.DataTrashService;

/**
 * 回收站-列表插件
 *
 */
public class DataTrashListPlugin extends AbstractListPlugin {
	/**
	 * Action id passed to DataTrashRestoreTask.startTask and matched in closedCallBack to
	 * recognise that the restore progress form has closed.
	 */
	private static final String CALLBACK_TASK_UPLOAD = "taskUploadFile";
	private Log logger = LogFactory.getLog(DataTrashListPlugin.class);

	public DataTrashListPlugin() {

	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
		boolean existsFormId = false;
		for (QFilter qFilter : qFilters) {
			if ("entityid".equals(qFilter.getProperty())) {
				existsFormId = true;
				break;
			}
		}
		// getDelParameter later reads the entityid filter, so a list opened without it is
		// cancelled with a message instead of being shown.
		if (!existsFormId) {
			e.setCancelMessage(ResManager.loadKDString("请从单据列表界面进入回收站。", "DataTrashListPlugin_3",
					"bos-form-business", new Object[] {}));
			e.setCancel(true);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		/*
		 * 删除参数配置
		 * 1）不允许恢复时，隐藏恢复数据按钮 
		 * 2）不允许查看垃圾时，隐藏查看数据按钮，并设置编号列属性
		 */
		DelParameter delParameter = this.getDelParameter();

		List<String> keys = new ArrayList<>(2);
		if (!delParameter.isEnableRestoreData()) {
			keys.add("btnrecover");
		}
		if (!delParameter.isEnableTrashView()) {
			keys.add("btnviewdata");
			ClientViewProxy service = (ClientViewProxy) getView().getService(IClientViewProxy.class);
			// When viewing is disabled, the number column is also changed through the client grid
			// method setColProp, with its ln property set to false.
			service.invokeControlMethod("gridview", "setColProp", new Object[] { "number", "ln", false });
		}
		if (!keys.isEmpty()) {
			this.getView().setVisible(false, keys.toArray(new String[0]));
		}
	}

    /**
     * Finds the entity id in the same entityid filter that preOpenForm requires and loads that
     * entity's deletion settings; the first matching filter wins, and its value is turned into a
     * string with toString.
     */
    private DelParameter getDelParameter() {
        List<QFilter> qFilters = ((ListShowParameter)this.getView().getFormShowParameter()).getListFilterParameter().getQFilters();
        String entityId = null;
        for (QFilter qFilter : qFilters) {
            if ("entityid".equals(qFilter.getProperty())) {
                entityId = qFilter.getValue().toString();
                break;
            }
        }
        DataTrashService dataTrashService = DataTrashService.create();
        DelParameter delParameter = dataTrashService.getDelParameter(entityId);
        return delParameter;

    }

    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		if (operate.getOperateKey().equals("dorecover")) {
			// Recovery is capped at 1000 selected rows; selecting 1001 rows shows a tip and
			// cancels without restoring anything.
			if (getSelectedRows().size() > 1000) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("最大只能选择1000行数据。", "DataTrashListPlugin_2",
								"bos-form-business", new Object[] {}));
				args.setCancel(true);
				return;
			}
			this.doRestore();
			// Both handled operations are always cancelled afterwards, so only the plugin's own
			// restore or view logic runs, never the default operation.
			args.setCancel(true);
		} else if (operate.getOperateKey().equals("doviewdata")) {
			this.doViewData();
			args.setCancel(true);
		}
	}

	/**
	 * 查看恢复数据
	 */
	private void doViewData() {
		Object focusRowPkId = this.getFocusRowPkId();
		if (focusRowPkId == null) {
			return;
		}
        DelParameter delParameter = this.getDelParameter();
        // The setting is checked again here because a hyperlink click reaches this method without
        // going through the button, which may be hidden.
        if (!delParameter.isEnableTrashView()) {
            return;
        }
		DynamicObject trashData = BusinessDataReader.loadSingle(focusRowPkId, EntityMetadataCache.getDataEntityType("bos_trashdata"));
		String formid = trashData.getString("formid");
		String entityid = trashData.getString("entityid_id");
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityid);
		FormShowParameter parameter;
		// Basedata entities get a BaseShowParameter and all other entities a BillShowParameter;
		// both are then configured through the bill parameter type.
		if (dataEntityType instanceof BasedataEntityType) {
			parameter = new BaseShowParameter();
		} else {
			parameter = new BillShowParameter();
		}
		((BillShowParameter) parameter).setFormId(formid);
		((BillShowParameter) parameter).setBillStatus(BillOperationStatus.VIEW);
		((BillShowParameter) parameter).setCustomParam("bos_trashdata", focusRowPkId);
		((BillShowParameter) parameter).setParentPageId(this.getView().getFormShowParameter().getParentPageId());
		((BillShowParameter) parameter).addCustPlugin(ViewTrashDataFormPlugin.class.getName());
		((BillShowParameter) parameter).setPageId(this.getView().getPageId() + "_" + formid + "_" + focusRowPkId);

		FormMetadataCache.getFormConfig(formid);
		FormConfig listFormConfig = FormMetadataCache.getListFormConfig(formid);
		((BillShowParameter) parameter).getOpenStyle().setShowType(listFormConfig.getShowType());

		this.getView().showForm(parameter);
		return;
	}

	/**
	 * 恢复数据
	 */
	private void doRestore() {
        DelParameter delParameter = this.getDelParameter();
        // Restoring is refused here as well when the entity does not allow it, even though the
        // button is only hidden.
        if (!delParameter.isEnableRestoreData()) {
            return;
        }
		DataTrashService dataTrashService = DataTrashService.create();
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		Object[] pks = new Object[selectedRows.size()];
		for (int i = 0; i < selectedRows.size(); i++) {
			pks[i] = selectedRows.get(i).getPrimaryKeyValue();
		}
		try {
			// More than one key goes to the background job, and its result arrives in
			// closedCallBack; a single key is restored here and the lists are refreshed at once.
			if (pks.length > 1) {
				DataTrashRestoreTask.startTask(pks, this, CALLBACK_TASK_UPLOAD);
			} else {
				dataTrashService.restore(pks);
				doRefresh();
				this.getView().showSuccessNotification(ResManager.loadKDString("恢复成功。若有附件未恢复，请联系管理员。",
						"DataTrashListPlugin_0", "bos-form-business", new Object[] {}));
			}
		} catch (Exception e) {
			// A failure on either path is logged, and the bos_trashdata_error form is opened
			// modally.
			logger.error(e);
			this.showError();
		}
	}

	private void doRefresh() {
		// 刷新当前列表界面
		this.getView().invokeOperation("refresh");
		IFormView parentView = this.getView().getParentView();
		// The parent is refreshed only when it is a ListView, and sendFormAction carries the
		// parent's pending actions along with this response.
		if (parentView instanceof ListView) {
			// 刷新来源列表界面
			parentView.invokeOperation("refresh");
			this.getView().sendFormAction(parentView);
		}
	}

	/**
	 * 恢复失败提示
	 */
	private void showError() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bos_trashdata_error");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Clicking a hyperlink in the list opens the record view instead of the default link
		// handling.
		this.doViewData();
		args.setCancel(true);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if (evt.getActionId().equals(CALLBACK_TASK_UPLOAD)) {
			// The return data carries the task info as JSON under taskinfo, and its data field is
			// itself JSON. Only the string "false" under success, set by the task's exception
			// handler, counts as failure; anything else, including a missing key, counts as
			// success.
			if (evt.getReturnData() instanceof Map) {
				Map<String, Object> retData = (Map<String, Object>) evt.getReturnData();
				String taskInfoStr = (String) retData.get("taskinfo");
				TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
				Map<String, Object> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
				if ("false".equals(data.get("success"))) {
					this.showError();
				} else {
					this.getView().showSuccessNotification(ResManager.loadKDString("恢复成功。若有附件未恢复，请联系管理员。",
							"DataTrashListPlugin_0", "bos-form-business", new Object[] {}));
				}
			}
			// The lists are refreshed whether or not return data arrived, because batches finished
			// before a stop or failure stay restored.
			doRefresh();
		}
	}
}
