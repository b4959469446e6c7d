/*
 * Checks the bill type edit plugin against metadata held in static caches and an in-memory store.
 * The setup builds a sales order entity with a PC and a mobile layout, and a bill type entity with
 * PC and mobile field-control grids. The grids show one row per layout field, with "_d" display
 * columns, and the stored entries keep only rows that differ from the layout. The tests cover a
 * new bill type filled from its entity and layouts, grids rebuilt when the layout or entity
 * changes, stored differences laid back over the layout on load, and an embedded parameter form
 * that is checked, saved and made read-only with the bill type. Every test must run metadata
 * before open, and reset clears all the static stores afterwards.
 */
package kd.bos.form.plugin.billtype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillTypeParameterPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.ControlGridFixture;
import kd.bos.form.plugin.FormOps;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.parameter.ParameterDataModel;

class BillTypeEditNewTest {
    /**
     * Built afresh by metadata in each test and used by open as the model's entity type.
     */
    private BillEntityType billType;

    @AfterEach
    void reset() {
        // All five stores are static, so skipping any of them would let one test's entities,
        // layouts or views leak into the next.
        MemoryStore.clear();
        EntityMetadataCache.clear();
        MetadataDao.clear();
        FormMetadataCache.clear();
        AbstractFormView.clearViews();
    }

    /** sal_order's PC layout: billno (must input), remark (hidden in init, locked from submit), customer (default value editor). */
    private void metadata(String billTypePara) {
        BillEntityType order = new BillEntityType("sal_order");
        // A non-null value names a parameter form that the bill type page embeds; null means no
        // parameter form.
        order.setBillTypePara(billTypePara);
        EntityMetadataCache.register(order);
        RefEntityType forms = ControlGridFixture.forms("pur_order");
        ControlGridFixture.layout("L1", "sal_order_pc", false, ControlGridFixture.field("billno", null, null, true, 1),
            ControlGridFixture.field("remark", "new,edit,view,submit,audit", "submit,audit", false, 1),
            ControlGridFixture.field("customer", null, null, false, 2));
        // The mobile layout keeps billno and a remark that is locked only in audit, giving two
        // mobile grid rows.
        ControlGridFixture.layout("M1", "sal_order_mob", true, ControlGridFixture.field("billno", null, null, true, 1),
            ControlGridFixture.field("remark", null, "audit", false, 1));
        billType = new BillEntityType("bos_billtype");
        // The billstatus field carries the bill status, which submit and unsubmit change in the
        // parameter test.
        billType.setBillStatus("billstatus");
        billType.addProperty(new BasedataProp("billformid", forms));
        billType.addProperty(new TextProp("billformid_id"));
        billType.addProperty(new BasedataProp("importtpl", new RefEntityType("importtemplate")));
        billType.addProperty(new TextProp("number"));
        billType.addProperty(new TextProp("billstatus"));
        for (String key : new String[] {"layoutsolution", "mob_layoutsolution", "defprinttemplate"}) {
            billType.addProperty(new ComboProp(key));
        }
        billType.addProperty(new BooleanProp("isdefault"));
        // Adds the PC grid with no prefix and the mobile grid with the "mob_" prefix, matching the
        // keys the tests read.
        ControlGridFixture.addGrid(billType, "");
        ControlGridFixture.addGrid(billType, "mob_");
    }

    /**
     * A null stored object opens a new bill type for sal_order, passed by custom parameter.
     * Otherwise it opens the stored one in edit status with its pk and data loaded into the model.
     */
    private AbstractFormView open(DynamicObject stored) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("bos_billtype");
        parameter.setBillStatus(stored == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        parameter.setCustomParam("billformid", stored == null ? "sal_order" : null);
        AbstractFormDataModel model = new AbstractFormDataModel(billType);
        if (stored != null) {
            parameter.setPkId(stored.getPkValue());
            model.createNewData(stored);
        }
        AbstractFormView view = new AbstractFormView(parameter, model);
        view.addControl(new Button("syncpcsettingbutton"));
        // Declares save, submit and unsubmit for the form so invokeOperation can run them.
        FormOps.declare("bos_billtype", "save", "submit", "unsubmit");
        view.addPlugin(new BillTypeEdit_new());
        view.open();
        return view;
    }

