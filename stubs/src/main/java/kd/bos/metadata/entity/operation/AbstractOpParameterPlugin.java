// Stand-in for the host platform: the base of operation-parameter editors. OK checks the input, lets the
// subclass fill a new parameter and returns it to the designer (the parent), then closes.
package kd.bos.metadata.entity.operation;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractOpParameterPlugin<T> extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control)evt.getSource()).getKey())) {
            StringBuilder message = new StringBuilder();
            if (!check(message)) {
                getView().showTipNotification(message.toString());
                return;
            }
            T parameter = createNewOpParameter();
            returnParameter(parameter);
            getView().returnDataToParent(parameter);
            getView().close();
        }
    }

    public boolean check(StringBuilder msgBuilder) {
        return true;
    }

    protected abstract T createNewOpParameter();

    protected abstract IDataEntityType getDataEntityType();

    protected abstract void showParameter(T parameter);

    protected abstract void returnParameter(T parameter);
}
