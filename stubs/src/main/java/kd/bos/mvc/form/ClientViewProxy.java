// Stand-in for the host platform: records every client action the view sends, in order, and holds the entry states the client reports.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.EntryState;
import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Object[]> actions = new ArrayList<>();
    private final Map<String, EntryState> entryStates = new HashMap<>();

    public void addAction(String actionName, Object param) {
        actions.add(new Object[] {actionName, param});
    }

    public void removeAction(String actionName) {
        actions.removeIf(action -> actionName.equals(action[0]));
    }

    public void invokeControlMethod(String key, String methodName, Object... args) {
        actions.add(new Object[] {"invokeControlMethod", key, methodName, Arrays.asList(args)});
    }

    public void addRuleAction(String actionId, int row) {
        actions.add(new Object[] {"ruleAction", actionId, row});
    }

    public void addRuleAction(String actionId, int row, int parentRow) {
        actions.add(new Object[] {"ruleAction", actionId, row, parentRow});
    }

    public void setFieldProperty(String key, String property, Object value) {
        actions.add(new Object[] {"setFieldProperty", key, property, value});
    }

    public void appendRow(String key, List<Object> rowValues) {
        actions.add(new Object[] {"appendRow", key, rowValues});
    }

    public EntryState getEntryState(String key) {
        return entryStates.computeIfAbsent(key.toLowerCase(), k -> new EntryState());
    }

    /** What was sent, each entry an action name followed by its arguments. */
    public List<Object[]> getActions() {
        return actions;
    }
}
