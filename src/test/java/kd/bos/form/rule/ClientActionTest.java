/*
 * Tests that ClientAction sends one "ruleAction" client action per row, carrying its actionId and
 * the row position: -1 for the header, the entry row index, or the parent and sub-row indices for
 * an embedded sub-entry. Rows of a grid that stops cell updates are dropped unless a dependency
 * field is a header field. The constructor builds a bill type with the header field billno, an
 * entry with material and a sub-entry with lot, and opens a view on it. run() executes the action
 * over the given rows and returns the proxy's recorded actions as strings.
 */
package kd.bos.form.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EmbedSubEntryGrid;
import kd.bos.form.control.EntryGrid;

class ClientActionTest {
    private final AbstractFormView view;
    /**
     * The tests build row objects of these entry and sub-entry types.
     */
    private final EntryType entry = new EntryType("entryentity");
    private final SubEntryType subEntry = new SubEntryType("subentryentity");

    ClientActionTest() {
        MainEntityType type = new MainEntityType("bos_ruledemo");
        type.addProperty(new TextProp("billno"));
        entry.addProperty(new TextProp("material"));
        subEntry.addProperty(new TextProp("lot"));
        entry.addProperty(new SubEntryProp("subentryentity", subEntry));
        type.addProperty(new EntryProp("entryentity", entry));
        view = new AbstractFormView(new FormShowParameter(), new AbstractFormDataModel(type));
        // JUnit 5 makes a new test instance for each test method, so each test starts with a fresh
        // view and an empty action list.
        view.open();
    }

    private List<String> run(List<String> dependencyFields, RowDataEntity... rows) {
        Map<String, Object> param = new HashMap<>();
        param.put("actionId", "a1");
        param.put("dependencyFields", dependencyFields);
        ClientAction action = new ClientAction();
        action.setParameter(param);
        action.execute(new FormRuleExecuteContext(view, Arrays.asList(rows)));
        // Each client action is an object array, so Arrays.toString renders it as, for example,
        // "[ruleAction, a1, 2]".
        return view.getClientProxy().getActions().stream().map(Arrays::toString).collect(Collectors.toList());
    }

    @Test
    void oneRuleActionPerRowWithTheParentRowForEmbeddedSubEntries() {
        view.addControl(new EmbedSubEntryGrid("subentryentity"));
        List<String> actions = run(Arrays.asList("material"),
                new RowDataEntity(0, view.getModel().getDataEntity()),
                new RowDataEntity(2, new DynamicObject(entry)),
                new RowDataEntity(1, 3, new DynamicObject(subEntry)));
        // The header row becomes -1, entry row 2 stays 2, and sub-row 3 under parent row 1 becomes
        // "1, 3" because the sub-entry grid is embedded.
        assertEquals(Arrays.asList("[ruleAction, a1, -1]", "[ruleAction, a1, 2]", "[ruleAction, a1, 1, 3]"), actions);
    }

    @Test
    void aGridThatStopsCellUpdatesIsSkippedUnlessAHeaderDependencyLocksTheWholeEntry() {
        view.addControl(new EntryGrid("entryentity")).setStopUpdateCell(true);
        // With no dependency fields, the entry row under a stopped grid yields no action at all.
        assertEquals(Arrays.asList(), run(null, new RowDataEntity(4, new DynamicObject(entry))));
        // The header field billno as a dependency gives one header-level action (-1) in place of
        // the skipped entry row. The first run added nothing, so the list holds only this action.
        assertEquals(Arrays.asList("[ruleAction, a1, -1]"), run(Arrays.asList("billno"), new RowDataEntity(4, new DynamicObject(entry))));
    }
}
