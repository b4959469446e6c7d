// Stand-in for the host platform: asked for a node's children when the user expands it.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}
