/*
 * Drives the allocation-type dialog plug-in through a test form view. OK is clicked first with no
 * type chosen and then with one, and the test checks the notice, the next form shown with its
 * parameters, and that the dialog closes only when that next form's close callback fires.
 */
package kd.bos.form.plugin.layoutscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;

class SkipAllocationTypePluginTest {
    @AfterEach
    void reset() {
        // Views are held in a shared registry, so each test clears it to keep shown forms and
        // notices from leaking into the next.
        AbstractFormView.clearViews();
    }

    @Test
    void okOpensTheChosenAllocationFormAndClosesWithIt() {
        MainEntityType type = new MainEntityType("bos_selallocationty");
        type.addProperty(new ComboProp("radiogroupfield"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_selallocationty");
        parameter.setCustomParam("mainOrg", "10");
        parameter.setCustomParam("appId", "A9");
        parameter.setCustomParam("formId", "sal_order");
        parameter.setCustomParam("cloudId", "C9");
        parameter.setCustomParam("schemeName", 4001L);
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        view.addControl(new Button("btnok"));
        view.addPlugin(new SkipAllocationTypePlugin());
        view.open();

        view.click("btnok");
        // With radiogroupfield still empty, OK only raises a tip notice and opens nothing.
        assertEquals("请选择分配类型。", view.getLastNotice("tip"));
        assertTrue(view.getShownForms().isEmpty());

        view.getModel().setValue("radiogroupfield", "2");
        view.click("btnok");
        FormShowParameter shown = view.getLastShownForm();
        assertEquals("bos_selectbilltype", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The mainOrg parameter given to the dialog is passed on under the key mainOrgFunc.
        assertEquals("10", shown.getCustomParam("mainOrgFunc"));
        assertEquals("2", shown.getCustomParam("radiogroupfield"));
        assertEquals(4001L, (Long)shown.getCustomParam("schemeName"));
        // The dialog stays open while the bill-type form is shown and closes once that form's
        // close callback is fired.
        assertFalse(view.isClosed());
        view.fireClosedCallBack(shown.getCloseCallBack(), null);
        assertTrue(view.isClosed());
    }
}
