/*
 * Tests the list-column settings dialog plug-in. open() builds the dialog's form type with a tree
 * entry of column rows, passes three bd_material columns as the listColumns parameter, and returns
 * the plug-in while the view comes back through a one-element array. rows() prints each row as its
 * key, then a minus when fvisible is ticked or a plus otherwise, then a star when the row is
 * frozen. The tests edit rows, move one to the top, freeze rows and save, checking the returned
 * columns and the user setting stored under KEY. ListSettings registers bd_material before each
 * test and clears it afterwards.
 */
package kd.bos.form.plugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.list.query.SchemeQuery;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.param.service.IParameterReaderServiceImpl;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

class ListColumnsSettingPluginTest {
    @BeforeEach
    void register() {
        ListSettings.registerList();
    }

    @AfterEach
    void reset() {
        ListSettings.reset();
        // Settings are read and written under user 1, both for the list key and for the key of
        // scheme s1.
        UserConfigServiceHelper.clearSetting(1L, ListSettings.KEY);
        UserConfigServiceHelper.clearSetting(1L, ListSettings.KEY + ".s1");
    }

    /**
     * Builds one entry of the listColumns parameter. In the normal mode, visible 11 loads as an
     * unticked row and 10 as a ticked one, as the first test shows.
     */
    private static Map<String, Object> column(String key, int visible) {
        Map<String, Object> column = new HashMap<>();
        column.put("listFieldKey", key);
        column.put("caption", key.toUpperCase());
        column.put("class", "kd.bos.list.ListColumn");
        column.put("visible", visible);
        column.put("fixed", false);
        column.put("textAlign", "left");
        column.put("width", "100");
        column.put("isHeaderField", true);
        return column;
    }

    /**
     * A null schemeId opens the dialog with no scheme; "s1" opens it for that scheme.
     */
    private ListColumnsSettingPlugin open(AbstractFormView[] viewOut, String schemeId) {
        MainEntityType type = new MainEntityType("bos_listcolumnsetting");
        type.addProperty(new TextProp("schemetipsnew"));
        EntryType entry = new EntryType("entryentity");
        // ffixed is the 8th property of a row (index 7), as the plug-in's moves read it
        entry.addProperty(new LongProp("pid"));
        entry.addProperty(new TextProp("ffieldkey"));
        entry.addProperty(new TextProp("ffieldname"));
        entry.addProperty(new TextProp("fwidth"));
        entry.addProperty(new TextProp("falign"));
        entry.addProperty(new BooleanProp("ffixed"));
        entry.addProperty(new BooleanProp("fvisible"));
        entry.addProperty(new IntegerProp("fvisiblevalue"));
        entry.addProperty(new TextProp("fclass"));
        entry.addProperty(new BooleanProp("fisheader"));
        entry.addProperty(new TextProp("fentityname"));
        type.addProperty(new TreeEntryProp("entryentity", entry));
        List<Map<String, Object>> columns = new ArrayList<>();
        columns.add(column("number", 11));
        columns.add(column("name", 11));
        columns.add(column("picture", 10));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_listcolumnsetting");
        parameter.setCustomParam("entityId", "bd_material");
        parameter.setCustomParam("listColumns", columns);
        parameter.setCustomParam("ListFieldsControlKey", ListSettings.KEY);
        parameter.setCustomParam("isList", true);
        parameter.setCustomParam("schemeId", schemeId);
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        view.addControl(new TreeEntryGrid("entryentity"));
        view.addControl(new Toolbar("advcontoolbarap"));
        ListColumnsSettingPlugin plugin = new ListColumnsSettingPlugin();
        view.addPlugin(plugin);
        view.open();
        // The view goes back through viewOut because the method already returns the plug-in.
        viewOut[0] = view;
        return plugin;
    }

    private static String rows(IDataModel model) {
        StringBuilder rows = new StringBuilder();
        model.getEntryEntity("entryentity").forEach(r -> rows.append(r.getString("ffieldkey"))
                .append(r.getBoolean("fvisible") ? "-" : "+").append(r.getBoolean("ffixed") ? "*" : "").append(','));
        return rows.toString();
    }

