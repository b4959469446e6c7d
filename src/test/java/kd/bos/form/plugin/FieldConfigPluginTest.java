/*
 * Tests FieldConfigPlugin on the ide_fieldconfig form. The plugin reads a group tree and a map
 * from group id to fields, both as JSON custom parameters, and shows the fields of one group in
 * entryentity with a hide flag. On confirm it saves changed settings for user 1 under SETTING and
 * returns them. open also registers a moveentryup operation bound to entryentity, so rows can be
 * reordered through invokeOperation. reset clears the operation cache and the saved setting after
 * each test.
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

import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

class FieldConfigPluginTest {
    /**
     * The user setting key read and cleared for user 1. It starts with the entity form id
     * bd_material passed in open.
     */
    private static final String SETTING = "bd_material.layout.fieldConfig";

    @AfterEach
    void reset() {
        FormMetadataCache.clear();
        UserConfigServiceHelper.clearSetting(1L, SETTING);
    }

    private AbstractFormView open() {
        MainEntityType type = new MainEntityType("ide_fieldconfig");
        EntryType entry = new EntryType("entryentity");
        entry.addProperty(new TextProp("fieldkey"));
        entry.addProperty(new TextProp("fieldname"));
        entry.addProperty(new BooleanProp("ishide"));
        type.addProperty(new EntryProp("entryentity", entry));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_fieldconfig");
        parameter.setCustomParam("entityFormId", "bd_material");
        // The tree has a root with the groups g1 "Basic" and g2 "Stock".
        parameter.setCustomParam("treeview", "{\"id\":\"root\",\"text\":\"All\",\"children\":["
                + "{\"id\":\"g1\",\"parentid\":\"root\",\"text\":\"Basic\"},{\"id\":\"g2\",\"parentid\":\"root\",\"text\":\"Stock\"}]}");
        // g1 holds number and name, both visible. g2 holds qty, which is hidden.
        parameter.setCustomParam("fieldConfigMap", "{\"g1\":[{\"fieldKey\":\"number\",\"fieldName\":\"Number\",\"hide\":false},"
                + "{\"fieldKey\":\"name\",\"fieldName\":\"Name\",\"hide\":false}],"
                + "\"g2\":[{\"fieldKey\":\"qty\",\"fieldName\":\"Qty\",\"hide\":true}]}");
        Map<String, Object> opMeta = new HashMap<>();
        opMeta.put("key", "moveentryup");
        opMeta.put("type", "moveentryup");
        // The operation parameter names the entry that moveentryup reorders.
        opMeta.put("parameter", "{\"entryId\":\"entryentity\"}");
        FormMetadataCache.putOperation("ide_fieldconfig", MoveEntryUp.class, opMeta);
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        view.addControl(new Button("btnconfirm"));
        view.addControl(new TreeView("treeviewap"));
        view.addControl(new Search("searchap"));
        view.addPlugin(new FieldConfigPlugin());
        view.open();
        return view;
    }

    /**
     * Each row becomes its key followed by "-" if hidden or "+" if shown, so g1 at the start reads
     * "number+name+".
     */
    private static String keys(AbstractFormView view) {
        StringBuilder keys = new StringBuilder();
        view.getModel().getEntryEntity("entryentity").forEach(r -> keys.append(r.getString("fieldkey")).append(r.getBoolean("ishide") ? "-" : "+"));
        return keys.toString();
    }

    @Test
    void hidingAndMovingAFieldIsSavedAndReturnedOnConfirm() {
        AbstractFormView view = open();
        // On opening, g1's fields are shown and the advcontoolbarap toolbar is visible.
        assertEquals("number+name+", keys(view));
        assertEquals(Boolean.TRUE, view.getVisible("advcontoolbarap"));
        // Row 1 (name) is hidden, then selected and moved up, which gives "name-number+".
        view.getModel().setValue("ishide", true, 1);
        view.getClientProxy().getEntryState("entryentity").setSelectedRows(new int[] {1});
        view.invokeOperation("moveentryup");
        assertEquals("name-number+", keys(view));

        view.click("btnconfirm");
        // The returned map holds fieldConfig. g1 follows the grid's new order with name first and
        // hidden, and g2 keeps its one field.
        Map<?, ?> config = (Map<?, ?>)((Map<?, ?>)view.getReturnedData()).get("fieldConfig");
        List<?> g1 = (List<?>)config.get("g1");
        assertEquals("name", ((Map<?, ?>)g1.get(0)).get("fieldKey"));
        assertEquals(true, ((Map<?, ?>)g1.get(0)).get("hide"));
        assertEquals(1, ((List<?>)config.get("g2")).size());
        String saved = UserConfigServiceHelper.getSetting(1L, SETTING);
        // The saved setting is JSON that includes the moved field's key.
        assertTrue(saved.contains("\"fieldKey\":\"name\""), saved);
        assertTrue(view.isClosed());
    }

    @Test
    void confirmWithoutAChangeSavesNothing() {
        AbstractFormView view = open();
        view.click("btnconfirm");
        // When nothing changed, confirm saves no setting and returns nothing, but still closes.
        assertNull(UserConfigServiceHelper.getSetting(1L, SETTING));
        assertFalse(view.isReturned());
        assertTrue(view.isClosed());
    }

    @Test
    void searchFocusesTheMatchingGroupAndShowsItsFields() {
        AbstractFormView view = open();
        ((Search)view.getControl("searchap")).enter("Sto");
        assertEquals("g2", ((TreeView)view.getControl("treeviewap")).getTreeState().getFocusNodeId());
        assertEquals("qty-", keys(view));
        ((Search)view.getControl("searchap")).enter("nothing");
        // A search with no match leaves a tip notice.
        assertEquals("已完成搜索，没有找到搜索项。", view.getLastNotice("tip"));
    }
}
