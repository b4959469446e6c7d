/*
 * Tests the MultiTextDialogPlugin. open() passes a list of lines as the params custom parameter,
 * and the dialog shows them joined by "\n" in content_tag. OK returns the edited text and closes.
 * Cancel returns the original lines joined the same way, even after an edit. A maximum line count
 * saved in ListSysPublicParameter makes OK fail while the dialog stays open.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.filter.ListSysPublicParameter;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;

class MultiTextDialogPluginTest {
    private AbstractFormView open(Object params) {
        MainEntityType type = new MainEntityType("bos_multitextdialog");
        type.addProperty(new TextAreaProp("content_tag"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_multitextdialog");
        parameter.setCustomParam("params", params);
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        view.addControl(new Button("btnok"));
        view.addControl(new Button("btncancel"));
        view.addPlugin(new MultiTextDialogPlugin());
        view.open();
        return view;
    }

    @Test
    void okReturnsTheEditedLinesAndCloses() {
        AbstractFormView view = open(Arrays.asList("a", "b"));
        // ["a", "b"] is shown as "a\nb".
        assertEquals("a\nb", view.getModel().getValue("content_tag"));
        view.getModel().setValue("content_tag", "a\nb\nc");
        view.click("btnok");
        assertEquals("a\nb\nc", view.getReturnedData());
        assertTrue(view.isClosed());
    }

    @Test
    void cancelReturnsTheOriginalParams() {
        AbstractFormView view = open(Arrays.asList("x", "y"));
        view.getModel().setValue("content_tag", "changed");
        // The text was changed to "changed", but after cancel and close the returned data is still
        // the original "x\ny".
        view.click("btncancel");
        view.close();
        assertEquals("x\ny", view.getReturnedData());
    }

    @Test
    void tooManyLinesShowsAnErrorAndStaysOpen() {
        // Sets the limit to 2 so three lines exceed it; the finally block saves an empty map so
        // later tests run without this limit.
        ListSysPublicParameter.saveCustom("maxcountforfiltertextfield", Collections.singletonMap("maxcountforfiltertextfield", "2"));
        try {
            AbstractFormView view = open(Arrays.asList("1", "2", "3"));
            view.click("btnok");
            assertEquals("仅支持最大2条过滤值，请删除部分数据。", view.getLastNotice("error"));
            assertFalse(view.isClosed());
            assertFalse(view.isReturned());
        } finally {
            ListSysPublicParameter.saveCustom("maxcountforfiltertextfield", Collections.emptyMap());
        }
    }
}
