/*
 * Drives the KSQL translation plug-in through an in-memory form. trans builds a view with a
 * database-type combo, an input editor, an output editor and a translate button, then picks MySQL,
 * clicks the button and returns the output editor. The view is kept in a field so a test can read
 * the notices left by the latest run.
 */
package kd.bos.form.plugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;

class KSQLTransToolPluginTest {
    private AbstractFormView view;

    /**
     * Every call builds a fresh view and overwrites the field, so the field always holds the view
     * of the most recent call.
     */
    private CodeEdit trans(String ksql) {
        MainEntityType type = new MainEntityType("bos_ksqltranstool");
        type.addProperty(new ComboProp("dbtype"));
        view = new AbstractFormView(new FormShowParameter(), new AbstractFormDataModel(type));
        view.addControl(new CodeEdit("codeedit_ksql")).setText(ksql);
        CodeEdit shown = view.addControl(new CodeEdit("codeshow_sql"));
        view.addControl(new Button("bt_trans"));
        view.addPlugin(new KSQLTransToolPlugin());
        view.open();
        // The type is set after open and before the click, so the click translates for MySQL.
        view.getModel().setValue("dbtype", "MySQL");
        view.click("bt_trans");
        return shown;
    }

    @Test
    void showsTheTranslationForTheChosenType() {
        // The expected output is a header line for the chosen type, a dialect marker comment, then
        // the statement with doubled spaces and the line break collapsed to single spaces, while
        // the two spaces inside the quoted literal 'A  %' are kept.
        assertEquals("·TO MySQL:\r\n/*dialect*/ -- MySQL\nselect fid from t_a where fid in (1, 2) and fname like 'A  %'\r\n",
                trans("select  fid from t_a\n where fid in (1, 2)  and fname like 'A  %'").getText());
    }

    @Test
    void aFailedTranslationIsShownAsTextAndAnEmptyEditorGivesAnError() {
        // An unbalanced bracket is not thrown; the failure text with its cause is written into the
        // output editor.
        assertTrue(trans("select ((1").getText().contains("翻译失败。unclosed '('"));
        // This second call replaces the view field, so the error notice read below belongs to the
        // empty-input run, and the output editor it returns is left with no text.
        CodeEdit shown = trans("");
        assertEquals("请输入ksql语句。", view.getLastNotice("error"));
        assertNull(shown.getText());
    }
}
