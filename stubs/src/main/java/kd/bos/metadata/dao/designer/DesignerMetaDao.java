// Stand-in for the host platform: reads the designer's form metadata (entity "bos_formmeta" of the in-memory store).
package kd.bos.metadata.dao.designer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DesignerMetaDao {
    public DynamicObject[] getFormDesignMeta(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load("bos_formmeta", selectFields, filters);
    }
}
