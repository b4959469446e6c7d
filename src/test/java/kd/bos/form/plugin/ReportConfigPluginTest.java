/*
 * Drives ReportConfigPlugin through an in-memory form view. open builds a serialized column tree
 * (one plain column and a group of two), a bos_reportconfig model with an entryentity row type,
 * the custom parameters the plug-in reads, and the buttons and toolbar it touches, then opens the
 * view. Each test reads the grid back through column, acts on the view, and checks the rows,
 * button state or the map returned on OK. Two tests change shared service state (custom
 * parameters, masked fields) and empty it in finally, so later tests start from the defaults.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;

class ReportConfigPluginTest {
    /**
     * Builds one leaf column; hide is the starting hidden flag that the tests expect to see in the
     * hide cell of that column's row.
     */
    static ReportColumn column(String key, String caption, boolean hide) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(key);
        column.setCaption(new LocaleString(caption));
        column.setHide(hide);
        return column;
    }

    /** Columns amount (shown), then a group holding cost (hidden) and margin (shown). */
    private static AbstractFormView open(String entityId) {
        return open(entityId, null);
    }

    /**
     * columnConfig goes into bos_columnConfig as given; null leaves the report unlocked, while the
     * lock test passes "false".
     */
    private static AbstractFormView open(String entityId, String columnConfig) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.getChildren().add(column("cost", "Cost", true));
        group.getChildren().add(column("margin", "Margin", false));
        // Only two items sit at the top level, but the group nests two children, so the expected
        // grid order amount, cost, margin shows the plug-in flattening groups in order.
        List<AbstractReportColumn> columns = new ArrayList<>(Arrays.asList(column("amount", "Amount", false), group));
        EntryType rows = new EntryType("entryentity");
        rows.addProperty(new TextProp("fieldname"));
        rows.addProperty(new TextProp("fieldkey"));
        rows.addProperty(new BooleanProp("hide"));
        MainEntityType type = new MainEntityType("bos_reportconfig");
        type.addProperty(new EntryProp("entryentity", rows));
        FormShowParameter parameter = new FormShowParameter();
        // Columns travel base64-serialized because the plug-in reads them back from a custom
        // parameter.
        parameter.setCustomParam("reportcolumns", SerializationUtils.serializeToBase64(columns));
        parameter.setCustomParam("controlKey", "reportlistap");
        parameter.setCustomParam("entityId", entityId);
        parameter.setCustomParam("bos_columnConfig", columnConfig);
        // The entity type declares fieldname, fieldkey and hide on entryentity, the row fields
        // these tests read back and set.
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        view.addControl(new Button("btnok"));
        view.addControl(new Button("btncancel"));
        view.addControl(new Toolbar("advcontoolbarap"));
        view.addPlugin(new ReportConfigPlugin());
        view.open();
        return view;
    }

    /**
     * Collects one property across every entry row in order, e.g. fieldkey gives [amount, cost,
     * margin] for the default columns; an empty entry gives an empty list.
     */
    private static List<Object> column(AbstractFormView view, String key) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < view.getModel().getEntryRowCount("entryentity"); i++) {
            values.add(view.getModel().getValue(key, i));
        }
        return values;
    }

    @Test
    void okReturnsTheHiddenStateOfEveryColumn() {
        AbstractFormView view = open(null);
        assertEquals(Arrays.asList("amount", "cost", "margin"), column(view, "fieldkey"));
        assertEquals(Arrays.asList(false, true, false), column(view, "hide"));
        assertEquals(Boolean.TRUE, view.getVisible("btnallshow"));

        // Row 2 is margin, so after OK the returned map should show margin hidden while cost keeps
        // its original true.
        view.getModel().setValue("hide", true, 2);
        view.click("btnok");

        Map<String, Object> result = (Map<String, Object>)view.getReturnedData();
        assertEquals("configurereport", result.get("action"));
        assertEquals("reportlistap", result.get("controlKey"));
        // reportcolumnsmap is itself base64-serialized and maps each field key to its hidden flag.
        Map<String, Boolean> hidden = SerializationUtils.deSerializeFromBase64((String)result.get("reportcolumnsmap"));
        assertEquals(Boolean.FALSE, hidden.get("amount"));
        assertEquals(Boolean.TRUE, hidden.get("cost"));
        assertEquals(Boolean.TRUE, hidden.get("margin"));
        assertTrue(view.isClosed());
    }

    @Test
    void hideAllChecksEveryRowAndSwapsTheButtons() {
        AbstractFormView view = open(null);
        ((Toolbar)view.getControl("advcontoolbarap")).itemClick("btnallhide", null);
        assertEquals(Arrays.asList(true, true, true), column(view, "hide"));
        assertEquals(Boolean.TRUE, view.getVisible("btnallshow"));
        assertEquals(Boolean.FALSE, view.getVisible("btnallhide"));
    }

    @Test
    void showModeInvertsTheCheckAndTheHeader() {
        // Casts to the concrete reader implementation to reach its mutable custom parameter map;
        // that map is shared, hence the clear in finally.
        Map<String, String> params = ((kd.bos.param.service.IParameterReaderServiceImpl)ServiceFactory
                .getService(IParameterReaderService.class)).getCustomParameters();
        params.put("list_column_header_show_mode", "true");
        try {
            AbstractFormView view = open(null);
            // With show mode on, a check means shown, so the stored flags [false, true, false]
            // appear inverted as [true, false, true].
            assertEquals(Arrays.asList(true, false, true), column(view, "hide"));
            assertEquals("显示", ((EntryGrid)view.getControl("entryentity")).getColumnProperty("hide", "header"));
            view.click("btnok");
            Map<String, Boolean> hidden = SerializationUtils.deSerializeFromBase64(
                    (String)((Map<String, Object>)view.getReturnedData()).get("reportcolumnsmap"));
            // The returned map stays in hidden terms even in show mode: cost is still true and
            // amount false.
            assertEquals(Boolean.TRUE, hidden.get("cost"));
            assertEquals(Boolean.FALSE, hidden.get("amount"));
        } finally {
            params.clear();
        }
    }

    @Test
    void maskedFieldsOfTheReportAreLeftOut() {
        // The list returned for rpt_sales is live state: adding cost makes the plug-in leave that
        // row out, and clear in finally restores it.
        List<String> masked = ServiceFactory.getService(ProductSettingService.class).getFormDisVisitField("rpt_sales");
        masked.add("cost");
        try {
            assertEquals(Arrays.asList("amount", "margin"), column(open("rpt_sales"), "fieldkey"));
        } finally {
            masked.clear();
        }
    }

    @Test
    void columnsLockedByTheReportCannotBeToggled() {
        // Passing "false" as the column config is expected to disable the toggle controls and
        // leave the dialog open.
        AbstractFormView view = open(null, "false");
        assertEquals(Boolean.FALSE, view.getEnable("btnallshow"));
        assertEquals(Boolean.FALSE, view.getEnable("hide", -1));
        assertFalse(view.isClosed());
    }
}
