/*
 * Builds the test form test_entryform and declares operations on it for the entry operation tests.
 * type defines the entity. open and fill create a view and add one entry row per given name, with
 * qty set to the name's index. declare registers an operation in FormMetadataCache whose entryId
 * defaults to entryentity, and state and names read back the entry's client state and row names.
 * Tests call open, or fill for a view of their own, then declare, then adjust the entry state
 * before invoking.
 */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.EntryState;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;

/** A form with a header field "billno" and an entry "entryentity" (name, qty), and its entry operations. */
public final class EntryForms {
    /**
     * Form id shared by the entity, the show parameter and every declared operation.
     */
    public static final String FORM = "test_entryform";

    private EntryForms() {
    }

    public static MainEntityType type() {
        MainEntityType type = new MainEntityType(FORM);
        type.addProperty(new TextProp("billno"));
        EntryType entry = new EntryType("entryentity");
        entry.addProperty(new TextProp("name"));
        // Among the entry fields only qty is marked multi-fillable, which the batch-fill tests
        // rely on; name is not.
        IntegerProp qty = entry.addProperty(new IntegerProp("qty"));
        qty.setMultiFillable(true);
        qty.caption("Qty");
        type.addProperty(new EntryProp("entryentity", entry));
        return type;
    }

    public static AbstractFormView open(String... names) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        // Each call builds a new entity type, so views share no metadata objects.
        return fill(new AbstractFormView(parameter, new AbstractFormDataModel(type())), names);
    }

    public static AbstractFormView fill(AbstractFormView view, String... names) {
        // Opens the view first, then appends the rows; for the names a and b the rows get qty 0
        // and 1.
        view.open();
        IDataModel model = view.getModel();
        for (int i = 0; i < names.length; i++) {
            int row = model.createNewEntryRow("entryentity");
            model.setValue("name", names[i], row);
            model.setValue("qty", i, row);
        }
        return view;
    }

    /** Declares an operation of the form, as its metadata does; the parameter names the entry. */
    public static void declare(String key, Class<?> operationClass, Object... parameter) {
        Map<String, Object> opMeta = new HashMap<>();
        opMeta.put("key", key);
        // The operation key is also used as its type and its name.
        opMeta.put("type", key);
        opMeta.put("name", key);
        Map<String, Object> params = new HashMap<>();
        // entryId is put before the caller's pairs, so a caller can override it, for example with
        // an empty string to test a missing binding.
        params.put("entryId", "entryentity");
        // Pairs are read two at a time; an odd count throws ArrayIndexOutOfBoundsException, and a
        // key that is not a String throws ClassCastException.
        for (int i = 0; i < parameter.length; i += 2) {
            params.put((String)parameter[i], parameter[i + 1]);
        }
        opMeta.put("parameter", params);
        FormMetadataCache.putOperation(FORM, operationClass, opMeta);
    }

    public static EntryState state(AbstractFormView view) {
        return view.getClientProxy().getEntryState("entryentity");
    }

    public static String names(AbstractFormView view) {
        StringBuilder names = new StringBuilder();
        // Puts a comma after every name, so two rows give "a,b," and an empty entry gives an empty
        // string.
        view.getModel().getEntryEntity("entryentity").forEach(row -> names.append(row.getString("name")).append(','));
        return names.toString();
    }
}
