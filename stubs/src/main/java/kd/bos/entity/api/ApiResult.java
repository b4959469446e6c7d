// Stand-in for the host platform: the result of a web API call: success with data, or failure with a message.
package kd.bos.entity.api;

public class ApiResult {
    private boolean success;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.message = message;
        return result;
    }

    public static ApiResult ex(Exception e) {
        return fail(e.getMessage());
    }

    public boolean getSuccess() { return success; }

    public String getMessage() { return message; }

    public Object getData() { return data; }
}
