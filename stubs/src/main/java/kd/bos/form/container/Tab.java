// Stand-in for the host platform: a tab container; keeps its tab-select listeners and fires them when the user selects a tab.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = newListenerList();

    public Tab(String key) {
        super(key);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The user's selecting of one tab page: every tab-select listener hears it. */
    public void selectTab(String tabKey) {
        request(() -> {
            TabSelectEvent event = new TabSelectEvent(this, tabKey);
            for (TabSelectListener listener : new ArrayList<>(listeners)) {
                listener.tabSelected(event);
            }
        });
    }
}
