// Stand-in for the host platform: a form operation; before it runs every plug-in hears beforeDoOperation (and may cancel), after it afterDoOperation.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;

public abstract class FormOperate extends AbstractOperate {
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(this);
        FormViewPluginProxy plugins = getView().getService(FormViewPluginProxy.class);
        if (plugins != null) {
            plugins.fire(p -> p.beforeDoOperation(args));
        }
        if (args.isCancel()) {
            if (args.getCancelMessage() != null) {
                result.setMessage(args.getCancelMessage());
            }
            return false;
        }
        return true;
    }

    @Override
    protected void afterInvokeOperation(OperationResult result) {
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(this, getOperateKey(), result);
        FormViewPluginProxy plugins = getView().getService(FormViewPluginProxy.class);
        if (plugins != null) {
            plugins.fire(p -> p.afterDoOperation(args));
        }
    }
}
