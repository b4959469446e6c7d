// Stand-in for the host platform: what the list settings container asks of its sort-setting page.
package kd.bos.form.plugin;

import java.util.List;

import kd.bos.list.FieldSort;

public interface IListSortSetting {
    List<FieldSort> saveSortSetting(String schemeId);

    List<FieldSort> getSortSetting();

    boolean dataChanged();
}
