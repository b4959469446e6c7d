// Stand-in for the host platform: the key of the timeline option the user clicked.
package kd.bos.form.control;

import java.util.EventObject;

public class TimelineOptionClickArg extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String optionKey;

    public TimelineOptionClickArg(Object source, String optionKey) {
        super(source);
        this.optionKey = optionKey;
    }

    public String getOptionKey() {
        return optionKey;
    }
}
