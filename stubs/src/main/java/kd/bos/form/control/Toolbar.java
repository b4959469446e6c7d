// Stand-in for the host platform: a toolbar; keeps its item-click listeners and fires them when an item is clicked (a list's toolbar adds the list plug-ins, see ListView).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = newListenerList();

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The host's part of a user's click on one item of this toolbar. */
    public void itemClick(String itemKey, String operationKey) {
        request(() -> {
            ItemClickEvent event = new ItemClickEvent(this, itemKey, operationKey);
            for (ItemClickListener listener : itemClickListeners()) {
                listener.itemClick(event);
            }
        });
    }

    /** Who hears an item click: the listeners registered on this toolbar. */
    protected List<ItemClickListener> itemClickListeners() {
        return new ArrayList<>(itemClickListeners);
    }
}
