/*
 * Marks form fields that have audit-log history with a client-side icon, and opens a modal
 * edit-record form for a chosen field. When the tenant property "aduitlog.showform.enable" is
 * exactly "true", initialize subscribes to row binding on ordinary entry grids. beforeBindData
 * then queries the audit log for the current record: header field keys go to the client at once,
 * while per-row entry changes are written to the page cache as JSON. Each later grid bind reads
 * that cache back and sends icons only for the rows being bound. getBizLogInfo passes the record,
 * row and field keys to "bos_aduit_edit_record".
 */
package kd.bos.form.plugin.aduitlog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.GetBizLogInfoEvent;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SystemPropertyUtils;

public class AduitBizLogPlugin extends AbstractFormPlugin implements EntryGridBindDataListener {

    private static final Log log = LogFactory.getLog(AduitBizLogPlugin.class);
    /**
     * Page-cache slot that carries entry-row changes from handleWfBizLog, which writes it during
     * form binding, to _entryGridBindData, which reads it as each grid binds its rows.
     */
    private static final String CACHEKEY_BOS_WFBIZLOG_ENTRYDATA = "bos.wfbizlog.entrydata";

    @Override
    public void initialize() {
        super.initialize();
        // The enable check runs once here, so when it is off no grid ever has this plugin as a
        // listener and entryGridBindData is never reached.
        if (isEnable()) {
            Control rootControl = getView().getRootControl();
            if (rootControl instanceof Container) {
                registerEntryGrid((Container)rootControl);
            }
        }
    }

