/*
 * Tests AduitBizLogPlugin, which marks fields that have audit history on a bill form and opens
 * their edit record dialog. openBill builds bill 1001 with entry rows 11 and 12, sets the tenant's
 * enable property, logs changes for bills 1001 and 1002, and opens the bill in view status under a
 * root container holding the entry grid and the qty field. Tests read the client proxy's actions
 * in order: header icons go out on open, entry cell icons after the grid binds its data. tearDown
 * clears the tenant property and the fixture.
 */
package kd.bos.form.plugin.aduitlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.GetBizLogInfoEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.session.SystemPropertyUtils;

class AduitBizLogPluginTest {
    /**
     * Tenant-level switch: "true" turns the icons on, while "yes" is expected to leave them off.
     */
    private static final String ENABLE = "aduitlog.showform.enable";

    @AfterEach
    void tearDown() {
        SystemPropertyUtils.setProptyByTenant(ENABLE, null, RequestContext.get().getTenantId());
        AuditLogFixture.reset();
    }

    /**
     * Kept so a test can call getBizLogInfo on the same instance the view runs.
     */
    private AduitBizLogPlugin plugin;

    /** Opens bill 1001 (entry rows 11 and 12) for viewing, with the plug-in; the change of qty in row 12 is in the log. */
    private AbstractFormView openBill(String enable) {
        MainEntityType bill = AuditLogFixture.setUp();
        SystemPropertyUtils.setProptyByTenant(ENABLE, enable, RequestContext.get().getTenantId());
        AuditLogFixture.log("1001", "ann", new Date(), ",billname,entryentity.qty,",
                "{\"v\":\"1\",\"billname\":{\"c\":\"Bill name\",\"o\":\"a\",\"n\":\"b\"},"
                        + "\"entryentity\":[{\"c\":\"Entry.2\",\"k\":\"12\",\"qty\":{\"c\":\"Qty\",\"o\":1,\"n\":2}}]}");
        // Bill 1002's status change must not mark anything on bill 1001.
        AuditLogFixture.log("1002", "bob", new Date(), ",status,", "{\"v\":\"1\",\"status\":{\"o\":\"A\",\"n\":\"B\"}}");
        DynamicObject data = new DynamicObject(bill);
        data.setPkValue(1001L);
        for (long pk : new long[] {11L, 12L}) {
            data.getDynamicObjectCollection("entryentity").addNew().setPkValue(pk);
        }
        AbstractFormDataModel model = new AbstractFormDataModel(bill);
        model.createNewData(data);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(AuditLogFixture.BILL);
        parameter.setStatus(OperationStatus.VIEW);
        AbstractFormView view = new AbstractFormView(parameter, model);
        Container root = new Container("root");
        root.getItems().add(view.addControl(new EntryGrid("entryentity")));
        root.getItems().add(view.addControl(new FieldEdit("qty")));
        view.setRootControl(root);
        plugin = new AduitBizLogPlugin();
        view.addPlugin(plugin);
        view.open();
        return view;
    }

    /**
     * Each action renders as its name plus its payload as JSON, e.g. "clearBizLogIcon true".
     */
    private static List<String> actions(AbstractFormView view) {
        List<String> actions = new ArrayList<>();
        for (Object[] action : view.getClientProxy().getActions()) {
            actions.add(action[0] + " " + JSON.toJSONString(action[1]));
        }
        return actions;
    }

    @Test
    void fieldsWithHistoryGetIconsAndTheEntryRowsOnBinding() {
        AbstractFormView view = openBill("true");
        // Only billname gets a header icon; qty is an entry field, so its icon waits for the grid
        // binding.
        assertEquals(List.of("clearBizLogIcon true", "setBizLogIcon [{\"k\":\"billname\"}]"), actions(view));

        ((EntryGrid)view.getControl("entryentity")).bindData(null);
        // Index 2 is the first action after the two sent on open.
        Object[] entryIcons = view.getClientProxy().getActions().get(2);
        assertEquals("setBizLogIcon", entryIcons[0]);
        // Row index 1 is entry pk 12, the row whose qty changed; row indexes are zero-based.
        assertEquals(JSON.parse("[{\"k\":\"entryentity\",\"cells\":[{\"r\":1,\"keys\":[\"qty\"]}]}]"),
                JSON.parse(JSON.toJSONString(entryIcons[1])));
    }

    @Test
    void noIconsWhenTheTenantHasNotSwitchedItOn() {
        AbstractFormView view = openBill("yes");
        ((EntryGrid)view.getControl("entryentity")).bindData(null);
        // With "yes" nothing is sent, neither on open nor on binding.
        assertEquals(Collections.emptyList(), actions(view));
    }

    @Test
    void getBizLogInfoOpensTheEditRecordOfTheEntryField() {
        AbstractFormView view = openBill("true");
        // Row 1 of the event resolves to entry pk 12, so the dialog receives entryPkId 12 and the
        // full path entryentity.qty.
        plugin.getBizLogInfo(new GetBizLogInfoEvent(view.getControl("qty"), 1));
        FormShowParameter shown = view.getLastShownForm();
        assertEquals("bos_aduit_edit_record", shown.getFormId());
        assertEquals(1001L, (Object)shown.getCustomParam("bizObjId"));
        assertEquals(AuditLogFixture.BILL, shown.getCustomParam("bizObjNumber"));
        assertEquals(12L, (Object)shown.getCustomParam("entryPkId"));
        assertEquals("entryentity.qty", shown.getCustomParam("fullFieldKey"));
        assertEquals("qty", shown.getCustomParam("fieldKey"));
    }
}
