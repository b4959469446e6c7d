/*
 * Tests ReportFilterConfigPlugin, a dialog over a sales report in which rows of field and sort
 * type are set. On open, the plugin fills the "field" combo from the report's columns and fills
 * entry rows from the sorts already cached on the report. On btnok, it reads the rows, builds the
 * sorts and caches them on the report through ReportFilterConfigUtil. report() puts the report
 * columns and flex properties into static registries, which reset() empties after every test.
 */
package kd.bos.form.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportFieldSort;
import kd.bos.entity.report.ReportFilterConfig;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.filter.ReportFilterConfigUtil;
import kd.bos.servicehelper.report.ReportServiceHelper;

class ReportFilterConfigPluginTest {
    /**
     * By default JUnit builds a new instance for each test method, so each test gets its own
     * report.
     */
    private final ReportView report = report();

    @AfterEach
    void reset() {
        // Clears what report() registered, so one test's columns and flex properties cannot reach
        // another.
        ReportServiceHelper.putRptColumns("rpt_sales", null);
        FlexEntityMetaUtils.putFlexProperties("flex_cs", new ArrayList<>());
    }

    private static ReportColumn column(String key, String caption) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(key);
        column.setCaption(new LocaleString(caption));
        return column;
    }

    private static FlexProperty flex(String number, String name) {
        FlexProperty property = new FlexProperty();
        property.setNumber(number);
        property.setName(new LocaleString(name));
        return property;
    }

    /** A sales report whose columns are amount, customer, org (shown by full name), tags (several), aux (flex), photo (picture). */
    private static ReportView report() {
        MainEntityType type = new MainEntityType("rpt_sales");
        type.addProperty(new DecimalProp("amount"));
        type.addProperty(new BasedataProp("customer", new BasedataEntityType("bd_customer")));
        BasedataProp org = type.addProperty(new BasedataProp("org", new BasedataEntityType("bos_org")));
        org.setDisplayProp("fullname");
        type.addProperty(new MulBasedataProp("tags", new BasedataEntityType("bd_tag")));
        // A flex field whose type id "flex_cs" maps to two flex properties, each offered as its
        // own sort choice.
        type.addProperty(new FlexProp("aux")).setFlexTypeId("flex_cs");
        FlexEntityMetaUtils.putFlexProperties("flex_cs", Arrays.asList(flex("color", "Color"), flex("size", "Size")));
        ReportColumn photo = column("photo", "Photo");
        // A picture column, which the offered list leaves out.
        photo.setPicture(true);
        ReportServiceHelper.putRptColumns("rpt_sales", Arrays.asList(column("amount", "Amount"), column("customer", "Customer"),
                column("org", "Org"), column("tags", "Tags"), column("aux", "Aux"), photo));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rpt_sales");
        return new ReportView(parameter, new AbstractFormDataModel(type));
    }

    /** The dialog over the report; its entry starts with the given number of empty rows, as its form declares. */
    private AbstractFormView open(int defaultRows) {
        EntryType rows = new EntryType("entryentity");
        rows.addProperty(new ComboProp("field"));
        rows.addProperty(new ComboProp("sorttype"));
        MainEntityType type = new MainEntityType("bos_reportfilterconfig");
        type.addProperty(new EntryProp("entryentity", rows));
        FormShowParameter parameter = new FormShowParameter();
        // The plugin reaches the report through this parent page id, both to read its columns and
        // to cache the sorts.
        parameter.setParentPageId(report.getPageId());
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        view.addControl(new Button("btnok"));
        view.addControl(new Button("btncancel"));
        // Supplies the dialog's starting data with defaultRows empty entry rows, so tests can
        // check how saved sorts fill or extend them.
        view.addPlugin(new AbstractFormPlugin() {
            @Override
            public void createNewData(BizDataEventArgs e) {
                DynamicObject data = new DynamicObject(type);
                for (int i = 0; i < defaultRows; i++) {
                    data.getDynamicObjectCollection("entryentity").addNew();
                }
                e.setDataEntity(data);
            }
        });
        view.addPlugin(new ReportFilterConfigPlugin());
        view.open();
        return view;
    }

    private static void row(IDataModel model, String field, String sortType) {
        // Appends a new entry row and sets both values on it; a null field or sort type is set
        // exactly as given.
        int row = model.createNewEntryRow("entryentity");
        model.setValue("field", field, row);
        model.setValue("sorttype", sortType, row);
    }

    @Test
    void okCachesTheSortsOnTheReport() {
        AbstractFormView view = open(0);
        List<String> offered = new ArrayList<>();
        for (ComboItem item : ((ComboEdit)view.getControl("field")).getComboItems()) {
            offered.add(item.getValue() + "=" + item.getCaption());
        }
        // Amount and customer keep their captions, and each flex property is offered as "aux___"
        // plus its number, with its own name. Org, tags and photo are not offered.
        assertEquals(Arrays.asList("amount=Amount", "customer=Customer", "aux___color=Color", "aux___size=Size"), offered);

        row(view.getModel(), "amount", "DESC");
        // A row with no field is skipped on OK, so three rows yield two sorts.
        row(view.getModel(), null, null);
        row(view.getModel(), "aux___color", null);
        view.click("btnok");

        List<ReportFieldSort> sorts = ReportFilterConfigUtil.getReportFilterConfig(report).getFieldSorts();
        assertEquals(2, sorts.size());
        assertEquals("amount", sorts.get(0).getFieldName());
        assertEquals(SortType.DESC, sorts.get(0).getSortType());
        assertEquals("aux___color", sorts.get(1).getFieldName());
        // A row with no sort type is saved as ascending, and the dialog closes after saving.
        assertEquals(SortType.ASC, sorts.get(1).getSortType());
        assertTrue(view.isClosed());
    }

    @Test
    void savedSortsFillTheDialogsRows() {
        ReportFilterConfig config = new ReportFilterConfig();
        config.getFieldSorts().add(new ReportFieldSort("customer", SortType.DESC));
        ReportFilterConfigUtil.cacheReportFilterConfig(report, config);
        // Three empty rows are declared; the single saved sort fills the first and leaves the
        // others empty.
        AbstractFormView view = open(3);
        assertEquals("customer", view.getModel().getValue("field", 0));
        assertEquals("DESC", String.valueOf(view.getModel().getValue("sorttype", 0)));
        assertNull(view.getModel().getValue("field", 1));
        // Filling the second empty row adds a second sort after the saved one.
        view.getModel().setValue("field", "amount", 1);
        view.click("btnok");
        List<ReportFieldSort> sorts = ReportFilterConfigUtil.getReportFilterConfig(report).getFieldSorts();
        assertEquals(SortType.DESC, sorts.get(0).getSortType());
        assertEquals("amount", sorts.get(1).getFieldName());
        assertEquals(SortType.ASC, sorts.get(1).getSortType());
        // a form declaring fewer rows than there are saved sorts gets the missing rows
        assertEquals("amount", open(0).getModel().getValue("field", 1));
    }

    @Test
    void aRepeatedFieldThrowsWithItsCaptionAndKeepsTheOldConfig() {
        AbstractFormView view = open(0);
        row(view.getModel(), "customer", "ASC");
        row(view.getModel(), "customer", "DESC");
        // Two rows on customer: OK throws, and the message uses the column's caption rather than
        // its key.
        KDBizException error = assertThrows(KDBizException.class, () -> view.click("btnok"));
        assertEquals("Customer字段排序重复，请删除重复字段。", error.getMessage());
        // Nothing was cached before, and the failed OK caches nothing.
        assertNull(ReportFilterConfigUtil.getReportFilterConfig(report));
        assertFalse(view.isClosed());
    }

    @Test
    void outsideAReportTheDialogOffersNothing() {
        // With the report closed, the combo offers nothing, and cancel still closes the dialog.
        report.close();
        AbstractFormView view = open(0);
        assertTrue(((ComboEdit)view.getControl("field")).getComboItems().isEmpty());
        view.click("btncancel");
        assertTrue(view.isClosed());
    }
}
