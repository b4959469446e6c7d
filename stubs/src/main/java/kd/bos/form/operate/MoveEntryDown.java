// Stand-in for the host platform: the operation moving the selected rows of the entry named by "entryId" down by one.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;

public class MoveEntryDown extends DefaultDynamicFormOperate {
    @Override
    protected OperationResult invokeOperation() {
        String entryKey = (String)getParameter().get("entryId");
        int[] rows = getView().getService(IClientViewProxy.class).getEntryState(entryKey).getSelectedRows();
        ((AbstractFormDataModel)getView().getModel()).moveEntryRowDown(entryKey, rows);
        return new OperationResult();
    }
}
