/*
 * Drives ReportMultiFieldSortPlugin with a view built by open: it stores a ReportQueryParam with
 * the current sort source and sort info in the report cache under a fixed page id, passes two
 * sortable columns base64-serialized along with that page id, and opens a bos_rptmultifieldsort
 * form whose rows have sortfield and sortstyle combos. The plug-in is expected to fill the
 * sortfield combo from the columns and a first row from the cached sort info; OK either returns
 * the rows as one sortInfo string or raises an error notice and keeps the dialog open. reset
 * clears the cache entry after each test so one test's query cannot leak into the next.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.report.events.SortAndFilterEvent;

class ReportMultiFieldSortPluginTest {
    /**
     * The same id keys the cache entry and the pageId parameter, which is how the plug-in finds
     * the cached query.
     */
    private static final String REPORT_PAGE = "rpt-sort-page";

    @AfterEach
    void reset() {
        // The cache is reached through a shared singleton, so without this the entry would survive
        // into later tests.
        ReportCacheManager.getInstance().getCache().setReportQueryParam(REPORT_PAGE, null);
    }

    private static AbstractFormView open(String sortSource, String sortInfo) {
        ReportQueryParam query = new ReportQueryParam();
        // With null sort source and sort info the blank-field test expects its own added row to be
        // row 0.
        query.setSortSource(sortSource);
        query.setSortInfo(sortInfo);
        ReportCacheManager.getInstance().getCache().setReportQueryParam(REPORT_PAGE, query);
        List<SortAndFilterEvent> columns = new ArrayList<>(Arrays.asList(
                new SortAndFilterEvent("amount", new LocaleString("Amount")), new SortAndFilterEvent("customer", new LocaleString("Customer"))));
        EntryType rows = new EntryType("entryentity");
        rows.addProperty(new ComboProp("sortfield"));
        rows.addProperty(new ComboProp("sortstyle"));
        MainEntityType type = new MainEntityType("bos_rptmultifieldsort");
        type.addProperty(new EntryProp("entryentity", rows));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("reportcolumns", SerializationUtils.serializeToBase64(columns));
        parameter.setCustomParam("pageId", REPORT_PAGE);
        parameter.setCustomParam("controlKey", "reportlistap");
        parameter.setCustomParam("entityId", "rpt_sales");
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        view.addControl(new Button("btnok"));
        view.addPlugin(new ReportMultiFieldSortPlugin());
        view.open();
        return view;
    }

    /**
     * Appends a new entry row and fills both combos; null values are passed through so tests can
     * build blank rows.
     */
    private static void row(IDataModel model, String field, String style) {
        int row = model.createNewEntryRow("entryentity");
        model.setValue("sortfield", field, row);
        model.setValue("sortstyle", style, row);
    }

    @Test
    void okReturnsTheSortRowsInOrder() {
        // "customer desc" in the cache is expected to become a first row with sortfield customer
        // and sortstyle "2", while the added amount row uses "1".
        AbstractFormView view = open("multiSort", "customer desc");
        List<ComboItem> items = ((ComboEdit)view.getControl("sortfield")).getComboItems();
        assertEquals("amount", items.get(0).getValue());
        assertEquals("Customer", items.get(1).getCaption().getLocaleValue());
        assertEquals("customer", view.getModel().getValue("sortfield", 0));
        assertEquals("2", view.getModel().getValue("sortstyle", 0));

        row(view.getModel(), "amount", "1");
        view.click("btnok");

        Map<String, Object> result = (Map<String, Object>)view.getReturnedData();
        assertEquals("reportmultifieldsort", result.get("action"));
        assertEquals("rpt_sales", result.get("entityId"));
        // Rows are joined in grid order as "field style" pairs separated by commas: row 0 gives
        // customer 2, then the added row amount 1.
        assertEquals("customer 2,amount 1", result.get("sortInfo"));
        assertTrue(view.isClosed());
    }

    @Test
    void aRepeatedFieldIsRefused() {
        AbstractFormView view = open("multiSort", "customer desc");
        // Row 0 already sorts by customer, so a second customer row, even with another style, must
        // fail and nothing is returned.
        row(view.getModel(), "customer", "1");
        view.click("btnok");
        assertEquals("自定义排序字段不能重复，请检查。", view.getLastNotice("error"));
        assertFalse(view.isReturned());
        assertFalse(view.isClosed());
    }

    @Test
    void aBlankFieldOrStyleIsRefused() {
        AbstractFormView view = open(null, null);
        // The two clicks isolate each check: first only the field is blank, then only the style.
        row(view.getModel(), null, "1");
        view.click("btnok");
        assertEquals("自定义排序字段不能为空，请检查。", view.getLastNotice("error"));
        view.getModel().setValue("sortfield", "amount", 0);
        view.getModel().setValue("sortstyle", null, 0);
        view.click("btnok");
        assertEquals("排序方式不能为空，请检查。", view.getLastNotice("error"));
        assertFalse(view.isClosed());
    }
}
