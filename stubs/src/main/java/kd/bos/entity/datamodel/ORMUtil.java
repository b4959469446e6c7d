// Stand-in for the host platform: reads an administrative division (bd_admindivision in the store: name, parent, country) as its country's name and the names of its levels from the top down.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;

public class ORMUtil {
    public static Map<String, Object> getAdminDivisionInfo(String id) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject division = MemoryStore.get("bd_admindivision", id);
        if (division == null) {
            return info;
        }
        DynamicObject country = division.getDynamicObject("country");
        info.put("countryName", country == null ? null : country.getString("name"));
        LinkedList<String> levels = new LinkedList<>();
        for (DynamicObject level = division; level != null; level = level.getDynamicObject("parent")) {
            levels.addFirst(level.getString("name"));
        }
        info.put("adminvisionAry", levels.toArray(new String[0]));
        return info;
    }
}
