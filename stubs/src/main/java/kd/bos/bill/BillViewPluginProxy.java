// Stand-in for the host platform: the plug-in proxy of a bill view (the form proxy's hooks).
package kd.bos.bill;

import kd.bos.form.plugin.FormViewPluginProxy;

public class BillViewPluginProxy extends FormViewPluginProxy {
}