    @Test
    void newBillTypeShowsTheLayoutAndSavesOnlyChangedRows() {
        metadata(null);
        AbstractFormView view = open(null);
        // A new bill type's number is the entity key plus "_BT", and its PC layout defaults to the
        // first one, L1.
        assertEquals("sal_order_BT", view.getModel().getValue("number"));
        assertEquals("L1", view.getModel().getValue("layoutsolution"));
        assertEquals(3, view.getModel().getEntryRowCount("fieldcontrolentry_d"));
        assertEquals("remark", view.getModel().getValue("fieldkey_d", 1));
        // Row 1 is remark, which the layout hides in init, so its init-visible cell starts
        // unticked.
        assertEquals(false, view.getModel().getValue("vinit_d", 1));
        assertEquals(true, view.getModel().getValue("submitenabled_d", 1));
        // billno is must-input in the layout, so its must-input cell on row 0 is disabled.
        assertEquals(Boolean.FALSE, view.getEnable("mustinput_d", 0));
        assertEquals(2, view.getModel().getEntryRowCount("mob_fieldcontrolentry_d"));
        // the import template picker lists only the templates of the bill type's entity
        view.<BasedataEdit>getControl("importtpl").openF7();
        ListShowParameter picker = (ListShowParameter)view.getLastShownForm();
        assertEquals("importtemplate", picker.getBillFormId());
        // The template picker is filtered to the bill type's entity, here bizobject = 'sal_order'.
        assertEquals("bizobject = 'sal_order'", picker.getListFilterParameter().getQFilters().get(0).toString());

        // select-all leaves the cells the layout locks: remark stays hidden in init
        view.<EntryGrid>getControl("fieldcontrolentry_d").colAllChecked("vinit_d", true);
        assertEquals(true, view.getModel().getValue("vinit_d", 0));
        assertEquals(false, view.getModel().getValue("vinit_d", 1));
        // Makes the customer row, row 2, differ from the layout in two cells so that it must be
        // saved.
        view.getModel().setValue("vinit_d", true, 2);
        view.getModel().setValue("vedit_d", false, 2);
        view.getModel().setEntryCurrentRowIndex("fieldcontrolentry_d", 2);
        // The default value editor returns its value through a close callback, which writes C001
        // into the current row, row 2.
        view.click("defaultvalue_d");
        FormShowParameter editor = view.getLastShownForm();
        view.fireClosedCallBack(editor.getCloseCallBack(), Collections.singletonMap("value", "C001"));
        // Sync copies the PC settings onto the mobile rows with the same field, so mobile remark,
        // row 1, takes PC remark's unticked init cell.
        view.click("syncpcsettingbutton");
        assertEquals(false, view.getModel().getValue("mob_vinit_d", 1));

        // Only customer differs from L1 after the edits, so the PC entry stores one row, carrying
        // the unticked edit cell and C001.
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObjectCollection stored = view.getModel().getEntryEntity("fieldcontrolentry");
        assertEquals("[customer]", stored.stream().map(r -> r.get("fieldkey")).collect(java.util.stream.Collectors.toList()).toString());
        assertEquals(false, stored.get(0).get("vedit"));
        assertEquals("C001", stored.get(0).get("defaultvalue"));
        DynamicObjectCollection mobStored = view.getModel().getEntryEntity("mob_fieldcontrolentry");
        // On the mobile side the synced remark row is the one stored.
        assertEquals("remark", mobStored.get(0).get("mob_fieldkey"));

        // another default bill type of the entity, or no layout, refuses the save
        DynamicObject other = new DynamicObject(billType);
        other.set("billformid", MemoryStore.get("bos_entityobject", "sal_order"));
        other.set("isdefault", true);
        MemoryStore.save(other);
        view.getModel().setValue("isdefault", true);
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("一个单据实体只能有一个默认单据类型。", view.getLastNotice("tip"));
        view.getModel().setValue("isdefault", false);
        // The layout is cleared inside beginInit and endInit, and the save is then refused with an
        // error notice instead of a tip.
        view.getModel().beginInit();
        view.getModel().setValue("layoutsolution", null);
        view.getModel().endInit();
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("请选择单据布局方案。", view.getLastNotice("error"));
    }

