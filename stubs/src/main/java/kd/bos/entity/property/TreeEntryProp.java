// Stand-in for the host platform: the property of a tree entry, whose rows point to their parent row by "pid".
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;

public class TreeEntryProp extends EntryProp {
    public TreeEntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }

    /** The given rows and all rows below them in the tree, ascending. */
    public static int[] getTreeEntrySubRowsByIndexs(DynamicObjectCollection rows, int[] indexes) {
        TreeSet<Integer> all = new TreeSet<>();
        for (int index : indexes) {
            all.add(index);
            all.addAll(subRows(rows, rows.get(index)));
        }
        return all.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The indexes of every row below the given one. */
    public static List<Integer> subRows(DynamicObjectCollection rows, DynamicObject parent) {
        List<Integer> found = new ArrayList<>();
        long id = parent.getLong("id");
        for (int i = 0; i < rows.size(); i++) {
            if (id == rows.get(i).getLong("pid")) {
                found.add(i);
                found.addAll(subRows(rows, rows.get(i)));
            }
        }
        return found;
    }
}
