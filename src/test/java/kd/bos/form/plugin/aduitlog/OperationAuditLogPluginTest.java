/*
 * Checks the per-record audit log view. It shows a timeline of logged changes to one bill and a
 * tree of the audited fields that narrows that timeline. Setup stores an audit rule listing
 * captioned field paths and three logs, two for bill 1001 and one for 1002. The plugin reads the
 * bill number, record id, log store name and optional entry key from custom parameters. It builds
 * a timeline option per matching log, with readable change texts, and a field tree from the rule.
 * Search and the "only modified fields" box rebuild the tree, tree clicks filter the timeline, and
 * clicking an option opens the log detail form.
 */
package kd.bos.form.plugin.aduitlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.Timeline;
import kd.bos.form.control.TimelineOption;
import kd.bos.form.control.TreeView;

class OperationAuditLogPluginTest {
    /**
     * The change JSON has a version, a status change from old "A" to new "B", and entry rows. Each
     * row has a caption path, a key and a flag: row 2 has an empty flag and a qty change from 1 to
     * 2, and row 3 is flagged "+" as an added row.
     */
    private static final String CHANGE = "{\"v\":\"1\",\"status\":{\"o\":\"A\",\"n\":\"B\"},\"entryentity\":["
            + "{\"c\":\"Entry.2\",\"k\":\"12\",\"f\":\"\",\"qty\":{\"o\":1,\"n\":2}},{\"c\":\"Entry.3\",\"k\":\"13\",\"f\":\"+\"}]}";
    private DynamicObject changed;
    private AbstractFormView view;

    @BeforeEach
    void setUp() {
        AuditLogFixture.setUp();
        // The rule is a comma-led list of Caption(path) pairs, where paths into entries are
        // dotted, and it is the source of the field tree.
        AuditLogFixture.rule(AuditLogFixture.BILL, ",Status(status),Qty(entryentity.qty),Name(billname),Remark(subentryentity.remark)");
        // A record id ending in "+" marks a creation log, which the timeline shows as "bill
        // added".
        AuditLogFixture.log("1001+", "ann", new Date(1_000_000L), ",billname,", "{\"v\":\"1\"}");
        changed = AuditLogFixture.log("1001", "bob", new Date(2_000_000L), ",status,entryentity.qty,", CHANGE);
        // This log belongs to bill 1002 and must stay out of a view opened for 1001.
        AuditLogFixture.log("1002", "cid", new Date(3_000_000L), ",status,", "{\"v\":\"1\",\"status\":{\"o\":\"B\",\"n\":\"A\"}}");
    }

    @AfterEach
    void tearDown() {
        AuditLogFixture.reset();
    }

