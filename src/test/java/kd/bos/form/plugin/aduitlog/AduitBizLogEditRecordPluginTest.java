/*
 * Tests AduitBizLogEditRecordPlugin, the dialog that lists the change history of one field. setUp
 * writes three audit log entries for bill 1001 through AuditLogFixture: ann changes status, an
 * entry qty and a sub-entry remark at once, bob changes status back, and cid changes billname.
 * history opens the dialog with the parameters it reads and flattens its rows to strings, so each
 * assertion shows which users' changes a field key and row keys pick out. tearDown resets the
 * fixture.
 */
package kd.bos.form.plugin.aduitlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;

class AduitBizLogEditRecordPluginTest {
    /**
     * Entry rows nest under entryentity, each with a row key k (12 here) and per-field old o and
     * new n values; the sub-entry row with key 21 sits inside row 12.
     */
    private static final String QTY_CHANGE = "{\"v\":\"1\",\"status\":{\"o\":\"A\",\"n\":\"B\"},\"entryentity\":[{\"c\":\"Entry.2\",\"k\":\"12\","
            + "\"qty\":{\"c\":\"Qty\",\"o\":1,\"n\":2},\"subentryentity\":[{\"c\":\"Sub.1\",\"k\":\"21\",\"remark\":{\"o\":\"\",\"n\":\"late\"}}]}]}";

    @BeforeEach
    void setUp() {
        AuditLogFixture.setUp();
        // The fourth argument lists the changed field paths between commas; only ann's entry names
        // entry and sub-entry fields.
        AuditLogFixture.log("1001", "ann", new Date(1000L), ",status,entryentity.qty,entryentity.subentryentity.remark,", QTY_CHANGE);
        AuditLogFixture.log("1001", "bob", new Date(2000L), ",status,", "{\"v\":\"1\",\"status\":{\"o\":\"B\",\"n\":\"A\"}}");
        AuditLogFixture.log("1001", "cid", new Date(3000L), ",billname,", "{\"v\":\"1\",\"billname\":{\"o\":\"x\",\"n\":\"y\"}}");
    }

    @AfterEach
    void tearDown() {
        AuditLogFixture.reset();
    }

    /** Opens the record dialog as getBizLogInfo asks for it and gives its rows: user, field, before, after. */
    private static List<String> history(String fieldKey, String fullFieldKey, Object entryPkId, Object parentPkId) {
        MainEntityType form = new MainEntityType("bos_aduit_edit_record");
        EntryType entry = new EntryType("entryentity");
        entry.addProperty(new TextProp("username"));
        entry.addProperty(new DateTimeProp("opdate"));
        entry.addProperty(new TextProp("fieldname"));
        // bv and av are typed Object so they can hold before and after values of any field type.
        entry.addProperty(new FieldProp("bv", Object.class));
        entry.addProperty(new FieldProp("av", Object.class));
        form.addProperty(new EntryProp("entryentity", entry));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("bizObjId", 1001L);
        parameter.setCustomParam("bizObjNumber", AuditLogFixture.BILL);
        parameter.setCustomParam("fieldKey", fieldKey);
        parameter.setCustomParam("fullFieldKey", fullFieldKey);
        parameter.setCustomParam("entryPkId", entryPkId);
        parameter.setCustomParam("parentPkId", parentPkId);
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(form));
        view.addPlugin(new AduitBizLogEditRecordPlugin());
        view.open();
        // The before-value column is expected to be made unsortable.
        assertEquals(false, ((EntryGrid)view.getControl("entryentity")).getColumnProperty("bv", "sort"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            // Missing values print as null, e.g. the empty old remark shows as "null".
            rows.add(row.getString("username") + " " + row.get("fieldname") + " " + row.get("bv") + " -> " + row.get("av"));
        }
        return rows;
    }

    @Test
    void headerFieldsShowDisplayValuesAndEntryAndSubEntryFieldsFollowTheirRowKeys() {
        // Status codes A and B show as display values, in time order ann then bob; cid's billname
        // change is left out.
        assertEquals(List.of("ann Status Saved -> Audited", "bob Status Audited -> Saved"), history("status", "status", null, null));
        assertEquals(List.of("ann Qty 1 -> 2"), history("qty", "entryentity.qty", 12L, null));
        // Row key 11 has no logged change, so no rows come back.
        assertEquals(List.of(), history("qty", "entryentity.qty", 11L, null));
        // The sub-entry field needs both its own row key 21 and its parent row key 12.
        assertEquals(List.of("ann Remark null -> late"), history("remark", "entryentity.subentryentity.remark", 21L, 12L));
    }
}
