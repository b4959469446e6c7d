// Stand-in for the host platform: the base of bill form plug-ins (the form plug-in base as it is).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
