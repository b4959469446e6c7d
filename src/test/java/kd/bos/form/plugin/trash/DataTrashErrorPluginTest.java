/*
 * Opens the restore-failure form with its plug-in and checks the text it writes into the text
 * area: the text starts with the failure heading and contains the fifth numbered item. The entity
 * only needs the one text-area property the plug-in fills.
 */
package kd.bos.form.plugin.trash;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;

class DataTrashErrorPluginTest {
    @Test
    void showsTheFiveCauses() {
        MainEntityType type = new MainEntityType("bos_datatrash_error");
        type.addProperty(new TextAreaProp("textareafield"));
        AbstractFormView view = new AbstractFormView(new FormShowParameter(), new AbstractFormDataModel(type));
        view.addPlugin(new DataTrashErrorPlugin());
        view.open();
        String text = (String)view.getModel().getValue("textareafield");
        assertTrue(text.startsWith("恢复失败"));
        assertTrue(text.contains("5. 建议手动恢复。"));
    }
}
