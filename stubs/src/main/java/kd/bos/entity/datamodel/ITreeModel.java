// Stand-in for the host platform: the model of a tree list: its root node and current node.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    void addNodes(String parentId, List<TreeNode> nodes);

    void refreshNode(Object nodeId);

    void setNodeClickExpand(boolean nodeClickExpand);

    kd.bos.entity.property.GroupProp getGroupProp();
}
