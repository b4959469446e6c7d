// Stand-in for the host platform: the rows of a tree entry as the grids see them (pid links a row to its parent row's id).
package kd.bos.form.control;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

class TreeRows {
    static int[] topSelected(DynamicObjectCollection rows, int[] selected) {
        Set<Long> selectedIds = new HashSet<>();
        for (int row : selected) {
            if (row >= 0 && row < rows.size()) {
                selectedIds.add(rows.get(row).getLong("id"));
            }
        }
        return Arrays.stream(selected).filter(row -> row >= 0 && row < rows.size())
                .filter(row -> !selectedIds.contains(rows.get(row).getLong("pid"))).sorted().toArray();
    }
}
