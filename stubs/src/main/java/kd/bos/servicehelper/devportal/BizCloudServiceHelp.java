// Stand-in for the host platform: reads a cloud from the meta route's host tables (t_meta_bizcloud, t_meta_bizapp).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BizCloudServiceHelp {
    /** The cloud (id, number, name) the app belongs to, or null. */
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObjectType type = new DynamicObjectType("bos_devportal_bizcloud");
        for (String name : new String[] {"id", "number", "name"}) {
            type.addProperty(new DynamicSimpleProperty(name, String.class, null));
        }
        return DB.query(DBRoute.meta, "SELECT C.FID, C.FNUMBER, C.FNAME FROM t_meta_bizapp A INNER JOIN t_meta_bizcloud C ON C.FID = A.FBIZCLOUDID WHERE A.FID = ?",
                new Object[] {appId}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    DynamicObject cloud = new DynamicObject(type);
                    for (int i = 0; i < 3; i++) {
                        cloud.set(i, rs.getString(i + 1));
                    }
                    return cloud;
                });
    }
}
