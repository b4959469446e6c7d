// Stand-in for the host platform: a tab container; keeps its tab-select listeners.
package kd.bos.form.container;

import java.util.List;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = newListenerList();

    public Tab(String key) {
        super(key);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }
}
