// Stand-in for the host platform: a plain recycle bin over the in-memory store. Deleting a record keeps it, with its entity and form, as a bos_trashdata row; restore puts it back; clean drops rows older than the entity's keep days.
package kd.bos.service.operation.trash;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.operation.DelParameter;

public class DataTrashService {
    public static final String TRASH_ENTITY = "bos_trashdata";
    /** Entry rows the host shows at most when a deleted record is viewed. */
    private static final int MAX_VIEW_ROWS = 5000;
    private static final Map<String, DelParameter> DEL_PARAMETERS = new ConcurrentHashMap<>();

    public static DataTrashService create() {
        return new DataTrashService();
    }

    /** The host's trash entity: formid, entityid (the entity number, which is also its id: entityid_id), number, deletetime, data. */
    public static MainEntityType registerTrashEntity() {
        MainEntityType type = new MainEntityType(TRASH_ENTITY);
        type.addProperty(new TextProp("formid"));
        type.addProperty(new TextProp("entityid"));
        type.addProperty(new TextProp("entityid_id"));
        type.addProperty(new TextProp("number"));
        type.addProperty(new DateTimeProp("deletetime"));
        type.addProperty(new DynamicSimpleProperty("data", DynamicObject.class, null));
        EntityMetadataCache.register(type);
        return type;
    }

    public static void putDelParameter(String entityId, DelParameter parameter) {
        DEL_PARAMETERS.put(entityId.toLowerCase(), parameter);
    }

    public static void clearDelParameters() {
        DEL_PARAMETERS.clear();
    }

    public DelParameter getDelParameter(String entityId) {
        DelParameter parameter = entityId == null ? null : DEL_PARAMETERS.get(entityId.toLowerCase());
        return parameter == null ? new DelParameter() : parameter;
    }

    /** The host's delete: the record leaves the store and a trash row keeps it. Returns the trash row's id. */
    public Object delete(String formId, DynamicObject record, String numberProperty, Date deleteTime) {
        String entityId = record.getDynamicObjectType().getName();
        MemoryStore.delete(entityId, record.getPkValue());
        MainEntityType trashType = EntityMetadataCache.contains(TRASH_ENTITY)
                ? EntityMetadataCache.getDataEntityType(TRASH_ENTITY) : registerTrashEntity();
        DynamicObject trash = new DynamicObject(trashType);
        trash.set("formid", formId);
        trash.set("entityid", entityId);
        trash.set("entityid_id", entityId);
        trash.set("number", numberProperty == null ? null : record.getString(numberProperty));
        trash.set("deletetime", deleteTime);
        trash.set("data", record);
        return MemoryStore.save(trash).getPkValue();
    }

    /** Puts each trashed record back in the store and drops its trash row; a gone trash row or a live record of the same key fails. */
    public void restore(Object[] trashIds) {
        for (Object trashId : trashIds) {
            DynamicObject trash = MemoryStore.get(TRASH_ENTITY, trashId);
            if (trash == null) {
                throw new KDBizException("trash data " + trashId + " does not exist.");
            }
            DynamicObject record = (DynamicObject)trash.get("data");
            if (MemoryStore.get(record.getDynamicObjectType().getName(), record.getPkValue()) != null) {
                throw new KDBizException("data " + record.getPkValue() + " already exists.");
            }
            MemoryStore.save(record);
            MemoryStore.delete(TRASH_ENTITY, trashId);
        }
    }

    /** The deleted record as it was; existsLargeData tells whether an entry has more than 5000 rows (all are kept). */
    public DynamicObject getViewData(Object trashId, RefObject<Boolean> existsLargeData) {
        DynamicObject trash = MemoryStore.get(TRASH_ENTITY, trashId);
        if (trash == null) {
            throw new KDBizException("trash data " + trashId + " does not exist.");
        }
        DynamicObject record = (DynamicObject)trash.get("data");
        for (IDataEntityProperty property : record.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection)record.get(property);
                if (rows.size() > MAX_VIEW_ROWS) {
                    existsLargeData.setValue(Boolean.TRUE);
                }
            }
        }
        return record;
    }

    /** Drops the trash rows deleted longer ago than their entity's keep days. */
    public void cleanExpiredData() {
        long now = System.currentTimeMillis();
        for (DynamicObject trash : MemoryStore.query(TRASH_ENTITY)) {
            long keepMillis = getDelParameter(trash.getString("entityid")).getKeepDays() * 24L * 3600L * 1000L;
            Date deleteTime = trash.getDate("deletetime");
            if (deleteTime != null && now - deleteTime.getTime() > keepMillis) {
                MemoryStore.delete(TRASH_ENTITY, trash.getPkValue());
            }
        }
    }
}
