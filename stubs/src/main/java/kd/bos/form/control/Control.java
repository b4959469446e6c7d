// Stand-in for the host platform: a control of a form with its layout's visibility settings; keeps its click listeners
// and fires them when clicked. A user action on a control is a request of its view (fresh plug-ins, see AbstractFormView),
// which first drops the listeners of the last request.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<List<?>> listenerLists = new ArrayList<>();
    private final List<ClickListener> clickListeners = newListenerList();

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    private boolean invisible;
    private boolean designHidden;
    private Integer visibleIntegerVal;

    /** Set invisible in the layout. */
    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /** Hidden in the designer's layout. */
    public boolean isDesignHidden() {
        return designHidden;
    }

    /** The layout's visibility bits per status (1 new, 2 edit, 4 view, 8 shown, 16 submit, 32 audit), null for all. */
    public Integer getVisibleIntegerVal() {
        return visibleIntegerVal;
    }

    public void setVisibleIntegerVal(Integer visibleIntegerVal) {
        this.visibleIntegerVal = visibleIntegerVal;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** A list of the listeners plug-ins register on this control, emptied when a new request makes the plug-ins afresh. */
    protected <T> List<T> newListenerList() {
        List<T> list = new ArrayList<>();
        listenerLists.add(list);
        return list;
    }

    public void clearListeners() {
        listenerLists.forEach(List::clear);
    }

    /** Runs a user action on this control as a request of its view. */
    protected void request(Runnable action) {
        if (view instanceof kd.bos.form.AbstractFormView) {
            ((kd.bos.form.AbstractFormView)view).request(action);
        } else {
            action.run();
        }
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The host's part of a user's click: every click listener hears it. */
    public void click() {
        request(() -> {
            EventObject event = new EventObject(this);
            for (ClickListener listener : new ArrayList<>(clickListeners)) {
                listener.click(event);
            }
        });
    }
}
