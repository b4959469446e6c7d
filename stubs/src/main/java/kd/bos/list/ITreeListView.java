// Stand-in for the host platform: the tree part of a tree list view.
package kd.bos.list;

public interface ITreeListView {
    void refresh();
}
