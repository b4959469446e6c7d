/*
 * Runs ReportExportProgressFormPlugin as a child of a sales report view and follows an export to
 * its end. With no export type, the plugin schedules a background task and keeps its id and job
 * info in the page cache. Each bar tick then polls that task and updates the percent and the total
 * and complete labels. With "exportexcel", the plugin instead follows the progress, URL and errors
 * that the report keeps in its own report cache and page cache. The outcome is reported on the
 * parent report and the dialog closes. Closing by hand is refused or confirmed depending on the
 * mode.
 */
package kd.bos.form.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.report.ReportException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.report.ReportView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

class ReportExportProgressFormPluginTest {
    /**
     * Task data of a finished run: 1000 of 1000 rows, the file path, the entity number and the
     * permission item id. The last three are carried into the download link.
     */
    private static final String DONE = "{\"total\":1000,\"complete\":1000,\"downloadurl\":\"/files/rpt_sales.xlsx\","
            + "\"entityNumber\":\"rpt_sales\",\"permissionItemId\":\"4730fc9f000003ae\"}";
    /**
     * The parent of each dialog, rebuilt before every test with its exporting flag set so the
     * tests can see it cleared.
     */
    private ReportView report;

    @BeforeEach
    void report() {
        MainEntityType type = new MainEntityType("rpt_sales");
        // The dialog is also given "fi" as its service app; the scheduled job and the suspend key
        // in AppCache both use this app id.
        type.setAppId("fi");
        EntityMetadataCache.register(type);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rpt_sales");
        report = new ReportView(parameter, new AbstractFormDataModel(type));
        report.getPageCache().put("isReportExporting", "true");
    }

