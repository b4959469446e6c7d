/*
 * Runs a progress dialog for a report export in one of two modes. In scheduled mode it dispatches
 * a realtime job and polls it. When the export type is "exportexcel" it instead reads the progress
 * that the parent report page writes to its report cache. Each progress bar tick calls onProgress,
 * which either polls the job or calls handleExportInfo; both paths end by downloading the file,
 * notifying the parent view and closing the dialog. The task id, the serialized JobFormInfo and
 * the start, finished and suspend flags all live in the page cache, so they persist between ticks.
 * Cancel writes a suspend marker that downloadFile checks, and OK or a confirmed close hands the
 * job to the background task monitor.
 */
package kd.bos.form.plugin.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportException;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.mvc.report.export.ReportExportUtil;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

public class ReportExportProgressFormPlugin extends AbstractFormPlugin  implements ProgresssListener{
	
	public static final String FORMID_EXPORTDATAPROGRESS = "bos_reportexportprogress";
	private static final String BOS_FORM_BUSINESS = "bos-form-business";
	
	public static final String CUSTPARAM_CONTEXT = "requestcontext";
	public static final String CUSTPARAM_ENTITYNAME = "entityname";
	public static final String CUSTPARAM_ENTITYNUMBER = "entitynumber";

    /**
     * Action id given to the default ReportExportCallBack close callback when the show parameter
     * carries no callback of its own.
     */
    private static final String BACKGROUND_ACTIONID = "background_actionid";

	/**
	 * Task id key, read first from the show parameters and otherwise from the page cache, where
	 * dispatchTask stores it.
	 */
	public static final String CACHEKEY_TASKID = "export_taskid";
	/**
	 * Key under which the JobFormInfo is kept as JSON, looked up in the show parameters before the
	 * page cache.
	 */
	public static final String CACHEKEY_JOBFORMINFO = "export_jobforminfo";

	private static final String KEY_BILLNAME = "listname";
	private static final String KEY_TOTAL = "total";
	private static final String KEY_COMPLETE = "complete";
	private static final String KEY_INITTIPS = "inittips";
	private static final String KEY_PROGRESSDATAS = "progressdatas";
	private static final String KEY_PROGRESSBAR = "progressbarap";
	
	/**
	 * Page cache flag set on the first progress tick or by dispatchTask; until it is true,
	 * beforeClosed silently refuses to close.
	 */
	private static final String CACHEKEY_ISSTART = "isstart";

	/**
	 * Page cache flag set by complete; its previous value separates the first end notification,
	 * which shows 99%, from the second, which downloads and closes.
	 */
	private static final String CACHEKEY_ISFINISHED = "isfinished";
	
	/**
	 * Set only by closeForm just before the view closes, so beforeClosed lets that close through
	 * instead of cancelling it.
	 */
	private boolean canClose = false;
	
	/**
	 * Parent view resolved lazily by getParentView; handleExportInfo reads this field directly and
	 * relies on getExportData having filled it earlier in the same call.
	 */
	private IFormView parentView;
	
	/**
	 * Fallback service app id for the export job when no "<appId>.export" service resolves.
	 */
	private static final String EXPORTAPP = "report_exp";
	
	private static Log log = LogFactory.getLog(ReportExportProgressFormPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		// Ticks of this bar call onProgress, and the two buttons are handled in click.
		ProgressBar progressbar = getControl(KEY_PROGRESSBAR);
		progressbar.addProgressListener(this);
        addClickListeners("btncancel", "btnok");
	}

