/*
 * Tests for the report operations ExportReportData, SyncExportExcel and OpenQingView, each
 * declared on the REPORT form of a report view built by OperateHost. The synchronous export is
 * followed across its states: a row-count confirmation, the progress form, and a page-cache flag
 * that blocks a second export. Other tests cover a large report, where a batch task result
 * supplies the estimate, and an empty report, which gets only a tip.
 */
package kd.bos.form.operate.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.operate.OperateHost;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;

class ReportOperationsTest {
    @AfterEach
    void tearDown() {
        OperateHost.reset();
    }

    @Test
    void exportReportDataExportsTheReportWithItsCache() throws Exception {
        MainEntityType type = new MainEntityType("test_report_row");
        type.addProperty(new TextProp("item"));
        DynamicObject row = new DynamicObject(type);
        // The value holds a comma and quotes. The expected download line wraps it in quotes and
        // doubles the inner quotes: pen, "red" becomes "pen, ""red""". The header line is Item.
        row.set("item", "pen, \"red\"");
        ReportView report = OperateHost.reportView(row);
        OperateHost.declare(OperateHost.REPORT, ExportReportData.class, "exportdata", null);
        report.invokeOperation("exportdata");
        // The export is expected to go through the cached report path, recorded once as
        // ExportReportWithCache.
        assertEquals(List.of("ExportReportWithCache"), report.getExports());
        assertEquals(List.of("Item", "\"pen, \"\"red\"\"\""), Files.readAllLines(Path.of(report.getDownloads().get(0))));
    }

    @Test
    void syncExportConfirmsTheRowCountThenOpensTheProgressForm() {
        ReportView report = OperateHost.reportView("r1", "r2", "r3");
        // declare returns the operation's metadata map, so the permission item put here is
        // expected in the progress form's permissionItemId.
        OperateHost.declare(OperateHost.REPORT, SyncExportExcel.class, "syncexport", null).put("permission", "p_export");
        report.invokeOperation("syncexport");
        // The count 3 in the confirmation comes from the three rows r1 to r3. Nothing opens until
        // Yes is answered.
        assertEquals("当前操作将导出3条数据，是否确认导出？", report.getLastNotice("confirm"));
        report.answerConfirm(MessageBoxResult.Yes);

        FormShowParameter shown = report.getLastShownForm();
        assertEquals("bos_reportexportprogress", shown.getFormId());
        assertEquals(OperateHost.REPORT, shown.getCustomParam("entitynumber"));
        assertEquals("Sales", shown.getCustomParam("entityname"));
        assertEquals("p_export", shown.getCustomParam("permissionItemId"));
        // This flag marks an export in progress. The second invoke below is refused with an error,
        // and the shown forms stay at one.
        assertEquals("true", report.getPageCache().get("isReportExporting"));

        report.invokeOperation("syncexport");
        assertEquals("已有正在进行的导出任务，请等待导出完成后再进行新的导出。", report.getLastNotice("error"));
        assertEquals(1, report.getShownForms().size());
    }

    @Test
    void syncExportOfALargeReportUsesTheBatchEstimateAndOfNothingTips() {
        ReportView large = OperateHost.reportView();
        large.setLargeData(true);
        ((ReportList)large.getControl("reportlistap")).getReportModel().setReportTaskResult(new ReportByBatchTaskResult(5000));
        OperateHost.declare(OperateHost.REPORT, SyncExportExcel.class, "syncexport", null);
        large.invokeOperation("syncexport");
        assertEquals("bos_reportexportprogress", large.getLastShownForm().getFormId());

        ReportView empty = OperateHost.reportView();
        // A report with no rows only gets a tip asking for a query first, and no form is shown.
        empty.invokeOperation("syncexport");
        assertEquals("暂无数据，请先进行查询再尝试导出。", empty.getLastNotice("tip"));
        assertTrue(empty.getShownForms().isEmpty());
    }

    @Test
    void openQingViewOpensTheLightAnalysisPageWithTheDefaultProvider() {
        ReportView report = OperateHost.reportView();
        OperateHost.declare(OperateHost.REPORT, OpenQingView.class, "qing", null);
        // The view is expected to open in a main new tab, with the report data provider class name
        // passed as the "value" parameter.
        report.invokeOperation("qing", OperateOption.create());
        FormShowParameter shown = report.getLastShownForm();
        assertEquals("ide_reportqingview", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals("kd.bos.mvc.report.qing.ReportQingDataProvider", shown.getCustomParam("value"));
    }
}