    private AbstractFormView open(String exportType, Integer dataCount) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ReportExportProgressFormPlugin.FORMID_EXPORTDATAPROGRESS);
        // The dialog reaches the report through this parent page id, so notices, downloads and
        // cache changes land there.
        parameter.setParentPageId(report.getPageId());
        parameter.setServiceAppId("fi");
        parameter.setCustomParam("entitynumber", "rpt_sales");
        parameter.setCustomParam("entityname", "Sales");
        parameter.setCustomParam("permissionItemId", "4730fc9f000003ae");
        // A null export type and count give the scheduled-task mode; "exportexcel" with a row
        // count gives the mode that follows the report.
        parameter.setCustomParam("bos_export_type", exportType);
        parameter.setCustomParam("bos_report_dataCount", dataCount);
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(new MainEntityType("bos_reportexportprogress")));
        view.addControl(new ProgressBar("progressbarap"));
        view.addControl(new Button("btnok"));
        view.addControl(new Button("btncancel"));
        for (String label : new String[] {"listname", "total", "complete"}) {
            view.addControl(new Label(label));
        }
        view.addPlugin(new ReportExportProgressFormPlugin());
        // In the scheduled mode, opening leaves the task id and job info in the page cache, which
        // the tests read right after.
        view.open();
        return view;
    }

    private static String text(AbstractFormView view, String key) {
        return ((Label)view.getControl(key)).getText();
    }

    private static ProgressBar bar(AbstractFormView view) {
        return view.getControl("progressbarap");
    }

    @Test
    void aScheduledExportPollsItsTaskThenDownloadsAndCloses() {
        AbstractFormView view = open(null, null);
        assertEquals("正在导出Sales，完成后将自动下载", text(view, "listname"));
        String taskId = view.getPageCache().get(ReportExportProgressFormPlugin.CACHEKEY_TASKID);
        JobFormInfo info = SerializationUtils.fromJsonString(view.getPageCache().get(ReportExportProgressFormPlugin.CACHEKEY_JOBFORMINFO), JobFormInfo.class);
        // The job runs ReportExportDataTask in app "fi" and has ReportExportCallBack as its close
        // callback, which the background test relies on.
        assertEquals("kd.bos.mvc.export.ReportExportDataTask", info.getJobInfo().getTaskClassname());
        assertEquals("fi", info.getJobInfo().getAppId());
        assertEquals(ReportExportCallBack.class.getName(), info.getCloseCallBack().getClassName());

        // 400 of 1000 rows at 40%: the tick copies the percent and both counts to the form and
        // hides "inittips".
        ScheduleServiceHelper.updateTask(taskId, TaskInfo.RUNNING, 40, "{\"total\":1000,\"complete\":400}");
        bar(view).tick();
        assertEquals(40, bar(view).getPercent());
        assertEquals("1000", text(view, "total"));
        assertEquals("400", text(view, "complete"));
        assertEquals(Boolean.FALSE, view.getVisible("inittips"));

        ScheduleServiceHelper.updateTask(taskId, TaskInfo.COMPLETED, 100, DONE);
        // The first tick after completion holds the bar at 99 and leaves the dialog open. Only the
        // next tick sets 100, downloads the file and closes the dialog.
        bar(view).tick();
        assertEquals(99, bar(view).getPercent());
        assertFalse(view.isClosed());
        bar(view).tick();
        assertEquals(100, bar(view).getPercent());
        // The report gets the file link with entity, permItem and a onetime parameter; only the
        // prefix is fixed.
        assertTrue(report.getDownloads().get(0).startsWith("/files/rpt_sales.xlsx?entity=rpt_sales&permItem=4730fc9f000003ae&onetime="));
        assertNull(report.getPageCache().get("isReportExporting"));
        // Exactly one form action is sent, and it goes to the report.
        assertEquals(Collections.singletonList(report), view.getFormActionsSent());
        assertTrue(view.isClosed());
    }

    @Test
    void sentToTheBackgroundTheReportGetsTheFileWhenTheTaskEnds() {
        AbstractFormView view = open(null, null);
        String taskId = view.getPageCache().get(ReportExportProgressFormPlugin.CACHEKEY_TASKID);
        // Closing during a scheduled export asks whether to move it to the background, and the bar
        // stops while the question is open.
        view.close();
        assertEquals("您确认要把导出转为后台执行？", view.getLastNotice("confirm"));
        assertFalse(bar(view).isStarted());
        // Answering No restarts polling and keeps the dialog open.
        view.answerConfirm(MessageBoxResult.No);
        assertTrue(bar(view).isStarted());
        assertFalse(view.isClosed());

        view.close();
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.isClosed());
        // Answering Yes closes the dialog, but the task still exists and nothing is downloaded
        // yet.
        assertTrue(TaskClientProxy.isExistTask(taskId));
        assertTrue(report.getDownloads().isEmpty());

        // The data gains messageType 2 and a message. When the task completes, the report still
        // downloads the file and also shows that message as an error.
        ScheduleServiceHelper.updateTask(taskId, TaskInfo.COMPLETED, 100,
                DONE.replace("}", ",\"messageType\":\"2\",\"message\":\"3 rows were cut\"}"));
        assertTrue(report.getDownloads().get(0).startsWith("/files/rpt_sales.xlsx?entity=rpt_sales&permItem=4730fc9f000003ae&onetime="));
        assertEquals("3 rows were cut", report.getLastNotice("error"));
        assertNull(report.getPageCache().get("isReportExporting"));
    }

    @Test
    void aFailedOrCancelledTaskTellsTheReportAndCloses() {
        AbstractFormView view = open(null, null);
        String taskId = view.getPageCache().get(ReportExportProgressFormPlugin.CACHEKEY_TASKID);
        // A failed task shows its failmessage on the report, disables btnok, downloads nothing and
        // closes the dialog.
        ScheduleServiceHelper.updateTask(taskId, TaskInfo.FAILED, 30, "{\"failmessage\":\"disk full\"}");
        bar(view).tick();
        assertEquals("disk full", report.getLastNotice("error"));
        assertTrue(report.getDownloads().isEmpty());
        assertEquals(Boolean.FALSE, view.getEnable("btnok"));
        assertTrue(view.isClosed());

        AbstractFormView cancelled = open(null, null);
        // A cancelled task with no data shows a fixed cancel message on the report instead.
        ScheduleServiceHelper.updateTask(cancelled.getPageCache().get(ReportExportProgressFormPlugin.CACHEKEY_TASKID), TaskInfo.CANCEL, 30, null);
        bar(cancelled).tick();
        assertEquals("导出任务已被取消。", report.getLastNotice("error"));
        assertTrue(cancelled.isClosed());

        // a task that fails after the user's cancel closes the dialog too
        AbstractFormView stopped = open(null, null);
        stopped.click("btncancel");
        ScheduleServiceHelper.updateTask(stopped.getPageCache().get(ReportExportProgressFormPlugin.CACHEKEY_TASKID), TaskInfo.FAILED, 30, null);
        bar(stopped).tick();
        assertTrue(stopped.isClosed());
    }

    @Test
    void aCancelledExportDownloadsNothing() {
        AbstractFormView view = open(null, null);
        String taskId = view.getPageCache().get(ReportExportProgressFormPlugin.CACHEKEY_TASKID);
        // Cancel hides the export panel and stores a suspend key, built from the entity number, in
        // the AppCache of app "fi". A close made after that is refused.
        view.click("btncancel");
        assertEquals(Boolean.FALSE, view.getVisible("exportpanel"));
        assertEquals("EXPT_SUSPEND_rpt_sales", AppCache.get("fi").get("EXPT_SUSPEND_rpt_sales", String.class));
        view.close();
        assertFalse(view.isClosed());

        ScheduleServiceHelper.updateTask(taskId, TaskInfo.COMPLETED, 100, DONE);
        // Two ticks, as in the normal run. With the suspend key present, completion gives a tip
        // instead of a download, removes the key and closes the dialog.
        bar(view).tick();
        bar(view).tick();
        assertEquals("导出数据已被中止。", report.getLastNotice("tip"));
        assertTrue(report.getDownloads().isEmpty());
        assertNull(AppCache.get("fi").get("EXPT_SUSPEND_rpt_sales", String.class));
        assertTrue(view.isClosed());
    }

    @Test
    void anExcelExportFollowsTheReportCacheUntilItEnds() {
        // Report progress 10 and 250 rows done are set before opening, so the dialog starts from
        // them.
        report.getReportCache().setProgress(report.getPageId(), 10);
        report.getPageCache().put("bos_report_progress", "250");
        AbstractFormView view = open("exportexcel", 1000);
        // In this mode btnok is hidden, and the first percent comes from the report cache rather
        // than from the row count.
        assertEquals(Boolean.FALSE, view.getVisible("btnok"));
        assertEquals(10, bar(view).getPercent());
        assertEquals("250", text(view, "complete"));

        bar(view).tick();
        // After the tick the percent follows the rows: 250 of the 1000 passed in is 25.
        assertEquals(25, bar(view).getPercent());
        view.close();
        // A close made before the export ends is refused with an error.
        assertEquals("导出还未结束，请等待导出完成后再关闭界面。", view.getLastNotice("error"));
        assertFalse(view.isClosed());

        report.getReportCache().setProgress(report.getPageId(), 100);
        report.getReportCache().setDownloadUrl(report.getPageId(), "/files/direct.xlsx");
        // With progress 100 and a download URL in the report cache, the tick downloads that URL
        // unchanged, with no link parameters. It then shows success, clears both page-cache
        // entries and closes the dialog.
        bar(view).tick();
        assertEquals(100, bar(view).getPercent());
        assertEquals(Collections.singletonList("/files/direct.xlsx"), report.getDownloads());
        assertEquals("导出成功。", report.getLastNotice("success"));
        assertNull(report.getPageCache().get("bos_report_progress"));
        assertNull(report.getPageCache().get("isReportExporting"));
        assertTrue(view.isClosed());
    }

    @Test
    void anExcelExportShowsTheReportsErrorInsteadOfSuccess() {
        // With large data set, the dialog opens at 0% with "flexpanelap1" hidden, even though the
        // cache already reads 100.
        report.setLargeData(true);
        report.getReportCache().setProgress(report.getPageId(), 100);
        report.getReportCache().setException(report.getPageId(),
                new ReportException("too many rows", ReportException.ShowType.SHOW_TIP_NOTIFICATION));
        AbstractFormView view = open("exportexcel", 1000);
        assertEquals(0, bar(view).getPercent());
        assertEquals(Boolean.FALSE, view.getVisible("flexpanelap1"));
        // The stored exception replaces the success notice: its message is shown as a tip,
        // matching its SHOW_TIP_NOTIFICATION show type, and the exception is cleared from the
        // cache.
        bar(view).tick();
        assertEquals("too many rows", report.getLastNotice("tip"));
        assertNull(report.getLastNotice("success"));
        assertNull(report.getReportCache().getException(report.getPageId()));
        assertTrue(view.isClosed());
    }
}
