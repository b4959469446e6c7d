/*
 * Opens a bos_uniquevalidate form with UniqueValidatePlugin and checks that the message from the
 * validteMsg parameter lands in textfield, while the fixed title is written only when the title
 * property is a text area.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;

class UniqueValidatePluginTest {
    /**
     * The title property is passed in so one helper builds both the text-area and the plain-text
     * variant.
     */
    private AbstractFormView open(TextProp title) {
        MainEntityType type = new MainEntityType("bos_uniquevalidate");
        type.addProperty(new TextAreaProp("textfield"));
        type.addProperty(title);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("validteMsg", "number + org must be unique: 001/HQ");
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        view.addPlugin(new UniqueValidatePlugin());
        view.open();
        return view;
    }

    @Test
    void showsTheMessageAndATitleOnlyInATextArea() {
        AbstractFormView view = open(new TextAreaProp("title"));
        assertEquals("number + org must be unique: 001/HQ", view.getModel().getValue("textfield"));
        assertEquals("组合字段唯一性校验失败", view.getModel().getValue("title"));

        // With a plain TextProp the title stays null.
        assertNull(open(new TextProp("title")).getModel().getValue("title"));
    }
}
