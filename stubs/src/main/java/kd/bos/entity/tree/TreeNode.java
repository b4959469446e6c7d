// Stand-in for the host platform: a node of a tree control (id, parent id, text, data, children), found by id or text among its descendants.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String parentid;
    private String text;
    private String longText;
    private Object data;
    private String type;
    private boolean isOpened;
    private List<TreeNode> children;
    private String longNumber;
    private boolean expend;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            addChild(node);
        }
    }

    /** This node or a descendant with the id, searched to any depth. */
    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** This node or a descendant with the id, searched at most depth levels down. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child == null ? null : child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Descendants whose text contains the search text, in preorder, at most max of them. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String searchText, int max) {
        return getTreeNodeListByText(found, searchText, null, max);
    }

    /** As above; a non-null type keeps only nodes of that type. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String searchText, String type, int max) {
        if (children != null) {
            for (TreeNode child : children) {
                if (found.size() >= max) {
                    break;
                }
                if (child == null) {
                    continue;
                }
                if (child.text != null && child.text.contains(searchText) && (type == null || type.equals(child.type))) {
                    found.add(child);
                }
                child.getTreeNodeListByText(found, searchText, type, max);
            }
        }
        return found;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    /** Hands every descendant down to depth levels (children are level 1) to the action, parents before children. */
    public void iterate(int depth, java.util.function.Consumer<TreeNode> action) {
        if (depth <= 0 || children == null) {
            return;
        }
        for (TreeNode child : new ArrayList<>(children)) {
            if (child != null) {
                action.accept(child);
                child.iterate(depth - 1, action);
            }
        }
    }
}
