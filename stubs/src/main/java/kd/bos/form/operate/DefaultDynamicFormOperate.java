// Stand-in for the host platform: the operation of a dynamic form: invoking it calls the form operation (nothing on the server for a dynamic form) and then handles the closing result.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;

public class DefaultDynamicFormOperate extends FormOperate {
    @Override
    protected OperationResult invokeOperation() {
        OperationResult result = callFormOperate();
        afterOperationClose(result);
        return result;
    }

    protected OperationResult callFormOperate() {
        return new OperationResult();
    }

    protected void afterOperationClose(OperationResult result) {
    }
}
