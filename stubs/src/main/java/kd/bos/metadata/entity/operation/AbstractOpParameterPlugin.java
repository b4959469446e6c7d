// Stand-in for the host platform: the base of operation-parameter editors. Before binding it shows the saved parameter (custom param "Parameter", its values set on a new parameter by name); OK checks the input, lets the subclass fill a new parameter and returns it to the designer (the parent), then closes.
package kd.bos.metadata.entity.operation;

import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractOpParameterPlugin<T> extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    /** The saved parameter, if the designer passes one, is made into a parameter and shown. */
    @Override
    public void beforeBindData(EventObject e) {
        Map<?, ?> saved = (Map<?, ?>)getView().getFormShowParameter().getCustomParam("Parameter");
        if (saved == null) {
            return;
        }
        T parameter = createNewOpParameter();
        try {
            for (Method setter : parameter.getClass().getMethods()) {
                String name = setter.getName().startsWith("set") ? setter.getName().substring(3) : null;
                if (name != null && setter.getParameterCount() == 1 && saved.containsKey(name)) {
                    setter.invoke(parameter, saved.get(name));
                }
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        showParameter(parameter);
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
