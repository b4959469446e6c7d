/*
 * Tests how ReportFieldStyleClilentRuleAction turns a style action into client rules carrying the
 * context's condition. With an AbstractReportListModel that has summary title fields and an action
 * with issum true, it emits one rule per summary title field, in order. With a plain object as
 * model and issum false, it emits the original action map itself, with the condition added.
 * styleAction builds an action for field amount with colours and font size, and run executes it in
 * a context with the condition "amount > 100".
 */
package kd.bos.form.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.report.AbstractReportListModel;

class ReportFieldStyleClilentRuleActionTest {
    private static Map<String, Object> styleAction(boolean issum) {
        Map<String, Object> style = new HashMap<>();
        style.put("fc", "#ff0000");
        style.put("bc", "#ffffff");
        style.put("fs", "12");
        Map<String, Object> action = new HashMap<>();
        action.put("style", style);
        action.put("fieldKey", "amount");
        action.put("issum", issum);
        return action;
    }

    private static List<Map<String, Object>> run(Map<String, Object> action, Object reportListModel) {
        ReportFieldStyleClilentRuleAction rule = new ReportFieldStyleClilentRuleAction();
        // The action list is wrapped in a mutable ArrayList.
        rule.setActionList(new ArrayList<>(Arrays.asList(action)));
        ReportClientRuleExecuteContext context = new ReportClientRuleExecuteContext("amount > 100", reportListModel);
        rule.execute(context);
        return context.getClientRules();
    }

    @Test
    void oneStyleRulePerSummaryTitleField() {
        AbstractReportListModel model = new AbstractReportListModel();
        model.getSummaryTitleFields().addAll(Arrays.asList("org", "dept"));
        // The summary fields org and dept give two rules, and each rule's fieldKey is a summary
        // field in place of "amount".
        List<Map<String, Object>> rules = run(styleAction(true), model);
        assertEquals(2, rules.size());
        assertEquals("org", rules.get(0).get("fieldKey"));
        assertEquals("dept", rules.get(1).get("fieldKey"));
        assertEquals("amount > 100", rules.get(1).get("cond"));
        // The rules carry the action's style map and its colours along.
        assertEquals("#ff0000", ((Map<?, ?>)rules.get(0).get("style")).get("fc"));
    }

    @Test
    void otherwiseTheOriginalActionWithItsCondition() {
        Map<String, Object> action = styleAction(false);
        List<Map<String, Object>> rules = run(action, new Object());
        assertEquals(1, rules.size());
        // The rule is the very map that was passed in, which is why its own "cond" entry is
        // checked next.
        assertSame(action, rules.get(0));
        assertEquals("amount > 100", action.get("cond"));
    }
}
