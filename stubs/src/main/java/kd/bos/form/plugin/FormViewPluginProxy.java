// Stand-in for the host platform: holds a view's plug-ins, makes them afresh for a new request and fires each hook on every plug-in in order.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.IFormView;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugins = new ArrayList<>();

    public void registerPlugin(IFormView view, IFormPlugin plugin) {
        plugin.setView(view);
        plugins.add(plugin);
    }

    /** A new request: each plug-in made afresh from its class; an object the host could not make from its class stays. */
    public void renew(IFormView view) {
        for (int i = 0; i < plugins.size(); i++) {
            try {
                IFormPlugin plugin = plugins.get(i).getClass().getConstructor().newInstance();
                plugin.setView(view);
                plugins.set(i, plugin);
            } catch (ReflectiveOperationException e) {
                // a caller's own object (an anonymous class) keeps serving
            }
        }
    }

    public List<IFormPlugin> getPlugIns() {
        return plugins;
    }

    public void fire(Consumer<IFormPlugin> hook) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            hook.accept(plugin);
        }
    }

    public void fireAfterLoadData(EventObject e) {
        fire(p -> p.afterLoadData(e));
    }
}