    /**
     * Opens the view for record 1001 of the given bill. The entry key, when not null, limits the
     * tree to that entry's fields.
     */
    private void open(String bizobj, String entryKey) {
        MainEntityType form = new MainEntityType("bos_operationauditlog");
        form.addProperty(new BooleanProp("onlymodifyfield"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("bizobj", bizobj);
        parameter.setCustomParam("modifybillid", "1001");
        parameter.setCustomParam("aduitLog", "esAduitLog");
        parameter.setCustomParam("entrykey", entryKey);
        view = new AbstractFormView(parameter, new AbstractFormDataModel(form));
        view.addControl(new Timeline("timelineap"));
        view.addControl(new TreeView("lefttree"));
        view.addControl(new Search("leftsearch"));
        view.addPlugin(new OperationAuditLogPlugin());
        view.open();
    }

    private Timeline timeline() {
        return view.getControl("timelineap");
    }

    private TreeView tree() {
        return view.getControl("lefttree");
    }

    private List<String> titles() {
        return timeline().getClientTimelineOptions().stream().map(o -> o.getContent().getTitle().toString()).collect(Collectors.toList());
    }

    private static List<String> texts(TimelineOption option) {
        return option.getContent().getTexts().stream().map(t -> t.getText().toString()).collect(Collectors.toList());
    }

    /**
     * Renders a node as its id followed by its children in brackets, so a whole tree compares as
     * one string.
     */
    private static String ids(TreeNode node) {
        return node.getId() + (node.getChildren() == null ? "" : AduitRulesTreeListPluginTest.ids(node.getChildren()));
    }

    @Test
    void theTimelineTellsEachChangeOfTheRecord() {
        open(AuditLogFixture.BILL, null);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Titles are the formatted operation time, two spaces and the user, oldest first: ann's
        // creation log, then bob's change, while cid's log for 1002 is absent.
        assertEquals(List.of(format.format(new Date(1_000_000L)) + "  ann", format.format(new Date(2_000_000L)) + "  bob"), titles());
        TimelineOption first = timeline().getClientTimelineOptions().get(0);
        assertEquals(List.of("新增了单据"), texts(first));
        List<String> update = texts(timeline().getClientTimelineOptions().get(1));
        // The first text of a change entry is empty, followed by one line per field change or
        // added-row count, four texts in all.
        assertEquals("", update.get(0));
        // Status codes A and B show as their captions, the entry path "Entry.2" shows with the
        // entry caption "Lines", and the "+" row is counted as one added row.
        assertTrue(update.containsAll(List.of(" Status 从 Saved 更新为 Audited", "Lines.2 Qty 从 1 更新为 2", "Lines 添加了 1 行数据 ")), update.toString());
        assertEquals(4, update.size());

        // Clicking the option key passes the log's pk, its time in milliseconds and the log store
        // name to the detail form.
        timeline().optionClick(timeline().getClientTimelineOptions().get(1).getOptionKeys().get(0).getKey());
        FormShowParameter detail = view.getLastShownForm();
        assertEquals("bos_aduit_log_detail", detail.getFormId());
        assertEquals(changed.getPkValue().toString(), detail.getCustomParam("pkId"));
        assertEquals(2_000_000L, (Object)detail.getCustomParam("opdate"));
        assertEquals("esAduitLog", detail.getCustomParam("aduitLog"));
    }

    @Test
    void theFieldTreeNarrowsTheTimeline() {
        open(AuditLogFixture.BILL, null);
        TreeNode root = tree().getNodes().get(0);
        // The tree root is the bill, the rule's fields hang under it, and the sub-entry is nested
        // inside its parent entry.
        assertEquals("root[billname, status, entryentity[qty, subentryentity[remark]]]", ids(root));
        assertEquals("Test bill", root.getText());
        // Selecting the qty field keeps only logs whose changed fields include entryentity.qty, so
        // only bob's log stays.
        tree().treeNodeClick("entryentity", "qty");
        assertEquals(1, titles().size());
        assertTrue(titles().get(0).endsWith("bob"));
        // Selecting the entry node also keeps bob's log only, and selecting the root with an empty
        // parent id shows both of bill 1001's logs again.
        tree().treeNodeClick("root", "entryentity");
        assertEquals(1, titles().size());
        tree().treeNodeClick("", "root");
        assertEquals(2, titles().size());
    }

    @Test
    void searchAndTheChangedOnlyBoxRebuildTheTree() {
        open(AuditLogFixture.BILL, null);
        ((Search)view.getControl("leftsearch")).enter("Qt");
        assertEquals("root[entryentity[qty]]", ids(tree().getUpdatedNodes().get(0)));
        // Ticking "only modified fields" keeps the fields named in some log, so
        // subentryentity.remark, which no log touches, drops out.
        view.getModel().setValue("onlymodifyfield", true);
        assertEquals("root[billname, status, entryentity[qty]]", ids(tree().getNodes().get(0)));
    }

    @Test
    void fromASubEntryOnlyItsFieldsAreShownEvenWithMixedCaseEntryNames() {
        // Builds a bill whose entry and sub-entry keys use mixed case, with captions for each
        // level.
        MainEntityType bill = new MainEntityType("al_order");
        bill.addProperty(new TextProp("billname").caption("Bill name"));
        EntryType entry = new EntryType("OrderEntry");
        entry.addProperty(new TextProp("material").caption("Material"));
        SubEntryType sub = new SubEntryType("SubEntry");
        sub.addProperty(new TextProp("remark").caption("Remark"));
        entry.addProperty(new SubEntryProp("SubEntry", sub)).setDisplayName(new LocaleString("Sub lines"));
        bill.addProperty(new EntryProp("OrderEntry", entry)).setDisplayName(new LocaleString("Lines"));
        EntityMetadataCache.register(bill);
        AuditLogFixture.rule("al_order", ",Name(billname),Material(OrderEntry.material),Remark(SubEntry.remark)");
        // The log is moved to the new bill so the view for al_order finds it.
        AuditLogFixture.log("1001", "bob", new Date(), ",billname,", "{\"v\":\"1\"}").set("bizobjnumber", "al_order");
        open("al_order", "SubEntry");
        // the sub-entry is lifted to the top of the tree and focused; its parent entry's fields stay hidden
        // (the mixed-case parent entry is matched against the lower-cased names, so the tree is not empty)
        assertEquals("root[SubEntry[remark]]", ids(tree().getNodes().get(0)));
        assertEquals("SubEntry", tree().getTreeState().getFocusNodeId());
    }
}
