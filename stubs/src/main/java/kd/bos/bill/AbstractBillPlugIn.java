// Stand-in for the host platform: the base of bill form plug-ins; adds the bill's copy hook to the form plug-in base.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
    public void afterCopyData(EventObject e) {
    }
}
