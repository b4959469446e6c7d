// Stand-in for the host platform: a form's binding map: lower-cased entry key to the keys of the controls bound to it.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class BinderMap {
    private final Map<String, Object> map = new HashMap<>();

    public Map<String, Object> getMap() {
        return map;
    }
}
