/*
 * Tests the tree list of page configuration schemes. Setup registers sal_order with a main org of
 * org function 10, and saves scheme 4001, enabled and pointing at sal_order. The list view opens
 * with OrgConfigTreePlugin, which builds a cloud, app and form tree, turns the current node into a
 * formnumber filter, and leaves out schemes of apps outside the admin's range and disabled clouds
 * and apps. The allocation operation and the allotquery toolbar item open allocation forms, but
 * only for one selected, enabled scheme. reset undoes every registry, permission and tenant
 * property change.
 */
package kd.bos.form.plugin.layoutscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.plugin.AppTreeFixture;
import kd.bos.form.plugin.FormOps;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.SystemPropertyUtils;

class OrgConfigTreePluginTest {
    private ListView view;
    private TreeListView tree;
    private DynamicObject scheme;
    private long user;

    @BeforeEach
    void open() {
        AppTreeFixture.create();
        user = RequestContext.get().getCurrUserId();
        // An admin with no app restriction, so every app is in range until a test narrows it.
        PermissionServiceHelper.setAdminApps(user, new AdminAppResult(false, null));
        BillEntityType order = new BillEntityType("sal_order");
        // Org function 10 is what the allocation form later receives as mainOrg.
        order.addProperty(new MainOrgProp("org", null)).setOrgFunc("10");
        order.setMainOrg("org");
        EntityMetadataCache.register(order);
        BillEntityType config = new BillEntityType("bos_newpageconfig");
        config.addProperty(new ComboProp("enable"));
        config.addProperty(new BasedataProp("formnumber", EntityMetadataCache.getDataEntityType("sal_order")));
        scheme = new DynamicObject(config);
        scheme.setPkValue(4001L);
        scheme.set("enable", "1");
        // Links the scheme to sal_order, which the allocation test expects to resolve to app A1 in
        // cloud C1.
        scheme.set("formnumber", MemoryStore.get("bos_entityobject", "sal_order"));
        MemoryStore.save(scheme);

        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_newpageconfig_tree");
        view = new ListView(parameter, config);
        // Tree mode is switched on before open so the tree list view exists for the plugin.
        view.setTreeListView(true);
        tree = (TreeListView)view.getTreeListView();
        // Declares allocation as an operation of the tree form so invokeOperation can run it.
        FormOps.declare("bos_newpageconfig_tree", "allocation");
        view.addPlugin(new OrgConfigTreePlugin());
        view.open();
    }

    @AfterEach
    void reset() {
        AppTreeFixture.drop();
        PermissionServiceHelper.setAdminApps(user, null);
        SystemPropertyUtils.setProptyByTenant("smc.disabledclouds", null, RequestContext.get().getTenantId());
        SystemPropertyUtils.setProptyByTenant("smc.disabledapps", null, RequestContext.get().getTenantId());
        EntityMetadataCache.clear();
        FormMetadataCache.clear();
        AbstractFormView.clearViews();
    }

    private static List<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    void treeOfCloudsAppsAndFormsFiltersTheSchemes() {
        TreeNode root = tree.getTreeModel().getRoot();
        assertEquals("-1", root.getId());
        // Root id is -1. Clouds appear as cloud_<number> and apps as app_<number>.
        assertEquals("[cloud_C1, cloud_C2]", ids(root.getChildren()).toString());
        assertEquals("[app_A1, app_A1X]", ids(root.getTreeNode("cloud_C1").getChildren()).toString());

        tree.getTreeModel().refreshNode("app_A1");
        List<TreeNode> forms = root.getTreeNode("app_A1").getChildren();
        // Forms load only on refreshNode, with the form number as id and the app node as parent.
        assertEquals("[sal_order, sal_tpl]", ids(forms).toString());
        assertEquals("app_A1", forms.get(0).getParentid());

        tree.getTreeModel().setCurrentNodeId("cloud_C2");
        tree.refresh();
        QFilter filter = tree.getTreeFilters().get(0);
        // A cloud node whose forms come out as gl_voucher gives an equality filter. An app node
        // gives an array of its form numbers.
        assertEquals("formnumber = gl_voucher", filter.getProperty() + " " + filter.getCP() + " " + filter.getValue());
        tree.getTreeModel().setCurrentNodeId("app_A1");
        tree.refresh();
        assertEquals(Arrays.asList("sal_order", "sal_tpl"), Arrays.asList((Object[])tree.getTreeFilters().get(0).getValue()));
        // schemes of apps outside the admin's range are left out of the list
        assertTrue(view.fireSetFilter().getCustomQFilters().get(0).test(scheme));
        // Restricting the admin to A2 excludes the scheme of A1's sal_order.
        PermissionServiceHelper.setAdminApps(user, new AdminAppResult(true, new ArrayList<>(Arrays.asList("A2"))));
        assertFalse(view.fireSetFilter().getCustomQFilters().get(0).test(scheme));

        // clouds and apps switched off in system management are left out of the tree
        SystemPropertyUtils.setProptyByTenant("smc.disabledclouds", "C2", RequestContext.get().getTenantId());
        SystemPropertyUtils.setProptyByTenant("smc.disabledapps", "A1X", RequestContext.get().getTenantId());
        PermissionServiceHelper.setAdminApps(user, new AdminAppResult(false, null));
        // Reopening rebuilds the tree under the tenant settings disabling C2 and A1X.
        view.open();
        root = tree.getTreeModel().getRoot();
        assertEquals("[cloud_C1]", ids(root.getChildren()).toString());
        assertEquals("[app_A1]", ids(root.getTreeNode("cloud_C1").getChildren()).toString());
    }

    @Test
    void allocationOpensTheAllocationChoiceForOneEnabledScheme() {
        BillList list = view.getControl("billlistap");
        ListSelectedRowCollection two = new ListSelectedRowCollection();
        two.add(new ListSelectedRow(4001L));
        two.add(new ListSelectedRow(4002L));
        // With two rows selected, both the toolbar item and the operation refuse with a tip and
        // open nothing.
        list.select(two, two.get(0));
        Toolbar toolbar = view.getControl("toolbarap");
        toolbar.itemClick("allotquery", null);
        assertEquals("请选择一条数据。", view.getLastNotice("tip"));
        view.invokeOperation("allocation");
        assertEquals("请选择一条数据。", view.getLastNotice("tip"));
        assertNull(view.getLastShownForm());

        ListSelectedRowCollection one = new ListSelectedRowCollection();
        one.add(new ListSelectedRow(4001L));
        list.select(one, one.get(0));
        // A disabled scheme gets an error instead of the allocation form.
        scheme.set("enable", "0");
        view.invokeOperation("allocation");
        assertEquals("该界面方案被禁用，请启用之后再进行分配。", view.getLastNotice("error"));
        scheme.set("enable", "1");
        view.invokeOperation("allocation");
        // The allocation choice receives the scheme's app, cloud, main org function and id.
        FormShowParameter shown = view.getLastShownForm();
        assertEquals("bos_selallocationty", shown.getFormId());
        assertEquals("A1", shown.getCustomParam("appId"));
        assertEquals("C1", shown.getCustomParam("cloudId"));
        assertEquals("10", shown.getCustomParam("mainOrg"));
        assertEquals(4001L, (Long)shown.getCustomParam("schemeName"));
        toolbar.itemClick("allotquery", null);
        // With one row selected, allotquery opens the bos_assignscheme list and passes the row id
        // as rowPkId.
        assertEquals("bos_assignscheme", ((ListShowParameter)view.getLastShownForm()).getBillFormId());
        assertEquals(4001L, (Long)view.getLastShownForm().getCustomParam("rowPkId"));
    }
}
