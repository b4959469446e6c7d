/*
 * The README's example: does the host's part for MultiTextDialogPlugin through the stand-in. It opens the
 * dialog with the command-line arguments as its `params` (one line each), clicks `btnok` and prints what the
 * plug-in returned to the parent, or the error notification when there are more lines than the limit
 * (the list parameter `maxcountforfiltertextfield`, given here as the system property of that name).
 */
package kd.bos.example;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.filter.ListSysPublicParameter;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.MultiTextDialogPlugin;

public class MultiTextDialogExample {
    public static void main(String[] args) {
        String limit = System.getProperty("maxcountforfiltertextfield");
        if (limit != null) {
            ListSysPublicParameter.saveCustom("maxcountforfiltertextfield", Collections.singletonMap("maxcountforfiltertextfield", limit));
        }
        MainEntityType type = new MainEntityType("bos_multitextdialog");
        type.addProperty(new TextAreaProp("content_tag"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_multitextdialog");
        parameter.setCustomParam("params", Arrays.asList(args));
        AbstractFormView view = new AbstractFormView(parameter, new AbstractFormDataModel(type));
        view.addControl(new Button("btnok"));
        view.addControl(new Button("btncancel"));
        view.addPlugin(new MultiTextDialogPlugin());
        view.open();
        view.click("btnok");
        if (view.isReturned()) {
            System.out.println("returned to the parent:");
            System.out.println(view.getReturnedData());
        }
        String error = view.getLastNotice("error");
        if (error != null) {
            System.out.println("error notification: " + error);
        }
        System.out.println(view.isClosed() ? "dialog closed" : "dialog still open");
    }
}
