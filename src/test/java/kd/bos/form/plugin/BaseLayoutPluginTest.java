/*
 * Tests BaseLayoutPlugin, which fills the layoutlist entry with the other layouts of a base entity
 * and returns the chosen one when OK is clicked. The constructor stores five bos_formmeta rows
 * that all point at base data field "10". open shows bos_baselayout with context BaseEntityId 10
 * plus itemId and propertyName, and the plugin echoes the last two back in its result. The store
 * is cleared after each test.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;

class BaseLayoutPluginTest {
    /**
     * JUnit builds a new instance for each test by default, so the constructor reseeds the store
     * before every test, and the AfterEach clears it.
     */
    private final MainEntityType formMeta = new MainEntityType("bos_formmeta");

    BaseLayoutPluginTest() {
        for (String field : new String[] {"name", "number", "basedatafield", "modeltype", "type"}) {
            formMeta.addProperty(new TextProp(field));
        }
        // Of these five rows, only 11 and 12 are expected in the list. The print layout 13, the
        // type "2" row 14 and the entity's own row 10 must not appear, which is why the count is
        // 2.
        meta(11L, "Customer layout A", "cust_a", "BaseFormModel", "0");
        meta(12L, "Customer layout B", "cust_b", "BaseFormModel", "0");
        meta(13L, "Customer print", "cust_p", "PrintModel", "0");
        meta(14L, "Customer extension", "cust_x", "BaseFormModel", "2");
        meta(10L, "Customer itself", "cust", "BaseFormModel", "0");
    }

    private void meta(long id, String name, String number, String modelType, String type) {
        DynamicObject meta = new DynamicObject(formMeta);
        meta.set("id", id);
        meta.set("name", name);
        meta.set("number", number);
        // Every row points at "10", the same value as BaseEntityId in the context built in open.
        meta.set("basedatafield", "10");
        meta.set("modeltype", modelType);
        meta.set("type", type);
        MemoryStore.save(meta);
    }

    @AfterEach
    void reset() {
        MemoryStore.clear();
    }

    private static AbstractFormView open() {
        EntryType rows = new EntryType("layoutlist");
        rows.addProperty(new TextProp("fieldnumber"));
        rows.addProperty(new LongProp("fieldfid"));
        rows.addProperty(new TextProp("layoutname"));
        MainEntityType type = new MainEntityType("bos_baselayout");
        type.addProperty(new EntryProp("layoutlist", rows));
        FormShowParameter parameter = new FormShowParameter();
        Map<String, Object> context = new HashMap<>();
        // The plugin receives the base entity id inside a context map, not as a top-level
        // parameter.
        context.put("BaseEntityId", "10");
        parameter.setCustomParam("context", context);
        parameter.setCustomParam("itemId", "item1");
        parameter.setCustomParam("propertyName", "layout");
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        view.addControl(new Button("btnok"));
        view.addControl(new Button("btncancel"));
        view.addPlugin(new BaseLayoutPlugin());
        view.open();
        return view;
    }

    @Test
    void listsTheOtherFormLayoutsOfTheBaseEntityAndReturnsTheChosenOne() {
        AbstractFormView view = open();
        assertEquals(2, view.getModel().getEntryRowCount("layoutlist"));
        assertEquals("cust_b", view.getModel().getValue("fieldnumber", 1));
        ((EntryGrid)view.getControl("layoutlist")).selectRows(1);
        view.click("btnok");
        Map<?, ?> row = (Map<?, ?>)view.getReturnedData();
        assertEquals("cust_b", row.get("value"));
        assertEquals("Customer layout B", row.get("name"));
        assertEquals(12L, row.get("id"));
        assertEquals("item1", row.get("itemId"));
        assertEquals("layout", row.get("propertyName"));
        assertTrue(view.isClosed());
    }

    @Test
    void okWithoutASelectedRowClosesWithoutData() {
        AbstractFormView view = open();
        // With no row selected, OK closes the view without returning data.
        view.click("btnok");
        assertFalse(view.isReturned());
        assertTrue(view.isClosed());
    }
}
