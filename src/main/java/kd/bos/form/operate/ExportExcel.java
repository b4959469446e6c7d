/*
 * Runs the export-to-Excel operation. On report views, a first request (secondary-confirmation
 * option not set) is sent straight to the report export service in the "report_exp" app when that
 * app is deployed. The request is blocked while a query or export is still running on the page;
 * under a single-user concurrency limit the user is asked whether to restart, and confirmCallBack
 * then resumes through the same invokeExport path. invokeExport either starts a progress display
 * for large data or calls the remote export and turns its result into a download and
 * notifications. In all other cases the operation runs normally, and invokeOperation hands off to
 * views that implement IExportExcelOperate.
 */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportException;
import kd.bos.export.IExportExcelOperate;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.mvc.report.export.ReportExportResult;
import kd.bos.mvc.report.export.ReportExportServiceImpl;
import kd.bos.mvc.report.export.ReportExportUtil;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportCommonUtils;
import kd.bos.report.ReportList;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @class ExportExcel
 * @description 实现导出功能
 */
public class ExportExcel extends DefaultDynamicFormOperate implements IConfirmCallBack {
	private static final Log log = LogFactory.getLog(ExportExcel.class);
	private static final String BOS_FORM_BUSINESS = "bos-form-business";
	private static final String REPORTLISTAP = "reportlistap";
	private static final String EXPORTAPP = "report_exp";
	/**
	 * These strings match the custom-parameter keys that startProgressBar sets on the progress
	 * form.
	 */
	public static final String CUSTPARAM_ENTITYNAME = "entityname";
	public static final String CUSTPARAM_ENTITYNUMBER = "entitynumber";
	private static final String PROGRESS_BAR_AP = "progressbarap";
	
	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		IFormView view = this.getView();
		if(view instanceof ReportView) {
			// A null option counts as a first request. The flag is read as a string and parsed, so
			// any value other than "true" (ignoring case) means false.
			boolean isSecond  = (this.getOption()==null)? false:Boolean.parseBoolean(this.getOption().getVariableValue("bos_exportExcel_secondaryConfirmation", String.valueOf(false)));

			if(!isSecond) {
				MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
				// The argument is used only in the error log. The result is "report_exp" when that
				// app is deployed and null otherwise.
				String deploymentAppId = getDeploymentAppId(dataEntityType.getAppId());

				// With the export app deployed, the operation is always cancelled here, whether
				// the export is blocked or started directly.
				if(StringUtils.isNotBlank(deploymentAppId)) {
					if(isHasOtherTask((ReportView) view,deploymentAppId)) {
						return false;
					}

					invokeExport((ReportView) view,deploymentAppId);
					return false;

				}
			}
			// Reached on a second confirmation or when no export app is deployed. When present, the
			// option is marked as a report export, and the verification org ids cached for the view
			// are recorded on it.
			OperateOption option = this.getOption();
			if(option != null) {
				option.setVariableValue("isReportExportOp", "true");
				ReportExportUtil.setVerifyOrgIdsByCache((ReportView) view, option);
			}
		}
		return super.beforeInvokeOperation(result);
	}

	@Override
	public OperationResult invokeOperation() {
		OperationResult operationResult = null;
		// The result stays null when the view does not implement IExportExcelOperate or when the
		// view performs the export itself.
		if(this.getView() instanceof IExportExcelOperate) {

			OperateOption option = this.getOption();
			// When the flag is "true", the view only builds the file and returns its URL, which is
			// put into custom data under "url" for the caller.
			if(option != null && StringUtils.equals("true",option.getVariableValue("bos_export_invoke","false"))){

				String url = ((IExportExcelOperate)this.getView()).exportExcelReturnUrl();
				operationResult = new OperationResult();
				Map<String, String> customData = new HashMap<>(2);
				customData.put("url", url);
				operationResult.setCustomData(customData);
			}else{
				((IExportExcelOperate)this.getView()).exportExcel();
			}
		}
		return operationResult;

	}

	private boolean isHasOtherTask(ReportView view, String appId) {
		// The page-cache busy flags are checked only when the report cache holds no exception
		// message for this page.
		String msg = view.getReportCache().getExcptionMsg(view.getPageId());
		if(StringUtils.isBlank(msg)) {
			//如果前一个任务还未完成，则提示不允许操作
			if("true".equals(view.getPageCache().get("isReportSearching"))) {
				this.getView().showErrorNotification(ResManager.loadKDString("已有正在进行的查询任务，请等待查询完成后再进行导出。",
						"SyncExportExcel_2", BOS_FORM_BUSINESS, new Object[0]));
				return true;
			}
			if("true".equals(view.getPageCache().get("isReportExporting"))) {
				this.getView().showErrorNotification(ResManager.loadKDString("已有正在进行的导出任务，请等待导出完成后再进行新的导出。",
						"SyncExportExcel_3", BOS_FORM_BUSINESS, new Object[0]));
				return true;
			}
		}
		ReportList reportList = (ReportList)this.getView().getControl("reportlistap");
		// The concurrency check applies only when the report list control exists and the view has
		// an export limit.
		if(reportList != null && view.isExportLimit()) {

			String sceneCode = reportList.getLimitSceneCode(ReportList.LimitType.EXPORT_LIMIT, this.getEntityId());
			ConcurrentScene scenes = ConcurrentSceneManager.getScene(sceneCode);
			// Only a scene limited to one task per user leads to the restart prompt. The app id
			// goes into the prompt's custom value as JSON so that confirmCallBack can resume the
			// export.
			if(scenes != null && scenes.isSingleUserLimit1()) {
				boolean hasOtherExport = ConcurrencyLimiter.isLockingUser(sceneCode, this.getEntityId());
				if(hasOtherExport) {

					Map<String,String> customValue = new HashMap<>(2);
					customValue.put("appId", appId);
					this.getView().showConfirm(ResManager.loadKDString("该报表中您已有一条导出任务在进行，确定需要结束该任务并重新开始吗？",
							"SyncExportExcel_4", BOS_FORM_BUSINESS, new Object[0]),
							null,MessageBoxOptions.YesNo,
							null,new ConfirmCallBackListener("ReportReExportCallBack",this),
							null,SerializationUtils.toJsonString(customValue));
					return true;

				}
			}
		}
		return false;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		try(EntityTraceSpan trace = EntityTracer.create("ExportExcel", "confirmCallBack")){

			// Any answer other than Yes abandons the restart.
			if(messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
				return;
			}
			String customVaule = messageBoxClosedEvent.getCustomVaule();
			trace.addLocaleTag("customVaule",customVaule);
			if(StringUtils.isBlank(customVaule)) {
				return;
			}
			// Parses the JSON written in isHasOtherTask. A map without "appId" yields null, which
			// invokeExport ignores.
			Map<String,String> customValue = SerializationUtils.fromJsonString(customVaule, Map.class);
			invokeExport((ReportView)this.getView(),customValue.get("appId"));

		}
	}

	/**
	 * 直接调导出服务
	 * @param view
	 * @param reportAppId
	 */
	private void invokeExport(ReportView view, String reportAppId) {
		try(EntityTraceSpan span = EntityTracer.create("ReportView", "invokeExport")){
			span.addTag("appId",reportAppId);
			if(reportAppId == null) {

				return;
			}
			ReportExportResult result;
			boolean isLargeData = view.isLargeData();
			if (isLargeData) {
				ReportList reportl = view.getReportList();
				// A large-data export whose report model has no row at index 1 is treated as empty
				// and stopped before any progress starts.
				if(reportl != null && reportl.getReportModel().getRowData(1) == null) {
					view.showTipNotification(ResManager.loadKDString("暂无数据，请先进行查询再尝试导出。", "LargeDataExcelExport_0",
							"bos-form-mvc", new Object[0]));
					return;
				}
				startProgressBar(view);
			}
			IPageCache pageCache = this.getView().getPageCache();
			// The flag is stored in the page cache as the string "true" before the remote call.
			pageCache.put("SecondaryConfirmation", String.valueOf(true));
			String operateKey = view.getFormOperate()==null?null:view.getFormOperate().getOperateKey();
			// The remote export receives the page id and the current operate key, which is null
			// when the view has no form operate.
			result = (ReportExportResult)DispatchServiceHelper.invokeBOSService(reportAppId, ReportExportServiceImpl.class.getSimpleName(), "export", new Object[] { view.getPageId(), operateKey });
			span.addLocaleTag("isLargeData",isLargeData);
			span.addLocaleTag("result", result);
			// Large-data results are not handled here, because progress is followed through the
			// bar or form started earlier.
			if (isLargeData || result == null) {
				return;
			}
			handleResult(view, result);
		}

	}

	//开始进度条
	private void startProgressBar(ReportView view) {
		String showProgessForm = view.getPageCache().get("bos_export_showprogessform");
		// Only the literal "false" selects the inline progress bar. Any other value, including a
		// missing one, opens the modal progress form.
		if("false".equals(showProgessForm)) {
			ProgressBar bar = (ProgressBar)view.getControl("progressbarap");
			this.getView().setVisible(true, new String[] { "progressbarap" });
			bar.start();
			IReportCache cache = ReportCacheManager.getInstance().getCache();
			// Resets this page's progress state in the report cache (type export, blank URL,
			// progress 0) and sets the client bar to 0 percent.
			cache.setProgressType(this.getPageId(),"export");
			cache.setDownloadUrl(this.getPageId(), "");
			cache.setProgress(this.getPageId(), 0);
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			proxy.setFieldProperty(bar.getKey(), "percent", 0);
		}else {

			Map<String, Object> customParams = new HashMap<>(2);

			// Passes the report list's row count to the progress form along with the entity number
			// and caption.
			customParams.put("bos_report_dataCount", ReportCommonUtils.getRowCount(view, "reportlistap"));

			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bos_reportexportprogress");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.getCustomParams().put("entitynumber", this.getView().getEntityId());
			showParameter.getCustomParams().put("entityname", this.getView().getFormShowParameter().getFormConfig().getCaption().toString());
			if(!CollectionUtils.isEmpty(customParams)) {
				showParameter.getCustomParams().putAll(customParams);
			}
			showParameter.setCustomParam("bos_export_type", "exportexcel");
			this.getView().showForm(showParameter);
			// Only the modal branch sets this flag, and isHasOtherTask reads it to block a second
			// export.
			this.getView().getPageCache().put("isReportExporting", "true");
		}
	}

	private void handleResult(ReportView view, ReportExportResult result) {
		// A URL triggers the download even when the result also carries an exception.
		if(StringUtils.isNotBlank(result.getUrl())) {
			view.download(result.getUrl());

		}

		ReportException exception = result.getException();
		if(exception!=null && StringUtils.isNotBlank(exception.getContent())) {
			// The exception's show type picks an error or tip notification, and any other type
			// falls back to a message box. Clearing the message afterwards lets isHasOtherTask
			// check the busy flags again.
			if(ReportException.ShowType.SHOW_NOTIFICATION_MSG == exception.getShowType()) {
				view.showErrorNotification(exception.getContent());
			}else if(ReportException.ShowType.SHOW_TIP_NOTIFICATION == exception.getShowType()) {
				view.showTipNotification(exception.getContent());
			}else {
				view.showMessage(exception.getContent());
			}
			view.getReportCache().clearExceptionMsg(this.getPageId());
		}else if(StringUtils.isNotBlank(result.getUrl())){
			// The success notification appears only when there is a URL and no exception content.
			view.showSuccessNotification(ResManager.getKDString("ExportExcel_0", BOS_FORM_BUSINESS, new Object[0]));
		}
	}

	private String getDeploymentAppId(String appId) {
		try {
			// A lookup failure is logged and treated as not deployed, so beforeInvokeOperation
			// falls through to the normal operation.
			if(ServiceLookup.hasDeployedAppId(EXPORTAPP)){
				return EXPORTAPP;
			}
			return null;
		} catch (Exception e) {
			log.error("getRuntimeAppId error, appid: " + appId, e);
			return null;
		}
	}
}