    /**
     * Walks the control tree depth-first. Tree entry grids and card entries are skipped, so their
     * rows never receive icons; only header fields and plain grids do.
     */
    private void registerEntryGrid(Container container) {
        for (Control item : container.getItems()) {
            if (item instanceof EntryGrid) {
                if (!(item instanceof TreeEntryGrid) && !(item instanceof CardEntry)) {
                    ((EntryGrid)item).addDataBindListener(this);
                }
            } else if (item instanceof Container) {
                registerEntryGrid((Container)item);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Without a model, a data entity or a show parameter there is no record whose log could be
        // read.
        if (getModel() == null || getModel().getDataEntity() == null) {
            return;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter == null) {
            return;
        }
        // A record being added has no saved history, so the query is skipped.
        if (OperationStatus.ADDNEW == formShowParameter.getStatus()) {
            return;
        }
        Object pkId = getModel().getDataEntity().getPkValue();
        // Any failure is logged and swallowed so that a log problem never stops the form from
        // binding.
        try {
            handleWfBizLog(pkId);
        } catch (Exception e1) {
            log.error("handleWfBizLog error." + "pkId:{}", pkId, e1);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        try {
            _entryGridBindData(e);
        } catch (Exception t) {
            log.error("entryGridBindData error.", t);
        }
    }

    /**
     * Produces one "setBizLogIcon" payload for the rows in this bind: {"k": entryKey, "cells":
     * [{"r": rowIndex, "keys": [...]}]}. For example, a row with pk 1001 at index 3 whose cached
     * changes are ["qty","price"] yields the cell {"r":3,"keys":["qty","price"]}.
     */
    private void _entryGridBindData(EntryGridBindDataEvent e) {
        if (!(e.getSource() instanceof EntryGrid)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid)e.getSource();
        String entryKey = entryGrid.getEntryKey();
        if (StringUtils.isEmpty(entryKey)) {
            return;
        }
        if (e.getRows().isEmpty()) {
            return;
        }
        IPageCache pageCache = getView().getPageCache();
        String entryJson = pageCache.get(CACHEKEY_BOS_WFBIZLOG_ENTRYDATA);
        // Empty when logging is disabled, the record had no entry changes, or handleWfBizLog has
        // not yet run.
        if (StringUtils.isEmpty(entryJson)) {
            return;
        }
        // The cached JSON has the shape {entryKey: {rowPk: [fieldKeys]}}, so each entry's value is
        // itself a map.
        Map entryContent = SerializationUtils.fromJsonString(entryJson, Map.class);
        Object entryObj = entryContent.get(entryKey);
        if (!(entryObj instanceof Map)) {
            return;
        }
        Map<?, ?> entryMap = (Map)entryObj;
        // LinkedHashMap keeps the cells in the same order as the rows in the event.
        Map<Object, List<?>> result = new LinkedHashMap<>(6);
        for (RowDataEntity rowDataEntity : e.getRows()) {
            DynamicObject dataEntity = rowDataEntity.getDataEntity();
            if (dataEntity == null) {
                continue;
            }
            Object pkValue = dataEntity.getPkValue();
            // Row keys became JSON object keys when the map was serialized, so they are strings
            // now and the pk must be converted with String.valueOf to match.
            String pk = String.valueOf(pkValue);
            Object fields = entryMap.get(pk);
            if (fields instanceof List) {
                result.put(rowDataEntity.getRowIndex(), (List)fields);
            }
        }
        if (!result.isEmpty()) {
            List<Object> data = new ArrayList<>(4);
            Map<String, Object> map = new HashMap<>(3);
            map.put("k", entryKey);
            List<Map<String, Object>> cells = new ArrayList<>(6);
            for (Map.Entry<Object, List<?>> entry : result.entrySet()) {
                Map<String, Object> cell = new HashMap<>(6);
                cell.put("r", entry.getKey());
                cell.put("keys", entry.getValue());
                cells.add(cell);
            }
            map.put("cells", cells);
            data.add(map);
            sendSetBizLogIcon(data);
        }
    }

    /**
     * Builds the parameters for the record viewer. fullFieldKey is a dotted path: a header field
     * "amount" stays "amount", field "qty" in entry "entry1" becomes "entry1.qty", and a field in
     * a subentry gains its parent type's name in front as well.
     */
    public void getBizLogInfo(GetBizLogInfoEvent e) {
        FieldEdit fieldEdit = (FieldEdit)e.getSource();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_aduit_edit_record");
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("bizObjId", getModel().getDataEntity().getPkValue());
        formShowParameter.setCustomParam("bizObjNumber", getModel().getDataEntityType().getName());
        String fullFieldKey = fieldEdit.getFieldKey();
        Integer rowIndex = e.getRowIndex();
        if (!StringUtils.isEmpty(fieldEdit.getEntryKey())) {
            String entryKey = fieldEdit.getEntryKey();
            DynamicObject row = null;
            // With table caching the grid index is first mapped to a filtered index, then exactly
            // one row is read from the half-open range [i, i+1).
            if (getModel().useTableCache()) {
                ArrayList<Integer> rowIndexList = new ArrayList<>(1);
                rowIndexList.add(rowIndex);
                List<Integer> filterRows = getModel().getFilterIndexByRowKeys(entryKey, rowIndexList);
                if (filterRows != null && filterRows.size() > 0) {
                    DynamicObject[] filterEntryRows = getModel().getFilterEntryRows(entryKey,
                        filterRows.get(0).intValue(), filterRows.get(0).intValue() + 1);
                    if (filterEntryRows != null && filterEntryRows.length > 0) {
                        row = filterEntryRows[0];
                    }
                }
            } else {
                DynamicObjectCollection coll = getModel().getEntryEntity(entryKey);
                if (coll != null && !coll.isEmpty()) {
                    // The collection may hold only one page of rows, so the absolute index is
                    // shifted by its start; rowIndex 52 with start index 50 reads position 2.
                    row = (DynamicObject)coll.get(rowIndex.intValue() - coll.getStartRowIndex());
                }
            }
            if (row != null) {
                // entryPkId is set only when a row was found; otherwise the viewer receives only
                // the record-level parameters.
                formShowParameter.setCustomParam("entryPkId", row.getPkValue());
                IDataEntityProperty property = fieldEdit.getProperty();
                if (property.getParent() instanceof EntryType) {
                    fullFieldKey = entryKey + "." + fullFieldKey;
                    if (property.getParent() instanceof SubEntryType) {
                        IDataEntityType pparent = property.getParent().getParent();
                        if (pparent != null) {
                            fullFieldKey = pparent.getName() + "." + fullFieldKey;
                        }
                        if (row.getParent() instanceof DynamicObject) {
                            // A subentry row's parent object is the entry row that holds it, and
                            // its pk lets the viewer find the outer row.
                            formShowParameter.setCustomParam("parentPkId", ((DynamicObject) row.getParent()).getPkValue());
                        }
                    }
                }
            }
        }
        String fieldKey = fieldEdit.getFieldKey();
        // Range controls store two fields, so the path of the control's own key is turned into
        // start and end paths. For example, "entry1.period" with start key "begindate" and end key
        // "enddate" becomes "entry1.begindate,entry1.enddate", and fieldKey becomes "begindate".
        if (fieldEdit instanceof DateRangeEdit) {
            String startKey = fullFieldKey.replace(fieldEdit.getFieldKey(),
                ((DateRangeEdit)fieldEdit).getStartDateFieldKey());
            String endKey = fullFieldKey.replace(fieldEdit.getFieldKey(),
                ((DateRangeEdit)fieldEdit).getEndDateFieldKey());
            fullFieldKey = startKey + "," + endKey;
            fieldKey = ((DateRangeEdit)fieldEdit).getStartDateFieldKey();
        } else if (fieldEdit instanceof TimeRangeEdit) {
            String startKey = fullFieldKey.replace(fieldEdit.getFieldKey(),
                ((TimeRangeEdit)fieldEdit).getStartDateFieldKey());
            String endKey = fullFieldKey.replace(fieldEdit.getFieldKey(),
                ((TimeRangeEdit)fieldEdit).getEndDateFieldKey());
            fullFieldKey = startKey + "," + endKey;
            fieldKey = ((TimeRangeEdit)fieldEdit).getStartDateFieldKey();
        }
        formShowParameter.setCustomParam("fullFieldKey", fullFieldKey);
        formShowParameter.setCustomParam("fieldKey", fieldKey);
        getView().showForm(formShowParameter);
    }

    /**
     * Rebuilds the icon state for the record with the given pk. The clear action is queued before
     * anything is set, so icons left over from a previously shown record do not persist.
     */
    private void handleWfBizLog(Object pkId) {
        if (!isEnable()) {
            return;
        }
        if (pkId == null) {
            return;
        }
        if (getModel() == null) {
            return;
        }
        if (getModel().getDataEntityType() == null) {
            return;
        }
        sendClearBizLogIcon();
        MainEntityType dataEntityType = getModel().getDataEntityType();
        LogORM logOrm = LogORM.create();
        String selectFields = "modifyfields,modifycontent_tag";
        // Log rows are matched on both the bill id, compared as a string, and the entity's name.
        QFilter qFilter = new QFilter("modifybillid", "=", String.valueOf(pkId));
        qFilter.and(new QFilter("bizobjnumber", "=", dataEntityType.getName()));
        QFilter[] filters = new QFilter[] {qFilter};
        DynamicObjectCollection cols = logOrm.query("bos_aduit_log_new", selectFields, filters, 1000, 0);
        if (cols.isEmpty()) {
            return;
        }
        // headFields removes duplicates across all log rows. entryContent maps entryKey to row key
        // "k" to the changed field keys, and LinkedHashMap keeps the order in which entries were
        // first seen.
        Set<String> headFields = new HashSet<>(6);
        Map<String, Map<Object, Set<String>>> entryContent = new LinkedHashMap<>(6);
        Map<String, FieldEdit> rangeEdits = new HashMap<>(6);

        Control rootControl = getView().getRootControl();
        if (rootControl instanceof Container) {
            // Range lookup is built once per call so that start and end keys in the log can be
            // folded back into their control's key.
            getRangeEdits(rangeEdits, (Container)rootControl);
        }
        for (DynamicObject col : cols) {
            String modifyfields = col.getString("modifyfields");
            if (StringUtils.isEmpty(modifyfields)) {
                continue;
            }
            String modifycontentTag = col.getString("modifycontent_tag");
            // A row needs both columns; rows missing either one are ignored.
            if (StringUtils.isEmpty(modifycontentTag)) {
                continue;
            }
            // Top-level keys of the tag JSON are field keys. Entry fields hold arrays of row
            // objects, each identified by its "k" value, and subentries nest a further array
            // inside a row.
            JSONObject jsonObject = (JSONObject)JSONObject.parse(modifycontentTag);
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                String key = entry.getKey();
                if (isIgnoreKey(key)) {
                    continue;
                }
                // getProperty looks only at top-level properties, so any key that does not resolve
                // to an EntryProp, including an unknown one, is counted as a header field.
                DynamicProperty property = dataEntityType.getProperty(key);
                if (property instanceof EntryProp) {
                    Object value = entry.getValue();
                    if (value instanceof JSONArray) {
                        for (Object obj : (JSONArray)value) {
                            JSONObject jsonObj = (JSONObject)obj;
                            for (Map.Entry<String, Object> objectEntry : jsonObj.entrySet()) {
                                String entryKey = objectEntry.getKey();
                                if (isIgnoreKey(entryKey)) {
                                    continue;
                                }
                                // findProperty resolves nested properties, which is how a subentry
                                // key inside an entry row is recognized.
                                IDataEntityProperty prop2 = dataEntityType.findProperty(entryKey);
                                if (prop2 instanceof SubEntryProp) {
                                    if (objectEntry.getValue() instanceof JSONArray) {
                                        for (Object subObj : (JSONArray)objectEntry.getValue()) {
                                            JSONObject jsonSubObj = (JSONObject)subObj;
                                            for (Map.Entry<String, Object> subObjEntry : jsonSubObj.entrySet()) {
                                                String subKey = subObjEntry.getKey();
                                                if (isIgnoreKey(subKey)) {
                                                    continue;
                                                }
                                                // Subentry changes are filed under the subentry's
                                                // own key and row "k", so they are found when the
                                                // subentry grid binds its rows.
                                                Map<Object, Set<String>> map = entryContent.computeIfAbsent(entryKey, k -> new LinkedHashMap<>(6));
                                                Set<String> set = map.computeIfAbsent(jsonSubObj.get("k"), k -> new HashSet<>(6));
                                                set.add(getBizFieldKey(subKey, rangeEdits));
                                            }
                                        }
                                    }
                                    // The subentry array itself is not recorded as a changed field
                                    // of the outer entry row.
                                    continue;
                                }

                                Map<Object, Set<String>> map = entryContent.computeIfAbsent(key, k -> new LinkedHashMap<>(6));
                                Set<String> set = map.computeIfAbsent(jsonObj.get("k"), k -> new HashSet<>(6));
                                set.add(getBizFieldKey(entryKey, rangeEdits));
                            }
                        }
                    }
                    // An entry property never becomes a header field, even when its value is not
                    // an array.
                    continue;
                }
                headFields.add(getBizFieldKey(key, rangeEdits));
            }
        }

        // Header icons can be sent right away because header fields exist as soon as the form
        // binds; each item is {"k": fieldKey}.
        if (!headFields.isEmpty()) {
            List<Object> data = new ArrayList<>(6);
            for (String headField : headFields) {
                Map<String, String> map = new HashMap<>(3);
                map.put("k", headField);
                data.add(map);
            }
            sendSetBizLogIcon(data);
        }
        // Entry data is only cached, since grid rows bind later in their own events. For example:
        // {"entry1":{"1001":["qty"]}}.
        if (!entryContent.isEmpty()) {
            IPageCache pageCache = getView().getPageCache();
            pageCache.put(CACHEKEY_BOS_WFBIZLOG_ENTRYDATA, SerializationUtils.toJsonString(entryContent));
        }
    }

    /**
     * Maps the start or end key of a range control to the control's key, so both halves show a
     * single icon; "begindate" becomes "period". Any other key is returned unchanged.
     */
    private static String getBizFieldKey(String key, Map<String, FieldEdit> rangeEdits) {
        String fieldKey = key;
        FieldEdit fieldEdit = rangeEdits.get(key);
        if (fieldEdit != null) {
            fieldKey = fieldEdit.getFieldKey();
        }
        return fieldKey;
    }

    /**
     * Actions are queued on the client proxy, and nothing happens when the view offers no such
     * service.
     */
    private void sendSetBizLogIcon(List<Object> data) {
        IClientViewProxy clientViewProxy = getClientViewProxy();
        if (clientViewProxy != null) {
            clientViewProxy.addAction("setBizLogIcon", data);
        }
    }

    private void sendClearBizLogIcon() {
        IClientViewProxy clientViewProxy = getClientViewProxy();
        if (clientViewProxy != null) {
            clientViewProxy.addAction("clearBizLogIcon", true);
        }
    }

    /**
     * Read on every call for the current tenant; any value other than the exact string "true",
     * including a missing one, disables the feature.
     */
    private boolean isEnable() {
        String tenantId = RequestContext.get().getTenantId();
        String configStr = SystemPropertyUtils.getProptyByTenant("aduitlog.showform.enable", tenantId);
        return "true".equals(configStr);
    }

    private IClientViewProxy getClientViewProxy() {
        return getView().getService(IClientViewProxy.class);
    }

    private boolean isIgnoreKey(String key) {
        return AduitLogCommonUtil.isIgnoreKey(key);
    }

    /**
     * Registers both the start and end keys of every date or time range control, recursing into
     * nested containers.
     */
    private void getRangeEdits(Map<String, FieldEdit> rangeEdits, Container container) {
        for (Control item : container.getItems()) {
            if (item instanceof DateRangeEdit) {
                rangeEdits.put(((DateRangeEdit)item).getStartDateFieldKey(), (DateRangeEdit)item);
                rangeEdits.put(((DateRangeEdit)item).getEndDateFieldKey(), (DateRangeEdit)item);
            } else if (item instanceof TimeRangeEdit) {
                rangeEdits.put(((TimeRangeEdit)item).getStartDateFieldKey(), (TimeRangeEdit)item);
                rangeEdits.put(((TimeRangeEdit)item).getEndDateFieldKey(), (TimeRangeEdit)item);
            } else if (item instanceof Container) {
                getRangeEdits(rangeEdits, (Container)item);
            }
        }
    }

    /**
     * A copied record is new, so icons shown for the source record are cleared.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        sendClearBizLogIcon();
    }
}
