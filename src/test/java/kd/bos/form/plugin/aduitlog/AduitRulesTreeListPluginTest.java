/*
 * Tests the rule list's tree: a root -1 named 全部 over clouds and apps read from the meta tables,
 * with forms loaded when an app is expanded. Clicking a node filters the rules on bizobj by the
 * forms under it and keeps a form node in the page cache under nodeId. Searching steps through
 * matching nodes and reports when it is done. A bill opened from a form node receives that node.
 * ids() prints trees and is also used by the log list test.
 */
package kd.bos.form.plugin.aduitlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;

class AduitRulesTreeListPluginTest {
    private ListView view;
    private TreeListView tree;
    private AduitRulesTreeListPlugin plugin;

    @BeforeEach
    void open() {
        AuditLogFixture.setUp();
        AuditLogFixture.meta();
        MainEntityType rules = new MainEntityType("al_rule_setting");
        // The rule list here needs only the bizobj field that the node filters use.
        rules.addProperty(new TextProp("bizobj"));
        plugin = new AduitRulesTreeListPlugin();
        view = AuditLogFixture.treeList("al_rule_setting", rules, plugin);
        tree = (TreeListView)view.getTreeListView();
    }

    @AfterEach
    void tearDown() {
        AuditLogFixture.reset();
    }

    /**
     * Prints each node id followed by its children in brackets, [] for an empty child list and
     * nothing for a null one, e.g. cloud_c1[app_a1[], app_a2[]].
     */
    static String ids(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : nodes) {
            ids.add(node.getId() + (node.getChildren() == null ? "" : node.getChildren().isEmpty() ? "[]" : ids(node.getChildren())));
        }
        return ids.toString();
    }

    /**
     * Clicks nodeId under parentId and returns the first tree filter as text, or null when the
     * click set no filter.
     */
    private String filterOn(String nodeId, String parentId) {
        tree.getTreeView().treeNodeClick(parentId, nodeId);
        List<QFilter> filters = tree.getTreeFilters();
        return filters.isEmpty() ? null : filters.get(0).toString();
    }

    @Test
    void theTreeShowsCloudsWithAppsUnderTheRoot() {
        TreeNode root = tree.getTreeModel().getRoot();
        assertEquals("-1", root.getId());
        assertEquals("全部", root.getText());
        // Cloud c2 has no app and does not appear; app children stay empty until the app is
        // expanded.
        assertEquals("[cloud_c1[app_a1[], app_a2[]]]", ids(root.getChildren()));
        assertEquals(root, tree.getTreeView().getNodes().get(0));
        assertEquals("-1", tree.getTreeView().getTreeState().getFocusNodeId());
        // On this list the new button is hidden and the delete button disabled.
        assertFalse(view.getVisible("btnnew"));
        assertFalse(view.getEnable("btndel"));
    }

    @Test
    void aNodeFiltersTheRulesByItsForms() {
        // A cloud filters by every form of its apps, the template al_tpl and the query list
        // al_vreport included; the root sets no filter.
        assertEquals("bizobj in [al_voucher, al_vreport, al_payment, al_tpl]", filterOn("cloud_c1", "-1"));
        assertEquals("bizobj in [al_voucher]", filterOn("app_a1", "cloud_c1"));
        assertEquals("bizobj = 'al_payment'", filterOn("al_payment", "app_a2"));
        assertEquals("al_payment", view.getPageCache().get("nodeId"));
        assertNull(filterOn("-1", ""));
    }

    @Test
    void expandingAnAppLoadsItsFormsFromTheMetaTables() {
        // Expanding a1 loads its two forms from t_meta_mainentityinfo with their zh_CN names,
        // reports the node as updated and records it as expanded.
        tree.getTreeView().queryTreeNodeChildren("cloud_c1", "app_a1");
        TreeNode app = tree.getTreeModel().getRoot().getTreeNode("app_a1");
        assertEquals("[al_voucher, al_vreport]", ids(app.getChildren()));
        assertEquals("Voucher report", app.getChildren().get(1).getText());
        assertEquals(app, tree.getTreeView().getUpdatedNodes().get(0));
        assertEquals(List.of("app_a1"), tree.getTreeView().getExpanded());
    }

    @Test
    void searchingStepsThroughTheMatchesThenSaysItIsDone() {
        TreeView treeView = tree.getTreeView();
        // The first search for Pay focuses app a2, whose name matches, and loads its forms. The
        // second search moves to the form al_payment and filters by it. The third finds no further
        // match, shows the done notice and resets NEXT_INDEX to 0.
        tree.search("Pay");
        assertEquals("app_a2", treeView.getTreeState().getFocusNodeId());
        assertEquals("[al_payment]", ids(tree.getTreeModel().getRoot().getTreeNode("app_a2").getChildren()));
        tree.search("Pay");
        assertEquals("al_payment", treeView.getTreeState().getFocusNodeId());
        assertEquals("bizobj = 'al_payment'", tree.getTreeFilters().get(0).toString());
        tree.search("Pay");
        assertEquals("已经完成搜索。", view.getLastNotice("tip"));
        assertEquals("0", view.getPageCache().get("NEXT_INDEX"));
        // Text that matches no node gives the no-data notice instead.
        tree.search("nothing like it");
        assertEquals("搜索不到符合条件的数据。", view.getLastNotice("tip"));
    }

    @Test
    void aBillOpenedFromAFormNodeCarriesTheNode() {
        BillShowParameter bill = new BillShowParameter();
        tree.getTreeView().treeNodeClick("app_a1", "al_voucher");
        // Only a form node is passed on as nodeId; after clicking an app node the bill gets none.
        plugin.beforeShowBill(new BeforeShowBillFormEvent(view, bill));
        assertEquals("al_voucher", bill.getCustomParam("nodeId"));
        BillShowParameter other = new BillShowParameter();
        tree.getTreeView().treeNodeClick("cloud_c1", "app_a1");
        plugin.beforeShowBill(new BeforeShowBillFormEvent(view, other));
        assertNull(other.getCustomParam("nodeId"));
    }
}
