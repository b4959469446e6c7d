/*
 * Starts a report data export once it has checked that no conflicting query or export is running
 * and that there is data to export. invokeOperation guards with isHasOtherTask and counts rows
 * with getRowCount. It then opens the progress form at once for large-data reports, or asks for
 * confirmation with the row count and carries the permission item id through the dialog as JSON.
 * confirmCallBack reads that id back and opens the same progress form. The page-cache flag
 * isReportExporting, set when the progress form opens, is what blocks a second export.
 */
package kd.bos.form.operate.report;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.mvc.report.export.ReportExportUtil;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;

/**
 * 
 * 同步导出数据
 * 
 */
public class SyncExportExcel extends DefaultDynamicFormOperate implements IConfirmCallBack {
	/**
	 * Key of the report list control that supplies row counts and export-limit settings.
	 */
	private static final String REPORTLISTAP = "reportlistap";
	private static final String BOS_FORM_BUSINESS = "bos-form-business";
	/**
	 * Custom parameter keys under which the progress form receives the report entity id and
	 * caption.
	 */
	public static final String CUSTPARAM_ENTITYNAME = "entityname";
	public static final String CUSTPARAM_ENTITYNUMBER = "entitynumber";
   
	@Override
	protected boolean beforeInvokeOperation(OperationResult operationResult) {
		IFormView view = getView();
		// The option is flagged as a report export, and the organizations to verify are filled
		// from the report cache before the base checks run.
		if (view instanceof ReportView) {
			//增加参数变量，标记是报表的导出操作
			OperateOption option = getOption();
			option.setVariableValue("isReportExportOp", "true");

			//按缓存设置需校验的组织
			ReportView reportView = (ReportView)view;
			ReportExportUtil.setVerifyOrgIdsByCache(reportView, option);
		}
		return super.beforeInvokeOperation(operationResult);
	}
	
