// Stand-in for the host platform: the form service; batchInvokeAction runs a JSON list of actions on the open page of the
// page id ("customEvent" with args [key, event name, event args] fires on its plug-ins; any other method runs, as a
// request of the page, on the page's control named by key) and answers the client actions they send as [{a, p}], a
// KDException as a "showErrMsg" action with its errorInfo; a page that is gone answers "[]".
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.service.LocalDispatchService;

public class FormService {
    @SuppressWarnings("unchecked")
    public String batchInvokeAction(String pageId, String params) {
        IFormView view = AbstractFormView.findView(pageId);
        if (view == null) {
            return "[]";
        }
        List<Object[]> sent = ((ClientViewProxy)view.getService(IClientViewProxy.class)).getActions();
        int first = sent.size();
        List<Map<String, Object>> answer = new ArrayList<>();
        for (Object item : SerializationUtils.fromJsonStringToList(params, Map.class)) {
            Map<?, ?> action = (Map<?, ?>)item;
            List<Object> args = (List<Object>)action.get("args");
            if ("customEvent".equals(action.get("methodName"))) {
                CustomEventArgs event = new CustomEventArgs(view, (String)args.get(0), (String)args.get(1), (String)args.get(2));
                view.getService(FormViewPluginProxy.class).fire(p -> p.customEvent(event));
                continue;
            }
            String key = (String)action.get("key");
            try {
                ((AbstractFormView)view).request(() -> {
                    LocalDispatchService.call(view.getControl(key), key, (String)action.get("methodName"), args.toArray());
                });
            } catch (KDException error) {
                answer.add(clientAction("showErrMsg", Collections.singletonList(Collections.singletonMap("errorInfo", error.getMessage()))));
            }
        }
        for (Object[] action : sent.subList(first, sent.size())) {
            if (action.length == 2) { // addAction's [name, param]; the other kinds are not answered
                answer.add(clientAction((String)action[0], action[1]));
            }
        }
        return SerializationUtils.toJsonString(answer);
    }

    private static Map<String, Object> clientAction(String name, Object param) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("a", name);
        action.put("p", param);
        return action;
    }
}
