/*
 * Builds the shared setting for the audit-log tests from in-memory metadata, an in-memory store
 * and meta tables. setUp comes first: it resets everything and registers the bos_org type, the
 * test bill and the log entity. After that, log, org and rule save rows into MemoryStore, meta
 * fills the cloud, app and form tables, and drillForm or treeList opens a view with a plug-in.
 * drillRows reads a drill-down grid back as strings. reset runs at the start of setUp and from
 * each tearDown, and empties the tables, the store, the caches, open views and the request
 * context.
 */
package kd.bos.form.plugin.aduitlog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListView;

/** Audit-log test data: a business bill with an entry and a sub-entry, the log entities, and log rows in the store. */
final class AuditLogFixture {
    /**
     * Form number of the test bill; log() writes it as bizobjnumber, and the detail test keys its
     * form caption by it.
     */
    static final String BILL = "al_test_bill";
    /**
     * Entity number of the log store, also used as the list's bill form in the log list test.
     */
    static final String LOG = "bos_aduit_log_new";

    private AuditLogFixture() {
    }

    /** Registers the bill (billname, status, flag, org, entryentity: qty, material, subentryentity: remark) and the log entities. */
    static MainEntityType setUp() {
        // Resetting first means setUp starts from empty caches and store even if an earlier test
        // left rows behind.
        reset();
        // bos_org is registered on its own because the org property refers to it and the
        // multi-select test looks it up by number.
        BasedataEntityType org = new BasedataEntityType("bos_org");
        org.addProperty(new TextProp("number"));
        org.addProperty(new TextProp("name"));
        EntityMetadataCache.register(org);

        MainEntityType bill = new MainEntityType(BILL);
        bill.addProperty(new TextProp("billname").caption("Bill name"));
        ComboProp status = bill.addProperty(new ComboProp("status"));
        status.caption("Status");
        // The combo items map the stored codes A and B to the captions Saved and Audited that the
        // display and detail tests expect.
        status.getComboItems().add(new ValueMapItem(null, "A", new LocaleString("Saved")));
        status.getComboItems().add(new ValueMapItem(null, "B", new LocaleString("Audited")));
        bill.addProperty(new BooleanProp("flag").caption("Flag"));
        bill.addProperty(new BasedataProp("org", org)).setDisplayName(new LocaleString("Org"));
        EntryType entry = new EntryType("entryentity");
        entry.setDisplayName(new LocaleString("Lines"));
        entry.addProperty(new IntegerProp("qty").caption("Qty"));
        entry.addProperty(new TextProp("material").caption("Material"));
        SubEntryType sub = new SubEntryType("subentryentity");
        sub.setDisplayName(new LocaleString("Sub lines"));
        sub.addProperty(new TextProp("remark").caption("Remark"));
        // The sub-entry is a property of the entry type, so its rows hang under each entry row;
        // the display name is set on both the type and the property.
        entry.addProperty(new SubEntryProp("subentryentity", sub)).setDisplayName(new LocaleString("Sub lines"));
        bill.addProperty(new EntryProp("entryentity", entry)).setDisplayName(new LocaleString("Lines"));
        bill.setDisplayName(new LocaleString("Test bill"));
        EntityMetadataCache.register(bill);

        // Every log column is text apart from opdate and orgid, so modifyfields and the change
        // JSON are stored as plain strings.
        MainEntityType log = new MainEntityType(LOG);
        for (String field : new String[] {"username", "opname", "modifybillno", "bizobjname", "modifybillid", "modifycontent",
                "modifycontent_tag", "modifyfields", "bizobjnumber"}) {
            log.addProperty(new TextProp(field));
        }
        log.addProperty(new DateTimeProp("opdate"));
        log.addProperty(new LongProp("orgid"));
        EntityMetadataCache.register(log);
        return bill;
    }

