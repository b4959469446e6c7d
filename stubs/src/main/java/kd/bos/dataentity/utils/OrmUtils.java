// Stand-in for the host platform: the entity type of an annotated Java class.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> entityClass) {
        return DataEntityType.getDataEntityType(entityClass);
    }
}
