// Stand-in for the host platform: a tree list's model; refreshNode asks the plug-ins for a node's children (RefreshNodeEvent).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;

public class TreeListModel implements ITreeModel {
    private final IFormView view;
    private TreeNode root;
    private Object currentNodeId;
    private boolean nodeClickExpand = true;
    private kd.bos.entity.property.GroupProp groupProp;

    public TreeListModel(IFormView view) {
        this.view = view;
    }

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    public void addNodes(String parentId, List<TreeNode> nodes) {
        TreeNode parent = root == null ? null : root.getTreeNode(parentId);
        if (parent != null) {
            if (parent.getChildren() == null) {
                parent.setChildren(new ArrayList<>());
            }
            parent.getChildren().addAll(nodes);
        }
    }

    /** The plug-ins give the node's children anew. */
    public void refreshNode(Object nodeId) {
        RefreshNodeEvent event = new RefreshNodeEvent(this, nodeId);
        for (IFormPlugin plugin : view.getService(FormViewPluginProxy.class).getPlugIns()) {
            if (plugin instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin)plugin).refreshNode(event);
            }
        }
        TreeNode node = root == null ? null : root.getTreeNode(String.valueOf(nodeId));
        if (node != null && event.getChildNodes() != null) {
            node.setChildren(new ArrayList<>(event.getChildNodes()));
        }
    }

    public void setNodeClickExpand(boolean nodeClickExpand) {
        this.nodeClickExpand = nodeClickExpand;
    }

    /** The list entity's group field the tree shows (set from the list's metadata), or null. */
    public kd.bos.entity.property.GroupProp getGroupProp() {
        return groupProp;
    }

    public void setGroupProp(kd.bos.entity.property.GroupProp groupProp) {
        this.groupProp = groupProp;
    }
}
