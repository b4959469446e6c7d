// Stand-in for the host platform: deletes entities by primary key (annotated classes from their tables with their child rows).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class DeleteServiceHelper {
    public static int delete(IDataEntityType type, Object[] pks) {
        ((DataEntityType)type).delete(pks);
        return pks.length;
    }
}
