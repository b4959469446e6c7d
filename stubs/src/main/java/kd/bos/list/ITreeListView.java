// Stand-in for the host platform: the tree part of a tree-list form: its tree control and model.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    TreeView getTreeView();

    ITreeModel getTreeModel();

    void focusRootNode();

    void refreshTreeNode(String nodeId, boolean expand);

    void refresh();
}
