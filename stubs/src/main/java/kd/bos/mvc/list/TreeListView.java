// Stand-in for the host platform: the tree part of a tree-list form, offered by the view as its ITreeListView service. refresh() asks the plug-ins for the current node's list filters (buildTreeListFilter) and keeps them.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class TreeListView implements ITreeListView {
    private final AbstractFormView view;
    private final TreeView treeView;
    private final TreeListModel treeModel;
    private List<QFilter> treeFilters = new ArrayList<>();

    /** Gives the view a tree control "treeview" (unless it has one) and registers this as its ITreeListView. */
    public TreeListView(AbstractFormView view) {
        this.view = view;
        TreeView tree = view.getControl("treeview");
        this.treeView = tree != null ? tree : view.addControl(new TreeView("treeview"));
        this.treeModel = new TreeListModel(view);
        view.putService(ITreeListView.class, this);
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public void focusRootNode() {
        treeView.focusNode(treeModel.getRoot());
    }

    public void refreshTreeNode(String nodeId, boolean expand) {
        treeModel.refreshNode(nodeId);
        TreeNode node = treeModel.getRoot() == null ? null : treeModel.getRoot().getTreeNode(nodeId);
        if (node != null) {
            treeView.updateNode(node);
        }
        if (expand) {
            treeView.expand(nodeId);
        }
    }

    /** The list follows the current node: each tree-list plug-in adds its filters for it. */
    public void refresh() {
        view.request(() -> {
            BuildTreeListFilterEvent event = new BuildTreeListFilterEvent(view, treeModel.getCurrentNodeId());
            for (IFormPlugin plugin : view.getPluginProxy().getPlugIns()) {
                if (plugin instanceof StandardTreeListPlugin) {
                    ((StandardTreeListPlugin)plugin).buildTreeListFilter(event);
                }
            }
            treeFilters = new ArrayList<>(event.getQFilters());
            if (view instanceof ListView) {
                ((ListView)view).getRefreshes().add("tree");
            }
        });
    }

    /** The filters the tree gave the list at the last refresh (a null entry when a plug-in added none). */
    public List<QFilter> getTreeFilters() {
        return treeFilters;
    }

    /** The user's search in the tree's search box. */
    public void search(String text) {
        view.request(() -> {
            kd.bos.form.control.events.SearchEnterEvent event = new kd.bos.form.control.events.SearchEnterEvent(treeView, text);
            for (IFormPlugin plugin : view.getPluginProxy().getPlugIns()) {
                if (plugin instanceof StandardTreeListPlugin) {
                    ((StandardTreeListPlugin)plugin).search(event);
                }
            }
        });
    }
}