    /** The host makes the plug-in afresh for each request: each one reads the chosen entity and layouts again. */
    @Test
    void layoutAndEntityChangesRebuildTheGridsAcrossRequests() {
        // Adds a second PC layout for sal_order and a pur_order entity with its own PC and mobile
        // layouts. The mobile supplier field is given a basedata field.
        metadata(null);
        ControlGridFixture.layout("L2", "sal_order_pc2", false, ControlGridFixture.field("remark", null, null, false, 1));
        EntityMetadataCache.register(new BillEntityType("pur_order"));
        ControlGridFixture.layout("pur_order", "P1", "pur_order_pc", false, ControlGridFixture.field("billno", null, null, true, 1));
        FieldAp supplier = ControlGridFixture.field("supplier", null, null, false, 2);
        BasedataField supplierField = new BasedataField();
        supplierField.setKey("supplier");
        supplier.setField(supplierField);
        ControlGridFixture.layout("pur_order", "M2", "pur_order_mob", true, supplier,
            ControlGridFixture.field("remark", null, null, false, 1));
        AbstractFormView view = open(null);

        // Switching to L2 rebuilds the PC grid to L2's single remark row.
        view.getModel().setValue("layoutsolution", "L2");
        assertEquals(1, view.getModel().getEntryRowCount("fieldcontrolentry_d"));
        assertEquals("remark", view.getModel().getValue("fieldkey_d", 0));

        // the mobile layout of sal_order is not one of pur_order's: its first takes its place
        view.getModel().setValue("billformid", "pur_order");
        // M2 lists supplier then remark, so supplier is row 0.
        assertEquals("M2", view.getModel().getValue("mob_layoutsolution"));
        assertEquals("supplier", view.getModel().getValue("mob_fieldkey_d", 0));
        view.getModel().setValue("mob_vedit_d", false, 1);
        view.getModel().setEntryCurrentRowIndex("mob_fieldcontrolentry_d", 0);
        view.click("mob_defaultvalue_d");
        FormShowParameter editor = view.getLastShownForm();
        // The editor's context names the newly chosen entity, pur_order, not the one the page
        // opened with.
        assertEquals("pur_order", ((java.util.List<java.util.Map<String, Object>>)editor.getCustomParam("context")).get(0).get("FormId"));
        view.fireClosedCallBack(editor.getCloseCallBack(), Collections.singletonMap("value", "S01"));
        // Both mobile rows differ from M2, supplier by its default value and remark by its
        // unticked edit cell, so both are stored.
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObjectCollection mobStored = view.getModel().getEntryEntity("mob_fieldcontrolentry");
        assertEquals("[supplier:S01:true, remark:null:false]", mobStored.stream()
            .map(r -> r.get("mob_fieldkey") + ":" + r.get("mob_defaultvalue") + ":" + r.get("mob_vedit"))
            .collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    void storedDifferencesAreLaidOverTheLayoutOnLoad() {
        metadata(null);
        // Stores an edit-status bill type with one difference row for customer that sets a
        // default, new-visible and must-input, and leaves the edit cell unset.
        DynamicObject stored = new DynamicObject(billType);
        stored.setPkValue(9001L);
        stored.set("billformid", MemoryStore.get("bos_entityobject", "sal_order"));
        stored.set("layoutsolution", "L1");
        DynamicObject diff = stored.getDynamicObjectCollection("fieldcontrolentry").addNew();
        diff.set("fieldkey", "customer");
        diff.set("defaultvalue", "C009");
        diff.set("vnew", true);
        diff.set("mustinput", true);
        MemoryStore.save(stored);
        // L2 also holds customer, so the stored row can be laid over it after a switch.
        ControlGridFixture.layout("L2", "sal_order_pc2", false, ControlGridFixture.field("customer", null, null, false, 2));
        AbstractFormView view = open(stored);
        // Customer is row 2 in L1, and it takes C009 and must-input from the stored row. Its edit
        // cell shows false because the stored row never set it.
        assertEquals("C009", view.getModel().getValue("defaultvalue_d", 2));
        assertEquals(true, view.getModel().getValue("mustinput_d", 2));
        assertEquals(false, view.getModel().getValue("vedit_d", 2));
        // Laying the stored rows over the layout does not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
        // another layout chosen in edit status shows the stored differences too
        view.getModel().setValue("layoutsolution", "L2");
        // In L2 customer is the only row, row 0, and it still gets C009.
        assertEquals("C009", view.getModel().getValue("defaultvalue_d", 0));
    }

    @Test
    void parameterFormIsEmbeddedCheckedAndSavedWithTheBillType() {
        metadata("sal_billtypeparam");
        AbstractFormView view = open(null);
        // Takes the last parameter form shown, which is opened into the "parametercontainor"
        // container of the bill type page.
        FormShowParameter shown = view.getShownForms().stream()
            .filter(p -> "sal_billtypeparam".equals(p.getFormId())).reduce((a, b) -> b).get();
        assertEquals("parametercontainor", shown.getOpenStyle().getTargetKey());
        IFormView parameterView = view.getView(shown.getPageId());

        // A parameter plugin whose check fails and appends its message, so the bill type save
        // throws a KDBizException carrying that message.
        class Check extends AbstractFormPlugin implements IBillTypeParameterPlugin {
            public boolean check(StringBuilder message) {
                message.append("税率必填");
                return false;
            }
        }
        ((AbstractFormView)parameterView).addPlugin(new Check());
        assertEquals("税率必填", assertThrows(KDBizException.class, () -> view.invokeOperation("save")).getMessage());

        ((AbstractFormView)parameterView).getPluginProxy().getPlugIns().clear();
        // Sets the pk before saving so the parameters can be bound to bill type 7001.
        view.getModel().getDataEntity().setPkValue(7001L);
        assertTrue(view.invokeOperation("save").isSuccess());
        ParameterDataModel parameters = (ParameterDataModel)parameterView.getModel();
        // The parameters are bound to the bill type's entity and pk, and the parameter form's own
        // save operation has run.
        assertEquals("sal_order", parameters.getBindFormId());
        assertEquals(7001L, parameters.getBindBillTypeId());
        assertTrue(((AbstractFormView)parameterView).getInvokedOperations().contains("parametersave"));
        // a submitted bill type shows its parameters read-only until it is unsubmitted
        view.invokeOperation("submit");
        assertEquals(OperationStatus.VIEW, parameterView.getFormShowParameter().getStatus());
        view.invokeOperation("unsubmit");
        assertEquals(OperationStatus.EDIT, parameterView.getFormShowParameter().getStatus());
    }
}
