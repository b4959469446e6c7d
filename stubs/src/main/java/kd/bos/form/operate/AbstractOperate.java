// Stand-in for the host platform: a form operation known by its key; the source of the before/after operation events.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
