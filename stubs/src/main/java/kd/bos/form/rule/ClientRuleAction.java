// Stand-in for the host platform: the base of a client rule action, holding the rule's action maps.
package kd.bos.form.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ClientRuleAction {
    protected List<Map<String, Object>> actionList = new ArrayList<>();

    public void setActionList(List<Map<String, Object>> actionList) {
        this.actionList = actionList;
    }

    public abstract void execute(ClientRuleExecuteContext clientRuleExecuteContext);
}
