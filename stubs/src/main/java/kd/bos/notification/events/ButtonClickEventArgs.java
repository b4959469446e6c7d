// Stand-in for the host platform: a click on a button of a notification.
package kd.bos.notification.events;

import java.util.EventObject;

public class ButtonClickEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String buttonKey;

    public ButtonClickEventArgs(Object source, String buttonKey) {
        super(source);
        this.buttonKey = buttonKey;
    }

    public String getButtonKey() {
        return buttonKey;
    }
}
