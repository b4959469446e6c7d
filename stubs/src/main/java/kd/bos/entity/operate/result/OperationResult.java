// Stand-in for the host platform: the outcome of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private kd.bos.entity.validate.ValidateResultCollection validateResult = new kd.bos.entity.validate.ValidateResultCollection();
    private boolean showMessage = true;

    private java.util.Map<String, String> customData;

    public void setCustomData(java.util.Map<String, String> customData) {
        this.customData = customData;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(kd.bos.entity.validate.ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    /** The validation errors the result carries. */
    public List<String> getAllErrorOrValidateInfo() {
        return validateResult == null ? new ArrayList<>() : validateResult.getErrors();
    }
}
