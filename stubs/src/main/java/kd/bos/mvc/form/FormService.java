// Stand-in for the host platform: the form service; batchInvokeAction runs a JSON list of actions on the open page of the page id ("customEvent" with args [key, event name, event args] fires on its plug-ins).
package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;

public class FormService {
    @SuppressWarnings("unchecked")
    public String batchInvokeAction(String pageId, String params) {
        IFormView view = AbstractFormView.findView(pageId);
        if (view == null) {
            return "[]";
        }
        for (Object item : SerializationUtils.fromJsonStringToList(params, Map.class)) {
            Map<?, ?> action = (Map<?, ?>)item;
            if ("customEvent".equals(action.get("methodName"))) {
                List<Object> args = (List<Object>)action.get("args");
                CustomEventArgs event = new CustomEventArgs(view, (String)args.get(0), (String)args.get(1), (String)args.get(2));
                view.getService(FormViewPluginProxy.class).fire(p -> p.customEvent(event));
            }
        }
        return "[]";
    }
}
