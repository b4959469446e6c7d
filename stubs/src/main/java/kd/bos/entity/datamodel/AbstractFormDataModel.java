// Stand-in for the host platform: the plain data model: one DynamicObject of the main type, entries as row collections, property changes fired to the listeners and marking the data changed unless between beginInit and endInit.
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
    private final java.util.Set<String> filterAndSortEntries = new java.util.HashSet<>();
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
        // The includeEntry argument is ignored here, because this stub keeps every entry row in
        // the one data object. The host model can load a large entry by page, and there
        // includeEntry asks for all entry rows to be loaded into the returned object.
        return data;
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
        // a base data field keeps its "<name>_id" companion on the referenced object's key, as the host does
        if (property instanceof kd.bos.dataentity.metadata.IComplexProperty && target.containsProperty(property.getName() + "_id")) {
            Object ref = target.get(property);
            target.set(property.getName() + "_id", ref instanceof DynamicObject ? ((DynamicObject)ref).getPkValue() : null);
        }
        dataChanged |= initLevel == 0;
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
        if (value instanceof Number && property.getPropertyType() == Boolean.class) {
            return ((Number)value).intValue() != 0;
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
        dataChanged |= initLevel == 0;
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
        dataChanged |= initLevel == 0;
    }

    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        renumber(rows);
        int current = getEntryCurrentRowIndex(entryKey);
        if (current >= rows.size()) {
            setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        }
        dataChanged |= initLevel == 0;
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

    // ---- entry operations ----

    /** The rows of an entry (the host's older name of getEntryEntity). */
    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    protected boolean isTree(String entryKey) {
        return collectionProperty(entryKey) instanceof kd.bos.entity.property.TreeEntryProp;
    }

    /**
     * Inserts a new row: in a plain entry at the given index (the rows from there move down); in a tree entry as the
     * last child of the given row. Returns the new row's index, which becomes the current row.
     */
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject newRow = newRow(rows);
        int index = Math.max(0, Math.min(row, rows.size()));
        if (isTree(entryKey) && row >= 0 && row < rows.size()) {
            DynamicObject parent = rows.get(row);
            newRow.set("pid", parent.getPkValue());
            List<Integer> below = kd.bos.entity.property.TreeEntryProp.subRows(rows, parent);
            index = (below.isEmpty() ? row : below.stream().mapToInt(Integer::intValue).max().getAsInt()) + 1;
        }
        rows.add(index, newRow);
        renumber(rows);
        setEntryCurrentRowIndex(entryKey, index);
        dataChanged |= initLevel == 0;
        return index;
    }

    public void copyEntryRow(String entryKey, int[] rowIndexes, boolean isCopyRelateEntity) {
        copyEntryRow(entryKey, rowIndexes, isCopyRelateEntity, false);
    }

    /** Copies the rows (with their sub-entry rows when asked) to the end, or right after the last selected row. */
    public void copyEntryRow(String entryKey, int[] rowIndexes, boolean isCopyRelateEntity, boolean insertAfterSelection) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = java.util.Arrays.stream(rowIndexes).filter(i -> i >= 0 && i < rows.size()).sorted().toArray();
        if (sorted.length == 0) {
            return;
        }
        int at = insertAfterSelection ? sorted[sorted.length - 1] + 1 : rows.size();
        List<DynamicObject> copies = new ArrayList<>();
        for (int index : sorted) {
            copies.add(copyRow(rows.get(index), rows, isCopyRelateEntity));
        }
        for (int i = 0; i < copies.size(); i++) {
            rows.add(at + i, copies.get(i));
        }
        renumber(rows);
        setEntryCurrentRowIndex(entryKey, at);
        dataChanged |= initLevel == 0;
    }

    private DynamicObject copyRow(DynamicObject source, DynamicObjectCollection rows, boolean withSubEntries) {
        DynamicObject copy = newRow(rows);
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            if (property == source.getDataEntityType().getPrimaryKey() || "seq".equals(property.getName())) {
                continue;
            }
            Object value = source.get(property);
            if (value instanceof DynamicObjectCollection) {
                if (withSubEntries) {
                    DynamicObjectCollection target = (DynamicObjectCollection)copy.get(property);
                    for (DynamicObject subRow : (DynamicObjectCollection)value) {
                        target.add(copyRow(subRow, target, true));
                    }
                }
            } else {
                copy.set(property, value);
            }
        }
        return copy;
    }

    /** Deletes the rows (in a tree entry with the rows below them). */
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        java.util.TreeSet<Integer> doomed = new java.util.TreeSet<>();
        for (int index : rowIndexes) {
            if (index >= 0 && index < rows.size()) {
                doomed.add(index);
                if (isTree(entryKey)) {
                    doomed.addAll(kd.bos.entity.property.TreeEntryProp.subRows(rows, rows.get(index)));
                }
            }
        }
        for (int index : doomed.descendingSet()) {
            rows.remove(index);
        }
        renumber(rows);
        if (getEntryCurrentRowIndex(entryKey) >= rows.size()) {
            setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        }
        dataChanged |= initLevel == 0;
    }

    /** Fills the rows after the given one with the values (a null value only when fillNull); returns the rows filled. */
    public int batchFillEntry(String entryKey, int row, List<IDataEntityProperty> properties, Object[] values, boolean fillNull) {
        int count = getEntryRowCount(entryKey);
        int filled = 0;
        for (int i = row + 1; i < count; i++) {
            for (int p = 0; p < properties.size(); p++) {
                Object value = values[p];
                if (value != null && !"".equals(value) || fillNull) {
                    setValue(properties.get(p).getName(), value, i);
                }
            }
            filled++;
        }
        return filled;
    }

    /** The stand-in's grids show every row (no client filter), so a row key is its index. */
    public List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowKeys) {
        int count = getEntryRowCount(entryKey);
        List<Integer> indexes = new ArrayList<>();
        for (Integer key : rowKeys) {
            if (key != null && key >= 0 && key < count) {
                indexes.add(key);
            }
        }
        return indexes;
    }

    public int getFilterEntryRowCount(String entryKey) {
        return getEntryRowCount(entryKey);
    }

    /** Whether the client shows the entry sorted or filtered (the client reports it). */
    public boolean isFilterAndSortModel(String entryKey) {
        return filterAndSortEntries.contains(entryKey.toLowerCase());
    }

    public void setFilterAndSortModel(String entryKey, boolean on) {
        if (on) {
            filterAndSortEntries.add(entryKey.toLowerCase());
        } else {
            filterAndSortEntries.remove(entryKey.toLowerCase());
        }
    }

    /** The rows start to end (exclusive) among the entry's shown rows (every row here). */
    public DynamicObject[] getFilterEntryRows(String entryKey, int start, int end) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows.subList(Math.min(start, rows.size()), Math.min(end, rows.size())).toArray(new DynamicObject[0]);
    }

    /** The stand-in keeps every row in the data entity (no table cache, no batch paging). */
    public boolean useTableCache() {
        return false;
    }

    public kd.bos.dataentity.entity.EntryInfo getEntryPageInfo(String entryKey) {
        return null;
    }

    public int getEntryPageSize() {
        return Integer.MAX_VALUE;
    }

    public String getChangeDesc() {
        return dataChanged ? "changed" : "";
    }

    /** Drops the rows of every entry that hold no value but their id and seq. */
    public void clearNoDataRow() {
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity != type && entity.getParent() == type) {
                DynamicObjectCollection rows = getEntryEntity(entity.getName());
                rows.removeIf(row -> {
                    for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                        Object value = row.get(property);
                        if (property != row.getDataEntityType().getPrimaryKey() && !"seq".equals(property.getName())
                                && value != null && !"".equals(value) && !Boolean.FALSE.equals(value)
                                && !(value instanceof DynamicObjectCollection && ((DynamicObjectCollection)value).isEmpty())) {
                            return false;
                        }
                    }
                    return true;
                });
                renumber(rows);
            }
        }
    }

    /** Rows changed in place: the stand-in model holds no separate row cache, so nothing is to refresh. */
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    /** New rows filled from the setter's values (no change events), appended; returns their indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[setter.getCount()];
        for (int r = 0; r < setter.getCount(); r++) {
            DynamicObject row = newRow(rows);
            for (String field : setter.getFields()) {
                IDataEntityProperty property = row.getDataEntityType().findProperty(field);
                row.set(property, convert(property, setter.getValue(field, r)));
            }
            rows.add(row);
            indexes[r] = rows.size() - 1;
        }
        renumber(rows);
        dataChanged |= initLevel == 0;
        return indexes;
    }

    // ---- moves: rows (in a tree entry with the rows below them) change place, then the listeners hear it ----

    public void moveEntryRowUp(String entryKey, int[] rowIndexes) {
        move(entryKey, rowIndexes, -1);
        fireMoved(entryKey, rowIndexes, IDataModelChangeListener::afterMoveEntryUp);
    }

    public void moveEntryRowDown(String entryKey, int[] rowIndexes) {
        move(entryKey, rowIndexes, 1);
        fireMoved(entryKey, rowIndexes, IDataModelChangeListener::afterMoveEntryDown);
    }

    public void setEntryRowTop(String entryKey, int[] rowIndexes) {
        move(entryKey, rowIndexes, Integer.MIN_VALUE);
        fireMoved(entryKey, rowIndexes, IDataModelChangeListener::afterSetEntryTop);
    }

    public void setEntryRowBottom(String entryKey, int[] rowIndexes) {
        move(entryKey, rowIndexes, Integer.MAX_VALUE);
        fireMoved(entryKey, rowIndexes, IDataModelChangeListener::afterSetEntryBottom);
    }

    private void fireMoved(String entryKey, int[] rowIndexes,
            java.util.function.BiConsumer<IDataModelChangeListener, kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs> hook) {
        kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs args =
                new kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs(this, entryKey, rowIndexes);
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            hook.accept(listener, args);
        }
    }

    /**
     * Moves the selected rows among their siblings (rows of the same pid; in a plain entry all rows): by one place
     * (step -1/+1) or to the first/last place (MIN/MAX). A tree row moves with the rows below it.
     */
    private void move(String entryKey, int[] rowIndexes, int step) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        boolean tree = isTree(entryKey);
        // blocks: each sibling-level row with the rows below it, in order
        List<List<DynamicObject>> blocks = new ArrayList<>();
        java.util.Set<DynamicObject> selected = new java.util.HashSet<>();
        for (int index : rowIndexes) {
            if (index >= 0 && index < rows.size()) {
                selected.add(rows.get(index));
            }
        }
        if (selected.isEmpty()) {
            return;
        }
        long pid = tree ? selected.iterator().next().getLong("pid") : 0L;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (!tree || pid == row.getLong("pid")) {
                List<DynamicObject> block = new ArrayList<>();
                block.add(row);
                if (tree) {
                    for (int sub : kd.bos.entity.property.TreeEntryProp.subRows(rows, row)) {
                        block.add(rows.get(sub));
                    }
                }
                blocks.add(block);
            }
        }
        List<List<DynamicObject>> moved = new ArrayList<>(blocks);
        if (step == Integer.MIN_VALUE || step == Integer.MAX_VALUE) {
            List<List<DynamicObject>> picked = new ArrayList<>();
            moved.removeIf(block -> selected.contains(block.get(0)) && picked.add(block));
            if (step == Integer.MIN_VALUE) {
                moved.addAll(0, picked);
            } else {
                moved.addAll(picked);
            }
        } else if (step < 0) {
            for (int i = 1; i < moved.size(); i++) {
                if (selected.contains(moved.get(i).get(0)) && !selected.contains(moved.get(i - 1).get(0))) {
                    java.util.Collections.swap(moved, i, i - 1);
                }
            }
        } else {
            for (int i = moved.size() - 2; i >= 0; i--) {
                if (selected.contains(moved.get(i).get(0)) && !selected.contains(moved.get(i + 1).get(0))) {
                    java.util.Collections.swap(moved, i, i + 1);
                }
            }
        }
        // the sibling blocks take back the places the old blocks held, in their new order
        java.util.Set<DynamicObject> inBlocks = new java.util.HashSet<>();
        blocks.forEach(inBlocks::addAll);
        List<DynamicObject> result = new ArrayList<>();
        boolean placed = false;
        for (DynamicObject row : new ArrayList<>(rows)) {
            if (inBlocks.contains(row)) {
                if (!placed) {
                    moved.forEach(result::addAll);
                    placed = true;
                }
            } else {
                result.add(row);
            }
        }
        rows.clear();
        rows.addAll(result);
        renumber(rows);
        dataChanged |= initLevel == 0;
    }
}
