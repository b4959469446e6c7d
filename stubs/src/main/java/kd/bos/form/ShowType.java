// Stand-in for the host platform: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Default(0), Modal(1), NonModal(2), MainNewTabPage(3), NewTabPage(4), InContainer(5), Floating(6), NewWindow(7),
    NewBrowserPage(8), SubMainTab(9), InCurrentForm(10), MODAL(1), SHOW(2);

    private final int value;

    ShowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ShowType forValue(int value) {
        for (ShowType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return Default;
    }
}
