// Stand-in for the host platform: a timeline control; keeps the options sent to the client and fires option clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TimelineListener;

public class Timeline extends Control {
    private final List<TimelineListener> listeners = newListenerList();
    private List<TimelineOption> options = new ArrayList<>();

    public Timeline(String key) {
        super(key);
    }

    public void addTimelineListener(TimelineListener listener) {
        listeners.add(listener);
    }

    public void setClientTimelineOptions(List<TimelineOption> options) {
        this.options = options;
    }

    public List<TimelineOption> getClientTimelineOptions() {
        return options;
    }

    /** The user's click on an option key. */
    public void optionClick(String optionKey) {
        request(() -> {
            TimelineOptionClickArg arg = new TimelineOptionClickArg(this, optionKey);
            for (TimelineListener listener : new ArrayList<>(listeners)) {
                listener.optionClick(arg);
            }
        });
    }
}
