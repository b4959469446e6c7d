// Stand-in for the host platform: holds a view's plug-ins and fires each hook on every plug-in in order.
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
