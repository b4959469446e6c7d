/*
 * Tests the FlexPropertyEdit plugin on a bos_flexproperty form that open() builds in memory.
 * open() first registers a material entity, its field metadata and a stored source record. It then
 * builds the flex property type with text, combo, integer and decimal properties, copies the given
 * values into a new record, declares the save and submit operations and opens the view with the
 * plugin attached. The first test covers the display-style JSON held in disprops and the
 * filter-condition dialog. The second covers the checks that manual decimal settings must pass
 * before they are saved. Every registration goes into static stores, so reset() empties them after
 * each test.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextField;

class FlexPropertyEditTest {
    /**
     * Runs after each test, because open() registers into all of these static stores; without
     * this, the next test would see the previous test's entity, metadata and views.
     */
    @AfterEach
    void reset() {
        MemoryStore.clear();
        EntityMetadataCache.clear();
        MetadataDao.clear();
        AbstractFormView.clearViews();
        kd.bos.form.FormMetadataCache.clear();
    }

    /** Opens a stored flex property whose value source is the material entity (number, name, remark fields). */
    private AbstractFormView open(Map<String, Object> values) {
        BasedataEntityType material = new BasedataEntityType("bd_material");
        material.addProperty(new TextProp("number"));
        EntityMetadataCache.register(material);
        EntityMetadata meta = new EntityMetadata();
        meta.setId("mat01");
        meta.getItems().add(field(new TextField(), "number", "编码"));
        meta.getItems().add(field(new MuliLangTextField(), "name", "名称"));
        meta.getItems().add(field(new TextField(), "remark", "备注"));
        MetadataDao.register("bd_material", MetaCategory.Entity, meta);
        DynamicObject source = new DynamicObject(material);
        source.setPkValue("bd_material");
        source.set("number", "bd_material");
        MemoryStore.save(source);

        MainEntityType type = new BasedataEntityType("bos_flexproperty");
        type.addProperty(new BasedataProp("valuesource", material));
        for (String key : new String[] {"disprops", "manuallydatatype", "filtercondition", "filterdesc",
            "filtercondition_tag", "orgfunc", "assistanttype"}) {
            type.addProperty(new TextProp(key));
        }
        for (String key : new String[] {"valuetype", "manuallyvaltype", "cusdisplayproperty"}) {
            type.addProperty(new ComboProp(key));
        }
        // Builds seven display choices whose values are the 1-based index as text; for example, i
        // = 0 gives value "1" with the first caption and i = 6 gives value "7".
        ComboProp display = type.addProperty(new ComboProp("displayproperty"));
        String[] captions = {"编码", "名称", "编码+名称", "长编码", "全称", "长编码+全称", "机构编码"};
        for (int i = 0; i < captions.length; i++) {
            display.getComboItems().add(new ValueMapItem(null, String.valueOf(i + 1), new LocaleString(captions[i])));
        }
        for (String key : new String[] {"datamaxlen", "precision", "scale"}) {
            type.addProperty(new IntegerProp(key));
        }
        type.addProperty(new DecimalProp("maxvalue"));
        type.addProperty(new DecimalProp("minvalue"));
        DynamicObject data = new DynamicObject(type);
        // Copies each map entry onto the record; manual(null) stores a null manuallydatatype this
        // way.
        values.forEach(data::set);
        AbstractFormDataModel model = new AbstractFormDataModel(type);
        model.createNewData(data);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_flexproperty");
        AbstractFormView view = new AbstractFormView(parameter, model);
        FormOps.declare("bos_flexproperty", "save", "submit");
        view.addPlugin(new FlexPropertyEdit());
        view.open();
        return view;
    }

    /**
     * Sets the key and caption and returns the same item, so it can be passed straight to
     * getItems().add().
     */
    private static <T extends kd.bos.metadata.entity.EntityItem<?>> T field(T item, String key, String name) {
        item.setKey(key);
        item.setName(new LocaleString(name));
        return item;
    }

    /**
     * Builds the values shared by both tests: valuetype "3" together with the given
     * manuallydatatype string, which may be null.
     */
    private Map<String, Object> manual(String dataType) {
        Map<String, Object> values = new HashMap<>();
        values.put("valuetype", "3");
        values.put("manuallydatatype", dataType);
        return values;
    }

    @Test
    void storedStylesAreSplitForEditingAndJoinedOnSave() {
        Map<String, Object> values = manual(null);
        // Replaces the "3" from manual() with "1" so a value source is used; disprops starts with
        // display style 3 and custom field remark.
        values.put("valuetype", "1");
        values.put("disprops", "{\"displayProperty\":\"3\",\"cusDisplayProperty\":\"remark\"}");
        AbstractFormView view = open(values);
        view.getModel().setValue("valuesource", "bd_material");
        // the custom list offers the source's top-level text fields that no built-in choice names
        ComboEdit cus = view.getControl("cusdisplayproperty");
        assertEquals("remark", cus.getComboItems().get(0).getValue());
        assertEquals(1, cus.getComboItems().size());
        // Changing the built-in style to "1" and saving must rebuild disprops as JSON with
        // displayProperty "1" and cusDisplayProperty "remark".
        view.getModel().setValue("displayproperty", "1");
        view.getModel().setValue("cusdisplayproperty", "remark");
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals("{\"displayProperty\":\"1\",\"cusDisplayProperty\":\"remark\"}", view.getModel().getValue("disprops"));

        // the condition dialog opens for the chosen source and its text and structure are kept
        view.click("filterdesc");
        // The dialog opened by clicking filterdesc must receive the chosen source entity as
        // baseformid.
        FormShowParameter shown = view.getLastShownForm();
        assertEquals("bd_material", shown.getCustomParam("baseformid"));
        Map<String, String> back = new HashMap<>();
        back.put("display", "编码 等于 A");
        back.put("value", "{}");
        // Closes the dialog with a display text and a value; the display text lands in
        // filtercondition and the value in filtercondition_tag.
        view.fireClosedCallBack(shown.getCloseCallBack(), back);
        assertEquals("编码 等于 A", view.getModel().getValue("filtercondition"));
        assertEquals("{}", view.getModel().getValue("filtercondition_tag"));
    }

    @Test
    void manualDecimalIsSavedAfterItsChecks() {
        // Precision 5 with scale 5 must fail the first check because scale has to be smaller than
        // precision; manuallyvaltype is expected to read "2" for this decimal definition.
        String stored = "{\"type\":\"decimal\",\"precision\":5,\"scale\":5}";
        AbstractFormView view = open(manual(stored));
        assertEquals("2", view.getModel().getValue("manuallyvaltype"));
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("小数精度应小于整体精度。", view.getLastNotice("error"));

        // Scale 2 passes the first check, but a minimum of 11 above a maximum of 10 fails the next
        // one. After the failed submit, the stored JSON must be unchanged.
        view.getModel().setValue("scale", 2);
        view.getModel().setValue("maxvalue", new BigDecimal("10"));
        view.getModel().setValue("minvalue", new BigDecimal("11"));
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("最小值应小于等于最大值。", view.getLastNotice("error"));
        assertEquals(stored, view.getModel().getValue("manuallydatatype"));

        // A minimum of -5 passes, so save succeeds and the rewritten JSON carries scale 2 and min
        // -5.
        view.getModel().setValue("minvalue", new BigDecimal("-5"));
        assertTrue(view.invokeOperation("save").isSuccess());
        Map<?, ?> saved = SerializationUtils.fromJsonString((String)view.getModel().getValue("manuallydatatype"), HashMap.class);
        assertEquals(2, saved.get("scale"));
        assertEquals(-5, ((Number)saved.get("min")).intValue());

        // A precision of 0 is refused with the prompt to enter a precision, so zero is handled
        // like a missing value.
        view.getModel().setValue("precision", 0);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("请录入整体精度。", view.getLastNotice("error"));
    }
}
