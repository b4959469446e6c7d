// Stand-in for the host platform: name versions of base data, controlled for the entities listed, comma-separated, in the
// tenant property "nameversion.entities" (none by default); the stand-in keeps no history, so it finds no older version.
package kd.bos.entity.nameversion;

import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.session.SystemPropertyUtils;

public class NameVersionService {
    private static final NameVersionService INSTANCE = new NameVersionService();

    public static NameVersionService getInstance() {
        return INSTANCE;
    }

    public boolean enableNameVersionControl(String entityNumber) {
        String entities = SystemPropertyUtils.getProptyByTenant("nameversion.entities", RequestContext.get().getTenantId());
        return entities != null && Arrays.asList(entities.split(",")).contains(entityNumber);
    }

    public DynamicObject getNameVersionData(DynamicObject data, Date date) {
        return null;
    }
}
