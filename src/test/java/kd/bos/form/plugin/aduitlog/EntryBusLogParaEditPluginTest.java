/*
 * Checks the dialog that picks one entry of a bill for an operation parameter. The caller passes
 * the bill's metadata nodes in "MetaContext" and any saved choice in "Parameter". The plugin
 * offers only the entry and sub-entry nodes in the OperateParam combo, preselects the saved or
 * first entry, and on OK returns an EntryOpParameter and closes, or shows a tip when nothing is
 * chosen.
 */
package kd.bos.form.plugin.aduitlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.metadata.entity.operation.EntryOpParameter;

class EntryBusLogParaEditPluginTest {
    /**
     * Builds one metadata node as the dialog reads it, with a type name, an id and a display name.
     */
    private static Map<String, Object> field(String type, String id, String name) {
        Map<String, Object> field = new HashMap<>();
        field.put("_Type_", type);
        field.put("Id", id);
        field.put("Name", name);
        return field;
    }

    private static AbstractFormView open(Map<String, Object> saved) {
        MainEntityType type = new MainEntityType("bos_entrybuslogpara");
        type.addProperty(new ComboProp("OperateParam"));
        FormShowParameter parameter = new FormShowParameter();
        // The context is a list holding one list of nodes, with the form node and a text field
        // mixed in among the two entries so the filtering can be seen.
        parameter.setCustomParam("MetaContext", Arrays.asList(Arrays.asList(field("BillFormAp", "f0", "Order"),
                field("TextField", "f1", "Number"), field("EntryEntity", "e1", "Lines"),
                field("SubEntryEntity", "e2", "Lots"))));
        // A null saved parameter is allowed and means no earlier choice.
        parameter.setCustomParam("Parameter", saved);
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        view.addControl(new Button("btnok"));
        view.addPlugin(new EntryBusLogParaEditPlugin());
        view.open();
        return view;
    }

    @Test
    void listsTheEntriesChoosesTheSavedOneAndReturnsIt() {
        // The saved EntryId "e2" selects the sub-entry even though "e1" comes first.
        AbstractFormView view = open(new HashMap<>(Map.of("EntryId", "e2")));
        List<String> items = ((ComboEdit)view.getControl("OperateParam")).getComboItems().stream()
                .map(item -> item.getValue() + ":" + item.getCaption()).collect(Collectors.toList());
        // Each combo item takes the node's id as its value and its name as its caption, and only
        // the two entry nodes appear.
        assertEquals(Arrays.asList("e1:Lines", "e2:Lots"), items);
        assertEquals("e2", view.getModel().getValue("OperateParam"));

        // OK wraps the chosen id in an EntryOpParameter as the returned data and closes the
        // dialog.
        view.click("btnok");
        assertEquals("e2", ((EntryOpParameter)view.getReturnedData()).getEntryId());
        assertTrue(view.isClosed());
    }

    @Test
    void withoutSavedEntryTheFirstIsChosenAndNothingChosenFailsTheCheck() {
        // With no saved parameter the first listed entry, "e1", is preselected.
        AbstractFormView view = open(null);
        assertEquals("e1", view.getModel().getValue("OperateParam"));
        // Clearing the choice makes OK refuse with the "please choose an entry" tip and leaves the
        // dialog open.
        view.getModel().setValue("OperateParam", "");
        view.click("btnok");
        assertEquals("请选择分录。", view.getLastNotice("tip"));
        assertFalse(view.isClosed());
    }
}
