/*
 * Report rule action that adds field-style rules to the context's client rule list. For each
 * configured action, when issum is set and the report model is an AbstractReportListModel, it adds
 * one copy per summary title field, each with that field's fieldKey and the pre-condition as cond.
 * Otherwise it stamps cond onto the original action map and adds that map.
 */
package kd.bos.form.rule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.report.AbstractReportListModel;

public class ReportFieldStyleClilentRuleAction extends ClientRuleAction {
    private static final String FIELDKEY="fieldKey";
    /**
     * Builds fresh maps so the per-field changes never touch the source action. Only style fc, bc
     * and fs and fieldKey are carried over, so any other entries are dropped.
     */
    private Map<String,Object> cloneAction(Map<String,Object> action){
        Map<String,Object> cloneAction = new HashMap<String, Object>();
        Map<String,Object> cloneActionContent = new HashMap<String, Object>();
        Map<String,Object> actionContent = (Map<String,Object>)action.get("style");
        cloneActionContent.put("fc",actionContent.get("fc"));
        cloneActionContent.put("bc",actionContent.get("bc"));
        cloneActionContent.put("fs",actionContent.get("fs"));
        cloneAction.put("style",cloneActionContent);
        cloneAction.put(FIELDKEY,action.get(FIELDKEY));
        return cloneAction;
    }

    @Override
    public void execute(ClientRuleExecuteContext clientRuleExecuteContext) {
        ReportClientRuleExecuteContext reportClientRuleExecuteContext = (ReportClientRuleExecuteContext)clientRuleExecuteContext;
        for (Map<String,Object> action : actionList) {
            if(Boolean.TRUE.equals(action.get("issum")) && reportClientRuleExecuteContext.getReportListModel() instanceof AbstractReportListModel){
                AbstractReportListModel abstractReportListModel = (AbstractReportListModel)reportClientRuleExecuteContext.getReportListModel();
                for (String key : abstractReportListModel.getSummaryTitleFields()) {
                    // A separate copy is needed for each key, because adding the same map
                    // repeatedly would leave every entry with the last fieldKey.
                    Map<String,Object> cloneAction = cloneAction(action);
                    cloneAction.put(FIELDKEY,key);
                    cloneAction.put("cond",clientRuleExecuteContext.getPreCondition());
                    clientRuleExecuteContext.getClientRules().add(cloneAction);
                }
            }else{
                // Writes cond into the configured map itself, so it stays on that map after this
                // call.
                action.put("cond",clientRuleExecuteContext.getPreCondition());
                clientRuleExecuteContext.getClientRules().add(action);
            }
        }
    }
}
