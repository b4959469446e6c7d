/*
 * Fires ReportExportCallBack on a report view with a serialized failed task and checks how the
 * report ends the export. The task data carries a download URL, yet the failure shows its
 * failmessage as an error and downloads nothing. It also removes the isReportExporting page-cache
 * flag that was set beforehand.
 */
package kd.bos.form.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.schedule.api.TaskInfo;

class ReportExportCallBackTest {
    @Test
    void aFailedBackgroundExportShowsItsMessageAndDownloadsNothing() {
        ReportView report = new ReportView(new FormShowParameter(), new AbstractFormDataModel(new MainEntityType("rpt_sales")));
        // Set first so the test can see the callback remove it.
        report.getPageCache().put("isReportExporting", "true");
        TaskInfo task = new TaskInfo();
        task.setStatus(TaskInfo.FAILED);
        task.setData("{\"downloadurl\":\"/files/partial.xlsx\",\"failmessage\":\"disk full\"}");
        // The task goes in as JSON under the "taskinfo" key of the close data, with the same
        // action id the callback is registered under.
        report.fireClosedCallBack(new CloseCallBack(ReportExportCallBack.class.getName(), "background_actionid"),
                Collections.singletonMap("taskinfo", SerializationUtils.toJsonString(task)));
        assertEquals("disk full", report.getLastNotice("error"));
        assertTrue(report.getDownloads().isEmpty());
        assertNull(report.getPageCache().get("isReportExporting"));
    }
}