    @Test
    void editedColumnsAreSavedAsTheUserSettingAndReturned() {
        AbstractFormView[] view = new AbstractFormView[1];
        ListColumnsSettingPlugin plugin = open(view, null);
        IDataModel model = view[0].getModel();
        // in the normal mode a ticked box means hidden
        assertEquals("number+,name+,picture-,", rows(model));
        // Filling the rows on open does not mark the dialog changed.
        assertFalse(plugin.dataChanged());

        model.setEntryCurrentRowIndex("entryentity", 1);
        model.setValue("fvisible", true, 1);
        // Ticks the box of name, then selects picture and moves it to the top, giving the order
        // picture, number, name.
        view[0].getClientProxy().getEntryState("entryentity").setSelectedRows(new int[] {2});
        ((Toolbar)view[0].getControl("advcontoolbarap")).itemClick("btnsettop", null);
        assertEquals("picture-,number+,name-,", rows(model));
        assertTrue(plugin.dataChanged());

        // Save turns ticked rows back into visible 10 and unticked rows into 11, and numbers seq
        // from 1 in the new order, so name, now third, gets seq 3. It also stores the list as JSON
        // under KEY.
        Map<String, Object> saved = plugin.saveListColumnsSetting("");
        List<?> columns = (List<?>)saved.get("listFieldControl");
        Map<?, ?> first = (Map<?, ?>)columns.get(0);
        assertEquals("picture", first.get("listFieldKey"));
        assertEquals(10, first.get("visible"));
        assertEquals(11, ((Map<?, ?>)columns.get(1)).get("visible"));
        assertEquals(10, ((Map<?, ?>)columns.get(2)).get("visible"));
        assertEquals(3, ((Map<?, ?>)columns.get(2)).get("seq"));
        String setting = UserConfigServiceHelper.getSetting(1L, ListSettings.KEY);
        assertTrue(setting.startsWith("[{") && setting.contains("\"listFieldKey\":\"picture\""), setting);
    }

    @Test
    void inTheShowModeATickedBoxMeansShown() {
        // The parameter service is shared through ServiceFactory, so the show-mode flag is removed
        // in finally to keep it from reaching other tests.
        IParameterReaderServiceImpl parameters = (IParameterReaderServiceImpl)ServiceFactory.getService(IParameterReaderService.class);
        parameters.getCustomParameters().put("list_column_header_show_mode", "true");
        try {
            AbstractFormView[] view = new AbstractFormView[1];
            open(view, null);
            // With show mode on, the box flips meaning: number and name (visible 11) are now
            // ticked and picture (visible 10) is not, and the column header changes with it.
            assertEquals("number-,name-,picture+,", rows(view[0].getModel()));
            assertEquals("显示", ((TreeEntryGrid)view[0].getControl("entryentity")).getColumnProperty("fvisible", "header"));
        } finally {
            parameters.getCustomParameters().remove("list_column_header_show_mode");
        }
    }

    @Test
    void freezingARowFreezesTheRowsAboveIt() {
        AbstractFormView[] view = new AbstractFormView[1];
        ListColumnsSettingPlugin plugin = open(view, null);
        IDataModel model = view[0].getModel();
        model.setEntryCurrentRowIndex("entryentity", 1);
        // Freezing name also freezes number above it, and the user column setting reports the
        // first column as fixed.
        model.setValue("ffixed", true, 1);
        assertEquals("number+*,name+*,picture-,", rows(model));
        assertEquals(true, ((Map<?, ?>)plugin.getUserListColumnsSetting().get(0)).get("fixed"));
    }

    @Test
    void aFrozenRowAfterAnUnfrozenOneCannotBeSaved() {
        AbstractFormView[] view = new AbstractFormView[1];
        ListColumnsSettingPlugin plugin = open(view, null);
        IDataModel model = view[0].getModel();
        // beginInit and endInit set ffixed on picture without the change handling that freezes the
        // rows above it, leaving a frozen row after unfrozen ones.
        model.beginInit();
        model.setValue("ffixed", true, 2);
        model.endInit();
        KDBizException error = assertThrows(KDBizException.class, () -> plugin.saveListColumnsSetting(""));
        assertEquals("冻结列需要在非冻结列之前。", error.getMessage());
        // The failed save throws before anything is stored.
        assertNull(UserConfigServiceHelper.getSetting(1L, ListSettings.KEY));
    }

    @Test
    void anotherUsersSharedSchemeIsReadOnlyAndNotSaved() {
        // Scheme s1 is created with user id 2, while the settings here are read under user 1.
        SchemeQuery.saveScheme(new FilterScheme("s1", 2L, false, true));
        AbstractFormView[] view = new AbstractFormView[1];
        ListColumnsSettingPlugin plugin = open(view, "s1");
        // no setting of its own: the scheme follows the global setting, so editing is locked
        assertEquals("1", view[0].getModel().getValue("schemetipsnew"));
        // The scheme tip field is set to 1 and the column toolbar panel is disabled; saving then
        // returns an empty map and writes no setting for s1.
        assertEquals(Boolean.FALSE, view[0].getEnable("advconap"));
        assertTrue(plugin.saveListColumnsSetting("s1").isEmpty());
        assertNull(UserConfigServiceHelper.getSetting(1L, ListSettings.KEY + ".s1"));
    }
}
