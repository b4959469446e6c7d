/*
 * Tests the plug-in that shows a deleted record from the recycle bin. open builds a bill form with
 * an entry grid nested in containers, adds CodeRulePlugin and ViewTrashDataFormPlugin, passes the
 * trash id as custom parameter "bos_trashdata" when there is one, and opens the form. CLIENT_META
 * is put in the metadata service under the bill's form id, so the toolbar items and buttons with
 * their operation keys are known. The tests cover the read-only view, the case without a trash id
 * and the 5000-entry tip.
 */
package kd.bos.form.plugin.trash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.CodeRulePlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.MetadataServiceImpl;
import kd.bos.service.operation.trash.DataTrashService;

class ViewTrashDataFormPluginTest {
    /**
     * Contains a toolbar with a save item and a close item, and two buttons bound to submit and
     * close. The test expects the save and submit controls to be hidden and the close controls to
     * be left alone.
     */
    private static final String CLIENT_META = "{\"type\":\"form\",\"id\":\"bd_demo\",\"items\":["
            + "{\"type\":\"toolbar\",\"id\":\"tbmain\",\"items\":[{\"type\":\"baritem\",\"id\":\"bar_save\",\"opk\":\"save\"},"
            + "{\"type\":\"baritem\",\"id\":\"bar_close\",\"opk\":\"close\"}]},"
            + "{\"type\":\"button\",\"id\":\"btnok\",\"opk\":\"submit\"},{\"type\":\"button\",\"id\":\"btnclose\",\"opk\":\"close\"}]}";

    private MainEntityType type;

    @BeforeEach
    void setUp() {
        type = TrashFixture.register();
        ((MetadataServiceImpl)ServiceFactory.getService(MetadataService.class)).getClientFormMetas().put("bd_demo", CLIENT_META);
    }

    @AfterEach
    void tearDown() {
        TrashFixture.reset();
    }

    private AbstractFormView open(Object trashId, EntryGrid grid) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(TrashFixture.BILL);
        if (trashId != null) {
            parameter.setCustomParam("bos_trashdata", trashId);
        }
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        // The grid is nested as root, then panel, then grid, and is also added to the view
        // directly, so it can be reached through the control tree and by its key.
        Container root = new Container("root");
        Container panel = new Container("panel");
        panel.getItems().add(grid);
        root.getItems().add(panel);
        view.setRootControl(root);
        view.addControl(grid);
        // CodeRulePlugin is added before the view plug-in. The tests expect it to be removed when
        // a trash id is given and kept otherwise.
        view.addPlugin(new CodeRulePlugin());
        view.addPlugin(new ViewTrashDataFormPlugin());
        view.open();
        return view;
    }

    /**
     * Simple class names of the plug-ins the view holds after open, in their order.
     */
    private static List<String> pluginClasses(AbstractFormView view) {
        return view.getPluginProxy().getPlugIns().stream().map(p -> p.getClass().getSimpleName()).collect(Collectors.toList());
    }

    @Test
    void showsTheDeletedRecordReadOnlyWithItsToolbarHidden() {
        DynamicObject bill = new DynamicObject(type);
        bill.set("number", "B-9");
        // One entry row with qty 3, so loading the entry from the trash can be checked at row 0.
        bill.getDynamicObjectCollection("entryentity").addNew().set("qty", 3);
        MemoryStore.save(bill);
        Object trashId = DataTrashService.create().delete(TrashFixture.BILL, bill, "number", new java.util.Date());
        EntryGrid grid = new EntryGrid("entryentity");
        List<Object> bound = new java.util.ArrayList<>();
        // Records each data-bind call that reaches the grid.
        grid.addDataBindListener(bound::add);

        AbstractFormView view = open(trashId, grid);

        assertEquals("B-9", view.getModel().getValue("number"));
        assertEquals(3, view.getModel().getValue("qty", 0));
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertEquals(Arrays.asList("ViewTrashDataFormPlugin"), pluginClasses(view));
        // An explicit bind after open is expected to reach no listener.
        grid.bindData(null);
        assertTrue(bound.isEmpty());
        List<Object[]> actions = view.getClientProxy().getActions();
        assertEquals(1, actions.size());
        // The only client action is setFormStatus with argument 2; nothing else is sent.
        assertEquals(Arrays.asList("setFormStatus", 2), Arrays.asList(actions.get(0)));
        // FALSE means the control was hidden, while null means its visibility was never set, as
        // for the close controls.
        assertEquals(Boolean.FALSE, view.getVisible("bar_save"));
        assertEquals(Boolean.FALSE, view.getVisible("btnok"));
        assertNull(view.getVisible("bar_close"));
        assertNull(view.getVisible("btnclose"));
        assertNull(view.getLastNotice("tip"));
    }

    @Test
    void withoutATrashIdTheNewDataAndTheCodeRulePluginStay() {
        AbstractFormView view = open(null, new EntryGrid("entryentity"));
        // Without a trash id, the form keeps the ADDNEW status and an empty number, and both
        // plug-ins stay.
        assertEquals(OperationStatus.ADDNEW, view.getFormShowParameter().getStatus());
        assertEquals(Arrays.asList("CodeRulePlugin", "ViewTrashDataFormPlugin"), pluginClasses(view));
        assertNull(view.getModel().getValue("number"));
    }

    @Test
    void entriesOver5000RowsGiveATip() {
        DynamicObject bill = new DynamicObject(type);
        // 5001 empty entry rows, one over the 5000 shown, are enough to trigger the tip.
        for (int i = 0; i < 5001; i++) {
            bill.getDynamicObjectCollection("entryentity").addNew();
        }
        MemoryStore.save(bill);
        Object trashId = DataTrashService.create().delete(TrashFixture.BILL, bill, "number", new java.util.Date());
        AbstractFormView view = open(trashId, new EntryGrid("entryentity"));
        assertEquals("该单据分录数量超过5000条，最大仅显示5000条。", view.getLastNotice("tip"));
    }
}
