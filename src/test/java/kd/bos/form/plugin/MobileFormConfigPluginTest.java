/*
 * Tests the MobileFormConfigPlugin on a bos_mobileform form. open() registers pur_order metadata
 * that has a head field billno and an entry lines. That entry holds material, note and a sub-entry
 * serials. open() also stores a bos_entityobject record keyed pur_order, so billtype can refer to
 * it, then builds the form type with one entry row per listed field. rows() renders each row as
 * key:type and adds @location for rows that are not head fields. The tests cover filling the rows
 * from a bill type, refreshing after a deletion, adding a field through the picker, and the checks
 * that run before preview.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.ComboEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextField;

class MobileFormConfigPluginTest {
    @AfterEach
    void reset() {
        MetadataDao.clear();
        MemoryStore.clear();
    }

    /**
     * Sets the key and caption and returns the same item, so the metadata tree can be built in
     * nested add() calls.
     */
    private static <T extends EntityItem<?>> T item(T item, String key, String name) {
        item.setKey(key);
        item.setName(new LocaleString(name));
        return item;
    }

    private AbstractFormView open() {
        EntityMetadata metadata = new EntityMetadata();
        metadata.setId("meta_pur_order");
        MainEntity root = item(new MainEntity(), "pur_order", "Order");
        root.getItems().add(item(new TextField(), "billno", "Bill No"));
        EntryEntity lines = item(new EntryEntity(), "lines", "Lines");
        lines.getItems().add(item(new TextField(), "material", "Material"));
        lines.getItems().add(item(new MuliLangTextField(), "note", "Note"));
        lines.getItems().add(item(new SubEntryEntity(), "serials", "Serials"));
        root.getItems().add(lines);
        metadata.getItems().add(root);
        MetadataDao.register("pur_order", MetaCategory.Entity, metadata);

        BasedataEntityType entityObject = new BasedataEntityType("bos_entityobject");
        DynamicObject order = new DynamicObject(entityObject);
        // The primary key matches the metadata id registered above, so setting billtype to
        // "pur_order" finds this record.
        order.setPkValue("pur_order");
        MemoryStore.save(order);

        MainEntityType type = new MainEntityType("bos_mobileform");
        type.addProperty(new BasedataProp("billtype", entityObject));
        type.addProperty(new TextProp("billtype_id"));
        type.addProperty(new TextProp("status"));
        type.addProperty(new ComboProp("entrymarkid"));
        EntryType entry = new EntryType("entryentity");
        for (String key : new String[] {"fieldkey", "fieldname", "fieldtype", "entrylocation", "fieldpercent"}) {
            entry.addProperty(new TextProp(key));
        }
        entry.addProperty(new BooleanProp("isheadfield"));
        type.addProperty(new EntryProp("entryentity", entry));
        AbstractFormView view = new AbstractFormView(new FormShowParameter(), new AbstractFormDataModel(type));
        view.addControl(new Button("fieldkey"));
        view.addControl(new Toolbar("tbmain"));
        view.addControl(new Toolbar("billtyperefesh"));
        view.addPlugin(new MobileFormConfigPlugin());
        view.open();
        return view;
    }

    private static String rows(IDataModel model) {
        StringBuilder rows = new StringBuilder();
        model.getEntryEntity("entryentity").forEach(r -> rows.append(r.getString("fieldkey")).append(':')
                .append(r.getString("fieldtype")).append(r.getBoolean("isheadfield") ? "" : "@" + r.getString("entrylocation")).append(','));
        return rows.toString();
    }

    @Test
    void aBillTypeListsItsHeadAndEntryFields() {
        AbstractFormView view = open();
        view.getModel().setValue("billtype", "pur_order");
        // Choosing the bill type fills the head field, then the two plain fields of lines; the
        // sub-entry serials gets no row.
        assertEquals("billno:TextField,material:TextField@lines,note:MuliLangTextField@lines,", rows(view.getModel()));
        // fontsize is disabled on row 0, the head field, while row 1 has no enable state set.
        assertEquals(Boolean.FALSE, view.getEnable("fontsize", 0));
        assertNull(view.getEnable("fontsize", 1));
        // lines is selected as entrymarkid and is the only combo item offered.
        assertEquals("lines", view.getModel().getValue("entrymarkid"));
        assertEquals(1, ((ComboEdit)view.getControl("entrymarkid")).getComboItems().size());

        // Deletes the material row; refreshing the bill type brings the entry back to three rows.
        view.getModel().deleteEntryRow("entryentity", 1);
        ((Toolbar)view.getControl("billtyperefesh")).itemClick("billtyperefesh", null);
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void thePickerOffersTheFieldsLeftAndItsChoiceIsAdded() {
        AbstractFormView view = open();
        view.getModel().setValue("billtype", "pur_order");
        // Removes the note row, so the picker must offer exactly one field, note.
        view.getModel().deleteEntryRow("entryentity", 2);
        view.click("fieldkey");
        FormShowParameter picker = view.getLastShownForm();
        assertEquals("ide_addprop", picker.getFormId());
        List<?> fields = picker.getCustomParam("fields");
        assertEquals(1, fields.size());
        Map<?, ?> note = (Map<?, ?>)fields.get(0);
        assertEquals("note", note.get("fieldkey"));

        // A blank row is created before the callback, yet the result still has three rows, ending
        // with note in lines.
        view.getModel().createNewEntryRow("entryentity");
        view.fireClosedCallBack(picker.getCloseCallBack(), new HashMap<>(note));
        assertEquals("billno:TextField,material:TextField@lines,note:MuliLangTextField@lines,", rows(view.getModel()));
    }

    @Test
    void previewNeedsASavedAuditedBill() {
        AbstractFormView view = open();
        ((Toolbar)view.getControl("tbmain")).itemClick("preview", null);
        // Preview is refused while the record has no primary key, and next while status is not
        // "C". Once both hold, bos_mobilepreview opens with the key as mobileConfigId and the
        // client parameter preview set to "true".
        assertEquals("单据未保存，无法预览。", view.getLastNotice("error"));
        view.getModel().getDataEntity().setPkValue(1001L);
        ((Toolbar)view.getControl("tbmain")).itemClick("preview", null);
        assertEquals("单据未审核，无法预览。", view.getLastNotice("error"));
        view.getModel().setValue("status", "C");
        ((Toolbar)view.getControl("tbmain")).itemClick("preview", null);
        FormShowParameter preview = view.getLastShownForm();
        assertEquals("bos_mobilepreview", preview.getFormId());
        assertEquals(1001L, (Long)preview.getCustomParam("mobileConfigId"));
        assertEquals("true", preview.getClientParam("preview"));
    }
}
