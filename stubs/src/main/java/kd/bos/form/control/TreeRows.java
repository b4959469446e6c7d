// Stand-in for the host platform: the rows of a tree entry as the grids see them (pid links a row to its parent row's id).
package kd.bos.form.control;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

class TreeRows {
    static int[] topSelected(DynamicObjectCollection rows, int[] selected) {
        Set<Object> selectedIds = new HashSet<>();
        for (int row : selected) {
            if (row >= 0 && row < rows.size()) {
                selectedIds.add(String.valueOf(rows.get(row).getPkValue()));
            }
        }
        return Arrays.stream(selected).filter(row -> row >= 0 && row < rows.size())
                .filter(row -> !selectedIds.contains(String.valueOf(rows.get(row).get("pid")))).sorted().toArray();
    }
}
