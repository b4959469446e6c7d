// Stand-in for the host platform: a form's data model, over one data entity of its main entity type.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * Declares a form's data model as calls on one header entity and its entry collections, read and
 * written by field or entry key, some with a row index; every member but updateCache is abstract.
 */
public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object createNewData(Object dataEntity);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject[] getFilterEntryRows(String entryKey, int start, int end);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryData(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void putContextVariable(String key, Object value);

    void removeContextVariable(String key);

    Object getContextVariable(String key);

    void addDataModelChangeListener(kd.bos.entity.datamodel.events.IDataModelChangeListener listener);

    int insertEntryRow(String entryKey, int row);

    void copyEntryRow(String entryKey, int[] rows, boolean isCopyRelateEntity);

    void copyEntryRow(String entryKey, int[] rows, boolean isCopyRelateEntity, boolean insertAfterSelection);

    void deleteEntryRows(String entryKey, int[] rows);

    int batchFillEntry(String entryKey, int row, java.util.List<IDataEntityProperty> properties, Object[] values, boolean fillNull);

    java.util.List<Integer> getFilterIndexByRowKeys(String entryKey, java.util.List<Integer> rowKeys);

    int getFilterEntryRowCount(String entryKey);

    boolean useTableCache();

    kd.bos.dataentity.entity.EntryInfo getEntryPageInfo(String entryKey);

    int getEntryPageSize();

    String getChangeDesc();

    void clearNoDataRow();

    void updateEntryCache(DynamicObjectCollection rows);

    /** Keeps the model for the next request; the stand-in's model lives in memory, so there is nothing to keep. */
    default void updateCache() {
    }
}
