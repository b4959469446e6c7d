/*
 * Seeds two business clouds, their apps and four forms in two places at once: SQL rows in the meta
 * tables on DBRoute.meta, and DynamicObjects in MemoryStore, so code reading either source sees
 * one consistent tree. create must run before the code under test and drop after it. drop deletes
 * exactly the inserted ids and then clears the whole MemoryStore.
 */
package kd.bos.form.plugin;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.TextProp;

/**
 * Two clouds with their apps in the meta tables and in the store: C1 (A1 and its extension A1X), C2 (A2); the forms
 * sal_order (A1), sal_ext (A1X), sal_tpl (A1, a template) and gl_voucher (A2).
 */
public final class AppTreeFixture {
    private AppTreeFixture() {
    }

    public static void create() {
        // FSEQ gives the clouds the order C1, C2.
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_bizcloud (FID, FNUMBER, FNAME, FSEQ) VALUES ('C1', 'scm', '供应链', 1), ('C2', 'fi', '财务', 2)");
        // A1X names A1 in FMASTERID and has FTYPE '1'. The two main apps use a single space in
        // FMASTERID.
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_bizapp (FID, FNUMBER, FNAME, FBIZCLOUDID, FMASTERID, FTYPE, FSEQ) VALUES "
            + "('A1', 'sal', '销售', 'C1', ' ', '0', 1), ('A1X', 'salx', '销售扩展', 'C1', 'A1', '1', 2), ('A2', 'gl', '总账', 'C2', ' ', '0', 3)");
        // Only sal_order and gl_voucher get main-entity rows. sal_ext and sal_tpl exist only in
        // the store.
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_mainentityinfo (FID, FNUMBER, FBIZAPPID, FMODELTYPE) VALUES "
            + "('E1', 'sal_order', 'A1', 'BillFormModel'), ('E2', 'gl_voucher', 'A2', 'BillFormModel')");
        // The cloud type declares no properties, so cloud rows carry only their pk.
        BasedataEntityType cloud = new BasedataEntityType("bos_devportal_bizcloud");
        BasedataEntityType app = new BasedataEntityType("bos_devportal_bizapp");
        app.addProperty(new TextProp("number"));
        // Each app keeps both the cloud reference and its id as text, and app() sets the two to
        // the same cloud.
        app.addProperty(new BasedataProp("bizcloud", cloud));
        app.addProperty(new TextProp("bizcloud_id"));
        app.addProperty(new TextProp("name"));
        BasedataEntityType form = new BasedataEntityType("bos_entityobject");
        form.addProperty(new TextProp("number"));
        form.addProperty(new TextProp("name"));
        form.addProperty(new TextProp("modeltype"));
        form.addProperty(new BooleanProp("istemplate"));
        form.addProperty(new BooleanProp("enableimport"));
        form.addProperty(new BasedataProp("bizappid", app));
        form.addProperty(new TextProp("bizappid_id"));
        // Clouds must be saved before apps, and apps before forms, because app() and form() fetch
        // the referenced row from the store by id.
        row(cloud, "C1");
        row(cloud, "C2");
        app(app, "A1", "sal", "销售", "C1");
        app(app, "A1X", "salx", "销售扩展", "C1");
        app(app, "A2", "gl", "总账", "C2");
        form(form, "sal_order", "销售订单", "A1", false);
        form(form, "sal_ext", "销售扩展单", "A1X", false);
        form(form, "sal_tpl", "销售模板", "A1", true);
        form(form, "gl_voucher", "凭证", "A2", false);
    }

    public static void drop() {
        DB.execute(DBRoute.meta, "DELETE FROM t_meta_mainentityinfo WHERE FID IN ('E1', 'E2')");
        DB.execute(DBRoute.meta, "DELETE FROM t_meta_bizapp WHERE FID IN ('A1', 'A1X', 'A2')");
        DB.execute(DBRoute.meta, "DELETE FROM t_meta_bizcloud WHERE FID IN ('C1', 'C2')");
        MemoryStore.clear();
    }

    /**
     * Saves an empty row with the given pk and returns what MemoryStore.save returns. app() and
     * form() set their fields on that object.
     */
    private static DynamicObject row(BasedataEntityType type, String id) {
        DynamicObject row = new DynamicObject(type);
        row.setPkValue(id);
        return MemoryStore.save(row);
    }

    private static void app(BasedataEntityType type, String id, String number, String name, String cloudId) {
        DynamicObject app = row(type, id);
        app.set("number", number);
        app.set("name", name);
        app.set("bizcloud", MemoryStore.get("bos_devportal_bizcloud", cloudId));
        app.set("bizcloud_id", cloudId);
    }

    /**
     * A form's pk is its number, such as sal_order, not an E id from the SQL rows. Every form gets
     * BillFormModel and enableimport true.
     */
    private static void form(BasedataEntityType type, String number, String name, String appId, boolean template) {
        DynamicObject form = row(type, number);
        form.set("number", number);
        form.set("name", name);
        form.set("modeltype", "BillFormModel");
        form.set("istemplate", template);
        form.set("enableimport", true);
        form.set("bizappid", MemoryStore.get("bos_devportal_bizapp", appId));
        form.set("bizappid_id", appId);
    }
}
