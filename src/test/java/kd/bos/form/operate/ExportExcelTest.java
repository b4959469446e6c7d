/*
 * Tests the exportexcel report operation on a report with rows r1 and r2. When the report_exp
 * service is deployed, the operation calls the registered ReportExportServiceImpl, and the view
 * downloads the file it makes and shows a success notice. Without the service, the view exports
 * itself and the operation passes report flags through the operate option. An export already
 * running blocks a new one or asks to restart it, and a large report with nothing queried only
 * shows a tip. tearDown undeploys the service and clears the limiter scene, so no state leaks
 * between tests.
 */
package kd.bos.form.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.mvc.report.export.ReportExportServiceImpl;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.DispatchServiceHelper;

class ExportExcelTest {
    /**
     * Concurrency scene name for this report; one test registers and locks it, and tearDown clears
     * it.
     */
    private static final String SCENE = "EXPORT_LIMIT_test_report";
    /**
     * Records each call as an array whose first two items are the page id and the operation key.
     */
    private final ReportExportServiceImpl exportService = new ReportExportServiceImpl();
    private ReportView report;

    @BeforeEach
    void setUp() {
        report = OperateHost.reportView("r1", "r2");
        OperateHost.declare(OperateHost.REPORT, ExportExcel.class, "exportexcel", null);
        ServiceLookup.setDeployed("report_exp", true);
        DispatchServiceHelper.register("report_exp", "ReportExportServiceImpl", exportService);
    }

    @AfterEach
    void tearDown() {
        ServiceLookup.setDeployed("report_exp", false);
        DispatchServiceHelper.register("report_exp", "ReportExportServiceImpl", null);
        ConcurrentSceneManager.register(SCENE, null);
        ConcurrencyLimiter.setLocking(SCENE, OperateHost.REPORT, false);
        OperateHost.reset();
    }

    @Test
    void withTheExportAppDeployedTheExportServiceMakesTheFileAndTheViewDownloadsIt() throws Exception {
        OperationResult result = report.invokeOperation("exportexcel");
        // The result is not a success even on this path; the export shows up instead in the
        // download and the success notice.
        assertFalse(result.isSuccess());
        assertEquals(report.getPageId(), exportService.getCalls().get(0)[0]);
        assertEquals("exportexcel", exportService.getCalls().get(0)[1]);
        // The file holds a header line Item followed by one line per report row.
        assertEquals(List.of("Item", "r1", "r2"), Files.readAllLines(Path.of(report.getDownloads().get(0))));
        assertEquals("导出成功。", report.getLastNotice("success"));
    }

    @Test
    void anExportAlreadyRunningBlocksOrAsksToRestart() {
        // The isReportExporting page-cache flag alone blocks a new export with an error.
        report.getPageCache().put("isReportExporting", "true");
        report.invokeOperation("exportexcel");
        assertEquals("已有正在进行的导出任务，请等待导出完成后再进行新的导出。", report.getLastNotice("error"));
        assertTrue(exportService.getCalls().isEmpty());

        report.getPageCache().remove("isReportExporting");
        // With the export limit on and the scene already locked for this report, the user is asked
        // whether to end the running task.
        report.setExportLimit(true);
        ConcurrentSceneManager.register(SCENE, new ConcurrentScene(1));
        ConcurrencyLimiter.setLocking(SCENE, OperateHost.REPORT, true);
        report.invokeOperation("exportexcel");
        assertEquals("该报表中您已有一条导出任务在进行，确定需要结束该任务并重新开始吗？", report.getLastNotice("confirm"));
        assertTrue(exportService.getCalls().isEmpty());
        // Answering Yes starts the export again, so the service is called exactly once.
        report.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, exportService.getCalls().size());
    }

    @Test
    void aLargeReportWithNothingQueriedHasNothingToExport() {
        // A report with no rows and largeData set has nothing queried to export.
        report = OperateHost.reportView();
        report.setLargeData(true);
        report.invokeOperation("exportexcel");
        assertEquals("暂无数据，请先进行查询再尝试导出。", report.getLastNotice("tip"));
        assertTrue(exportService.getCalls().isEmpty());
    }

    @Test
    void withoutTheExportAppTheViewExportsItself() {
        // Undeploying the service makes the view run the export itself.
        ServiceLookup.setDeployed("report_exp", false);
        report.getPageCache().put("verifyOrgIds", "[100]");
        OperateOption option = OperateOption.create();
        report.invokeOperation("exportexcel", option);
        // The operation marks the option as a report export and copies verifyOrgIds from the page
        // cache unchanged.
        assertEquals("true", option.getVariableValue("isReportExportOp"));
        assertEquals("[100]", option.getVariableValue("verifyOrgIds"));
        assertEquals(1, report.getExports().size());
        assertEquals(1, report.getDownloads().size());
        assertTrue(exportService.getCalls().isEmpty());
    }
}
