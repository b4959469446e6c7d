/*
 * Checks that TemplateGroupBaseDataPlugin turns the current node of a group tree into the query
 * filter of a material list. open stores four material groups in MemoryStore by id and long
 * number, builds a bd_material list view whose group property points at them, opens it with the
 * plug-in, and mirrors the same groups as nodes under the tree root. listed evaluates the list's
 * filters against a throwaway material in a given group, so assertions speak of which groups would
 * be listed rather than of filter shapes. reset empties the store and the view registry after each
 * test.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.filter.QFilterDto;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.AbstractFormView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;

class TemplateGroupBaseDataPluginTest {
    private ListView view;
    private TreeListModel treeModel;
    private BasedataEntityType material;

    /** Groups 01 (11), 01.01 (12), 01.01.01 (13) and 02 (14); one material in each of 12 and 14. */
    @BeforeEach
    void open() {
        BasedataEntityType group = new BasedataEntityType("bd_materialgroup");
        group.addProperty(new TextProp("longnumber"));
        // Each pair is id then long number; the long number encodes nesting, so 01.01 sits under
        // 01 and 01.01.01 under 01.01.
        String[][] groups = {{"11", "01"}, {"12", "01.01"}, {"13", "01.01.01"}, {"14", "02"}};
        for (String[] g : groups) {
            DynamicObject row = new DynamicObject(group);
            row.setPkValue(Long.parseLong(g[0]));
            row.set("longnumber", g[1]);
            MemoryStore.save(row);
        }
        material = new BasedataEntityType("bd_material");
        // This group property is later handed to the tree model, tying the tree's nodes to the
        // material's group field.
        GroupProp groupProp = material.addProperty(new GroupProp("group", group));
        material.addProperty(new BooleanProp("iscontainlower"));
        material.addProperty(new BooleanProp("isshowdisabled"));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_templatetreelistf7");
        parameter.setBillFormId("bd_material");
        view = new ListView(parameter, material);
        // Set before open so the view has a tree list for the plug-in and for the lookup after
        // open.
        view.setTreeListView(true);
        view.addPlugin(new TemplateGroupBaseDataPlugin());
        view.open();
        treeModel = (TreeListModel)((TreeListView)view.getTreeListView()).getTreeModel();
        treeModel.setGroupProp(groupProp);
        TreeNode root = treeModel.getRoot();
        for (String[] g : groups) {
            // Nodes use the group id as node id, so setCurrentNodeId("11") selects group 01.
            TreeNode node = new TreeNode(root.getId(), g[0], g[1]);
            node.setLongNumber(g[1]);
            root.addChild(node);
        }
    }

    @AfterEach
    void reset() {
        MemoryStore.clear();
        AbstractFormView.clearViews();
    }

    /**
     * Builds a material whose group is the stored group with that id and reports whether every
     * filter accepts it.
     */
    private boolean listed(List<QFilter> filters, long groupId) {
        DynamicObject row = new DynamicObject(material);
        row.set("group", MemoryStore.get("bd_materialgroup", groupId));
        return QFilter.testAll(filters.toArray(new QFilter[0]), row);
    }

    @Test
    void containingLowerGroupsWidensTheListFilterAndTheFastFilterStays() {
        assertEquals(Boolean.TRUE, view.getFormShowParameter().getCustomParam("isGroup"));
        // A fast filter excluding group 13 is cached before the change, so the later assertions
        // show it still applies next to the group filter.
        view.getPageCache().put("fast:filter", SerializationUtils.toJsonString(
            Collections.singletonList(new QFilterDto(new QFilter("group", "!=", 13L).toSerializedString()))));
        treeModel.setCurrentNodeId("11");
        view.getModel().setValue("iscontainlower", true);
        BillList list = view.getControl("billlistap");
        List<QFilter> filters = list.getQueryFilterParameter().getQFilters();
        // Node 11 with lower groups: 11 and 12 pass as 01 and 01.01, 13 fails only through the
        // fast filter, and 14 (02) lies outside the subtree.
        assertTrue(listed(filters, 11) && listed(filters, 12));
        assertFalse(listed(filters, 13) || listed(filters, 14));
        // One value change leads to exactly one list refresh.
        assertEquals(1, list.getRefreshCount());

        view.getModel().setValue("iscontainlower", false);
        filters = list.getQueryFilterParameter().getQFilters();
        // Without lower groups only the node itself passes, so child group 12 drops out.
        assertFalse(listed(filters, 12));
        // the root without lower groups lists the data of no group
        treeModel.setCurrentNodeId("0");
        view.getModel().setValue("iscontainlower", false);
        // The first filter is expected to compare against 0, an id none of the stored groups
        // carry.
        assertEquals(0, list.getQueryFilterParameter().getQFilters().get(0).getValue());
    }
}
