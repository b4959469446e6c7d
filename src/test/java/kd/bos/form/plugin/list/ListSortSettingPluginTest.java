/*
 * Tests the list sort settings dialog plug-in for scheme s1. open() builds a form with an entry of
 * field and sort-type combos and passes four candidate sort fields. text() prints a sort list as
 * field, type and a semicolon per item. The tests seed a stored setting, read it back through
 * getSortSetting, edit rows and save with saveSortSetting, checking the returned sorts and the
 * JSON stored under SETTING.
 */
package kd.bos.form.plugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.FieldSort;
import kd.bos.list.query.SchemeQuery;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

class ListSortSettingPluginTest {
    /**
     * Key of the sort setting for scheme s1, which reset() clears for user 1 after each test.
     */
    private static final String SETTING = ListSettings.KEY + ".s1_sort";

    @BeforeEach
    void register() {
        ListSettings.registerList();
    }

    @AfterEach
    void reset() {
        ListSettings.reset();
        UserConfigServiceHelper.clearSetting(1L, SETTING);
    }

    private ListSortSettingPlugin open(AbstractFormView[] viewOut) {
        MainEntityType type = new MainEntityType("bos_listsortsetting");
        EntryType entry = new EntryType("entryentity");
        entry.addProperty(new ComboProp("field"));
        entry.addProperty(new ComboProp("sorttype"));
        type.addProperty(new EntryProp("entryentity", entry));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_listsortsetting");
        parameter.setCustomParam("entityId", "bd_material");
        // Of these names, picture is a picture field and gone has no property in bd_material; the
        // combo check below expects two items.
        parameter.setCustomParam("multiSortFields", Arrays.asList("number", "name", "picture", "gone"));
        parameter.setCustomParam("ListFieldsControlKey", ListSettings.KEY);
        parameter.setCustomParam("schemeId", "s1");
        parameter.setCustomParam("isMultiOrder", true);
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        ListSortSettingPlugin plugin = new ListSortSettingPlugin();
        view.addPlugin(plugin);
        view.open();
        viewOut[0] = view;
        return plugin;
    }

    private static String text(List<FieldSort> sorts) {
        StringBuilder text = new StringBuilder();
        sorts.forEach(s -> text.append(s.getFieldName()).append(' ').append(s.getSortType()).append(';'));
        return text.toString();
    }

    @Test
    void theStoredSettingIsShownAndAnEditIsSaved() {
        UserConfigServiceHelper.setSetting(1L, SETTING, "[{\"fieldName\":\"name\",\"sortType\":\"DESC\"}]");
        AbstractFormView[] view = new AbstractFormView[1];
        ListSortSettingPlugin plugin = open(view);
        List<?> items = ((ComboEdit)view[0].getControl("field")).getComboItems();
        // The grid opens with three rows although the stored setting has one sort, and rows with
        // no field are left out of getSortSetting.
        assertEquals(2, items.size());
        assertEquals(3, view[0].getModel().getEntryRowCount("entryentity"));
        assertEquals("name DESC;", text(plugin.getSortSetting()));
        assertFalse(plugin.dataChanged());

        // A row given a field but no sort type saves as ASC, appended after the stored name DESC.
        view[0].getModel().setValue("field", "number", 1);
        assertTrue(plugin.dataChanged());
        assertEquals("name DESC;number ASC;", text(plugin.saveSortSetting("s1")));
        assertEquals("[{\"fieldName\":\"name\",\"sortType\":\"DESC\"},{\"fieldName\":\"number\",\"sortType\":\"ASC\"}]",
                UserConfigServiceHelper.getSetting(1L, SETTING));
    }

    @Test
    void aSharedSchemeShowsItsOwnersSettingAndNoRowsClearTheSetting() {
        UserConfigServiceHelper.setSetting(1L, SETTING, "[{\"fieldName\":\"number\",\"sortType\":\"ASC\"}]");
        SchemeQuery.saveScheme(new FilterScheme("s1", 1L, false, true));
        // The setting is stored for user 1 and the scheme is saved with 1L, yet the dialog opened
        // as user 2 still shows user 1's sort.
        RequestContext.get().setCurrUserId(2L);
        AbstractFormView[] view = new AbstractFormView[1];
        ListSortSettingPlugin plugin = open(view);
        assertEquals("number ASC;", text(plugin.getSortSetting()));

        // The test switches back to user 1 so the save writes the key that is read afterwards.
        // Clearing the field of row 0 leaves no sort, and saving an empty list removes the
        // setting.
        RequestContext.get().setCurrUserId(1L);
        view[0].getModel().setValue("field", null, 0);
        assertEquals("", text(plugin.saveSortSetting("s1")));
        assertNull(UserConfigServiceHelper.getSetting(1L, SETTING));
    }

    @Test
    void aDuplicateFieldIsAnError() {
        AbstractFormView[] view = new AbstractFormView[1];
        ListSortSettingPlugin plugin = open(view);
        view[0].getModel().setValue("field", "name", 0);
        view[0].getModel().setValue("field", "name", 1);
        KDBizException error = assertThrows(KDBizException.class, () -> plugin.saveSortSetting("s1"));
        // The message names the field by its caption from ListSettings, and the failed save leaves
        // the dialog marked as changed.
        assertEquals("Name字段排序重复，请删除重复字段。", error.getMessage());
        assertTrue(plugin.dataChanged());
    }
}
