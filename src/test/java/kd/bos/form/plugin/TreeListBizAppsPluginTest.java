/*
 * Exercises TreeListBizAppsPlugin on an import-template tree list. AppTreeFixture.create sets up
 * clouds, apps and bills before open, and the single test walks the lazy loading: clouds appear at
 * once, while their apps and bills are added only when a node is refreshed or a search hits them.
 * reset drops the fixture, clears registered views and removes the tenant's disabled-apps property
 * so the switch-off made in the test does not carry over. Searches and refreshes all mutate the
 * same root, so the order of steps in the test matters.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.AbstractFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.session.SystemPropertyUtils;

class TreeListBizAppsPluginTest {
    private ListView view;
    private TreeListView tree;

    @BeforeEach
    void open() {
        AppTreeFixture.create();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_importtpl_treelist");
        view = new ListView(parameter, new MainEntityType("bos_importtemplate"));
        // Set before fetching the tree list view and before open, so a tree list exists for both.
        view.setTreeListView(true);
        tree = (TreeListView)view.getTreeListView();
        view.addPlugin(new TreeListBizAppsPlugin());
        view.open();
    }

    @AfterEach
    void reset() {
        AppTreeFixture.drop();
        AbstractFormView.clearViews();
        // Setting null removes the tenant value the test wrote.
        SystemPropertyUtils.setProptyByTenant("smc.disabledapps", null, RequestContext.get().getTenantId());
    }

    /**
     * Maps nodes to their ids in order, so assertions can compare against strings such as "[C1,
     * C2]".
     */
    private static List<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    void cloudsAppsAndImportableBillsLoadOnDemandOrBySearch() {
        TreeNode root = tree.getTreeModel().getRoot();
        assertEquals("[C1, C2]", ids(root.getChildren()).toString());
        // Clouds start without children; apps arrive only on a refresh or a search.
        assertTrue(root.getChildren().get(0).getChildren().isEmpty());
        assertEquals(Boolean.FALSE, view.getEnable("btnnew"));
        assertEquals(Boolean.FALSE, view.getEnable("btndel"));
        assertEquals(root, tree.getTreeView().getNodes().get(0));
        // a search leaves out the apps switched off in system management, so their cloud stays unloaded
        SystemPropertyUtils.setProptyByTenant("smc.disabledapps", "A1X", RequestContext.get().getTenantId());
        tree.search("销售扩展");
        assertTrue(root.getTreeNode("C1").getChildren().isEmpty());

        // A direct refresh of the cloud lists both apps, including A1X, which the search above
        // skipped.
        tree.getTreeModel().refreshNode("C1");
        assertEquals("[A1, A1X]", ids(root.getTreeNode("C1").getChildren()).toString());
        assertTrue(tree.getTreeView().getExpanded().contains("C1"));
        // the extension app's bills come with its master app's, each under its own app; templates stay out
        tree.getTreeModel().refreshNode("A1X");
        List<TreeNode> bills = root.getTreeNode("A1X").getChildren();
        assertEquals("[sal_order, sal_ext]", ids(bills).toString());
        assertEquals("A1", bills.get(0).getParentid());
        assertEquals("销售订单", bills.get(0).getText());
        // A bill node carries its form id as both id and data, with its display name as text.
        assertEquals("sal_order", bills.get(0).getData());
        // a node that is not in the tree gets no children and is not expanded
        tree.getTreeModel().refreshNode("gone");
        assertFalse(tree.getTreeView().getExpanded().contains("gone"));

        // a search loads the cloud and app of each matching bill
        tree.search("凭证");
        // Only A2, the app of the matching bill, is loaded under C2.
        assertEquals("[A2]", ids(root.getTreeNode("C2").getChildren()).toString());
        assertEquals("[gl_voucher]", ids(root.getTreeNode("A2").getChildren()).toString());
    }
}
