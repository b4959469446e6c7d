// Stand-in for the host platform: the plug-in proxy of a list view; fires the list's hooks on its list plug-ins.
package kd.bos.list.plugin;

import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.events.BeforeShowBillFormEvent;

public class ListViewPluginProxy extends FormViewPluginProxy {
    public void fireBeforeShowBill(BeforeShowBillFormEvent e) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin)p).beforeShowBill(e);
            }
        });
    }
}
