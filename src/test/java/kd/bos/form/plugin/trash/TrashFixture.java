/*
 * Provides shared setup for the recycle-bin tests. register defines the demo bill (a number plus
 * an entry of integer quantities) and the trash entity. trash saves a bill and deletes it through
 * DataTrashService to obtain a trash-row id. billList and trashList open list views on the bills
 * and on the trash. Everything touched here is static (memory store, metadata and form caches,
 * deletion parameters, open views), so tests call register first and reset afterwards.
 */
package kd.bos.form.plugin.trash;

import java.util.Collections;
import java.util.Date;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormMetadataCache;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.trash.DataTrashService;

/** A demo bill entity, its bills moved to the recycle bin, and the recycle-bin list opened on them. */
final class TrashFixture {
    static final String BILL = "bd_demo";

    private TrashFixture() {
    }

    /**
     * The bill has a text field "number" and an entry "entryentity" with an integer "qty". The
     * type is returned so tests can build bills of it; registerTrashEntity makes the trash entity
     * type available to trashList.
     */
    static MainEntityType register() {
        MainEntityType type = new MainEntityType(BILL);
        type.addProperty(new TextProp("number"));
        EntryType entry = new EntryType("entryentity");
        entry.addProperty(new IntegerProp("qty"));
        type.addProperty(new EntryProp("entryentity", entry));
        EntityMetadataCache.register(type);
        DataTrashService.registerTrashEntity();
        return type;
    }

    /**
     * Clears each static store the fixture and tests fill, so no data, metadata, deletion setting
     * or view carries over to the next test.
     */
    static void reset() {
        MemoryStore.clear();
        EntityMetadataCache.clear();
        FormMetadataCache.clear();
        DataTrashService.clearDelParameters();
        AbstractFormView.clearViews();
    }

    /** Saves a bill and deletes it; returns the trash row's id. */
    static Object trash(String number, Date deleteTime) {
        // Looks up the registered bill type, so register must have run first.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(BILL));
        bill.set("number", number);
        MemoryStore.save(bill);
        // The returned trash-row id is what tests pass as selected primary keys.
        return DataTrashService.create().delete(BILL, bill, "number", deleteTime);
    }

    static Object trash(String number) {
        return trash(number, new Date());
    }

    /** The bill list the recycle bin is opened from. */
    static ListView billList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(BILL);
        ListView view = new ListView(parameter, EntityMetadataCache.getDataEntityType(BILL));
        view.open();
        return view;
    }

    /** Opens the recycle-bin list (filtered on the demo entity when asked) with the plug-in, selecting the given trash rows. */
    static ListView trashList(ListView parent, boolean entityFilter, Object... selected) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(DataTrashService.TRASH_ENTITY);
        // With no parent the parent page id stays null; with a parent, the list carries the page
        // id of the bill list it came from.
        parameter.setParentPageId(parent == null ? null : parent.getPageId());
        // Without this entityid filter the plug-in is expected to close the list on open.
        if (entityFilter) {
            parameter.getListFilterParameter().getQFilters().add(new QFilter("entityid", "=", BILL));
        }
        ListView view = new ListView(parameter, EntityMetadataCache.getDataEntityType(DataTrashService.TRASH_ENTITY));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : selected) {
            rows.add(new ListSelectedRow(pk));
        }
        ((BillList)view.getControl("billlistap")).select(rows, rows.isEmpty() ? null : rows.get(rows.size() - 1));
        for (String operation : new String[] {"dorecover", "doviewdata"}) {
            // Registers both operation keys on the list form so that invokeOperation finds them.
            FormMetadataCache.putOperation("bos_list", DefaultDynamicFormOperate.class, Collections.singletonMap("key", operation));
        }
        // The plug-in is added before open, so its open-time checks and button hiding run.
        view.addPlugin(new DataTrashListPlugin());
        view.open();
        return view;
    }
}
