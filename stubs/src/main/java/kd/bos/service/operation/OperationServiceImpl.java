// Stand-in for the host platform: runs an operation in process on the given data; its validators' error for an operation key is a plain map a caller fills.
package kd.bos.service.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationServiceImpl {
    /** The error text the validators of an operation key report. */
    private static final Map<String, String> ERRORS = new HashMap<>();

    public static void putError(String operationKey, String error) {
        ERRORS.put(operationKey, error);
    }

    public static void clearErrors() {
        ERRORS.clear();
    }

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        ValidateResultCollection validateResult = new ValidateResultCollection();
        String error = ERRORS.get(operationKey);
        if (error != null) {
            validateResult.addError(error);
            result.setSuccess(false);
            result.setMessage(error);
        }
        result.setValidateResult(validateResult);
        return result;
    }
}
