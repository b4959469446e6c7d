// Stand-in for the host platform: the base of a form rule's action; the rule engine sets its parameter and executes it.
package kd.bos.form.rule;

import java.util.Map;

public abstract class FormAction {
    public abstract void setParameter(Map<String, Object> param);

    public abstract void execute(FormRuleExecuteContext executeContext);
}
