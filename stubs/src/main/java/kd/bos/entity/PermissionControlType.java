// Stand-in for the host platform: how an entity's rights are controlled (function rights on or off).
package kd.bos.entity;

public class PermissionControlType {
    private boolean controlFunction;

    public boolean isControlFunction() {
        return controlFunction;
    }

    public void setControlFunction(boolean controlFunction) {
        this.controlFunction = controlFunction;
    }
}
