// Stand-in for the host platform: the editor of a flex field, a base data editor; its dimensions live in a flex model of their own. The flex
// batch input asks it for an item's picker filters and parameters: its before-F7 listeners hear the item (a property
// named by the item key) and what they set goes back as a client action named by the action key.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FlexEdit extends BasedataEdit {
    private IDataModel flexModel;

    public FlexEdit(String key) {
        super(key);
    }

    public IDataModel getFlexModel() {
        return flexModel;
    }

    /** The item's filters, serialized, as a JSON array. */
    public void getFlexItemFilter(String itemKey, String actionKey) {
        List<String> filters = new ArrayList<>();
        for (QFilter filter : beforeF7Select(itemKey).getCustomQFilters()) {
            filters.add(filter.toSerializedString());
        }
        sendAction(actionKey, filters);
    }

    /** The custom parameters of the item's picker, as a JSON map. */
    public void getFlexItemParameters(String itemKey, String actionKey) {
        sendAction(actionKey, beforeF7Select(itemKey).getFormShowParameter().getCustomParams());
    }

    private BeforeF7SelectEvent beforeF7Select(String itemKey) {
        return fireBeforeF7Select(new BasedataProp(itemKey, null), new ListShowParameter());
    }

    private void sendAction(String actionKey, Object answer) {
        view.getService(IClientViewProxy.class).addAction(actionKey,
            Collections.singletonList(SerializationUtils.toJsonString(answer)));
    }
}
