/*
 * Tests for the OpenForm operation. Each test declares the operation on the form test_form with
 * its own parameter list, invokes it, and then checks which view recorded a shown form. setUp
 * registers metadata with id ID0001 under the number test_target. It also builds a console view
 * and a child form whose parent page id is the console's page, which is where a new-tab open is
 * expected to land. tearDown clears the metadata registry and OperateHost, so registrations and
 * declarations from one test do not reach the next.
 */
package kd.bos.form.operate.formop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.OperateHost;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

class OpenFormTest {
    private AbstractFormView console;
    private AbstractFormView form;

    @BeforeEach
    void setUp() {
        AbstractMetadata metadata = new AbstractMetadata() {
        };
        // The tests pass this id as the "form" parameter and expect the number test_target back as
        // the opened form.
        metadata.setId("ID0001");
        MetadataDao.register("test_target", MetaCategory.Form, metadata);
        FormShowParameter consoleParameter = new FormShowParameter();
        consoleParameter.setFormId("console");
        console = new AbstractFormView(consoleParameter, null);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_form");
        // Linking the form to the console's page is what lets aNewTabOpensInTheParentPage find the
        // shown form on the console rather than on the form.
        parameter.setParentPageId(console.getPageId());
        // aNewTabOpensInTheParentPage checks that this app id reaches the opened form.
        parameter.setAppId("app1");
        form = new AbstractFormView(parameter, new AbstractFormDataModel(new MainEntityType("test_form")));
    }

    @AfterEach
    void tearDown() {
        MetadataDao.clear();
        OperateHost.reset();
    }

    /**
     * The params alternate key and value: invoke("form", "ID0001") sets form to ID0001. Declaring
     * before each call gives every invocation its own parameter set.
     */
    private void invoke(Object... params) {
        OperateHost.declare("test_form", OpenForm.class, "openform", OperateHost.params(params));
        form.invokeOperation("openform");
    }

    @Test
    void opensTheNamedListModally() {
        // No showtype is given here, yet the test expects a modal list whose bill form id is the
        // number resolved from ID0001.
        invoke("form", "ID0001", "modeltype", "list", "targetkey", "panel");
        ListShowParameter shown = (ListShowParameter)form.getLastShownForm();
        assertEquals("test_target", shown.getBillFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("panel", shown.getOpenStyle().getTargetKey());
    }

    @Test
    void aNewTabOpensInTheParentPage() {
        // With showtype 4, the form itself shows nothing and sends its one form action to the
        // console, which shows the target with key _submaintab_ and the form's app id.
        invoke("form", "ID0001", "showtype", "4");
        FormShowParameter shown = console.getLastShownForm();
        assertEquals("test_target", shown.getFormId());
        assertEquals("_submaintab_", shown.getOpenStyle().getTargetKey());
        assertEquals("app1", shown.getAppId());
        assertEquals(List.of(console), form.getFormActionsSent());
        assertTrue(form.getShownForms().isEmpty());
    }

    @Test
    void aMobileModelOnAPcFormOrNoFormOpensNothing() {
        // The first call pairs a mobile model with a form that has no mobile model. The second
        // call gives no form. Neither call may show anything on either view.
        invoke("form", "ID0001", "modeltype", "mobilebill");
        invoke("modeltype", "form");
        assertTrue(form.getShownForms().isEmpty());
        assertTrue(console.getShownForms().isEmpty());
    }
}
