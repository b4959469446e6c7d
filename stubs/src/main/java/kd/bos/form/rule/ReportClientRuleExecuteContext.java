// Stand-in for the host platform: a client rule's context on a report, with the report list's model.
package kd.bos.form.rule;

public class ReportClientRuleExecuteContext extends ClientRuleExecuteContext {
    private final Object reportListModel;

    public ReportClientRuleExecuteContext(String preCondition, Object reportListModel) {
        super(preCondition);
        this.reportListModel = reportListModel;
    }

    public Object getReportListModel() {
        return reportListModel;
    }
}
