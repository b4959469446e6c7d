/*
 * Shows the outcome of a scheduled report export task and lets only the user who ran it download
 * the produced file. When the form opens with a taskId parameter, beforeBindData loads the task
 * and its job, fills in the end time and the job name, and shows the download panel only if three
 * checks pass: the job's runner is the current user, the task did not fail, and the task's JSON
 * data carries a download URL. The URL, entity number and permission item id are kept in the page
 * cache. A click on the export button turns them into a one-time link that the client is told to
 * download.
 */
package kd.bos.form.plugin.report;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.mvc.report.export.ReportExportUtil;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 报表导出下载插件。此插件是到应用中监控文件导出定时任务的入口界面。
 */
public class ReportExportDownloadPlugin extends AbstractBillPlugIn {

    private static final String BOS_FORM_BUSINESS = "bos-form-business";

    /**
     * 下载Panel，仅当获取到任务实例并且存在导出的文件时显示。
     */
    private static final String DOWNLOAD_PANEL = "downloadpanel";

    private static final String BTN_EXPORT = "btnexport";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The export button is the only control whose clicks this plugin handles.
        addClickListeners(BTN_EXPORT);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭页面时不检查数据变更
        e.setCheckDataChange(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
        // 没有这参数，则认为是访问过来的
        if (StringUtils.isBlank(taskId)) {
            return;
        }

        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId.toString());
        this.getModel().setValue("endtime", new Date(taskInfo.getEndTime()));
        String dataStr = taskInfo.getData();
        String jobId = taskInfo.getJobId();
        // Only name and runbyuser are loaded; if the job record is gone, the form keeps just the
        // end time and the panel's visibility is not touched.
        DynamicObject jobInfo = BusinessDataServiceHelper.loadSingle(jobId, "sch_job", "name, runbyuser");
        if(jobInfo == null) {
        	return;
        }
        this.getModel().setValue("name", jobInfo.get("name"));
        DynamicObject creator = (DynamicObject) jobInfo.get("runbyuser");
        String createId = creator.getString("id");
        // Ownership is checked before failure and URL, so a user other than the runner gets the
        // permission message even for a failed task.
        if (!StringUtils.equals(createId, RequestContext.get().getUserId())) {
            this.getView().setVisible(false, DOWNLOAD_PANEL);
            this.getView().showMessage(ResManager.loadKDString("非当前用户导出文件，无权下载。", "ReportExportDownloadPlugin_0", BOS_FORM_BUSINESS));
            return;
        }
        if (taskInfo.isFailure()) {
            this.getView().setVisible(false, DOWNLOAD_PANEL);
            this.getView().showTipNotification(ResManager.loadKDString("报表导出任务失败，无法下载文件。", "ReportExportDownloadPlugin_1", BOS_FORM_BUSINESS));
            return;
        }
        // The task data is a JSON object from which the downloadurl, entityNumber and
        // permissionItemId keys are read.
        Map<String, Object> data = SerializationUtils.fromJsonString(dataStr, Map.class);
        String url = (String) data.get("downloadurl");
        if (StringUtils.isBlank(url)) {
            this.getView().setVisible(false, DOWNLOAD_PANEL);
            this.getView().showTipNotification(ResManager.loadKDString("文件路径为空，无法下载文件。", "ReportExportDownloadPlugin_2", BOS_FORM_BUSINESS));
            return;
        }
        String entityNumber = (String) data.get("entityNumber");
        String permissionItemId = (String) data.get("permissionItemId");
        this.getView().setVisible(true, DOWNLOAD_PANEL);
        // click reads these cached values, so a download works only after beforeBindData has
        // passed every check on this page.
        this.getPageCache().put("url", url);
        this.getPageCache().put("entityNumber", entityNumber);
        this.getPageCache().put("permissionItemId", permissionItemId);
    }

    @Override
    public void click(EventObject evt) {
        String buttonKey = ((Control) evt.getSource()).getKey();
        if (BTN_EXPORT.equals(buttonKey)) {
            IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            String entityNumber = this.getPageCache().get("entityNumber");
            String permissionItemId = this.getPageCache().get("permissionItemId");
            String url = this.getPageCache().get("url");
            // A fresh one-time link is built on every click from the cached values, and the stored
            // URL itself is never sent to the client.
            url = ReportExportUtil.generateOneTimeDownloadLink(entityNumber, permissionItemId, url);
            proxy.addAction("download", url);
        }
    }

}
