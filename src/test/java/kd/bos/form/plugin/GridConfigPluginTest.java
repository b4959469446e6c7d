/*
 * Tests the GridConfigPlugin on a bos_gridconfig form whose tree entry rows stand for grid
 * columns. open() builds a parent view and an entry type holding pid, field key, width, alignment,
 * hide and freeze flags. It passes the column and flex configurations as JSON custom parameters,
 * registers the flexsplit and flexmerge operations and adds the controls the tests click. rows()
 * renders the entry compactly so each test can compare the column order and flags with one string.
 * The tests cover moving a column to the top, confirming with the option tab's values, a confirm
 * that returns nothing, refusing a row that is both hidden and frozen, and merging a flex column.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.operate.DefaultDynamicFormOperate;

class GridConfigPluginTest {
    /**
     * Three columns, of which only number is frozen.
     */
    private static final String COLUMNS = "[{\"fieldKey\":\"number\",\"fieldName\":{\"zh_CN\":\"Number\"},\"freeze\":true},"
            + "{\"fieldKey\":\"name\",\"fieldName\":{\"zh_CN\":\"Name\"}},{\"fieldKey\":\"qty\",\"fieldName\":{\"zh_CN\":\"Qty\"}}]";
    /**
     * A flex column aux with two child columns whose keys extend aux with three underscores,
     * followed by a plain qty column.
     */
    private static final String FLEX = "[{\"fieldKey\":\"aux\",\"fieldName\":{\"zh_CN\":\"Aux\"},\"children\":["
            + "{\"fieldKey\":\"aux___color\",\"fieldName\":{\"zh_CN\":\"Color\"}},{\"fieldKey\":\"aux___size\",\"fieldName\":{\"zh_CN\":\"Size\"}}]},"
            + "{\"fieldKey\":\"qty\",\"fieldName\":{\"zh_CN\":\"Qty\"}}]";

    @AfterEach
    void reset() {
        FormMetadataCache.clear();
        EntityMetadataCache.clear();
    }

    private AbstractFormView open(String gridConfig, String flexGridConfig) {
        // A parent view with no model; its page id is passed to the config form as the parent page
        // id.
        AbstractFormView parent = new AbstractFormView(new FormShowParameter(), null);
        MainEntityType type = new MainEntityType("bos_gridconfig");
        EntryType entry = new EntryType("entryentity");
        entry.addProperty(new LongProp("pid"));
        entry.addProperty(new TextProp("fieldname"));
        entry.addProperty(new IntegerProp("colwidth"));
        entry.addProperty(new TextProp("fieldkey"));
        entry.addProperty(new TextProp("textalign"));
        entry.addProperty(new BooleanProp("hide"));
        entry.addProperty(new BooleanProp("freeze"));
        entry.addProperty(new BooleanProp("freezer"));
        type.addProperty(new TreeEntryProp("entryentity", entry));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_gridconfig");
        parameter.setParentPageId(parent.getPageId());
        parameter.setCustomParam("gridConfig", gridConfig);
        parameter.setCustomParam("flexGridConfig", flexGridConfig);
        parameter.setCustomParam("gridConfigKey", "bd_material_entry");
        parameter.setCustomParam("sourceType", "entry");
        // Each operation is registered with only a key; the flexmerge test then runs flexmerge
        // through invokeOperation.
        for (String key : new String[] {"flexsplit", "flexmerge"}) {
            Map<String, Object> opMeta = new HashMap<>();
            opMeta.put("key", key);
            FormMetadataCache.putOperation("bos_gridconfig", DefaultDynamicFormOperate.class, opMeta);
        }
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        view.addControl(new TreeEntryGrid("entryentity"));
        view.addControl(new Tab("tabap"));
        view.addControl(new Toolbar("advcontoolbarap"));
        view.addControl(new Button("btnconfirm"));
        view.addControl(new Button("btncancel"));
        view.addPlugin(new GridConfigPlugin());
        view.open();
        return view;
    }

    private static String rows(AbstractFormView view) {
        StringBuilder rows = new StringBuilder();
        // Writes "-" before child rows (pid not 0), "*" after frozen rows and "!" after hidden
        // ones, then a comma. For example, COLUMNS renders as "number*,name,qty,".
        view.getModel().getEntryEntity("entryentity").forEach(r -> rows.append(r.getLong("pid") == 0 ? "" : "-")
                .append(r.getString("fieldkey")).append(r.getBoolean("freeze") ? "*" : "").append(r.getBoolean("hide") ? "!" : "").append(','));
        return rows.toString();
    }

    @Test
    void aColumnSetOnTopIsFrozenWithTheOthersAndReturnedOnConfirm() {
        AbstractFormView view = open(COLUMNS, null);
        assertEquals("number*,name,qty,", rows(view));
        assertEquals(Boolean.TRUE, view.getVisible("btnallactive"));
        // Selects row index 2, which is qty. Moving it to the top must also freeze it, giving
        // "qty*,number*,name,".
        view.getClientProxy().getEntryState("entryentity").setSelectedRows(new int[] {2});
        ((Toolbar)view.getControl("advcontoolbarap")).itemClick("btnsettop", null);
        assertEquals("qty*,number*,name,", rows(view));
        // the option tab embeds its parameter form; confirm saves it and returns its values
        MainEntityType optionType = new MainEntityType("bos_gridoptiontpl");
        optionType.addProperty(new BooleanProp("showsum"));
        EntityMetadataCache.register(optionType);
        view.<Tab>getControl("tabap").selectTab("optiontab");
        // The embedded option form is found by the page id of the last form that the config view
        // showed.
        AbstractFormView option = (AbstractFormView)view.getView(view.getLastShownForm().getPageId());
        option.getModel().setValue("showsum", true);

        // Confirm must invoke parametersave on the option form. It must return the option values,
        // the action, the config key and the reordered columns as JSON, and close the view.
        view.click("btnconfirm");
        Map<?, ?> result = (Map<?, ?>)view.getReturnedData();
        assertTrue(option.getInvokedOperations().contains("parametersave"));
        assertEquals(true, ((Map<?, ?>)result.get("option")).get("showsum"));
        assertEquals("setConfig", result.get("action"));
        assertEquals("bd_material_entry", result.get("gridConfigKey"));
        List<GridConfigurationRow> config = SerializationUtils.fromJsonStringToList((String)result.get("gridConfig"), GridConfigurationRow.class);
        assertEquals("qty", config.get(0).getFieldKey());
        assertTrue(config.get(0).isFreeze());
        assertFalse(config.get(2).isFreeze());
        assertTrue(view.isClosed());
    }

    @Test
    void hideAllAndNoChangeReturnNothing() {
        // Clicking btnallactive removes the only freeze mark; confirm then closes the view with no
        // returned data.
        AbstractFormView view = open(COLUMNS, null);
        ((Toolbar)view.getControl("advcontoolbarap")).itemClick("btnallactive", null);
        assertEquals("number,name,qty,", rows(view));
        assertEquals(Boolean.TRUE, view.getVisible("btnallfiexd"));
        view.click("btnconfirm");
        assertNull(view.getReturnedData());
        assertTrue(view.isClosed());
    }

    @Test
    void aHiddenFrozenRowIsRefused() {
        AbstractFormView view = open(COLUMNS, null);
        // Hides row 0, which is frozen. The error names it as row 1, so the row number in the
        // message is 1-based, and the view stays open with nothing returned.
        view.getModel().setValue("hide", true, 0);
        view.click("btnconfirm");
        assertEquals("在第1行中，隐藏与冻结一起会导致无效。", view.getLastNotice("error"));
        assertFalse(view.isClosed());
        assertNull(view.getReturnedData());
    }

    @Test
    void mergingAFlexColumnDropsItsChildRows() {
        // The flex configuration marks aux with flexSplit -1 and defaultSplit true, and the entry
        // starts with aux followed by its two child rows.
        AbstractFormView view = open(FLEX, "[{\"fieldKey\":\"aux\",\"flexSplit\":-1,\"defaultSplit\":true}]");
        assertEquals("aux,-aux___color,-aux___size,qty,", rows(view));
        // in the tree a row moves with the rows below it
        view.getClientProxy().getEntryState("entryentity").setSelectedRows(new int[] {3});
        ((Toolbar)view.getControl("advcontoolbarap")).itemClick("btnsettop", null);
        assertEquals("qty,aux,-aux___color,-aux___size,", rows(view));
        // After the move, index 1 is aux. Merging it must delete its child rows and store "0"
        // under flexset_aux in the page cache.
        view.getModel().setEntryCurrentRowIndex("entryentity", 1);
        view.invokeOperation("flexmerge");
        assertEquals("qty,aux,", rows(view));
        assertEquals("0", view.getPageCache().get("flexset_aux"));
        view.click("btnconfirm");
        Map<?, ?> result = (Map<?, ?>)view.getReturnedData();
        // The returned data must list the removed child keys and record flexSplit 0 for aux in
        // gridConfig.
        assertTrue(((String)result.get("rep_flex_children_list")).contains("aux___size"));
        assertTrue(((String)result.get("gridConfig")).contains("\"flexSplit\":0"));
    }
}
