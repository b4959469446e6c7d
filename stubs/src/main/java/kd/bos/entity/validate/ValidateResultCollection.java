// Stand-in for the host platform: the validation results of an operation, by validation key; counts its errors.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ValidateResultCollection {
    private final List<String> errors = new ArrayList<>();
    private final Map<String, ValidateResult> validateErrors = new LinkedHashMap<>();

    public void addError(String message) {
        errors.add(message);
    }

    /** Adds the errors one validation found, under its key. */
    public void addValidateError(String key, ValidateResult result) {
        validateErrors.put(key, result);
        for (ValidationErrorInfo info : result.getAllErrorInfo()) {
            errors.add(info.getMessage());
        }
    }

    public Map<String, ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public List<String> getErrors() {
        return errors;
    }

    public int errorSize() {
        return errors.size();
    }
}
