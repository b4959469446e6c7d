// Stand-in for the host platform: runs an operation in process on the given data; its errors come from the validators a test registers by operation key.
package kd.bos.service.operation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationServiceImpl {
    /** Validators by operation key: given the data and option, they return an error text or null. */
    private static final Map<String, BiFunction<DynamicObject[], OperateOption, String>> VALIDATORS = new HashMap<>();

    public static void putValidator(String operationKey, BiFunction<DynamicObject[], OperateOption, String> validator) {
        VALIDATORS.put(operationKey, validator);
    }

    public static void clearValidators() {
        VALIDATORS.clear();
    }

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        ValidateResultCollection validateResult = new ValidateResultCollection();
        BiFunction<DynamicObject[], OperateOption, String> validator = VALIDATORS.get(operationKey);
        String error = validator == null ? null : validator.apply(dataEntities, option);
        if (error != null) {
            validateResult.addError(error);
            result.setSuccess(false);
            result.setMessage(error);
        }
        result.setValidateResult(validateResult);
        return result;
    }
}
