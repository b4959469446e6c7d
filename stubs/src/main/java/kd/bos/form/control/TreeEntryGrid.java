// Stand-in for the host platform: the grid of a tree entry (rows linked by pid).
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public TreeEntryGrid(String key) {
        super(key);
    }
}
