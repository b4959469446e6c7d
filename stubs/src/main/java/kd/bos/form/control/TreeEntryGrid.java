// Stand-in for the host platform: the grid of a tree entry (rows linked by pid); keeps the rows expanded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TreeEntryGrid extends EntryGrid {
    private final List<Integer> expanded = new ArrayList<>();

    public TreeEntryGrid(String key) {
        super(key);
    }

    public void expand(int row) {
        expanded.add(row);
    }

    /** The selection as the tree sees it: rows that exist, without those whose parent row is selected too. */
    public int[] resetSelectRowIndexs(DynamicObjectCollection rows, int[] selected) {
        return TreeRows.topSelected(rows, selected);
    }
}