	@Override
	public OperationResult invokeOperation() {
		//如果有其他任务在执行导出或者查询
		if (!isHasOtherTask())
		{
			boolean largeData = false;
			if (getView() instanceof ReportView) {
				ReportView reportView = (ReportView) getView();
				largeData = reportView.isLargeData();
			}
			// A null count, such as a large-data report with no batch task result yet, is treated
			// as zero and ends in the no-data tip.
			Integer rowCount = getRowCount(largeData);
			int records = rowCount == null ? 0 : rowCount;
			if (records <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("暂无数据，请先进行查询再尝试导出。", "SyncExportExcel_1", BOS_FORM_BUSINESS, new Object[0]));
			}
			else if (largeData) {
				// Large-data reports skip the confirmation dialog and open the progress form
				// straight away.
				showProgressForm(getPermissionItemId());
			} else if (records > 0) {
				String showMsg = MessageFormat.format(ResManager.loadKDString("当前操作将导出{0}条数据，是否确认导出？", "SyncExportExcel_0", BOS_FORM_BUSINESS, new Object[0]),records);
				Map<String, String> callbackValue = new HashMap<String, String>();
				callbackValue.put("permissionItemId", getPermissionItemId());
				// The permission item id is serialised into the confirm's custom value because
				// confirmCallBack runs as a separate call and recovers it from there.
				getView().showConfirm(showMsg, null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("SyncExportExcelConfirmCallBack", this), null, SerializationUtils.toJsonString(callbackValue));
			}
		}
		return null;
	}

	@Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Any answer other than Yes cancels. The handler does not check which confirmation closed,
		// so the re-export confirmation raised in isHasOtherTask also reaches here.
		if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
			return;
		}
		String permissionItemId = null;
		String customVaule = messageBoxClosedEvent.getCustomVaule();
		if (StringUtils.isNotBlank(customVaule)) {
			Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(customVaule, Map.class);
			permissionItemId = (String) map.get("permissionItemId");
		}
		showProgressForm(permissionItemId);
	}

	/**
	 * 显示导出进度界面
	 */
	private void showProgressForm(String permissionItemId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bos_reportexportprogress");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getCustomParams().put(CUSTPARAM_ENTITYNUMBER, getView().getEntityId());
		showParameter.getCustomParams().put(CUSTPARAM_ENTITYNAME, getView().getFormShowParameter().getFormConfig().getCaption().toString());
		showParameter.getCustomParams().put(CUSTPARAM_ENTITYNAME+"_LocaleString", getView().getFormShowParameter().getFormConfig().getCaption());
		showParameter.getCustomParams().put("permissionItemId", permissionItemId);
		showParameter.getCustomParams().put("ServiceAppId", getView().getFormShowParameter().getServiceAppId());
		this.getView().showForm(showParameter);
		// Set after the form is shown; isHasOtherTask reads this flag to refuse a further export
		// from the same page.
		this.getView().getPageCache().put("isReportExporting", "true");
	}
	
	private int getTotalRecords() {
		ReportList reportList = (ReportList) this.getView().getControl(REPORTLISTAP);
		return reportList.getTotalRecords();
	}
	
	//判断是否还有其他任务正在进行
	private boolean isHasOtherTask() {
		if (getView() instanceof ReportView) {
			ReportView view = (ReportView) this.getView();
			// The running-query and running-export flags are only consulted when the report cache
			// holds no exception message for this page; after a failed run they are ignored.
			String msg = view.getReportCache().getExcptionMsg(view.getPageId());
			if (StringUtils.isBlank(msg)) {
				if ("true".equals(view.getPageCache().get("isReportSearching"))) {
					this.getView().showErrorNotification(ResManager.loadKDString("已有正在进行的查询任务，请等待查询完成后再进行导出。", "SyncExportExcel_2", BOS_FORM_BUSINESS, new Object[0]));
					return true;
				} else if ("true".equals(view.getPageCache().get("isReportExporting"))) {
					this.getView().showErrorNotification(ResManager.loadKDString("已有正在进行的导出任务，请等待导出完成后再进行新的导出。", "SyncExportExcel_3", BOS_FORM_BUSINESS, new Object[0]));
					return true;
				}
			}
			
    		ReportList reportList = (ReportList)this.getView().getControl(REPORTLISTAP);
    		// Per-user concurrency check. It applies only when the report has an export limit and
    		// its limit scene has a single-user limit of one. If this user already holds a lock
    		// for the entity, they are asked whether to end that export and restart, and the
    		// export stops here.
    		if (reportList != null && view.isExportLimit()) {
    			String sceneCode = reportList.getLimitSceneCode(ReportList.LimitType.EXPORT_LIMIT, reportList.getView().getEntityId());
    			ConcurrentScene scenes = ConcurrentSceneManager.getScene(sceneCode);
    			if(scenes!=null && scenes.isSingleUserLimit1()){
    				boolean singleUserLimit = ConcurrencyLimiter.isLockingUser(sceneCode, getEntityId());
    				if(singleUserLimit) {
    					boolean hasOtherExport = ConcurrencyLimiter.isLockingUser(sceneCode,getEntityId());
    					if (hasOtherExport) {
    						this.getView().showConfirm(ResManager.loadKDString("该报表中您已有一条导出任务在进行，确定需要结束该任务并重新开始吗？", "SyncExportExcel_4", BOS_FORM_BUSINESS, new Object[0]), MessageBoxOptions.YesNo,
    								new ConfirmCallBackListener("ReportReExportCallBack", this));
    						return true;
    					}
    				}
    			}
    		}
		}
		
		return false;
	}

	/**
	 * Prefers a row count stored in the page cache under bos_<list key>_resetDataCount, for
	 * example bos_reportlistap_resetDataCount. Any failure reading or parsing it is swallowed, and
	 * the count then comes from the report itself.
	 */
	private Integer getRowCount(boolean largeData) {
		Integer records = null;
		try {
			ReportList reportList = (ReportList) this.getView().getControl(REPORTLISTAP);
			if (null != reportList) {
				String resetDataCountStr = this.getView().getPageCache().get(String.format("bos_%s_resetDataCount", reportList.getKey()));
				if (StringUtils.isNotBlank(resetDataCountStr)) {
					records = Integer.parseInt(resetDataCountStr);
				}
			}
		} catch (Exception ex) {}
		if (records != null) {
			return records;
		} 
		
		// Large-data reports use the batch task's estimated total row count and give null when no
		// task result exists; other reports use the list control's total records.
		if (largeData) {
			ReportList reportList = (ReportList)this.getView().getControl(REPORTLISTAP);
			AbstractReportListModel reportModel = (AbstractReportListModel)reportList.getReportModel();
			ReportByBatchTaskResult reportTaskResult = (ReportByBatchTaskResult) reportModel.getReportTaskResult();
			if (null != reportTaskResult) {
				records = reportTaskResult.getBatchLoadInfo().getEstimateTotalRowCount();
			}
		} else {
			records = getTotalRecords();
		}
		return records;
	}
}
