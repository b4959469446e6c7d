// Stand-in for the host platform: a base data editor; the user's F7 click opens the base entity's list after the before-F7 listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();
    private boolean f7MultipleSelect;

    public BasedataEdit() {
    }

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    public boolean isF7MultipleSelect() {
        return f7MultipleSelect;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    /** The user's F7 click: the base entity's list is shown unless a listener cancels; the event tells what they set. */
    public BeforeF7SelectEvent clickF7() {
        IDataEntityProperty property = view.getModel() == null ? null : getProperty();
        ListShowParameter parameter = new ListShowParameter();
        if (property instanceof BasedataProp) {
            parameter.setBillFormId(((BasedataProp)property).getBaseEntityId());
        } else if (property instanceof MulBasedataProp) {
            parameter.setBillFormId(((MulBasedataProp)property).getBaseEntityId());
        }
        parameter.setFormId("bos_listf7");
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeListeners)) {
            listener.beforeF7Select(event);
        }
        if (!event.isCancel()) {
            view.showForm(parameter);
        }
        return event;
    }

    /** The user's choice in the list: every after-F7 listener hears it. */
    public void afterF7Select() {
        AfterF7SelectEvent event = new AfterF7SelectEvent(this);
        for (AfterF7SelectListener listener : new ArrayList<>(afterListeners)) {
            listener.afterF7Select(event);
        }
    }
}
