// Stand-in for the host platform: a progress bar; while started, each tick asks its listeners for the progress and shows it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = newListenerList();
    private boolean started;
    private int percent;

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    /** The host's part: one poll of the client while the bar runs. */
    public void tick() {
        request(() -> {
            if (!started) {
                return;
            }
            ProgressEvent event = new ProgressEvent(this, percent);
            for (ProgresssListener listener : new ArrayList<>(listeners)) {
                listener.onProgress(event);
            }
            percent = event.getProgress();
        });
    }
}
