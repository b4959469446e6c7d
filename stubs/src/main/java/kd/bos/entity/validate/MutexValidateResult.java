// Stand-in for the host platform: the result of a data-lock check, marking whether the lock is re-entrant.
package kd.bos.entity.validate;

public class MutexValidateResult extends ValidateResult {
    private final boolean success;
    private boolean enableReentrant;

    public MutexValidateResult(boolean success) {
        this.success = success;
    }

    public void setEnableReentrant(boolean enableReentrant) {
        this.enableReentrant = enableReentrant;
    }
}
