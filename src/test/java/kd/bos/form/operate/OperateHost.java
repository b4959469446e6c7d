/*
 * Test helpers that build a registered bill entity, save bills into the in-memory store, open
 * list, bill and report views on them, and declare operations on forms for the operation tests to
 * invoke. Each helper writes to shared static state: the memory store, the entity and form
 * metadata caches, the mutex helper, the open views, the request context, the permission service
 * and the thread cache. A test sets up through these helpers and must call reset afterwards, or
 * the next test sees its bills, types and declared operations.
 */
package kd.bos.form.operate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.permission.api.PermissionServiceImpl;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;

/** The host's side for operation tests: a bill entity, bills in the store, a list or bill view, declared operations. */
public final class OperateHost {
    /**
     * Used both as the entity name and as the form id of the bill, so operations declared on this
     * id run on bill views of this entity.
     */
    public static final String BILL = "test_bill";
    public static final String LIST_FORM = "bos_list";
    public static final String REPORT = "test_report";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private OperateHost() {
    }

    /** Bill entity "test_bill" (billno, billstatus, name), registered. */
    public static BillEntityType billType() {
        BillEntityType type = new BillEntityType(BILL);
        type.addProperty(new TextProp("billno"));
        type.addProperty(new TextProp("billstatus"));
        type.addProperty(new TextProp("name"));
        // Marks "billstatus" as the field that holds the bill's status.
        type.setBillStatus("billstatus");
        // Registration lets later code find the type by the name "test_bill" until reset clears
        // the cache.
        EntityMetadataCache.register(type);
        return type;
    }

    /**
     * Saves a bill with the given key, number and name and returns what the store's save returns;
     * for example store(type, 7L, "B-7", "stored") puts bill 7 in the store.
     */
    public static DynamicObject store(BillEntityType type, long id, String billNo, String name) {
        DynamicObject bill = new DynamicObject(type);
        bill.setPkValue(id);
        bill.set("billno", billNo);
        bill.set("name", name);
        // Every bill saved here starts in status "A".
        bill.set("billstatus", "A");
        return MemoryStore.save(bill);
    }

    public static ListView listView(BillEntityType type) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(LIST_FORM);
        // The list is tied to the bill by the entity name, so a list row opens a "test_bill" form.
        parameter.setBillFormId(type.getName());
        return new ListView(parameter, type);
    }

    /** The user ticks the rows of the keys given and focuses the row of focusPk (null: none). */
    public static void select(ListView view, Long focusPk, Long... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ListSelectedRow focus = null;
        for (Long pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            // The bill number is built from the key, so key 7 gets "NO-7".
            row.setBillNo("NO-" + pk);
            rows.add(row);
            // A null focusPk matches no row, so focus stays null; if a key is given twice, its
            // last row becomes the focus.
            if (pk.equals(focusPk)) {
                focus = row;
            }
        }
        ((BillList)view.getControl("billlistap")).select(rows, focus);
    }

    public static BillView billView(BillEntityType type, Object pk, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(type.getName());
        parameter.setPkId(pk);
        parameter.setStatus(status);
        // The bill status comes from the operation status by enum name, so EDIT gives
        // BillOperationStatus.EDIT; a status with no constant of that name makes valueOf throw
        // IllegalArgumentException.
        parameter.setBillStatus(BillOperationStatus.valueOf(status.name()));
        BillView view = new BillView(parameter, new BillModel(type));
        view.open();
        return view;
    }

    /** Report "test_report" (caption "Sales") whose list "reportlistap" holds the column "item" ("Item") and the rows given. */
    public static ReportView reportView(Object... rows) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(REPORT);
        FormConfig config = new FormConfig();
        config.setCaption(new LocaleString("Sales"));
        parameter.setFormConfig(config);
        ReportView view = new ReportView(parameter,
                new AbstractFormDataModel(new MainEntityType(REPORT)));
        AbstractReportListModel model = new AbstractReportListModel();
        // The given rows are appended in order to the report model's rows.
        model.getRows().addAll(Arrays.asList(rows));
        ReportColumn item = new ReportColumn();
        item.setFieldKey("item");
        item.setCaption(new LocaleString("Item"));
        model.getColumns().add(item);
        // The model is attached to the "reportlistap" control that addControl returns.
        view.addControl(new ReportList("reportlistap")).setReportModel(model);
        return view;
    }

    /** Declares operation key (of a type, with parameters) on a form, run by the class given. */
    public static Map<String, Object> declare(String formId, Class<?> operation, String key, Map<String, Object> parameter) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", key);
        // Key, type and name all get the same string, so the operation is declared with the type
        // named by its own key.
        meta.put("type", key);
        meta.put("name", key);
        // A null parameter becomes an empty map, so the declared operation always has a parameter
        // map.
        meta.put("parameter", parameter == null ? new HashMap<>() : parameter);
        FormMetadataCache.putOperation(formId, operation, meta);
        return meta;
    }

    /**
     * Builds a map from alternating keys and values; for example params("entryId", "entryentity")
     * gives {entryId=entryentity}.
     */
    public static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            // An odd count of arguments throws ArrayIndexOutOfBoundsException, a key that is not a
            // String throws ClassCastException, and a repeated key keeps its last value.
            map.put((String)keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    public static void reset() {
        // Clears every static store the helpers above write to, so the next test starts with no
        // bills, types, declared operations, locks or open views.
        MemoryStore.clear();
        EntityMetadataCache.clear();
        FormMetadataCache.clear();
        MutexHelper.clear();
        AbstractFormView.clearViews();
        RequestContext.reset();
        PermissionServiceImpl.clear();
        // Only the thread cache entry "report:type" is removed, not the whole cache.
        ThreadCache.remove("report:type");
    }
}
