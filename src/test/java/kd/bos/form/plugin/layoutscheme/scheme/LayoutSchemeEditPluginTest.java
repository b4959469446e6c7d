/*
 * Tests the layout-scheme edit plug-in over an in-memory bill form. metadata() registers the
 * sal_order entity, its layout and the scheme entity with its field-control grid, and open()
 * builds the edit view, either empty or loaded from a stored scheme. The tests pick a form and
 * check that the grid fills from its layout and that save keeps only changed rows. They also load
 * stored differences back into the grid, use the default-value editor, and walk the allocation
 * operation through its checks. Every fixture writes static caches, so reset() clears them all
 * after each test.
 */
package kd.bos.form.plugin.layoutscheme.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AppTreeFixture;
import kd.bos.form.plugin.ControlGridFixture;
import kd.bos.form.plugin.FormOps;
import kd.bos.metadata.dao.MetadataDao;

class LayoutSchemeEditPluginTest {
    /**
     * Scheme entity built by metadata(); open() needs it set, so each test calls metadata() first.
     */
    private BillEntityType scheme;

    @AfterEach
    void reset() {
        MemoryStore.clear();
        EntityMetadataCache.clear();
        MetadataDao.clear();
        FormMetadataCache.clear();
        AbstractFormView.clearViews();
    }

    /** sal_order (main org with function 10) and its layout: billno (must input), remark (locked from submit), customer. */
    private void metadata() {
        BillEntityType order = new BillEntityType("sal_order");
        // The main org carries function "10", which the allocation test expects back as the
        // mainOrg parameter.
        order.addProperty(new MainOrgProp("org", null)).setOrgFunc("10");
        order.setMainOrg("org");
        EntityMetadataCache.register(order);
        RefEntityType forms = ControlGridFixture.forms();
        ControlGridFixture.layout("L1", "sal_order_pc", false, ControlGridFixture.field("billno", null, null, true, 1),
            ControlGridFixture.field("remark", null, "submit,audit", false, 1), ControlGridFixture.field("customer", null, null, false, 1));
        scheme = new BillEntityType("bos_newpageconfig");
        scheme.addProperty(new BasedataProp("formnumber", forms));
        scheme.addProperty(new ComboProp("layoutnumber_d"));
        scheme.addProperty(new ComboProp("enable"));
        ControlGridFixture.addGrid(scheme, "");
        EntityMetadataCache.register(scheme);
        // Declares the save and allocation operations that invokeOperation calls in the tests
        // below.
        FormOps.declare("bos_newpageconfig", "save", "allocation");
    }

