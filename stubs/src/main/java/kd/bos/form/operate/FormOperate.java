// Stand-in for the host platform: a form operation; before it runs every plug-in hears beforeDoOperation (with a list's selected rows; it may cancel), after it afterDoOperation.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;

public abstract class FormOperate extends AbstractOperate {
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // on a list the operation runs on the rows selected in its grid
        Object grid = getView().getControl("billlistap");
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(this, grid instanceof BillList
                ? ((BillList)grid).getSelectedRows() : new ListSelectedRowCollection());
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
