/*
 * Test helper for the mobile picker tests. open() builds a mobile list view over a bare
 * bd_material type with the given select and must-input flags. It adds the labels, confirm button
 * and vector control under the keys the picker plug-ins use, attaches the plug-in and opens the
 * view. selCount() reads the text of the lbsel label.
 */
package kd.bos.form.plugin.list;

import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.MainEntityType;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.list.ListView;

/** A mobile F7 list form with the controls the picker plug-ins use, opened from a parent form. */
final class MobF7Views {
    private MobF7Views() {
    }

    static ListView open(AbstractFormPlugin plugin, boolean multiSelect, boolean mustInput) {
        MobileListShowParameter parameter = new MobileListShowParameter();
        parameter.setFormId("bos_moblist");
        parameter.setCaption("Pick a material");
        parameter.setMultiSelect(multiSelect);
        parameter.setMustInput(mustInput);
        ListView view = new ListView(parameter, new MainEntityType("bd_material"));
        for (String label : new String[] {"lbsel", "lblclear", "close", "titile", "danxuntitile"}) {
            view.addControl(new Label(label));
        }
        view.addControl(new Button("confirm"));
        view.addControl(new Vector("vectorap"));
        view.addPlugin(plugin);
        view.open();
        return view;
    }

    static String selCount(ListView view) {
        return ((Label)view.getControl("lbsel")).getText();
    }
}
