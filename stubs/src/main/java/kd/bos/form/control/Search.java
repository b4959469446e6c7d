// Stand-in for the host platform: a search box; enter(text) is the user's Enter, heard by its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = newListenerList();

    public Search(String key) {
        super(key);
    }

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    public void enter(String text) {
        request(() -> {
            SearchEnterEvent event = new SearchEnterEvent(this, text);
            for (SearchEnterListener listener : new ArrayList<>(listeners)) {
                listener.search(event);
            }
        });
    }
}
