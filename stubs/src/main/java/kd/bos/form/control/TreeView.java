// Stand-in for the host platform: a tree control. It keeps the nodes sent to it, the focused node and the expanded ids, and fires node clicks and expand queries on its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> clickListeners = newListenerList();
    private final List<TreeNodeQueryListener> queryListeners = newListenerList();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNode> updatedNodes = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private final List<String> shown = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private boolean rootVisible = true;

    public TreeView(String key) {
        super(key);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /** A node click: the node gets the focus and every click listener hears it. */
    public void treeNodeClick(String parentId, String nodeId) {
        request(() -> {
            treeState.focusNodeId = nodeId;
            treeState.focusNode = new HashMap<>();
            treeState.focusNode.put("id", nodeId);
            treeState.focusNode.put("parentid", parentId);
            TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
            for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
                listener.treeNodeClick(event);
            }
        });
    }

    /** The user's expanding of a node: the query listeners are asked for its children. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        request(() -> {
            TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
            for (TreeNodeQueryListener listener : new ArrayList<>(queryListeners)) {
                listener.queryTreeNodeChildren(event);
            }
        });
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void updateNode(TreeNode node) {
        updatedNodes.add(node);
    }

    @SuppressWarnings("unchecked")
    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node == null ? null : node.getId();
        treeState.focusNode = node == null ? null : SerializationUtils.fromJsonString(SerializationUtils.toJsonString(node), Map.class);
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void showNode(String nodeId) {
        shown.add(nodeId);
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public List<TreeNode> getUpdatedNodes() {
        return updatedNodes;
    }

    public List<String> getExpanded() {
        return expanded;
    }

    /** The client's tree state: the focused node (null until a node is clicked). */
    public static class TreeState {
        private String focusNodeId;
        private Map<String, Object> focusNode;

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }
}
