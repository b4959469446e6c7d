/*
 * Opens ReportExportDownloadPlugin on a view whose taskId custom parameter points at a dispatched
 * export task, and checks who may download and what the form shows. export() dispatches a job run
 * by user 7 and sets its status, a progress of 100 and its data. open() builds the view with
 * "endtime" and "name" fields and the btnexport button. Whether the download panel shows depends
 * on three things: the current user matching the runner, the task having completed, and its data
 * holding a download URL.
 */
package kd.bos.form.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

class ReportExportDownloadPluginTest {
    /**
     * Task data of a completed export: the file path, the report entity number and the permission
     * item id, all of which the download link carries.
     */
    private static final String DATA = "{\"downloadurl\":\"/files/rpt_sales.xlsx\",\"entityNumber\":\"rpt_sales\",\"permissionItemId\":\"4730fc9f000003ae\"}";

    @AfterEach
    void reset() {
        // Tests set the current user id on the shared request context; resetting it keeps that id
        // from reaching the next test.
        RequestContext.reset();
    }

    /** A report export run by user 7 that ended with the given status. */
    private static String export(String status, String data) {
        JobInfo job = new JobInfo();
        job.setName("Export sales");
        job.setRunByUserId(7L);
        String taskId = ScheduleServiceHelper.dispatch(job);
        // Progress 100 is passed for every status, so only the status and the data tell the cases
        // apart.
        ScheduleServiceHelper.updateTask(taskId, status, 100, data);
        return taskId;
    }

    private static AbstractFormView open(String taskId) {
        MainEntityType type = new MainEntityType("bos_reportexportdownload");
        type.addProperty(new DateTimeProp("endtime"));
        type.addProperty(new TextProp("name"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("taskId", taskId);
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        view.addControl(new Button("btnexport"));
        view.addPlugin(new ReportExportDownloadPlugin());
        view.open();
        return view;
    }

    @Test
    void theRunnerDownloadsTheFileThroughAOneTimeLink() {
        RequestContext.get().setCurrUserId(7L);
        String taskId = export(TaskInfo.COMPLETED, DATA);
        AbstractFormView view = open(taskId);
        assertEquals("Export sales", view.getModel().getValue("name"));
        // The end time is read from the stored task as a millisecond value and shown on the form
        // as a Date.
        assertEquals(new Date(ScheduleServiceHelper.queryTask(taskId).getEndTime()), view.getModel().getValue("endtime"));
        assertEquals(Boolean.TRUE, view.getVisible("downloadpanel"));

        view.click("btnexport");
        List<Object[]> actions = view.getClientProxy().getActions();
        assertEquals("download", actions.get(0)[0]);
        String link = (String)actions.get(0)[1];
        // The link is the file path with entity, permItem and a onetime parameter appended. Only
        // this prefix is fixed, so the one-time value itself is not checked.
        assertTrue(link.startsWith("/files/rpt_sales.xlsx?entity=rpt_sales&permItem=4730fc9f000003ae&onetime="), link);
    }

    @Test
    void anotherUserMayNotDownload() {
        // User 8 views a task run by user 7, so the panel is hidden and a message is shown
        // instead.
        RequestContext.get().setCurrUserId(8L);
        AbstractFormView view = open(export(TaskInfo.COMPLETED, DATA));
        assertEquals(Boolean.FALSE, view.getVisible("downloadpanel"));
        assertEquals("非当前用户导出文件，无权下载。", view.getLastNotice("message"));
    }

    @Test
    void noTaskAFailedTaskOrOneWithoutAFileHasNothingToDownload() {
        RequestContext.get().setCurrUserId(7L);
        // A failed task hides the panel even though its data holds a file path.
        AbstractFormView failed = open(export(TaskInfo.FAILED, DATA));
        assertEquals(Boolean.FALSE, failed.getVisible("downloadpanel"));
        assertEquals("报表导出任务失败，无法下载文件。", failed.getLastNotice("tip"));
        // This task completed, but its data has no downloadurl.
        AbstractFormView empty = open(export(TaskInfo.COMPLETED, "{\"entityNumber\":\"rpt_sales\"}"));
        assertEquals(Boolean.FALSE, empty.getVisible("downloadpanel"));
        assertEquals("文件路径为空，无法下载文件。", empty.getLastNotice("tip"));
        // opened from the menu: no task
        AbstractFormView view = open(null);
        // The plugin sets neither the visibility nor the end time here, so both read null rather
        // than false.
        assertEquals(null, view.getVisible("downloadpanel"));
        assertEquals(null, view.getModel().getValue("endtime"));
    }
}
