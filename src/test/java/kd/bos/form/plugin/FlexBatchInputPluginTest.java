/*
 * Tests FlexBatchInputPlugin, which opens as bos_flexbatchinput for the flex field "flex" of a
 * sal_order page. It shows one input per flex property, accepts several values for each, and on OK
 * stores every combination as a bos_flex_7 row and returns the new ids. open stores two materials
 * and three flex properties, then passes the flex type, property ids, client metas, parent page id
 * and current value as custom parameters. The last test adds a parent bill whose plug-in shapes
 * the material picker. reset clears the store, metadata caches, flex metadata and views, so a
 * parent view from one test is not found by another.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

class FlexBatchInputPluginTest {
    @AfterEach
    void reset() {
        MemoryStore.clear();
        EntityMetadataCache.clear();
        FlexEntityMetaUtils.clearFlexEntityMeta();
        AbstractFormView.clearViews();
    }

    /** Flex type 7 has a text property f1 (at most 5 chars), a material property f2 and a decimal f3 (5,2). */
    private AbstractFormView open(String currentValue) {
        BasedataEntityType material = new BasedataEntityType("bd_material");
        material.addProperty(new TextProp("number"));
        // f2 takes its values from bd_material, so the material type is registered here and its
        // rows 501 and 502 are stored.
        EntityMetadataCache.register(material);
        for (long id : new long[] {501, 502}) {
            DynamicObject row = new DynamicObject(material);
            row.setPkValue(id);
            MemoryStore.save(row);
        }
        MainEntityType propType = new MainEntityType("bos_flexproperty");
        for (String key : new String[] {"flexfield", "name", "valuetype", "valuesource", "manuallydatatype"}) {
            propType.addProperty(new TextProp(key));
        }
        // f1 and f3 carry a manual data type as JSON: text of length 5, and decimal with precision
        // 5 and scale 2. f2 names bd_material as its source.
        property(propType, 11, "f1", "批号", "3", null, "{\"type\":\"varchar\",\"length\":5}");
        property(propType, 12, "f2", "物料", "1", "bd_material", null);
        property(propType, 13, "f3", "宽度", "3", null, "{\"type\":\"decimal\",\"precision\":5,\"scale\":2}");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_flexbatchinput");
        parameter.setParentFormId("sal_order");
        parameter.setCustomParam("appId", "sal");
        parameter.setCustomParam("flexTypeId", 7);
        parameter.setCustomParam("pageId", "parentpage");
        parameter.setCustomParam("flexEditKey", "flex");
        parameter.setCustomParam("flexEditDisplayName", "辅助属性");
        // Property ids and client metas are in the same order, so the first meta, flex_f1, belongs
        // to property 11 (f1).
        parameter.setCustomParam("flexPropertyIds", Arrays.asList(11L, 12L, 13L));
        // f1 is marked must-input with lock 1 | 2 = 3. The test expects that lock to come out as
        // "new,edit".
        parameter.setCustomParam("flexPropertyMapList", Arrays.asList(clientMeta("flex_f1", true, 1 | 2),
            clientMeta("flex_f2", false, null), clientMeta("flex_f3", false, null)));
        // The parent field's current value as JSON, for example {"f1":"x1","f2":502}. An empty
        // string means no current value.
        parameter.setCustomParam("flexEditValue", currentValue);
        parameter.setCustomParam("flexMainOrgId", "");
        parameter.setCustomParam("flexVersionControlDate", "");
        AbstractFormView view = AbstractFormView.create(parameter, new MainEntityType("bos_flexbatchinput"),
            new FlexBatchInputPlugin());
        view.addControl(new Label("labelap"));
        view.addControl(new Button("btnok"));
        view.open();
        return view;
    }

    /** A stored flex property: id, then flexfield, name, valuetype, valuesource, manuallydatatype. */
    private static void property(MainEntityType type, long id, String... values) {
        DynamicObject row = new DynamicObject(type);
        row.setPkValue(id);
        for (int i = 0; i < values.length; i++) {
            row.set(i + 1, values[i]);
        }
        MemoryStore.save(row);
    }

    private static Map<String, Object> clientMeta(String id, boolean mustInput, Integer lock) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("id", id);
        meta.put("l", lock);
        // The item map is copied into a HashMap because Collections.singletonMap returns an
        // immutable map.
        meta.put("item", new HashMap<>(java.util.Collections.singletonMap("mi", mustInput)));
        return meta;
    }

    /**
     * Returns the stored material rows for the given ids, in order, as a collection that can be
     * set on f2.
     */
    private static DynamicObjectCollection materials(long... ids) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (long id : ids) {
            rows.add(MemoryStore.get("bd_material", id));
        }
        return rows;
    }

    @Test
    void okSavesEveryCombinationAndReturnsTheIds() {
        AbstractFormView view = open("");
        // The label shows the flex display name followed by a batch-entry suffix.
        assertEquals("辅助属性批量录入", ((Label)view.getControl("labelap")).getText());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> fields = (List<Map<String, Object>>)view.getCustomControlMetas().get(0).get("items");
        assertEquals("new,edit", fields.get(0).get("l"));
        assertEquals(true, ((Map<?, ?>)fields.get(0).get("item")).get("mi"));
        assertEquals("bd_material", ((Map<?, ?>)fields.get(1).get("item")).get("baseEntityId"));

        // "a, b；" splits on the comma and the full-width semicolon into a and b. With two
        // materials and the two decimals 1.50 and 22.25, OK makes 2 × 2 × 2 = 8 combinations, and
        // 8 ids come back.
        view.getModel().setValue("f1", "a, b；");
        view.getModel().setValue("f2", materials(501, 502));
        view.getModel().setValue("f3", "1.50;22.25");
        view.click("btnok");

        @SuppressWarnings("unchecked")
        List<Long> ids = (List<Long>)view.getReturnedData();
        assertEquals(8, ids.size());
        assertTrue(view.isClosed());
        Set<String> combinations = new HashSet<>();
        for (Long id : ids) {
            DynamicObject data = MemoryStore.get("bos_flex_7", id);
            // Stored columns are named $$flex__ plus the property key, and f2 is read as its id
            // column.
            combinations.add(data.get("$$flex__f1") + "/" + data.get("$$flex__f2_id") + "/" + data.get("$$flex__f3"));
        }
        assertTrue(combinations.contains("a/501/1.50"));
        assertTrue(combinations.contains("b/502/22.25"));
        assertEquals(8, combinations.size());
    }

    @Test
    void parentsCurrentValueIsShownAndNothingEnteredIsRefused() {
        AbstractFormView view = open("{\"f1\":\"x1\",\"f2\":502}");
        assertEquals("x1", view.getModel().getValue("f1"));
        DynamicObjectCollection chosen = (DynamicObjectCollection)view.getModel().getValue("f2");
        assertEquals(502L, chosen.get(0).getPkValue());

        // " ; " gives no values for f1, and f2 and f3 are empty, so OK throws, the view stays open
        // and nothing is stored.
        view.getModel().setValue("f1", " ; ");
        view.getModel().setValue("f2", new DynamicObjectCollection());
        KDBizException error = assertThrows(KDBizException.class, () -> view.click("btnok"));
        assertEquals("请至少选择一个值。", error.getMessage());
        assertFalse(view.isClosed());
        assertTrue(MemoryStore.query("bos_flex_7").isEmpty());
    }

    @Test
    void valuesBreakingTheManualTypeAreRefused() {
        AbstractFormView view = open("");
        // "toolong" has 7 characters, which is over the length of 5.
        view.getModel().setValue("f1", "toolong");
        assertEquals("批号“toolong”长度不能超过5。",
            assertThrows(KDBizException.class, () -> view.click("btnok")).getMessage());
        // f1 is cleared first so that only the f3 error remains. Decimal(5,2) holds at most
        // 999.99, so 1000.00 is out of range.
        view.getModel().setValue("f1", null);
        view.getModel().setValue("f3", "1000.00");
        assertEquals("宽度“1000.00”不得超出数值范围[-999.99,999.99]。",
            assertThrows(KDBizException.class, () -> view.click("btnok")).getMessage());
    }

    /** The parent bill's plug-in: the material item of its flex field "flex" is limited to numbers like 'S%' of its org. */
    public static class ParentBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
        @Override
        public void registerListener(java.util.EventObject e) {
            ((FlexEdit)getView().getControl("flex")).addBeforeF7SelectListener(this);
        }

        @Override
        public void beforeF7Select(BeforeF7SelectEvent e) {
            if ("f2".equals(e.getProperty().getName())) {
                if (getModel().getValue("useorg") == null) {
                    throw new KDBizException("请先选择使用组织。");
                }
                e.getCustomQFilters().add(new QFilter("number", "like", "S%"));
                e.getFormShowParameter().setCustomParam("useOrgId", getModel().getValue("useorg"));
            }
        }
    }

    @Test
    void theItemPickerOpensWithTheParentsFilterAndParameters() {
        MainEntityType order = new MainEntityType("sal_order");
        order.addProperty(new LongProp("useorg"));
        FormShowParameter parentParameter = new FormShowParameter();
        parentParameter.setFormId("sal_order");
        parentParameter.setPageId("parentpage");
        // The page id "parentpage" matches the pageId custom parameter in open, which is how the
        // batch view's picker reaches this parent and its plug-in.
        AbstractFormView parent = new AbstractFormView(parentParameter, new AbstractFormDataModel(order));
        parent.addControl(new FlexEdit("flex"));
        parent.addPlugin(new ParentBillPlugin());
        parent.open();
        AbstractFormView view = open("");

        MulBasedataEdit material = view.getControl("f2");
        // The parent plug-in's exception comes straight out of openF7, and no picker opens.
        assertEquals("请先选择使用组织。", assertThrows(KDException.class, material::openF7).getMessage());

        // Once useorg is set, the picker opens on bd_material with the parent's filter and use org
        // 100.
        parent.getModel().setValue("useorg", 100L);
        ((MulBasedataEdit)view.getControl("f2")).openF7();
        ListShowParameter picker = (ListShowParameter)view.getShownForms().get(0);
        assertEquals("bd_material", picker.getBillFormId());
        assertEquals("[number like 'S%']", picker.getListFilterParameter().getQFilters().toString());
        assertEquals(100L, picker.getUseOrgId());
    }
}
