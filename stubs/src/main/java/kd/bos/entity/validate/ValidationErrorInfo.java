// Stand-in for the host platform: one validation error: the bill, row, error code, title, message and level.
package kd.bos.entity.validate;

import java.io.Serializable;

public class ValidationErrorInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String billNo;
    private final Object pkValue;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final String errorCode;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String billNo, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.billNo = billNo;
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.errorCode = errorCode;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public String getMessage() {
        return message;
    }
}
