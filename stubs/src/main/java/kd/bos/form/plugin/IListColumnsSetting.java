// Stand-in for the host platform: what the list settings container asks of its column-setting page.
package kd.bos.form.plugin;

import java.util.Map;

public interface IListColumnsSetting {
    Map<String, Object> saveListColumnsSetting(String schemeId);

    boolean dataChanged();
}
