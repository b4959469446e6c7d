// Stand-in for the host platform: name versions of base data; the stand-in keeps no history, so no entity has the control on.
package kd.bos.entity.nameversion;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class NameVersionService {
    private static final NameVersionService INSTANCE = new NameVersionService();

    public static NameVersionService getInstance() {
        return INSTANCE;
    }

    public boolean enableNameVersionControl(String entityNumber) {
        return false;
    }

    public DynamicObject getNameVersionData(DynamicObject data, Date date) {
        return null;
    }
}