    private AbstractFormView open(DynamicObject stored) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bos_newpageconfig");
        AbstractFormDataModel model = new AbstractFormDataModel(scheme);
        // A null stored object opens a new scheme; otherwise the model is loaded from it and its
        // primary key is set on the parameter.
        if (stored != null) {
            parameter.setPkId(stored.getPkValue());
            model.createNewData(stored);
        }
        AbstractFormView view = new AbstractFormView(parameter, model);
        view.addPlugin(new LayoutSchemeEditPlugin());
        view.open();
        return view;
    }

    @Test
    void choosingAFormFillsTheGridAndSaveKeepsOnlyTheChangedRows() {
        metadata();
        AbstractFormView view = open(null);
        assertEquals(0, view.getModel().getEntryRowCount("fieldcontrolentry_d"));
        // the form picker opens under admin control
        view.<BasedataEdit>getControl("formnumber").openF7();
        assertEquals(true, view.getLastShownForm().getCustomParam("isAdminCtrl"));
        view.getModel().setValue("formnumber", "sal_order");
        // Choosing sal_order fills the layout number and one grid row per layout field: billno at
        // 0, remark at 1, customer at 2.
        assertEquals("sal_order_pc", view.getModel().getValue("layoutnumber_d"));
        assertEquals(3, view.getModel().getEntryRowCount("fieldcontrolentry_d"));
        assertEquals(true, view.getModel().getValue("submitenabled_d", 1));
        // The must-input cell of billno is locked because the layout marks it must-input, and the
        // submit cell of remark comes ticked and locked.
        assertEquals(Boolean.FALSE, view.getEnable("mustinput_d", 0));
        assertEquals(Boolean.FALSE, view.getEnable("submitenabled_d", 1));

        // Only customer (row 2) and remark (row 1) are changed, so save stores two difference rows
        // and drops billno.
        view.getModel().setValue("vview_d", false, 2);
        view.getModel().setValue("mustinput_d", true, 1);
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObjectCollection stored = view.getModel().getEntryEntity("fieldcontrolentry");
        assertEquals(2, stored.size());
        // Keys are sorted descending so the check holds whatever order the rows are stored in;
        // remark sorts above customer.
        assertEquals("[remark, customer]", stored.stream().map(r -> r.getString("fieldkey")).sorted((a, b) -> b.compareTo(a))
            .collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    void storedDifferencesAreLaidOverOnLoadAndTheDefaultValueEditorFillsTheRow() {
        metadata();
        DynamicObject stored = new DynamicObject(scheme);
        stored.set("formnumber", MemoryStore.get("bos_entityobject", "sal_order"));
        stored.set("layoutnumber_d", "sal_order_pc");
        DynamicObject diff = stored.getDynamicObjectCollection("fieldcontrolentry").addNew();
        diff.set("fieldkey", "customer");
        for (String key : new String[] {"vinit", "vnew", "vedit", "vview", "vsubmit", "vaudit"}) {
            diff.set(key, !"vedit".equals(key));
        }
        diff.set("enabled", true);
        diff.set("defaultvalue", "C01");
        MemoryStore.save(stored);
        AbstractFormView view = open(stored);
        // The stored customer row has every visibility flag true except vedit, so row 2 shows
        // vedit false, enabled and C01, and loading leaves the model unchanged.
        assertEquals(false, view.getModel().getValue("vedit_d", 2));
        assertEquals(true, view.getModel().getValue("enabled_d", 2));
        assertEquals("C01", view.getModel().getValue("defaultvalue_d", 2));
        assertFalse(view.getModel().getDataChanged());

        // text fields take no editor; a base data field does
        view.getModel().setEntryCurrentRowIndex("fieldcontrolentry_d", 2);
        // With no default function parameter the click opens no editor; after defaultfuncparam_d
        // is set to BasedataField the same click opens one.
        view.click("defaultvalue_d");
        assertTrue(view.getShownForms().isEmpty());
        view.getModel().setValue("defaultfuncparam_d", "BasedataField", 2);
        view.click("defaultvalue_d");
        FormShowParameter editor = view.getLastShownForm();
        assertEquals("true", editor.getCustomParam("formLayoutScheme"));
        // Closing the editor with a value map writes its value into the current row's default
        // value.
        view.fireClosedCallBack(editor.getCloseCallBack(), Collections.singletonMap("value", "C02"));
        assertEquals("C02", view.getModel().getValue("defaultvalue_d", 2));
    }

    @Test
    void allocationNeedsASavedSchemeAndOpensTheAllocationChoice() {
        metadata();
        AppTreeFixture.create();
        try {
            AbstractFormView view = open(null);
            // The checks run in order: with no business object an error notice is raised, then an
            // unsaved scheme gets a tip notice, and only after the data is marked as from the
            // database does the allocation choice open.
            view.invokeOperation("allocation");
            assertEquals("请选择业务对象。", view.getLastNotice("error"));
            view.getModel().setValue("formnumber", "sal_order");
            view.invokeOperation("allocation");
            assertEquals("请保存界面方案之后再进行分配。", view.getLastNotice("tip"));
            view.getModel().getDataEntity().setFromDatabase(true);
            view.getModel().setValue("enable", "1");
            view.invokeOperation("allocation");
            Map<String, Object> params = view.getLastShownForm().getCustomParams();
            assertEquals("bos_selallocationty", view.getLastShownForm().getFormId());
            // appId and cloudId are expected from the app tree that AppTreeFixture creates, and
            // mainOrg is the org function of sal_order's main org.
            assertEquals("A1", params.get("appId"));
            assertEquals("C1", params.get("cloudId"));
            assertEquals("10", params.get("mainOrg"));
        } finally {
            // Drops the shared app tree even when an assertion fails.
            AppTreeFixture.drop();
        }
    }
}
