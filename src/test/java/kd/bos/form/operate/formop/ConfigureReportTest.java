/*
 * Tests the report column configuration: the operation opens "ide_reportconfig" modally with the
 * column list and control key from the operation option. When that dialog returns a column map and
 * closes, the map is saved as user 1's setting and the report is refreshed once.
 */
package kd.bos.form.operate.formop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.OperateHost;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

class ConfigureReportTest {
    /**
     * The setting key joins the report form id, the list control key and "reportcolumnsmap" with
     * underscores.
     */
    private static final String SETTING = "test_report_reportlistap_reportcolumnsmap";

    @AfterEach
    void tearDown() {
        // User 1's saved setting is removed so it does not carry into other tests.
        UserConfigServiceHelper.clearSetting(1L, SETTING);
        OperateHost.reset();
    }

    @Test
    void opensTheColumnConfigAndOnCloseSavesTheColumnsAndRefreshes() {
        ReportView report = OperateHost.reportView();
        OperateHost.declare(OperateHost.REPORT, ConfigureReport.class, "configurereport", null);
        OperateOption option = OperateOption.create();
        // The operation reads the column list, entity id and control key from these option
        // variables.
        option.setVariableValue("reportcolumns", "[\"a\",\"b\"]");
        option.setVariableValue("entityId", OperateHost.REPORT);
        option.setVariableValue("controlKey", "reportlistap");
        report.invokeOperation("configurereport", option);

        FormShowParameter shown = report.getLastShownForm();
        assertEquals("ide_reportconfig", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("[\"a\",\"b\"]", shown.getCustomParam("reportcolumns"));
        assertEquals("reportlistap", shown.getCustomParam("controlKey"));

        // A stand-alone view built on the shown parameter plays the dialog; its returned data
        // reaches the report only when it closes.
        AbstractFormView dialog = new AbstractFormView(shown, null);
        dialog.returnDataToParent(OperateHost.params("action", "configurereport", "reportcolumnsmap", "{\"a\":1}",
                "entityId", OperateHost.REPORT, "controlKey", "reportlistap"));
        dialog.close();
        // The returned map is stored unchanged under user 1's setting.
        assertEquals("{\"a\":1}", UserConfigServiceHelper.getSetting(1L, SETTING));
        assertEquals(1, report.getRefreshCount());
    }
}
