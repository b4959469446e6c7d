/*
 * Tests for the UserOption operation on a bill list. The operation opens the bill type's
 * user-option form as a modal parameter form, with flags for the combined buttons. When that form
 * closes, the list refreshes. When the type has no user-option form, the list shows an error
 * notice and opens nothing.
 */
package kd.bos.form.operate.formop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Operations;
import kd.bos.form.ShowType;
import kd.bos.form.operate.OperateHost;
import kd.bos.mvc.list.ListView;
import kd.bos.parameter.ParameterShowParameter;

class UserOptionTest {
    private BillEntityType type;
    private ListView list;

    @BeforeEach
    void setUp() {
        type = OperateHost.billType();
        list = OperateHost.listView(type);
        OperateHost.declare(OperateHost.LIST_FORM, UserOption.class, "option", null);
    }

    @AfterEach
    void tearDown() {
        OperateHost.reset();
    }

    @Test
    void theTemplateOptionFormOffersTheCombinedButtonsAndTheListRefreshesOnClose() {
        // Without this setting the operation takes the path checked in
        // withoutAnOptionFormItSaysSo.
        type.setUserOption("bos_useroptiontpl");
        Operations operations = new Operations();
        // Each pair is {key, type}. audit2 has type audit, so two operations share the audit type.
        for (String[] op : new String[][] {{"new", "new"}, {"save", "save"}, {"submit", "submit"}, {"audit", "audit"}, {"audit2", "audit"}}) {
            operations.getOperations().add(OperateHost.params("key", op[0], "type", op[1]));
        }
        EntityMetadataCache.register(OperateHost.BILL, operations);
        list.invokeOperation("option");

        ParameterShowParameter shown = (ParameterShowParameter)list.getLastShownForm();
        assertEquals("bos_useroptiontpl", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The bill form id is handed over as bindformid, along with four button flags. With these
        // operations, three flags are expected "true" and showsubmitandaudit "false".
        assertEquals(OperateHost.BILL, shown.getCustomParam("bindformid"));
        assertEquals("true", shown.getCustomParam("showsaveandnew"));
        assertEquals("true", shown.getCustomParam("showsaveandsubmit"));
        assertEquals("true", shown.getCustomParam("showsubmitandnew"));
        assertEquals("false", shown.getCustomParam("showsubmitandaudit"));

        // Closing a view built on the shown parameter triggers the list's close callback, which
        // must log exactly one refresh.
        new kd.bos.form.AbstractFormView(shown, null).close();
        assertEquals(List.of("refresh"), list.getRefreshes());
    }

    @Test
    void withoutAnOptionFormItSaysSo() {
        list.invokeOperation("option");
        // The error notice says the user option is not set, and no form is shown.
        assertEquals("用户选项未设置。", list.getLastNotice("error"));
        assertTrue(list.getShownForms().isEmpty());
    }
}
