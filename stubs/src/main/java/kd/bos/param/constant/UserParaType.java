// Stand-in for the host platform: kinds of user parameter forms.
package kd.bos.param.constant;

public enum UserParaType {
    GRID("grid");

    private final String value;

    UserParaType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
