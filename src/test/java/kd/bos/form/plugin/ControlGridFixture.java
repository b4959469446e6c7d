/*
 * Builds the metadata that tests of the field-control editors need: the bos_entityobject reference
 * type with stored form rows, sal_order layouts registered in MetadataDao, text field items for
 * those layouts, and the pair of field-control entries added to an editor's type. A layout is
 * registered under its number, so lookups by number find it. Both entries get columns from the
 * same key lists, and the display entry's names carry a "_d" suffix.
 */
package kd.bos.form.plugin;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

/** Layouts of sal_order and the field-control grids (display and store entries) of the editors that change them. */
public final class ControlGridFixture {
    /**
     * Each flag becomes a boolean column in both entries, named with "_d" in the display entry.
     */
    private static final String[] FLAGS = {"vinit", "vnew", "vedit", "vview", "vsubmit", "vaudit", "enabled", "editenabled",
        "submitenabled", "auditenabled", "mustinput"};

    private ControlGridFixture() {
    }

    /** The form reference type bos_entityobject, with sal_order and the other forms named stored. */
    public static RefEntityType forms(String... others) {
        RefEntityType forms = new RefEntityType("bos_entityobject");
        forms.addProperty(new TextProp("number"));
        // ArrayUtils.insert puts sal_order first. For example, forms("gl_voucher") stores
        // sal_order and then gl_voucher, each with its number as pk.
        for (String number : org.apache.commons.lang3.ArrayUtils.insert(0, others, "sal_order")) {
            DynamicObject form = new DynamicObject(forms);
            form.setPkValue(number);
            form.set("number", number);
            MemoryStore.save(form);
        }
        return forms;
    }

    /** Registers a layout of sal_order. */
    public static void layout(String id, String number, boolean mobile, FieldAp... items) {
        layout("sal_order", id, number, mobile, items);
    }

    /**
     * The layout is registered under its number, which also becomes its key and name. The id is
     * kept only on the metadata.
     */
    public static void layout(String formId, String id, String number, boolean mobile, FieldAp... items) {
        FormMetadata layout = new FormMetadata();
        layout.setId(id);
        layout.setKey(number);
        layout.setName(new LocaleString(number));
        layout.setBizFormId(formId);
        layout.setMobile(mobile);
        layout.getItems().addAll(java.util.Arrays.asList(items));
        MetadataDao.register(number, MetaCategory.Form, layout);
    }

    /**
     * The field and its FieldAp share the key. visible and lock are passed through as given,
     * mustInput and defValueType go on the TextField.
     */
    public static FieldAp field(String key, String visible, String lock, boolean mustInput, int defValueType) {
        TextField field = new TextField();
        field.setKey(key);
        field.setMustInput(mustInput);
        field.setDefValueType(defValueType);
        FieldAp ap = new FieldAp();
        ap.setKey(key);
        ap.setVisible(visible);
        ap.setLock(lock);
        ap.setField(field);
        return ap;
    }

    /** Adds the entries <prefix>fieldcontrolentry_d (columns ending "_d") and <prefix>fieldcontrolentry. */
    public static void addGrid(MainEntityType type, String prefix) {
        EntryType display = new EntryType(prefix + "fieldcontrolentry_d");
        EntryType store = new EntryType(prefix + "fieldcontrolentry");
        for (String key : new String[] {"fieldkey", "entityfieldkey", "defaultvalue", "fieldname", "defaultfuncparam"}) {
            // With prefix "x", the key fieldkey gives xfieldkey_d in the display entry and
            // xfieldkey in the store entry.
            display.addProperty(new TextProp(prefix + key + "_d"));
            store.addProperty(new TextProp(prefix + key));
        }
        // sysmustinput exists only in the display entry and has no store column.
        display.addProperty(new BooleanProp(prefix + "sysmustinput_d"));
        for (String key : FLAGS) {
            display.addProperty(new BooleanProp(prefix + key + "_d"));
            store.addProperty(new BooleanProp(prefix + key));
        }
        // Each entry property takes its entry type's name, so the entries are found as prefix +
        // "fieldcontrolentry_d" and prefix + "fieldcontrolentry".
        type.addProperty(new EntryProp(display.getName(), display));
        type.addProperty(new EntryProp(store.getName(), store));
    }
}
