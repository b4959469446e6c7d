// Stand-in for the host platform: a bill's model; load reads a copy of the stored bill from the in-memory store.
package kd.bos.mvc.bill;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;

public class BillModel extends AbstractFormDataModel implements IBillModel {
    private Object pkValue;

    public BillModel(MainEntityType type) {
        super(type);
    }

    public Object getPKValue() {
        return getDataEntity() != null ? getDataEntity().getPkValue() : pkValue;
    }

    public void setPKValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public void load(Object pkValue) {
        DynamicObject stored = MemoryStore.get(getDataEntityType().getName(), pkValue);
        if (stored == null) {
            throw new IllegalStateException(getDataEntityType().getName() + " has no bill " + pkValue);
        }
        this.pkValue = pkValue;
        createNewData(copy(stored, true));
    }

    /** A copy of an entity and its entry rows; without keepPk the copy and its rows get no keys (a new bill). */
    public static DynamicObject copy(DynamicObject source, boolean keepPk) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            Object value = source.get(property);
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection)target.get(property);
                for (DynamicObject row : (DynamicObjectCollection)value) {
                    rows.add(copy(row, keepPk));
                }
            } else if (keepPk || property != source.getDynamicObjectType().getPrimaryKey()) {
                target.set(property, value);
            }
        }
        target.setFromDatabase(keepPk && source.isFromDatabase());
        return target;
    }
}
