/*
 * Tests the OperationResultPlugin, which shows an operation's result under a parent view. open()
 * passes a title, an error message, a subtitle message, a hasMore flag and bill numbers. A list of
 * messages becomes one line each: JSON entries give their msg text and plain entries stay as they
 * are. A single HTML string loses its tags and its br breaks become line separators. The more
 * button opens the detail form from the parent and closes this view, and without an error message
 * only the title is shown.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;

class OperationResultPluginTest {
    /**
     * Created with each test instance; open() sets its page id as the result form's parent.
     */
    private final AbstractFormView parent = new AbstractFormView(new FormShowParameter(), null);

    private AbstractFormView open(Object errorMsg, String message, Boolean hasMore) {
        MainEntityType type = new MainEntityType("bos_operationresult");
        type.addProperty(new TextAreaProp("content"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setParentPageId(parent.getPageId());
        parameter.setCustomParam("title", "Save: 1 of 2 failed");
        parameter.setCustomParam("errorMsg", errorMsg);
        parameter.setCustomParam("message", message);
        parameter.setCustomParam("hasMore", hasMore);
        parameter.setCustomParam("pkNumbers", "BILL-1");
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        view.addControl(new Label("ftitle"));
        view.addControl(new Label("fsubtitle"));
        view.addControl(new Button("btnmore"));
        view.addPlugin(new OperationResultPlugin());
        view.open();
        return view;
    }

    @Test
    void showsTitleContentAndSubtitleAndMoreOpensTheDetailFromTheParent() {
        // Two messages: a JSON entry that contributes its msg value and a plain line taken as is;
        // each line ends with the system line separator.
        AbstractFormView view = open(Arrays.asList("{\"msgcode\":\"E1\",\"msg\":\"amount missing\"}", "plain line"),
                "details below", Boolean.TRUE);
        assertEquals("Save: 1 of 2 failed", ((Label)view.getControl("ftitle")).getText());
        String lf = System.lineSeparator();
        assertEquals("amount missing" + lf + "plain line" + lf, view.getModel().getValue("content"));
        assertEquals("details below", ((Label)view.getControl("fsubtitle")).getText());
        assertTrue(view.getVisible("fsubtitle"));
        // With hasMore true, the more button's visibility is left unset (null).
        assertNull(view.getVisible("btnmore"));

        view.click("btnmore");
        // The detail form is shown through the parent as a modal ide_showoperationresult carrying
        // the bill numbers, and the result view closes.
        FormShowParameter detail = parent.getLastShownForm();
        assertEquals("ide_showoperationresult", detail.getFormId());
        assertEquals(ShowType.Modal, detail.getOpenStyle().getShowType());
        assertEquals("BILL-1", detail.getCustomParam("pkNumbers"));
        assertSame(parent, view.getFormActionsSent().get(0));
        assertTrue(view.isClosed());
    }

    @Test
    void aSingleHtmlMessageLosesItsTagsAndMoreIsHiddenWithoutHasMore() {
        // "<div>first<br/>second<br/></div>" becomes "first", a line separator and "second", with
        // no trailing separator; a null hasMore hides the more button.
        AbstractFormView view = open("<div>first<br/>second<br/></div>", null, null);
        assertEquals("first" + System.lineSeparator() + "second", view.getModel().getValue("content"));
        assertFalse(view.getVisible("btnmore"));
        assertFalse(view.getVisible("fsubtitle"));
    }

    @Test
    void withoutErrorMessageOnlyTheTitleIsShown() {
        // With no error message, content stays null and the subtitle stays unset, even though a
        // message and hasMore are given.
        AbstractFormView view = open(null, "ignored", Boolean.TRUE);
        assertEquals("Save: 1 of 2 failed", ((Label)view.getControl("ftitle")).getText());
        assertNull(view.getModel().getValue("content"));
        assertNull(((Label)view.getControl("fsubtitle")).getText());
    }
}
