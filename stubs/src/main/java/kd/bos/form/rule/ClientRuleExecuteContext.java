// Stand-in for the host platform: what a client rule runs on: its pre-condition and the rule list sent to the client.
package kd.bos.form.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClientRuleExecuteContext {
    private final String preCondition;
    private final List<Map<String, Object>> clientRules = new ArrayList<>();

    public ClientRuleExecuteContext(String preCondition) {
        this.preCondition = preCondition;
    }

    public String getPreCondition() {
        return preCondition;
    }

    public List<Map<String, Object>> getClientRules() {
        return clientRules;
    }
}
