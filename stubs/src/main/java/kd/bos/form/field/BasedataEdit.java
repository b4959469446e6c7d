// Stand-in for the host platform: a base data editor; keeps its before/after-F7 listeners and the multiple-select flag; when the user opens its picker the before-F7 listeners hear it, then the list of the field's base entity is shown with what they set on it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeListeners = newListenerList();
    private final List<AfterF7SelectListener> afterListeners = newListenerList();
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

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    /** The user's opening of the picker: the before-F7 listeners hear it, then the picker list is shown. */
    public void openF7() {
        request(() -> {
            IDataEntityProperty property = getProperty();
            String baseEntityId = property instanceof MulBasedataProp ? ((MulBasedataProp)property).getBaseEntityId()
                : ((BasedataProp)property).getBaseEntityId();
            ListShowParameter list = ShowFormHelper.createShowListForm(baseEntityId, true, 0, f7MultipleSelect);
            BeforeF7SelectEvent event = fireBeforeF7Select(property, list);
            list.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
            view.showForm(list);
        });
    }

    /** The before-F7 listeners hear that the picker of the property opens with the parameter. */
    protected BeforeF7SelectEvent fireBeforeF7Select(IDataEntityProperty property, ListShowParameter list) {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, list);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeListeners)) {
            listener.beforeF7Select(event);
        }
        return event;
    }
}