    /** A row of the log store: who changed which record of the bill when, and the change JSON. */
    static DynamicObject log(String billId, String user, Date when, String modifyfields, String tag) {
        // Each call saves a new row; tests pass its primary key on as pkId or in selectRows.
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(LOG));
        row.set("bizobjnumber", BILL);
        row.set("modifybillid", billId);
        row.set("username", user);
        row.set("opdate", when);
        // modifyfields is a comma-wrapped list of field keys such as ',status,billname,', which
        // the log list matches against rule fields.
        row.set("modifyfields", modifyfields);
        row.set("modifycontent_tag", tag);
        return MemoryStore.save(row);
    }

    /** A drill-down dialog (issame box, tree grid of status/key/fieldname/bv/av/next, breadcrumb labels) opened with the plug-in. */
    static AbstractFormView drillForm(String formId, FormShowParameter parameter, AbstractFormPlugin plugin) {
        // The dialog model is built anew on each call; bv and av are typed Object so one column
        // can hold strings, numbers or null.
        MainEntityType form = new MainEntityType(formId);
        form.addProperty(new BooleanProp("issame"));
        EntryType rows = new EntryType("treeentryentity");
        for (String field : new String[] {"status", "key", "fieldname", "next"}) {
            rows.addProperty(new TextProp(field));
        }
        rows.addProperty(new FieldProp("bv", Object.class));
        rows.addProperty(new FieldProp("av", Object.class));
        form.addProperty(new EntryProp("treeentryentity", rows));
        // Each dialog is told to read logs from esAduitLog, the same value the list passes to the
        // detail form.
        parameter.setCustomParam("aduitLog", "esAduitLog");
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(form));
        view.addControl(new TreeEntryGrid("treeentryentity"));
        // The bill, entry and sub-entry labels act as breadcrumbs that tests click to go back up a
        // level.
        for (String label : new String[] {"bill", "entryentity", "entryentityline", "subentryentity", "subentryentityline"}) {
            view.addControl(new Label(label));
        }
        view.addPlugin(plugin);
        // The plug-in is added before open, so it is present for the view's opening events.
        view.open();
        return view;
    }

    /** The drill-down grid's rows as "status key fieldname bv | av" and " >" for a row that opens a level. */
    static List<String> drillRows(AbstractFormView view) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("treeentryentity")) {
            // Null cells print as null; an entry row, for example, reads '-- entryentity Lines
            // null | null >'.
            rows.add(row.get("status") + " " + row.get("key") + " " + row.get("fieldname") + " " + row.get("bv") + " | " + row.get("av")
                    + (">".equals(row.get("next")) ? " >" : ""));
        }
        return rows;
    }

    /**
     * Saves an org under a fixed id so that values such as id:7 resolve to it.
     */
    static DynamicObject org(long id, String number, String name) {
        DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
        org.setPkValue(id);
        org.set("number", number);
        org.set("name", name);
        return MemoryStore.save(org);
    }

    /**
     * The meta route's clouds, apps and forms: cloud c1 Finance (apps a1 Ledger, a2 Pay) and c2 Empty (no app); Ledger has
     * the bill al_voucher "Voucher" and the query list al_vreport "Voucher report", Pay the bill al_payment "Payment" and the
     * template al_tpl "Payment template".
     */
    static void meta() {
        // Meta rows go through DB on the meta route rather than MemoryStore, which is why reset
        // deletes these four tables separately.
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_bizcloud (FID, FNUMBER, FNAME, FSEQ) VALUES ('c1', 'fi', 'Finance', 1), ('c2', 'hr', 'Empty', 2)");
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_bizapp (FID, FNUMBER, FNAME, FBIZCLOUDID, FSEQ) VALUES ('a1', 'gl', 'Ledger', 'c1', 1), ('a2', 'ap', 'Pay', 'c1', 2)");
        // Each form entry holds the number, the app id, the model type, a template flag and the
        // zh_CN name; the name row's key is the number plus _l.
        String[][] forms = {{"al_voucher", "a1", "BillFormModel", "0", "Voucher"}, {"al_vreport", "a1", "QueryListModel", "0", "Voucher report"},
                {"al_payment", "a2", "BillFormModel", "0", "Payment"}, {"al_tpl", "a2", "BillFormModel", "1", "Payment template"}};
        for (String[] form : forms) {
            DB.execute(DBRoute.meta, "INSERT INTO t_meta_mainentityinfo (FID, FNUMBER, FBIZAPPID, FMODELTYPE, FISTEMPLATE) VALUES (?, ?, ?, ?, ?)",
                    new Object[] {form[0], form[0], form[1], form[2], form[3]});
            DB.execute(DBRoute.meta, "INSERT INTO t_meta_mainentityinfo_l (FPKID, FID, FLOCALEID, FNAME) VALUES (?, ?, 'zh_CN', ?)",
                    new Object[] {form[0] + "_l", form[0], form[4]});
        }
    }

    /** An enabled audit rule of an entity over the fields given as "Caption(key)". */
    static void rule(String bizobj, String modifyfields) {
        // The rule entity is built here with bizobj, enable and modifyfields, and each row is
        // saved already enabled.
        MainEntityType rules = new MainEntityType("al_rule_setting");
        rules.addProperty(new TextProp("bizobj"));
        rules.addProperty(new BooleanProp("enable"));
        rules.addProperty(new TextProp("modifyfields"));
        DynamicObject rule = new DynamicObject(rules);
        rule.set("bizobj", bizobj);
        rule.set("enable", Boolean.TRUE);
        rule.set("modifyfields", modifyfields);
        MemoryStore.save(rule);
    }

    /** A list of the entity with the tree part, opened with the tree-list plug-in. */
    static ListView treeList(String billFormId, MainEntityType type, StandardTreeListPlugin plugin) {
        // The list opens as bos_list over billFormId, with the tree part switched on and the
        // plug-in added before open.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        ListView view = new ListView(parameter, type);
        view.setTreeListView(true);
        view.addPlugin(plugin);
        view.open();
        return view;
    }

    static void reset() {
        // The meta tables are emptied first, then the in-memory store, the metadata cache, open
        // views and the request context, so no test sees another test's rows or settings.
        for (String table : new String[] {"t_meta_bizcloud", "t_meta_bizapp", "t_meta_mainentityinfo", "t_meta_mainentityinfo_l"}) {
            DB.execute(DBRoute.meta, "DELETE FROM " + table);
        }
        MemoryStore.clear();
        EntityMetadataCache.clear();
        AbstractFormView.clearViews();
        RequestContext.reset();
    }
}
