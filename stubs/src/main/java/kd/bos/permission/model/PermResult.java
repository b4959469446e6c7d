// Stand-in for the host platform: the answer of a permission query: ok, a message and data.
package kd.bos.permission.model;

public class PermResult {
    private final boolean ok;
    private final String msg;
    private final Object data;

    public PermResult(boolean ok, String msg, Object data) {
        this.ok = ok;
        this.msg = msg;
        this.data = data;
    }

    public boolean isOk() {
        return ok;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
