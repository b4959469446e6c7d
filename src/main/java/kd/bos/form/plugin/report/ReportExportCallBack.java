/*
 * Close callback of a report export sent to the background. When the export task ends, the
 * report page receives the task as JSON under "taskinfo". A failed task shows its fail message;
 * otherwise the file of the task data is downloaded through a one-time link built from its entity
 * number and permission item, and the task's message is shown. The page's export flag is cleared
 * either way.
 */
package kd.bos.form.plugin.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportException;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.report.export.ReportExportUtil;
import kd.bos.schedule.api.TaskInfo;

public class ReportExportCallBack implements ICloseCallBack {

	private static final String BOS_FORM_BUSINESS = "bos-form-business";

	@Override
	@SuppressWarnings("unchecked")
	public void closedCallBack(ClosedCallBackEvent e) {
		IFormView view = e.getView();
		if (view == null || !(e.getReturnData() instanceof Map)) {
			return;
		}
		String taskInfoStr = (String) ((Map<String, Object>) e.getReturnData()).get("taskinfo");
		if (StringUtils.isBlank(taskInfoStr)) {
			return;
		}
		TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
		view.getPageCache().remove("isReportExporting");
		Map<String, Object> data = StringUtils.isBlank(taskInfo.getData()) ? new HashMap<>()
				: SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
		if (taskInfo.isFailure()) {
			Object failMessage = data.get("failmessage");
			view.showErrorNotification(failMessage != null ? failMessage.toString()
					: ResManager.loadKDString("导出失败，请查日志分析", "ReportExportProgressFormPlugin_4", BOS_FORM_BUSINESS));
			return;
		}
		String url = (String) data.get("downloadurl");
		if (StringUtils.isNotBlank(url)) {
			view.download(ReportExportUtil.generateOneTimeDownloadLink((String) data.get("entityNumber"),
					(String) data.get("permissionItemId"), url));
		}
		Object messageType = data.get("messageType");
		Object message = data.get("message");
		if (messageType != null && message != null) {
			if (Integer.parseInt(messageType.toString()) == ReportException.ShowType.SHOW_NOTIFICATION_MSG.getType()) {
				view.showErrorNotification(message.toString());
			} else {
				view.showMessage(message.toString());
			}
		}
	}
}
