// Stand-in for the host platform: the base of tree-list plug-ins. Before binding it has the tree initialized and shown; a node click makes the node current and refreshes the list's tree filter.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

public class StandardTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, SearchEnterListener {
    public ITreeListView getTreeListView() {
        return getView().getService(ITreeListView.class);
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    @Override
    public void registerListener(EventObject e) {
        getTreeListView().getTreeView().addTreeNodeClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        initializeTree(e);
        if (getTreeModel().getRoot() != null) {
            getTreeListView().getTreeView().addNode(getTreeModel().getRoot());
        }
    }

    /** The host's tree starts with a root node "全部" (id "0") unless a plug-in gives another. */
    public void initializeTree(EventObject e) {
        if (getTreeModel().getRoot() == null) {
            getTreeModel().setRoot(new kd.bos.entity.tree.TreeNode("", "0", "全部"));
        }
    }

    public void treeNodeClick(TreeNodeEvent e) {
        getTreeModel().setCurrentNodeId(e.getNodeId());
        getTreeListView().refresh();
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void search(SearchEnterEvent e) {
    }
}