	@Override
	public void click(EventObject evt) {
		String controlKey = ((Control) evt.getSource()).getKey();
		// The suspend marker is written twice under the same EXPT_SUSPEND_ key. The app cache gets
		// the key itself as its value, and downloadFile only checks that it is present. The page
		// cache gets "true", which isSuspending reads so that beforeClosed blocks closing.
		if ("btncancel".equals(controlKey)) {
			String msg = ResManager.loadKDString("\u5bfc\u51fa\u6b63\u5728\u7ec8\u6b62\uff0c\u8bf7\u7a0d\u7b49\u3002", "ReportExportProgressFormPlugin_0",
					BOS_FORM_BUSINESS, new Object[0]);
			getView().showLoading(new LocaleString(msg));
			getView().setVisible(Boolean.FALSE, new String[] { "exportpanel" });
			getCurrentAppCache().put(getCurrentAppCacheKey(), getCurrentAppCacheKey());
			this.setSuspending(true);
		} else if("btnok".equals(controlKey)){
			toBackground();
		}
	}
	
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        // Answers the close confirmation raised in beforeClosed; any other result restarts the bar
        // that beforeClosed stopped.
        if (messageboxclosedevent.getResult() == MessageBoxResult.Yes){
            toBackground();
        } else {
            ProgressBar bar = getControl(KEY_PROGRESSBAR);
            bar.start();
        }
    }

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		boolean synExport = isSynExport();
		// In exportexcel mode the dialog may close only through closeForm, which sets canClose.
		if (!synExport && !canClose) {
			getView().showErrorNotification(ResManager.loadKDString(
					"\u5bfc\u51fa\u8fd8\u672a\u7ed3\u675f\uff0c\u8bf7\u7b49\u5f85\u5bfc\u51fa\u5b8c\u6210\u540e\u518d\u5173\u95ed\u754c\u9762\u3002",
					"ReportExportProgressFormPlugin_9", BOS_FORM_BUSINESS, new Object[0]));
			e.setCancel(true);
			return;
		}
		
		// Before the first tick, or while a cancel is pending, the close is cancelled without any
		// message.
		if(!canClose && (!isStart() || isSuspending())){
			e.setCancel(true);
			return;
		}
		
		// Closes started by closeForm, and closes after the export finished, go through normally.
		if(canClose || isFinished())
			return ;
		
		String taskId = getTaskId();
		// offer to move the running export task to the background
		if (StringUtils.isNotBlank(taskId)) {
			getView().showConfirm(
					ResManager.loadKDString("\u60a8\u786e\u8ba4\u8981\u628a\u5bfc\u51fa\u8f6c\u4e3a\u540e\u53f0\u6267\u884c\uff1f", "ReportExportProgressFormPlugin_1", BOS_FORM_BUSINESS,
							new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_CONFIRMED", this));
			
			// The bar stays stopped until the confirmation is answered. With no task id the close
			// goes ahead unchanged.
			stopBar();
			e.setCancel(true);
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		// Title is a localized template with the entity name placed into %s.
		Label title = (Label)getControl(KEY_BILLNAME);
		String text = String.format(
				ResManager.loadKDString("\u6b63\u5728\u5bfc\u51fa%s\uff0c\u5b8c\u6210\u540e\u5c06\u81ea\u52a8\u4e0b\u8f7d", "ReportExportProgressFormPlugin_2", BOS_FORM_BUSINESS,
						new Object[0]),
				getEntityName());
		title.setText(text);
		
		startBar();
		
		// In scheduled mode the job is dispatched here, before the first tick. In exportexcel mode
		// only the background button is hidden.
		boolean synExport = isSynExport();
		if (synExport) {
			dispatchTask();
		}else {
			getView().setVisible(false, new String[] { "btnok" });
		}
		
		// Initial percent and counts come from the task if there is one, otherwise from the show
		// parameter count and the parent caches.
		String taskId = getTaskId();
		TaskInfo taskInfo = null;
		if (StringUtils.isNotBlank(taskId)) {
			taskInfo = ScheduleServiceHelper.queryTask(taskId);
		}
		
		Map<String, Object> exportData = getExportData(taskInfo);
		
		int progress = getProgress(taskInfo);
		ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
		bar.setPercent(progress);
		
		this.showExportDetails(exportData);
	}
	
	@Override
	public void onProgress(ProgressEvent e) {
		boolean synExport = isSynExport();
		
		String taskId = getTaskId();
		
		// The old start flag is read before it is set, so the dispatch below happens at most once:
		// on the first tick, and only if no task id exists yet.
		boolean start = isStart();
		setStart(true);
		// first tick without a task: dispatch it now
		if (! start && StringUtils.isBlank(taskId) && synExport) {
			dispatchTask();
			
			return;
		}
		
		if (synExport) {
			if (StringUtils.isBlank(taskId)) {
				return;
			}
			
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			if(taskInfo.isTaskEnd()){
				this.complete(taskInfo, e);
			}else{
				// Capped at 99 while the task runs, so the bar never shows 100 before complete has
				// downloaded the file.
				int progress = taskInfo.getProgress();
				if (progress >= 100)
					progress = 99;
				e.setProgress(progress);
				
				Map<String, Object> data = getExportData(taskInfo);
				
				this.showExportDetails(data);
			}
		} else {
			// In exportexcel mode progress comes from the parent report page; a parent that is not
			// a ReportView leaves the bar unchanged.
			IFormView parent = (IFormView) this.getParentView();

			if (parent instanceof ReportView) { 
				this.handleExportInfo((ReportView)parent, e);
			}
		}
	}
	
	private void toBackground() {
		// Closing first sets canClose so beforeClosed lets the dialog go; with no task id nothing
		// else happens.
		this.closeForm();
		String taskId = getTaskId();
		if (StringUtils.isBlank(taskId)) {

			return;
		}
		
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
		// Only tasks that TaskClientProxy does not already know are registered. The parent
		// report's reportlistap task parameter is tagged with the task id and the type
		// backgroundExport. The task is then added to TaskClientProxy with its JobFormInfo. A
		// BackgroundTaskSubscriber carrying the current RequestContext runs once on the
		// task-background-monitor pool.
		if(!TaskClientProxy.isExistTask(taskId)){
			ReportView parentView = (ReportView) this.getParentView();
			ReportTaskParam param = parentView.getReportCache().getReportTaskParam(parentView.getPageId(),
					"reportlistap");
			if (param != null) {
				param.setTaskId(taskId);
				param.setTaskType("backgroundExport");
			}
			parentView.getReportCache().setReportTaskParam(parentView.getPageId(), "reportlistap", param);
			
			
			JobFormInfo jobFormInfo = getJobFormInfo();
			TaskClientProxy.addTask(getView(), jobFormInfo, taskInfo);
			BackgroundTaskSubscriber bts = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
			ThreadPools.executeOnce("task-background-monitor", bts);
		}
	}
	
	private JobFormInfo getJobFormInfo() {
		// show parameter takes precedence over the page cache
		String str = null;
		if (getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_JOBFORMINFO)) {
			str = (String) getView().getFormShowParameter().getCustomParam(CACHEKEY_JOBFORMINFO);
		} else {
			str = getPageCache().get(CACHEKEY_JOBFORMINFO);
		}
		
		// Null when neither source holds a value; otherwise the JSON written by putJobFormInfo is
		// deserialized.
		if (StringUtils.isBlank(str))
			return null;
		return (JobFormInfo) SerializationUtils.fromJsonString(str, JobFormInfo.class);
	}
	
	
	/**
	 * A missing count key shows a localized placeholder instead, and a null or empty map changes
	 * nothing. Example: {total=1000, complete=250} sets the labels to "1000" and "250" and,
	 * because total is present, hides the initial tips.
	 */
	private void showExportDetails(Map<String, Object> data) {
		if(CollectionUtils.isEmpty(data))
			return;
		String totalCount = data.containsKey(KEY_TOTAL) ?
				String.valueOf(data.get(KEY_TOTAL)) : 
					ResManager.loadKDString("\u672a\u77e5", "ReportExportProgressFormPlugin_3", BOS_FORM_BUSINESS,
							new Object[0]);
		String completeCount = data.containsKey(KEY_COMPLETE) ? String.valueOf(data.get(KEY_COMPLETE)) :
				ResManager.loadKDString("\u672a\u77e5", "ReportExportProgressFormPlugin_3", BOS_FORM_BUSINESS,
						new Object[0]);
		
		// For large-data report parents the panel flexpanelap1 is hidden instead of showing the
		// total.
		boolean largeData = false;
		IFormView parentView = this.getParentView();
		if (parentView instanceof ReportView) {
			ReportView reportView = (ReportView) parentView;
			largeData = reportView.isLargeData();
		}
		
		if (largeData) {
			// total count is not shown for large data reports
			getView().setVisible(false, "flexpanelap1");
		}else {
			Label totalLabel = this.getControl(KEY_TOTAL);
			totalLabel.setText(totalCount);
		}
		
		Label completeLabel = this.getControl(KEY_COMPLETE);
		completeLabel.setText(completeCount);
		
		// once the total is known, replace the initial tips with the count panel
		if (data.containsKey(KEY_TOTAL)) {
			getView().setVisible(false, new String[]{ KEY_INITTIPS});
			
			Map<String, Object> notHidden = new HashMap<>();
			notHidden.put("gr", 1);
			
			getView().updateControlMetadata(KEY_PROGRESSDATAS, notHidden);
		}
	}
	
	/**
	 * Runs on every tick once the task has ended. The finished flag is read before it is set, so
	 * the first call only shows 99% and the next call downloads.
	 */
	private void complete(TaskInfo taskInfo, ProgressEvent e) {

		IFormView parentView = this.getParentView();
		
		boolean isFinished = this.isFinished();
		this.setFinished(true);
		
		// Parent export markers are cleared on every call, including cancel and failure.
		clearCacheMarker(parentView);
		
		// A cancelled task reports the localized message ReportExportProgressFormPlugin_8 through
		// handleErrorAndNotify.
		if(StringUtils.equalsIgnoreCase("CANCEL", taskInfo.getStatus())){
			String message=ResManager.getKDString("ReportExportProgressFormPlugin_8", BOS_FORM_BUSINESS, new Object[0]);
			handleErrorAndNotify(message);
			return;
		}
		
		Map<String, Object> taskData = getTaskCustData(taskInfo);
		
		// The failure message is chosen in order: the parent's cellDataSizeIsOver flag, then the
		// task's failmessage, then a generic localized message.
		if(StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())){
			String errMsg = "";

			if (parentView != null && StringUtils.isNotEmpty(parentView.getPageCache().get(
					"cellDataSizeIsOver"))) {
				errMsg = ResManager.loadKDString(
						"\u68c0\u6d4b\u5230\u5355\u5143\u683c\u5b57\u7b26\u8d85\u51faExcel\u9650\u5236\uff0c\u5bfc\u51fa\u5931\u8d25\u3002",
						"ReportExportProgressFormPlugin_7", BOS_FORM_BUSINESS,
						new Object[0]);
			} else if (taskData != null && taskData.get("failmessage") != null) {
				errMsg = taskData.get("failmessage").toString();
			}
			
			if(StringUtils.isBlank(errMsg))
				errMsg = ResManager.loadKDString("\u5bfc\u51fa\u5931\u8d25\uff0c\u8bf7\u67e5\u65e5\u5fd7\u5206\u6790", "ReportExportProgressFormPlugin_4", BOS_FORM_BUSINESS,
						new Object[0]);
			handleErrorAndNotify(errMsg);
			return;
		}
		
		// the first end notification only shows 99%; the next tick finishes
		if(!isFinished){
			e.setProgress(99);
			Map<String, Object> data = getExportData(taskInfo);
			
			this.showExportDetails(data);
			return;
		}
		// On the second call the background button is disabled and the file is downloaded through
		// the parent view. The parent's pending actions are sent with sendFormAction, and the bar
		// is set to 100 and stopped. Finally the dialog closes and the app cache suspend marker is
		// removed.
		getView().setEnable(Boolean.valueOf(false), new String[]{ "btnok" });
		
		parentView = this.getParentView();
		
		downloadFile(parentView, taskData);
		
		getView().sendFormAction(parentView);
		
		e.setProgress(100);
		stopBar();
		this.closeForm();
		
		this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
	}
	
	private IAppCache getCurrentAppCache(){
		// The suspend marker lives in the app cache of the app that owns the exported entity,
		// found through the entity's metadata.
		return AppCache.get(EntityMetadataCache.getDataEntityType(getEntityNumber()).getAppId());
	}
	
	private void closeForm(){
		// canClose must be set before close, or beforeClosed would cancel the close; the task's
		// progress page id is reset to an empty string.
		canClose = true;
		TaskClientProxy.setProgressPageId(getTaskId(), "");
		getView().close();
	}
	
	private Map<String, Object> getTaskCustData(TaskInfo taskInfo) {
		// Blank task data gives an empty map, never null; otherwise the task's JSON object is
		// parsed.
		String strData = taskInfo.getData();
		if (StringUtils.isBlank(strData))
			return new HashMap<String, Object>();
		return (Map<String, Object>) SerializationUtils.fromJsonString(strData, Map.class);
	}
	
	private void startBar() {
		ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
		bar.start();
	}
	
	private void stopBar() {
		ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
		bar.stop();
	}
	
	private void downloadFile(IFormView view, Map<String, Object> taskData){
		
		// The download needs the complete count to equal the total and no cancel marker in the app
		// cache. Otherwise a localized tip (ReportExportProgressFormPlugin_5) is shown. The two
		// counts are compared as raw objects with equals, not as numbers.
		if(!taskData.get("complete").equals(taskData.get("total"))){
			showTipNotification(view);
			return;
		}
		
		// The marker left by a cancel is consumed here, so a later export of the same entity is
		// not treated as cancelled.
		if(this.getCurrentAppCache().get(this.getCurrentAppCacheKey(), String.class)!= null){
			showTipNotification(view);
			this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
			return;
		}
		
		if (taskData.containsKey("downloadurl")) {
			String url = (String) taskData.get("downloadurl");
			if (StringUtils.isNotBlank(url)) {
				
				String entityNumber = (String)taskData.get("entityNumber");
				String permissionItemId = (String)taskData.get("permissionItemId");
				// The stored url becomes a one-time link built from the task's entity number and
				// permission item before the download.
				url = ReportExportUtil.generateOneTimeDownloadLink(entityNumber, permissionItemId, url);
				view.download(url);
			}
		}
		
		Object messageType = taskData.get("messageType");
		Object message = taskData.get("message");
		if (messageType != null && message != null) {
			// messageType must be an integer string. A value equal to SHOW_NOTIFICATION_MSG's type
			// shows an error notification; any other value opens a message box.
			if (Integer.parseInt(messageType.toString()) == ReportException.ShowType.SHOW_NOTIFICATION_MSG.getType())
				view.showErrorNotification(message.toString());
			else
				view.showMessage(message.toString());
		}
	}

	private void showTipNotification(IFormView view) {
		view.hideLoading();
		// Clearing the suspend flag lets beforeClosed allow closing again after a cancel.
		setSuspending(false);
        String msg = ResManager.loadKDString("\u5bfc\u51fa\u6570\u636e\u5df2\u88ab\u4e2d\u6b62\u3002", "ReportExportProgressFormPlugin_5", BOS_FORM_BUSINESS,
                new Object[0]);
		view.showTipNotification(msg);
	}
	
	/**
	 * Whether the user has asked to stop the export.
	 */
	private boolean isSuspending(){
		// Read from the page cache under the EXPT_SUSPEND_ key; blank or any non-"true" value
		// means not suspending.
		String suspending = getPageCache().get(this.getCurrentAppCacheKey());
		if(StringUtils.isBlank(suspending))
			return false;
		return Boolean.parseBoolean(suspending);
	}
	
	private void setSuspending(boolean suspending){
		getPageCache().put(this.getCurrentAppCacheKey(), String.valueOf(suspending));
	}
	
	private String getCurrentAppCacheKey(){
		// Shared by the page cache flag and the app cache marker; for entity number "rpt01" the
		// key is "EXPT_SUSPEND_rpt01".
		return "EXPT_SUSPEND_" + getEntityNumber();
	}
	private String getEntityNumber(){
		return (String)getView().getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNUMBER);
	}
	private String getEntityName(){
		return (String)getView().getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNAME);
	}
	
	private void dispatchTask() {
		JobFormInfo jobFormInfo = buildJobFormInfo();
		// Task id and JobFormInfo are cached after dispatch so later requests can poll the task.
		// The start flag stops onProgress from dispatching again.
		String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
		
		this.putTaskId(taskId);
		
		putJobFormInfo(jobFormInfo);
		
		this.setStart(true);
	}

	private void putJobFormInfo(JobFormInfo jobFormInfo) {
		// A null JobFormInfo removes the cached entry rather than storing a value.
		if (jobFormInfo == null) {
			getPageCache().remove(ReportExportProgressFormPlugin.CACHEKEY_JOBFORMINFO);
		} else { 
			String str = SerializationUtils.toJsonString(jobFormInfo);
			getPageCache().put(CACHEKEY_JOBFORMINFO, str);
		}
	}

	private JobFormInfo buildJobFormInfo() {
		// The job runs in realtime as the current user and language, with ReportExportDataTask as
		// its task class.
		JobInfo jobInfo = new JobInfo();
		jobInfo.setlName(getTaskName());
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		jobInfo.setRunByLang(Lang.get());
		
		String routeAppId = getView().getFormShowParameter().getServiceAppId();
		// For service app id "abc", the job goes to "abc.export" when ServiceLookup resolves that
		// id to itself. Otherwise it goes to report_exp if that app is deployed, and failing both
		// it stays "abc". A blank id is passed through unchanged.
		if (StringUtils.isNotBlank(routeAppId)) {
			String subRouteAppId = routeAppId + ".export";
			if (subRouteAppId.equals(ServiceLookup.getServiceAppId(subRouteAppId))) {
				routeAppId = subRouteAppId;
			} else if (ServiceLookup.hasDeployedAppId(EXPORTAPP)) {
				// route to the dedicated export app when it is deployed
				routeAppId = EXPORTAPP;
			}
		}
		log.info("\u62a5\u8868\u5bfc\u51fa\u6784\u5efa\u4efb\u52a1\u5bf9\u8c61 buildJobFormInfo ---- routeAppId : " + routeAppId);
		jobInfo.setAppId(routeAppId);
		jobInfo.setTaskClassname("kd.bos.mvc.export.ReportExportDataTask");
		
		// The task receives the request context, the entity number and name, the parent page id,
		// the service app id, the permission item, the operation key and the export type.
		Map<String, Object> params = new HashMap<>();
		params.put(CUSTPARAM_CONTEXT, RequestContext.get());
		params.put(CUSTPARAM_ENTITYNUMBER, getEntityNumber());
		params.put(CUSTPARAM_ENTITYNAME, getEntityName());
		params.put("parentpageid", getView().getFormShowParameter().getParentPageId());
		params.put("appId", getView().getFormShowParameter().getServiceAppId());
		params.put("permissionItemId", getView().getFormShowParameter().getCustomParam("permissionItemId"));
		params.put("bos_report_operationKey",getView().getFormShowParameter().getCustomParam("bos_report_operationKey"));
		params.put("bos_export_type", getView().getFormShowParameter().getCustomParam("bos_export_type"));
		
		jobInfo.setParams(params);
				
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setParentPageId(getView().getFormShowParameter().getParentPageId());
		jobFormInfo.setRootPageId(getView().getFormShowParameter().getRootPageId());
		// All custom show parameters are also copied into the JobFormInfo parameters.
		jobFormInfo.getParams().putAll(getView().getFormShowParameter().getCustomParams());
		// The caller's close callback takes precedence; otherwise ReportExportCallBack with
		// background_actionid is used.
		if (getView().getFormShowParameter().getCloseCallBack() != null) {
			jobFormInfo.setCloseCallBack(getView().getFormShowParameter().getCloseCallBack());
		} else {
			CloseCallBack closeCallBack = new CloseCallBack(ReportExportCallBack.class.getName(), BACKGROUND_ACTIONID);
			jobFormInfo.setCloseCallBack(closeCallBack);
		}
		jobFormInfo.setClickClassName("kd.bos.form.plugin.report.ReportExportTaskClick");
		jobFormInfo.setTimeout(7200);
		return jobFormInfo;
	}
	
	private String getTaskId() {
		// direct exports run without a scheduled task
		if (!isSynExport()) {
			return null;
		}
		// The show parameter takes precedence over the value dispatchTask stored in the page
		// cache.
		if (getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_TASKID)) {
			return (String) getView().getFormShowParameter().getCustomParam(CACHEKEY_TASKID);
		}
		return getPageCache().get(CACHEKEY_TASKID);
	}
	
	private void putTaskId(String taskId) {
		getPageCache().put(CACHEKEY_TASKID, taskId);
	}
	
	private boolean isStart() {
		// Flags are stored as strings; a blank or non-"true" value reads as false.
		String start = getPageCache().get(CACHEKEY_ISSTART);
		if(StringUtils.isBlank(start))
			return false;
		return Boolean.parseBoolean(start);
	}
	
	private void setStart(boolean start) {
		getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
	}
	
	private boolean isFinished() {
		String finished = getPageCache().get(CACHEKEY_ISFINISHED);
		if(StringUtils.isBlank(finished))
			return false;
		return Boolean.parseBoolean(finished);
	}
	
	private void setFinished(boolean finished) {
		getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));
	}
	
	private IFormView getParentView() {
		if(this.parentView == null){
			// Resolved once per plugin instance from the parent page id, as a view without its
			// plugins.
			this.parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
		}
		return this.parentView;
	}
	
	private LocaleString getTaskName() {
		// Fills %s in each locale of the template. When the entity name is a map of locale to
		// name, each locale gets its own name and locales missing from the map are left as they
		// are. When it is a plain string, the same name goes into every locale. Any exception is
		// logged and the template is returned as far as it was filled.
		LocaleString name = ResManager.getLocaleString("\u62a5\u8868\u5bfc\u51fa - %s",
				"ReportExportProgressFormPlugin_6",
				BOS_FORM_BUSINESS);
		try {
			Object entityName = getView().getFormShowParameter().getCustomParam("entityname_LocaleString");

			if (entityName instanceof Map) {
				for (Map.Entry<String, String> value : name.entrySet()) {
					String lcid = value.getKey();
					String lcidEntityName = (String) ((Map) entityName).get(lcid);
					if (lcidEntityName != null) {
						name.setItem(lcid, value.getValue().replace("%s", lcidEntityName));
					}
				}
			} else if (entityName instanceof String) {
				for (Map.Entry<String, String> value : name.entrySet()) {
					String lcid = value.getKey();
					name.setItem(lcid, value.getValue().replace("%s", entityName.toString()));
				}
			}
		} catch (Exception e) {
			log.warn("getTaskName error", e);
		}
		return name;
	}
	
	private void handleErrorAndNotify(String errMsg){
		// Without a parent view the error stays on this dialog, which remains open with the bar
		// stopped. With a parent, the error goes to the parent, is pushed with sendFormAction, and
		// the dialog closes.
		this.getView().setEnable(Boolean.valueOf(false), new String[]{ "btnok" });
		
		IFormView parentView = this.getParentView();
		if(parentView == null){
			getView().showErrorNotification(errMsg);
			stopBar();
		}else{
			parentView.showErrorNotification(errMsg);
			getView().sendFormAction(parentView);
			stopBar();
			this.closeForm();
		}
	}

    private Map<String, Object> getExportData(TaskInfo taskInfo) {
        // scheduled exports report their counts in the task data
        if (taskInfo != null) {
            return getTaskCustData(taskInfo);
        } else {
            // Without a task, the counts come from the show parameter bos_report_dataCount, used
            // only when it is a Number. The completed count is the parent's bos_report_progress
            // entry, defaulting to "0". A non-Number count yields an empty map, which
            // showExportDetails ignores.
            IFormView parentView = this.getParentView();
            Map<String, Object> data = new HashMap<>(10);
            Object dataCount = this.getView().getFormShowParameter().getCustomParam("bos_report_dataCount");
            if (dataCount instanceof Number) {
                String completeProgress = parentView.getPageCache().get("bos_report_progress");
                data.put(KEY_COMPLETE, StringUtils.isEmpty(completeProgress) ? "0" : completeProgress);
                data.put(KEY_TOTAL, dataCount);
            }
            return data;
        }
    }

    private int getProgress(TaskInfo taskInfo) {
        // Task progress is capped at 99 as in onProgress. With no task, only exportexcel mode
        // under a ReportView reads the parent's report cache; anything else starts at 0.
        if (taskInfo != null) {
            int progress = taskInfo.getProgress();
            if (progress >= 100)
                progress = 99;
            return progress;
        } else if (this.getParentView() instanceof ReportView && !isSynExport()) {
            int progress = ((ReportView) this.getParentView()).getReportCache().getProgress(this.getParentView().getPageId());
            // a leftover 100 from an earlier export starts over at 0
            return progress < 100 ? progress : 0;
        }
        return 0;
    }
    
	/**
	 * Whether the export runs as a scheduled task rather than directly in the report page.
	 */
	private boolean isSynExport() {
		Object type = getView().getFormShowParameter().getCustomParam("bos_export_type");
		// Any other value counts as scheduled, including null (String.valueOf gives "null") and
		// "DirectExportExcel".
		if(StringUtils.equals(String.valueOf(type), "exportexcel"))
			return false;
		else
			return true;
	}
	
	private void handleExportInfo(ReportView reportView, ProgressEvent e) {
		IReportCache reportCache = reportView.getReportCache();
		// Runs on each tick in exportexcel mode. Example: a cached progress of 10 with total 1000
		// and complete 250 gives 25, so the bar shows 25.
		int progress = reportCache.getProgress(reportView.getPageId());
        Map<String, Object> data = getExportData(null);
		this.showExportDetails(data);
		// the cached progress may lag behind the exported counts
		if (progress < 100) {
			int dataProgress = calcProgressFromExportData(data);
			if (dataProgress > progress) {
				progress = dataProgress;
			}
		}
		
		// At 100 the parent downloads the url cached for its page. It then shows the cached
		// exception by its show type and clears it, or shows a success notification when a url
		// exists. The parent drops and saves its exporting and progress cache entries, and the
		// dialog closes.
		if (progress >= 100) {

			String downloadUrl = reportCache.getDownloadUrl(reportView.getPageId());
            if (StringUtils.isNotBlank(downloadUrl)) {
				reportView.download(downloadUrl);
			}

			ReportException exception = reportCache.getException(this.getParentView().getPageId());
            if (exception != null && StringUtils.isNotBlank(exception.getContent())) {
                if (exception.getShowType() == ReportException.ShowType.SHOW_TIP_NOTIFICATION) {
                    reportView.showTipNotification(exception.getContent());
                } else if (exception.getShowType() == ReportException.ShowType.SHOW_NOTIFICATION_MSG) {
                    reportView.showErrorNotification(String.format(ResManager.loadKDString(
                            "\u62a5\u8868\u5bfc\u51fa\u5f02\u5e38\uff0c\u8bf7\u67e5\u770b\u65e5\u5fd7\u5206\u6790: %s", "LargeDataExportProgressListener_1",
                            "bos-form-mvc", new Object[0]), exception.getContent()));
                } else {
					reportView.showMessage(exception.getContent());
				}
				reportCache.clearExceptionMsg(reportView.getPageId());
            } else if (StringUtils.isNotBlank(downloadUrl)) {
                reportView.showSuccessNotification(ResManager
                        .loadKDString("\u5bfc\u51fa\u6210\u529f\u3002", "LargeDataExportProgressListener_0",
                                "bos-form-mvc", new Object[0]));
            }

			progress = 100;
			// parentView is the field that getExportData filled at the start of this method.
			parentView.getPageCache().remove("isReportExporting");
			parentView.getPageCache().remove("bos_report_progress");
			parentView.getPageCache().saveChanges();
			getView().sendFormAction(reportView);
			closeForm();
		}

		
		e.setProgress(progress);
		
	}

	/**
	 * Calculate export progress from complete and total count.
	 *
	 * @param data export data containing complete and total counts
	 * @return progress value (0-99)
	 */
	private int calcProgressFromExportData(Map<String, Object> data) {
		// Example: complete 999 with total 1000 gives 99, and complete 1000 gives 100, which is
		// capped to 99, so only the cached progress can reach 100. Zero or negative counts,
		// missing keys and values that are not int strings, such as "12.0", all give 0.
		if (data == null) {
			return 0;
		}
		
		Object totalObj = data.get(KEY_TOTAL);
		Object completeObj = data.get(KEY_COMPLETE);
		if (totalObj == null || completeObj == null) {
			return 0;
		}
		
		try {
			int total = Integer.parseInt(totalObj.toString());
			int complete = Integer.parseInt(completeObj.toString());
			if (total > 0 && complete > 0) {
				int progress = (complete * 100) / total;
				return Math.min(progress, 99);
			}
		} catch (NumberFormatException e) {
			// non-numeric counts give no progress
		}
		
		return 0;
	}

	/**
	 * Removes the export markers from the parent page cache.
	 * 
	 * @param formView
	 */
	private void clearCacheMarker(IFormView formView) {
		if (formView != null) {
			formView.getPageCache().remove("isReportExporting");
			Object exportType = this.getView().getFormShowParameter()
					.getCustomParam("bos_export_type");
			// The DirectExportExcel entry is removed only when the export type is exactly that
			// string.
			if (exportType instanceof String) {
				if ("DirectExportExcel".equals((String) exportType)) {
					formView.getPageCache().remove("DirectExportExcel");
				}
			}
		}
	}
}
