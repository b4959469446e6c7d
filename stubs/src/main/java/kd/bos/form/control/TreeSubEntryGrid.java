// Stand-in for the host platform: the grid of a tree sub-entry; behaves as the tree entry grid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TreeSubEntryGrid extends EntryGrid {
    private final List<Integer> expanded = new ArrayList<>();

    public TreeSubEntryGrid(String key) {
        super(key);
    }

    public void expand(int row) {
        expanded.add(row);
    }

    public int[] resetSelectRowIndexs(DynamicObjectCollection rows, int[] selected) {
        return TreeRows.topSelected(rows, selected);
    }
}
