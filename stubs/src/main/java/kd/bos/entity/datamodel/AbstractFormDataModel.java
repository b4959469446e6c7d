// Stand-in for the host platform: the plain data model: one DynamicObject of the main type, entries as row collections, property changes fired to the listeners unless between beginInit and endInit.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.data.MemoryStore;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject data;
    private int initLevel;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    protected final List<IDataModelChangeListener> listeners = new ArrayList<>();

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public Object createNewData() {
        return createNewData(new DynamicObject(type));
    }

    public Object createNewData(Object dataEntity) {
        data = (DynamicObject)dataEntity;
        currentRows.clear();
        dataChanged = false;
        return data;
    }

    public boolean isDataLoaded() {
        return data != null;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** The entry collection property whose row type holds the given field, or null for a header field. */
    protected DynamicCollectionProperty entryOf(IDataEntityProperty property) {
        IDataEntityType parent = property.getParent();
        if (parent == null || parent == type) {
            return null;
        }
        return collectionProperty(parent.getName());
    }

    protected DynamicCollectionProperty collectionProperty(String entryKey) {
        for (EntityType entity : type.getAllEntities().values()) {
            for (IDataEntityProperty property : entity.getProperties()) {
                if (property instanceof DynamicCollectionProperty && property.getName().equalsIgnoreCase(entryKey)) {
                    return (DynamicCollectionProperty)property;
                }
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no entry " + entryKey);
    }

    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    private IDataEntityProperty field(String key) {
        IDataEntityProperty property = type.findProperty(key);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + key);
        }
        return property;
    }

    /** The row of an entry: a sub-entry's rows lie under the current row of its parent entry. */
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicCollectionProperty entry = collectionProperty(entryKey);
        IDataEntityType owner = entry.getParent();
        if (owner == null || owner == type) {
            return (DynamicObjectCollection)data.get(entry);
        }
        DynamicCollectionProperty parentEntry = collectionProperty(owner.getName());
        int parentRow = getEntryCurrentRowIndex(parentEntry.getName());
        DynamicObjectCollection parentRows = getEntryEntity(parentEntry.getName());
        if (parentRow < 0 || parentRow >= parentRows.size()) {
            return new DynamicObjectCollection(entry.getItemType(), null);
        }
        return (DynamicObjectCollection)parentRows.get(parentRow).get(entry);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public Object getValue(String key) {
        IDataEntityProperty property = field(key);
        DynamicCollectionProperty entry = entryOf(property);
        if (entry == null) {
            return data.get(property);
        }
        return getValue(key, getEntryCurrentRowIndex(entry.getName()));
    }

    public Object getValue(String key, int row) {
        IDataEntityProperty property = field(key);
        DynamicCollectionProperty entry = entryOf(property);
        if (entry == null) {
            return data.get(property);
        }
        DynamicObject rowEntity = getEntryRowEntity(entry.getName(), row);
        return rowEntity == null ? null : rowEntity.get(property);
    }

    public void setValue(String key, Object value) {
        IDataEntityProperty property = field(key);
        DynamicCollectionProperty entry = entryOf(property);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry.getName()));
    }

    public void setValue(String key, Object value, int row) {
        IDataEntityProperty property = field(key);
        DynamicCollectionProperty entry = entryOf(property);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry.getName(), row);
        if (target == null) {
            throw new IndexOutOfBoundsException(key + " row " + row);
        }
        Object old = target.get(property);
        target.set(property, convert(property, value));
        dataChanged = true;
        firePropertyChanged(property, new ChangeData(entry == null ? 0 : row, -1, target, old, target.get(property)));
    }

    /** Base data given by primary key is loaded from the store, as the host does. */
    protected Object convert(IDataEntityProperty property, Object value) {
        if (property instanceof kd.bos.dataentity.metadata.IComplexProperty && value != null && !(value instanceof DynamicObject)) {
            kd.bos.dataentity.metadata.IDataEntityType refType = ((kd.bos.dataentity.metadata.IComplexProperty)property).getComplexType();
            return refType == null ? null : MemoryStore.get(refType.getName(), value);
        }
        if (value instanceof Number && !(value instanceof java.math.BigDecimal) && property.getPropertyType() == java.math.BigDecimal.class) {
            return new java.math.BigDecimal(value.toString());
        }
        if (value instanceof Number && property.getPropertyType() == String.class) {
            return value.toString();
        }
        if (value instanceof Number && property.getPropertyType() == Integer.class) {
            return ((Number)value).intValue();
        }
        if (value instanceof Number && property.getPropertyType() == Long.class) {
            return ((Number)value).longValue();
        }
        if (value instanceof Number && property.getPropertyType() == String.class) {
            return value.toString();
        }
        return value;
    }

    protected void firePropertyChanged(IDataEntityProperty property, ChangeData... changes) {
        if (initLevel > 0) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(property, changes);
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(args);
        }
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = newRow(rows);
        rows.add(row);
        renumber(rows);
        int index = rows.size() - 1;
        setEntryCurrentRowIndex(entryKey, index);
        dataChanged = true;
        return index;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    /** A new row with its own id, as the host gives entry rows. */
    protected DynamicObject newRow(DynamicObjectCollection rows) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.setPkValue(MemoryStore.newId());
        return row;
    }

    protected static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        setEntryCurrentRowIndex(entryKey, -1);
        dataChanged = true;
    }

    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        renumber(rows);
        int current = getEntryCurrentRowIndex(entryKey);
        if (current >= rows.size()) {
            setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        }
        dataChanged = true;
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey.toLowerCase());
        return row == null ? (getEntryEntity(entryKey).isEmpty() ? -1 : 0) : row;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(), row);
    }

    public void beginInit() {
        initLevel++;
    }

    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    public void removeContextVariable(String key) {
        contextVariables.remove(key);
    }

    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }
}
