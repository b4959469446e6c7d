/*
 * Shows a field-by-field comparison of two audit log records for one business document.
 * afterBindData loads the two selected records, either from bos_aduit_log_new or from the business
 * log view. It parses each record's modifycontent_tag JSON, caches both raw strings and the entity
 * number, and fills the tree grid with the top-level fields. Row clicks drill down through entry,
 * entry row, sub-entry and sub-entry row, and store the dotted path of the level being shown in
 * the page cache; the navigation controls rebuild a shallower level from that path. Every level
 * re-parses the cached JSON and rebuilds the grid from scratch, the issame check box filters rows
 * through change(), and entryGridBindData colours the status column.
 */
package kd.bos.form.plugin.aduitlog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logorm.LogORM;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;

/**
 * 审计日志数据对比
 */
public class AduitLogDataCompasisonPlugin extends AbstractFormPlugin implements RowClickEventListener, EntryGridBindDataListener {

    /**
     * Custom parameter carrying the ids of the log records to compare; afterBindData uses the
     * first two records the query returns, after reversing them.
     */
    private static final String SELECTROWS = "selectRows";
    private static final String PRIMARYKEYVALUE = "primaryKeyValue";
    /**
     * Key of the single tree grid that shows every comparison level; each level deletes all its
     * rows and creates them again rather than updating them in place.
     */
    private static final String TREEENTRYENTITY = "treeentryentity";
    private static final String BOS_ADUIT_LOG_VIEW = "bos_aduit_log_view";//业务日志展示表
    /**
     * Column holding each log record's JSON snapshot. Top-level keys are field or entry keys; a
     * single field is a map with c and n, and an entry is a list of such maps whose c has the form
     * key.rowNumber.
     */
    private static final String MODIFYCONTENT_TAG = "modifycontent_tag";

    /*
     * 单据
     */
    private static final String BIZOBJ = "bizobj";

    /*
     * 日志json格式结构变量
     */
    private static final String C = "c";/*  对应json格式中的code  */

    private static final String K = "k";/*  对应json格式中的name  */

    private static final String F = "f";/*  对应单据字段中的字段  */

    private static final String V = "v";/*  对应单据字段中的值  */

    private static final String N = "n";/*  对应单据字段中的名称  */

    private static final String POINT = ".";/*点*/

    private static final String SEP = ">";/*  分隔符  */

    /*
     * 状态变量
     */
    private static final String L1 = "l1";

    private static final String L2 = "l2";

    private static final String L3 = "l3";

    private static final String L4 = "l4";

    /**
     * Also the key of a clickable navigation control; its text is set to the business object name,
     * and clicking it returns the grid to document level.
     */
    private static final String BILL = "bill";/* 单据  */

    private static final String ENTRYENTITY = "entryentity";/* 分录1 */

    private static final String SUBENTRYENTITY = "subentryentity";/* 分录2 */

    private static final String ENTRYENTITYLINE = "entryentityline";/* 分录行1 */

    private static final String SUBENTRYENTITYLINE = "subentryentityline";/* 分录行2 */

    private static final String FIELDNAME = "fieldname";/* 属性名称 */

    private static final String TEXT = "text";/*  控件文本属性  */

    /**
     * Name of the grid column that holds a row's dotted path, and also the page cache key under
     * which the path of the level being shown is kept for the click and property handlers.
     */
    private static final String KEY_ENTRY_ROW = "key";

    private static final String ISSAME = "issame";/* 是否相同单选框 */

    private static final String BV = "bv";/* 变化前单据字段值 */

    private static final String AV = "av";/* 变化后单据字段值 */

    private static final String STATUS = "status";/* 状态 */

    private static final String BEFOREMODIFYCONTENT = "beforeModifyContent";/* 变化前的日志内容 */

    private static final String AFTERMODIFYCONTENT = "afterModifyContent";/* 变化后的日志内容 */

    /**
     * Column that holds the > marker for rows that open a deeper level. Marked rows get status --
     * and are never compared, and change() always keeps them.
     */
    private static final String KEY_NEXT = "next";

    /**
     * Loads the localized label for differing rows. entryGridBindData compares status text with
     * this same call, so status must be set through this method for the colour to match.
     */
    private String getMsgDifText(){
        return ResManager.loadKDString("● 不同", "AduitLogDataCompasisonPlugin_0", "bos-form-business");
    }

    /**
     * Localized label for equal rows; like the one above, it is matched by equals in
     * entryGridBindData, and any other status text falls to the third colour.
     */
    private String getMsgSameText(){
        return ResManager.loadKDString("● 相同", "AduitLogDataCompasisonPlugin_1", "bos-form-business");
    }

    /**
     * Builds the document level when the form first binds. It loads the two log records, sets the
     * column headers and title, caches what later handlers need, and creates one grid row per
     * top-level field or entry.
     */
    @Override
    public void afterBindData(EventObject e) {
        // Starts at document level: the four level controls and the four entry navigation controls
        // are hidden, and entryRowClick and the set* methods reveal them again, one more level of
        // depth at a time.
        this.getView().setVisible(false, new String[] {L1, L2, L3, L4, ENTRYENTITY, SUBENTRYENTITY, ENTRYENTITYLINE, SUBENTRYENTITYLINE});
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);

        // Ids passed in by the opener. Everything below reads list.get(0) and list.get(1), so at
        // least two matching records must come back or the later get throws.
        List<Object> selectRowsList = (List<Object>) this.getView().getFormShowParameter().getCustomParam(SELECTROWS);
        ORM orm = ORM.create();

        Object esAduitLog = getView().getFormShowParameter().getCustomParam("aduitLog"); //为esAduitLog时查询bos_aduit_log_new,否则查询业务日志展示表
        String entityId = "";// 单据id
        List<DynamicObject> list = new ArrayList<>();
        ILocaleString bizname = null;
        DynamicObject before = null;
        String optime = "";
        MainEntityType dt = null;

        // Picks the source table. The custom param aduitLog equal to esAduitLog selects
        // bos_aduit_log_new with its flat columns; any other value or none selects the business
        // log view. Each branch sets entityId, the display name, the first record and the name of
        // its timestamp column, opdate or optime.
        if (esAduitLog != null && "esAduitLog".equals(esAduitLog)) {
            LogORM logOrm = LogORM.create();
            String selectFields = "id,username,opname,opdate,modifybillno,bizobjname,modifybillid,modifycontent,modifycontent_tag,modifyfields,bizobjnumber";
            QFilter[] filters = {new QFilter("id", "in", selectRowsList)};
            // Reads only the listed columns for the selected ids; bizobjnumber supplies the entity
            // number used below for metadata lookups and field names.
            list = logOrm.query("bos_aduit_log_new", selectFields, filters ,selectRowsList.size(),0);
            // Reversing the result decides which record counts as before (index 0) and which as
            // after (index 1); both grid value columns and their headers follow that order.
            Collections.reverse(list);
            before = list.get(0);
            entityId = before.getString("bizobjnumber");
            try {
                // dt is set only here. When the metadata lookup throws, dt stays null,
                // getLocaleFieldName then returns the names stored in the JSON, and the title
                // comes from the stored bizobjname instead.
                dt = EntityMetadataCache.getDataEntityType(entityId);
                bizname = dt.getDisplayName();
            } catch (Exception ex) {
                bizname = new LocaleString(before.getString("bizobjname"));
            }
            optime = "opdate";
        } else {
            // This branch leaves dt null, so labels on this first level come from the JSON codes;
            // deeper levels look the type up again through getDataEntityType.
            list = orm.query(BOS_ADUIT_LOG_VIEW, new QFilter[] {new QFilter("id", "in", selectRowsList)});
            Collections.reverse(list);
            before = list.get(0);
            // The business object is a base-data reference; its number is read through the
            // property its entity type declares as number property, not through a fixed property
            // name.
            DynamicObject bizobj = (DynamicObject) before.get(BIZOBJ);
            entityId = bizobj
                    .getString(((BasedataEntityType) (bizobj.getDataEntityType())).getNumberProperty()); // 单据编码
            bizname = bizobj.getLocaleString("name");
            optime = "optime";
        }

        // Cached because every later event re-resolves the entity type from this number through
        // getDataEntityType; without it those handlers cannot localize field names.
        this.getPageCache().put("entityId", entityId);
        // Column headers show when each record was written: the record's Timestamp becomes a Date
        // and is formatted with the date-time format of the user's time zone, so bv is headed by
        // the first record's time and av by the second's.
        DateFormat df = KDDateFormatUtils.getDateTimeFormat(KDDateUtils.getUserTimeZone());
        treeEntryGrid.setColumnProperty(BV, "header", new LocaleString(df
                .format(new Date(((Timestamp) before.get(optime)).getTime()))));

        // The second record is the after side; its timestamp column has the same name as the first
        // record's, chosen in the branch above.
        DynamicObject after = list.get(1);
        treeEntryGrid.setColumnProperty(AV, "header", new LocaleString(df
                .format(new Date(((Timestamp) after.get(optime)).getTime()))));

        Map<String, Object> name = new HashMap<String, Object>();
        name.put(TEXT, bizname);

        // Sets the text of the bill navigation control to the business object name, so the top of
        // the path shows which document is compared.
        this.getView().updateControlMetadata(BILL, name);

        // Parsed into LinkedHashMap so the JSON field order is kept; grid rows follow the before
        // record's key order, then keys that only the after record has.
        LinkedHashMap<String, Object> beforeModifyContentMap =
                JSON.parseObject(before.getString(MODIFYCONTENT_TAG),
                        new TypeReference<LinkedHashMap<String, Object>>() {
                        });
        LinkedHashMap<String, Object> afterModifyContentMap = JSON
                .parseObject(after.getString(MODIFYCONTENT_TAG),
                        new TypeReference<LinkedHashMap<String, Object>>() {
                        });

        // Only the raw JSON strings are kept in the page cache; every later handler parses them
        // again rather than holding the parsed maps between requests.
        this.getPageCache().put(BEFOREMODIFYCONTENT, before.getString(MODIFYCONTENT_TAG));
        this.getPageCache().put(AFTERMODIFYCONTENT, after.getString(MODIFYCONTENT_TAG));

        Set<String> keySet = new LinkedHashSet<String>();
        Set<String> containsEntryEntitykeySet = new LinkedHashSet<String>();
        Set<Entry<String, Object>> beforeModifyContentEntrySet =
                beforeModifyContentMap.entrySet();
        Set<Entry<String, Object>> afterModifyContentEntrySet = afterModifyContentMap.entrySet();
        Iterator<Entry<String, Object>> beforeIt = beforeModifyContentEntrySet.iterator();
        Iterator<Entry<String, Object>> afterIt = afterModifyContentEntrySet.iterator();
        // Splits the before keys into two ordered sets: list values are entries and go to
        // containsEntryEntitykeySet, other values are single fields and go to keySet. Keys
        // accepted by isIgnoreKey never become rows.
        while (beforeIt.hasNext()) {
            Entry<String, Object> next = beforeIt.next();
            String key = next.getKey();
            Object v = next.getValue();
            if (isIgnoreKey(key)) {
                continue;
            }
            if (v instanceof List) {
                containsEntryEntitykeySet.add(key);
                continue;
            }
            keySet.add(key);
        }
        // Same pass over the after keys; the sets drop duplicates, so a key in both records gives
        // one row. Example: before a, e(list), b and after b, c, e give fields a, b, c and entry
        // e, merged below into a, b, c, e.
        while (afterIt.hasNext()) {
            Entry<String, Object> next = afterIt.next();
            String key = next.getKey();
            Object v = next.getValue();
            if (isIgnoreKey(key)) {
                continue;
            }
            if (v instanceof List) {
                containsEntryEntitykeySet.add(key);
                continue;
            }
            keySet.add(key);
        }

        // 把分录放到最后
        keySet.addAll(containsEntryEntitykeySet);

        // Clears the grid and creates exactly one empty row per key, so row i lines up with the
        // i-th key in the set's insertion order.
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, keySet.size());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        // keySet.toArray() builds a new array on each access; position i stays stable because the
        // set is not changed inside the loop.
        for (int i = 0; i < keySet.size(); i++) {
            DynamicObject target = entryEntity.get(i);
            target.set(KEY_ENTRY_ROW, keySet.toArray()[i]);
            Object beforeValue = beforeModifyContentMap.get(keySet.toArray()[i]);
            Object afterValue = afterModifyContentMap.get(keySet.toArray()[i]);
            String key = String.valueOf(keySet.toArray()[i]);
            // A list value is an entry. Its first element's code c has the form entry.row, and the
            // part before the dot is the fallback label when no display name is found. The row
            // gets status -- and the > marker so it can be drilled into rather than compared.
            if (beforeValue instanceof List) {
                String c = (String)((List<Map<String, Object>>)beforeValue).get(0).get(C);
                target.set(FIELDNAME, getLocaleFieldName(dt, key, c.split("\\" + POINT)[0]));// 赋属性名称

                target.set(STATUS, "--");
                target.set(KEY_NEXT, SEP);
            } else if (beforeValue != null) {
                target.set(FIELDNAME, getLocaleFieldName(dt, key, String.valueOf(((Map<String, Object>)beforeValue).get(C))));
                target.set(BV, ((Map<String, Object>)beforeValue).get(N));
            }
            // Label taken from the before side, if any. The after side fills the label only when
            // it is still empty, so the before label wins when both records have the key.
            String modifyField = (String)target.get(FIELDNAME);
            if (afterValue instanceof List) {
                String c = (String)((List<Map<String, Object>>)afterValue).get(0).get(C);
                if (StringUtils.isEmpty(modifyField)) {
                    target.set(FIELDNAME, getLocaleFieldName(dt, key, c.split("\\" + POINT)[0]));
                }
                target.set(STATUS, "--");
                target.set(KEY_NEXT, SEP);
            } else if (afterValue != null) {
                if (StringUtils.isEmpty(modifyField)) {
                    target.set(FIELDNAME, getLocaleFieldName(dt, key, String.valueOf(((Map<String, Object>)afterValue).get(C))));
                }
                target.set(AV, ((Map<String, Object>)afterValue).get(N));
            }

            // Only rows without the > marker are compared. bv and av are compared with equals on
            // the stored n values, so 10 and 12 get the different label and 10 and 10 the same
            // label.
            if (!SEP.equals(target.get(KEY_NEXT))) {
                if (!Objects.equals(target.get(BV), target.get(AV))){
                    target.set(STATUS, getMsgDifText());// 赋值状态信息
                }else{
                    target.set(STATUS, getMsgSameText());// 赋值状态信息
                }
            }
        }
        // Pushes the rebuilt rows to the client; entryGridBindData runs on that bind and colours
        // the status column.
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * Registers this plugin for row clicks and data binding on the tree grid and for clicks on the
     * five navigation controls; without these calls entryRowClick, entryGridBindData and click are
     * never invoked.
     */
    @Override
    public void initialize() {
        TreeEntryGrid treeentryentity = (TreeEntryGrid)this.getControl(TREEENTRYENTITY);
        treeentryentity.addRowClickListener(this);
        this.addClickListeners(new String[] {BILL, ENTRYENTITY, ENTRYENTITYLINE, SUBENTRYENTITY, SUBENTRYENTITYLINE});
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
        treeEntryGrid.addDataBindListener(this);

    }

    /**
     * Drills one level deeper from a clicked grid row. Only rows with the > marker react. The
     * row's key column holds a dotted path whose part count picks the level: one part lists an
     * entry's rows, two show one entry row's fields, three list a sub-entry's rows and four show
     * one sub-entry row's fields.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // A negative row index means no data row was clicked, so nothing changes.
        if (row < 0){
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        // “是否相同”选择框是否选中
        boolean issame = (Boolean)this.getModel().getValue(ISSAME);

        // Rows without the marker are plain field rows and have nothing below them, so the click
        // changes nothing.
        if (SEP.equals(((DynamicObject)entryEntity.get(row)).getString(KEY_NEXT))) {
            this.getView().setVisible(true, new String[] {L1, ENTRYENTITY});
            Map<String, Object> text = new HashMap<String, Object>();
            String name = ((DynamicObject)entryEntity.get(row)).getString(FIELDNAME);
            String key = ((DynamicObject)entryEntity.get(row)).getString(KEY_ENTRY_ROW);
            // The clicked row's label and path are cached; the navigation click handlers and
            // propertyChanged read them later to rebuild this level or a shallower one.
            this.getPageCache().put("name", name);
            this.getPageCache().put(KEY_ENTRY_ROW, key);
            text.put(TEXT, new LocaleString(name));

            // From here on labels use the entity type resolved from the cached entity number, not
            // the dt of afterBindData.
            MainEntityType dataEntityType = this.getDataEntityType();

            // A path without a dot is a top-level entry key such as e. Its rows are listed next,
            // and the check box is hidden because every listed row is a drill-down row.
            if (!key.contains(POINT)) {

                // 控制“是否相同”选择框显示
                this.getView().setVisible(false, new String[] {ISSAME});
                IDataEntityProperty currentKeyEntity = dataEntityType.findProperty(key);
                // Only keys the entity metadata knows as an entry property are drilled into; for
                // any other key the method returns with the grid unchanged and without a refresh.
                if (!(currentKeyEntity instanceof EntryProp)) {
                    return;
                }

                // Shows the entry's label on the entry navigation control, which was made visible
                // above.
                this.getView().updateControlMetadata(ENTRYENTITY, text);

                LinkedHashMap<String, Object> beforeModifyContentMap =
                        JSON.parseObject((String)this.getPageCache().get(BEFOREMODIFYCONTENT),
                                new TypeReference<LinkedHashMap<String, Object>>() {
                                });
                LinkedHashMap<String, Object> afterModifyContentMap =
                        JSON.parseObject((String)this.getPageCache().get(AFTERMODIFYCONTENT),
                                new TypeReference<LinkedHashMap<String, Object>>() {
                                });

                // Row numbers go into a TreeSet so they appear sorted and once each. Example:
                // before rows e.1, e.2, e.3 and after rows e.2, e.3, e.4 give the set 1, 2, 3, 4
                // and four grid rows.
                Set<Integer> keySet = new TreeSet<Integer>();
                List<Map<String, Object>> beforeEntryEntity =
                        (List<Map<String, Object>>)beforeModifyContentMap.get(key);
                if (beforeEntryEntity != null) {
                    for (int i = 0; i < beforeEntryEntity.size(); i++) {
                        // The row number is the part after the dot in each element's code c; it
                        // must parse as an integer or parseInt throws.
                        keySet.add(Integer.parseInt((beforeEntryEntity.get(i).get(C).toString()
                                .split("\\" + POINT))[1]));
                    }
                }
                List<Map<String, Object>> afterEntryEntity =
                        (List<Map<String, Object>>)afterModifyContentMap.get(key);
                if (afterEntryEntity != null) {
                    for (int i = 0; i < afterEntryEntity.size(); i++) {
                        keySet.add(Integer.parseInt((afterEntryEntity.get(i).get(C).toString()
                                .split("\\" + POINT))[1]));
                    }
                }

                // The grid is emptied only after both row-number passes, so the set size gives the
                // number of rows to create.
                this.getModel().deleteEntryData(TREEENTRYENTITY);
                this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, keySet.size());
                DynamicObjectCollection currentEntryEntity =
                        this.getModel().getEntryEntity(TREEENTRYENTITY);

                for (int i = 0; i < keySet.size(); i++) {
                    DynamicObject target = currentEntryEntity.get(i);
                    Object number = keySet.toArray()[i];
                    // Each listed row gets the path key.number, such as e.3, and the label
                    // name.number, and carries the > marker so it can be opened.
                    target.set(KEY_ENTRY_ROW, key + POINT + number);
                    target.set(FIELDNAME, name + POINT + number);
                    target.set(STATUS, "--");
                    target.set(KEY_NEXT, SEP);

                }

            } else {
                // Two parts, such as e.3, mean one entry row: its fields are shown, and the check
                // box is shown because these rows can be compared.
                if (key.split("\\" + POINT).length == 2) {

                    // 控制“是否相同”选择框显示
                    this.getView().setVisible(true, new String[] {ISSAME});
                    this.getView().updateControlMetadata(ENTRYENTITYLINE, text);

                    // Reveals the navigation up to entry row level, keeping the entry control
                    // visible above it.
                    this.getView().setVisible(true, new String[] {L1, L2, ENTRYENTITY,
                            ENTRYENTITYLINE});
                    this.getModel().deleteEntryData(TREEENTRYENTITY);

                    LinkedHashMap<String, Object> beforeModifyContentMap =
                            JSON.parseObject(
                                    (String)this.getPageCache().get(BEFOREMODIFYCONTENT),
                                    new TypeReference<LinkedHashMap<String, Object>>() {
                                    });
                    LinkedHashMap<String, Object> afterModifyContentMap =
                            JSON.parseObject(
                                    (String)this.getPageCache().get(AFTERMODIFYCONTENT),
                                    new TypeReference<LinkedHashMap<String, Object>>() {
                                    });
                    // Fields of the chosen entry row are gathered as at document level: single
                    // fields first, then sub-entries, which are list values.
                    Set<String> keySet = new LinkedHashSet<String>();
                    Set<String> containsSubEntryEntitykeySet = new LinkedHashSet<String>();
                    // Both lists are looked up by the entry key in part 0 of the path; either may
                    // be null when only one record has the entry.
                    List<Map<String, Object>> beforeEntryEntityList =
                            (List<Map<String, Object>>)beforeModifyContentMap.get(key
                                    .split("\\" + POINT)[0]);
                    List<Map<String, Object>> afterEntryEntityList =
                            (List<Map<String, Object>>)afterModifyContentMap.get(key
                                    .split("\\" + POINT)[0]);
                    if (beforeEntryEntityList != null) {
                        for (Map<String, Object> map : beforeEntryEntityList) {

                            // An entry element belongs to the chosen row when the number in its
                            // code equals part 1 of the path; the comparison is on strings, so e.3
                            // matches only row 3.
                            if ((map.get(C).toString().split("\\" + POINT))[1].equals(key
                                    .split("\\" + POINT)[1])) {
                                Iterator<Entry<String, Object>> it = map.entrySet().iterator();
                                while (it.hasNext()) {
                                    Entry<String, Object> next = it.next();
                                    String k = next.getKey();
                                    Object v = next.getValue();
                                    if (isIgnoreKey(k)) {
                                        continue;
                                    }
                                    // 把子分录取出放到最后
                                    if (v instanceof List) {
                                        containsSubEntryEntitykeySet.add(k);
                                        continue;
                                    }
                                    keySet.add(k);
                                }
                            }
                        }
                    }
                    if (afterEntryEntityList != null) {
                        for (Map<String, Object> map : afterEntryEntityList) {

                            if ((map.get(C).toString().split("\\" + POINT))[1].equals(key
                                    .split("\\" + POINT)[1])) {
                                Iterator<Entry<String, Object>> it = map.entrySet().iterator();
                                while (it.hasNext()) {
                                    Entry<String, Object> next = it.next();
                                    String k = next.getKey();
                                    Object v = next.getValue();
                                    if (isIgnoreKey(k)) {
                                        continue;
                                    }
                                    if (v instanceof List) {
                                        containsSubEntryEntitykeySet.add(k);
                                        continue;
                                    }
                                    keySet.add(k);
                                }
                            }
                        }
                    }

                    // Sub-entry keys are appended after all single fields, so drill-down rows sit
                    // at the bottom of the grid.
                    keySet.addAll(containsSubEntryEntitykeySet);

                    this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, keySet.size());
                    DynamicObjectCollection currentEntryEntity =
                            this.getModel().getEntryEntity(TREEENTRYENTITY);
                    // Each grid row is filled from the before side, then the after side, looking
                    // up the i-th key in the element of the chosen row.
                    for (int i = 0; i < keySet.size(); i++) {
                        DynamicObject target = currentEntryEntity.get(i);
                        if (beforeEntryEntityList != null) {
                            for (Map<String, Object> map : beforeEntryEntityList) {
                                if ((map.get(C).toString().split("\\" + POINT))[1]
                                        .equals(key.split("\\" + POINT)[1])) {
                                    // Reads the i-th key from the matching before element; a
                                    // missing key gives null and leaves that side of the row
                                    // empty.
                                    Object v = map.get(keySet.toArray()[i]);
                                    String entryKey = String.valueOf(keySet.toArray()[i]);
                                    // A sub-entry gets a three-part path such as e.3.s and the >
                                    // marker; continue moves on to the next element only. Rows for
                                    // single fields get no path in the key column.
                                    if (v instanceof List) {
                                        target.set(KEY_ENTRY_ROW, key + POINT + keySet.toArray()[i]);
                                        target.set(FIELDNAME, getLocaleFieldName(dataEntityType,
                                                entryKey, (((List<Map<String, Object>>)v).get(0)).get(C)
                                                        .toString().split("\\" + POINT)[0]));
                                        target.set(STATUS, "--");
                                        target.set(KEY_NEXT, SEP);
                                        continue;
                                    }
                                    // Single fields take their fallback label from c and their
                                    // before value from n.
                                    if (v != null) {
                                        target.set(FIELDNAME, getLocaleFieldName(dataEntityType,
                                                entryKey, String.valueOf(((Map<String, Object>)v).get(C))));
                                        target.set(BV, ((Map<String, Object>)v).get(N));
                                    }
                                }
                            }
                        }
                        if (afterEntryEntityList != null) {
                            for (Map<String, Object> map : afterEntryEntityList) {

                                if ((map.get(C).toString().split("\\" + POINT))[1]
                                        .equals(key.split("\\" + POINT)[1])) {
                                    Object v = map.get(keySet.toArray()[i]);
                                    String entryKey = String.valueOf(keySet.toArray()[i]);
                                    // Read after the before pass, so a label already set from the
                                    // before record is kept and the after record only fills a
                                    // missing one.
                                    String modifyField = (String)target.get(FIELDNAME);
                                    if (v instanceof List) {
                                        target.set(KEY_ENTRY_ROW, key + POINT + keySet.toArray()[i]);

                                        if (StringUtils.isEmpty(modifyField)) {
                                            target.set(FIELDNAME, getLocaleFieldName(dataEntityType,
                                                    entryKey, (((List<Map<String, Object>>)v).get(0))
                                                            .get(C).toString().split("\\" + POINT)[0]));
                                        }
                                        target.set(KEY_NEXT, SEP);
                                        target.set(STATUS, "--");
                                        continue;
                                    }
                                    if (v != null) {
                                        if (StringUtils.isEmpty(modifyField)) {
                                            target.set(FIELDNAME, getLocaleFieldName(dataEntityType,
                                                    entryKey, String.valueOf(((Map<String, Object>)v).get(C))));
                                        }
                                        target.set(AV, ((Map<String, Object>)v).get(N));
                                    }
                                }
                            }
                        }
                        // Drill-down rows keep status --; the others get the same or different
                        // label from bv and av.
                        if (!SEP.equals(target.get(KEY_NEXT))) {
                            if (!Objects.equals(target.get(BV), target.get(AV))){
                                target.set(STATUS, getMsgDifText());// 赋值状态信息
                            }else{
                                target.set(STATUS, getMsgSameText());// 赋值状态信息
                            }
                        }
                    }
                    // When the box was already ticked, the new rows are filtered at once so only
                    // differing fields and drill-down rows remain.
                    if (issame) {
                        change();
                    }

                } else {

                    // Three parts, such as e.3.s, mean a sub-entry inside entry row 3: its row
                    // numbers are listed like the entry rows above, and the check box is hidden
                    // again.
                    if (key.split("\\" + POINT).length == 3) {

                        // 控制“是否相同”选择框显示
                        this.getView().setVisible(false, new String[] {ISSAME});
                        // Shows the sub-entry label on its navigation control and reveals the path
                        // up to that level.
                        this.getView().updateControlMetadata(SUBENTRYENTITY, text);
                        this.getView().setVisible(true, new String[] {L1, L2, L3, ENTRYENTITY,
                                ENTRYENTITYLINE, SUBENTRYENTITY});
                        this.getModel().deleteEntryData(TREEENTRYENTITY);

                        LinkedHashMap<String, Object> beforeModifyContentMap =
                                JSON.parseObject(
                                        (String)this.getPageCache().get(BEFOREMODIFYCONTENT),
                                        new TypeReference<LinkedHashMap<String, Object>>() {
                                        });
                        LinkedHashMap<String, Object> afterModifyContentMap =
                                JSON.parseObject(
                                        (String)this.getPageCache().get(AFTERMODIFYCONTENT),
                                        new TypeReference<LinkedHashMap<String, Object>>() {
                                        });
                        // Sub-entry row numbers from both records, sorted and distinct, gathered
                        // only from the entry row that matches part 1 of the path.
                        Set<Integer> keySet = new TreeSet<Integer>();
                        List<Map<String, Object>> beforeEntryEntity =
                                (List<Map<String, Object>>)beforeModifyContentMap.get(key
                                        .split("\\" + POINT)[0]);
                        if (beforeEntryEntity != null) {
                            for (int i = 0; i < beforeEntryEntity.size(); i++) {
                                if ((beforeEntryEntity.get(i).get(C).toString().split("\\" + POINT))[1]
                                        .equals(key.split("\\" + POINT)[1])) {
                                    // Part 2 of the path is the sub-entry key inside the matching
                                    // entry element; its elements carry codes of the form sub.row,
                                    // whose number part is parsed.
                                    List<Map<String, Object>> subEntryEntity =
                                            (List<Map<String, Object>>)beforeEntryEntity.get(i)
                                                    .get(key.split("\\" + POINT)[2]);
                                    if (subEntryEntity != null) {
                                        for (int j = 0; j < subEntryEntity.size(); j++) {
                                            keySet.add(Integer.parseInt((subEntryEntity.get(j).get(C)
                                                    .toString().split("\\" + POINT))[1]));
                                        }
                                    }
                                }
                            }
                        }
                        List<Map<String, Object>> afterEntryEntity =
                                (List<Map<String, Object>>)afterModifyContentMap.get(key
                                        .split("\\" + POINT)[0]);
                        if (afterEntryEntity != null) {
                            for (int i = 0; i < afterEntryEntity.size(); i++) {
                                if ((afterEntryEntity.get(i).get(C).toString().split("\\" + POINT))[1]
                                        .equals(key.split("\\" + POINT)[1])) {
                                    List<Map<String, Object>> subEntryEntity =
                                            (List<Map<String, Object>>)afterEntryEntity.get(i)
                                                    .get(key.split("\\" + POINT)[2]);
                                    if (subEntryEntity != null) {
                                        for (int j = 0; j < subEntryEntity.size(); j++) {
                                            keySet.add(Integer.parseInt((subEntryEntity.get(j).get(C)
                                                    .toString().split("\\" + POINT))[1]));
                                        }
                                    }
                                }
                            }
                        }
                        // One row per sub-entry row number, created after the grid was emptied
                        // above.
                        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, keySet.size());
                        DynamicObjectCollection currentEntryEntity =
                                this.getModel().getEntryEntity(TREEENTRYENTITY);

                        for (int i = 0; i < keySet.size(); i++) {
                            DynamicObject target = currentEntryEntity.get(i);
                            // Sub-entry rows get four-part paths such as e.3.s.5 and labels
                            // name.5, and carry the > marker for drilling.
                            target.set(KEY_ENTRY_ROW, key + POINT + keySet.toArray()[i]);

                            target.set(FIELDNAME, name + POINT + keySet.toArray()[i]);
                            target.set(KEY_NEXT, SEP);
                            target.set(STATUS, "--");
                        }
                    } else {
                        // Four parts, such as e.3.s.5, mean one sub-entry row: its fields are
                        // shown for comparison, with every navigation control visible.
                        if (key.split("\\" + POINT).length == 4) {

                            // 控制“是否相同”选择框显示
                            this.getView().setVisible(true, new String[] {ISSAME});
                            this.getView().updateControlMetadata(SUBENTRYENTITYLINE, text);
                            this.getView().setVisible(true, new String[] {L1, L2, L3, L4,
                                    ENTRYENTITY, ENTRYENTITYLINE, SUBENTRYENTITY, SUBENTRYENTITYLINE});
                            this.getModel().deleteEntryData(TREEENTRYENTITY);

                            LinkedHashMap<String, Object> beforeModifyContentMap =
                                    JSON.parseObject(
                                            (String)this.getPageCache().get(BEFOREMODIFYCONTENT),
                                            new TypeReference<LinkedHashMap<String, Object>>() {
                                            });
                            LinkedHashMap<String, Object> AfterModifyContentMap =
                                    JSON.parseObject(
                                            (String)this.getPageCache().get(AFTERMODIFYCONTENT),
                                            new TypeReference<LinkedHashMap<String, Object>>() {
                                            });
                            // Field keys of the one sub-entry row are kept in first-seen order
                            // across both records.
                            Set<String> keySet = new LinkedHashSet<String>();
                            List<Map<String, Object>> beforeEntryEntityList =
                                    (List<Map<String, Object>>)beforeModifyContentMap.get(key
                                            .split("\\" + POINT)[0]);
                            List<Map<String, Object>> afterEntryEntityList =
                                    (List<Map<String, Object>>)AfterModifyContentMap.get(key
                                            .split("\\" + POINT)[0]);
                            if (beforeEntryEntityList != null) {
                                for (int i = 0; i < beforeEntryEntityList.size(); i++) {
                                    if ((beforeEntryEntityList.get(i).get(C).toString()
                                            .split("\\" + POINT))[1].equals(key.split("\\" + POINT)[1])) {
                                        List<Map<String, Object>> subEntryEntity =
                                                (List<Map<String, Object>>)beforeEntryEntityList.get(i)
                                                        .get(key.split("\\" + POINT)[2]);
                                        if (subEntryEntity != null) {
                                            for (int j = 0; j < subEntryEntity.size(); j++) {
                                                // Matches the sub-entry element whose row number
                                                // equals part 3 of the path; all its keys except
                                                // ignored ones become rows, with no separate
                                                // handling for list values at this depth.
                                                if ((subEntryEntity.get(j).get(C).toString()
                                                        .split("\\" + POINT))[1].equals(key
                                                                .split("\\" + POINT)[3])) {
                                                    Iterator<Entry<String, Object>> subsubEntryEntityLineIt =
                                                            subEntryEntity.get(j).entrySet().iterator();
                                                    while (subsubEntryEntityLineIt.hasNext()) {
                                                        Entry<String, Object> next =
                                                                subsubEntryEntityLineIt.next();
                                                        String k = next.getKey();
                                                        if (isIgnoreKey(k)) {
                                                            continue;
                                                        }
                                                        keySet.add(k);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (afterEntryEntityList != null) {
                                for (int i = 0; i < afterEntryEntityList.size(); i++) {
                                    if ((afterEntryEntityList.get(i).get(C).toString()
                                            .split("\\" + POINT))[1].equals(key.split("\\" + POINT)[1])) {
                                        List<Map<String, Object>> subEntryEntity =
                                                (List<Map<String, Object>>)afterEntryEntityList.get(i)
                                                        .get(key.split("\\" + POINT)[2]);
                                        if (subEntryEntity != null) {
                                            for (int j = 0; j < subEntryEntity.size(); j++) {
                                                if ((subEntryEntity.get(j).get(C).toString()
                                                        .split("\\" + POINT))[1].equals(key
                                                                .split("\\" + POINT)[3])) {
                                                    Iterator<Entry<String, Object>> subsubEntryEntityLineIt =
                                                            subEntryEntity.get(j).entrySet().iterator();
                                                    while (subsubEntryEntityLineIt.hasNext()) {
                                                        Entry<String, Object> next =
                                                                subsubEntryEntityLineIt.next();
                                                        String k = next.getKey();
                                                        if (isIgnoreKey(k)) {
                                                            continue;
                                                        }
                                                        keySet.add(k);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // One grid row per collected key; each is then filled by scanning down
                            // to the matching sub-entry element again.
                            this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, keySet.size());
                            DynamicObjectCollection currentEntryEntity =
                                    this.getModel().getEntryEntity(TREEENTRYENTITY);
                            for (int i = 0; i < keySet.size(); i++) {
                                DynamicObject target = currentEntryEntity.get(i);
                                if (beforeEntryEntityList != null) {
                                    for (Map<String, Object> map : beforeEntryEntityList) {
                                        if ((map.get(C).toString().split("\\" + POINT))[1]
                                                .equals(key.split("\\" + POINT)[1])) {
                                            List<Map<String, Object>> subEntryEntityList =
                                                    (List<Map<String, Object>>)map.get(key
                                                            .split("\\" + POINT)[2]);
                                            if (subEntryEntityList != null) {
                                                for (Map<String, Object> subEntryEntity : subEntryEntityList) {
                                                    if ((subEntryEntity.get(C).toString()
                                                            .split("\\" + POINT))[1].equals(key
                                                                    .split("\\" + POINT)[3])) {
                                                        Iterator<Entry<String, Object>> it =
                                                                subEntryEntity.entrySet().iterator();
                                                        while (it.hasNext()) {
                                                            Entry<String, Object> next = it.next();
                                                            String k = next.getKey();
                                                            Object v = next.getValue();
                                                            // Fills the grid row whose field key is the i-th
                                                            // collected key; the value map's c supplies the
                                                            // fallback label and n the before value.
                                                            if (k.equals(keySet.toArray()[i])) {
                                                                target.set(FIELDNAME, getLocaleFieldName(
                                                                        dataEntityType, k, String
                                                                                .valueOf(((Map<String, Object>)v)
                                                                                        .get(C))));
                                                                target.set(BV,
                                                                        ((Map<String, Object>)v).get(N));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (afterEntryEntityList != null) {
                                    for (Map<String, Object> map : afterEntryEntityList) {
                                        if ((map.get(C).toString().split("\\" + POINT))[1]
                                                .equals(key.split("\\" + POINT)[1])) {
                                            List<Map<String, Object>> subEntryEntityList =
                                                    (List<Map<String, Object>>)map.get(key
                                                            .split("\\" + POINT)[2]);
                                            if (subEntryEntityList != null) {
                                                for (Map<String, Object> subEntryEntity : subEntryEntityList) {
                                                    if ((subEntryEntity.get(C).toString()
                                                            .split("\\" + POINT))[1].equals(key
                                                                    .split("\\" + POINT)[3])) {
                                                        Iterator<Entry<String, Object>> it =
                                                                subEntryEntity.entrySet().iterator();
                                                        while (it.hasNext()) {
                                                            Entry<String, Object> next = it.next();
                                                            String k = next.getKey();
                                                            Object v = next.getValue();
                                                            // The after record fills the label only when the
                                                            // before record left it empty, then writes the after
                                                            // value.
                                                            if (k.equals(keySet.toArray()[i])) {
                                                                String modifyField =
                                                                        (String)target.get(FIELDNAME);
                                                                if (StringUtils.isEmpty(modifyField)) {
                                                                    target.set(FIELDNAME, getLocaleFieldName(
                                                                            dataEntityType, k, String
                                                                                    .valueOf(((Map<String, Object>)v)
                                                                                            .get(C))));
                                                                }
                                                                target.set(AV,
                                                                        ((Map<String, Object>)v).get(N));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Same status rule as the other field levels; none of these rows
                                // carries the > marker, so all are compared.
                                if (!SEP.equals(target.get(KEY_NEXT))) {
                                    if (!Objects.equals(target.get(BV), target.get(AV))){
                                        target.set(STATUS, getMsgDifText());// 赋值状态信息
                                    }else{
                                        target.set(STATUS, getMsgSameText());// 赋值状态信息
                                    }
                                }
                            }
                            // Re-applies the filter when the box is ticked, as at entry row level.
                            if (issame) {
                                change();
                            }
                        }
                    }

                }
            }
            // Refreshes the grid for every branch that gets here; the early return for non-entry
            // keys skips it.
            this.getView().updateView(TREEENTRYENTITY);
        }
    }
    /**
     * 单据数据
     */
    private void setBillData() {
        // Removing the cached path marks the document level; propertyChanged treats a missing path
        // as that level.
        this.getPageCache().remove(KEY_ENTRY_ROW);

        // Hides all deeper navigation so only the bill control remains.
        this.getView().setVisible(false, new String[] {L1, L2, L3, L4, ENTRYENTITY, SUBENTRYENTITY, ENTRYENTITYLINE, SUBENTRYENTITYLINE});

        LinkedHashMap<String, Object> beforeModifyContentMap =
                JSON.parseObject((String)this.getPageCache().get(BEFOREMODIFYCONTENT),
                        new TypeReference<LinkedHashMap<String, Object>>() {
                        });
        LinkedHashMap<String, Object> afterModifyContentMap =
                JSON.parseObject((String)this.getPageCache().get(AFTERMODIFYCONTENT),
                        new TypeReference<LinkedHashMap<String, Object>>() {
                        });
        Set<String> keySet = new LinkedHashSet<String>();
        Set<String> containsEntryEntitykeySet = new LinkedHashSet<String>();
        Set<Entry<String, Object>> beforeModifyContentEntrySet =
                beforeModifyContentMap.entrySet();
        Set<Entry<String, Object>> afterModifyContentEntrySet = afterModifyContentMap.entrySet();
        Iterator<Entry<String, Object>> beforeIt = beforeModifyContentEntrySet.iterator();
        Iterator<Entry<String, Object>> afterIt = afterModifyContentEntrySet.iterator();
        while (beforeIt.hasNext()) {
            Entry<String, Object> next = beforeIt.next();
            String key = next.getKey();
            Object v = next.getValue();
            if (isIgnoreKey(key)) {
                continue;
            }
            if (v instanceof List) {
                containsEntryEntitykeySet.add(key);
                continue;
            }
            keySet.add(key);
        }
        while (afterIt.hasNext()) {
            Entry<String, Object> next = afterIt.next();
            String key = next.getKey();
            Object v = next.getValue();
            if (isIgnoreKey(key)) {
                continue;
            }
            if (v instanceof List) {
                containsEntryEntitykeySet.add(key);
                continue;
            }
            keySet.add(key);

        }
        // 把分录放到最后
        keySet.addAll(containsEntryEntitykeySet);

        // Rebuilds the document level from the cached JSON with the same key order and status
        // rules as afterBindData, but labels come from the entity type found through the cached
        // number.
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, keySet.size());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        MainEntityType dataEntityType = this.getDataEntityType();
        for (int i = 0; i < keySet.size(); i++) {
            DynamicObject target = entryEntity.get(i);
            target.set(KEY_ENTRY_ROW, keySet.toArray()[i]);
            Object beforeValue = beforeModifyContentMap.get(keySet.toArray()[i]);
            Object afterValue = afterModifyContentMap.get(keySet.toArray()[i]);
            String key = String.valueOf(keySet.toArray()[i]);
            // Entry rows get the > marker and status -- so they can be opened again from this
            // level.
            if (beforeValue instanceof List) {
                String c = (String)((List<Map<String, Object>>)beforeValue).get(0).get(C);
                target.set(FIELDNAME, getLocaleFieldName(dataEntityType, key, c.split("\\" + POINT)[0]));// 赋属性名称
                target.set(KEY_NEXT, SEP);// 赋值下一步标记
                target.set(STATUS, "--");
            } else if (beforeValue != null) {
                target.set(FIELDNAME, getLocaleFieldName(dataEntityType, key, String.valueOf(((Map<String, Object>)beforeValue).get(C))));
                target.set(BV, ((Map<String, Object>)beforeValue).get(N));
            }
            // The after side only supplies the label when the before record had no such key.
            String modifyField = (String)target.get(FIELDNAME);

            if (afterValue instanceof List) {
                String c = (String)((List<Map<String, Object>>)afterValue).get(0).get(C);
                if (StringUtils.isEmpty(modifyField)) {
                    target.set(FIELDNAME, getLocaleFieldName(dataEntityType, key, c.split("\\" + POINT)[0]));
                }// 赋属性名称
                target.set(KEY_NEXT, SEP);// 赋值下一步标记
                target.set(STATUS, "--");
            } else if (afterValue != null) {
                if (StringUtils.isEmpty(modifyField)) {
                    target.set(FIELDNAME, getLocaleFieldName(dataEntityType, key, String.valueOf(((Map<String, Object>)afterValue).get(C))));
                }
                target.set(AV, (String)((Map<String, Object>)afterValue).get(N));
            }

            if (!SEP.equals(target.get(KEY_NEXT))) {
                if (!Objects.equals(target.get(BV), target.get(AV))){
                    target.set(STATUS, getMsgDifText());// 赋值状态信息
                }else{
                    target.set(STATUS, getMsgSameText());// 赋值状态信息
                }
            }
        }
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * 分录1数据
     */
    private void setEntryEntity() {
        // Rebuilds the row list of the entry whose key is part 0 of the cached path, so clicking
        // the entry control from any deeper level returns to that list.
        MainEntityType dataEntityType = this.getDataEntityType();

        // Hides every control below entry level.
        this.getView().setVisible(false, new String[] {L2, L3, L4, SUBENTRYENTITY, ENTRYENTITYLINE, SUBENTRYENTITYLINE});
        // The cache holds the path of the last drilled row, such as e.3.s.5; its first part, e,
        // selects the entry.
        String key = ((String)this.getPageCache().get(KEY_ENTRY_ROW)).split("\\" + POINT)[0];

        String name = ((String)this.getPageCache().get("name")).split("\\" + POINT)[0];

        LinkedHashMap<String, Object> beforeModifyContentMap =
                JSON.parseObject((String)this.getPageCache().get(BEFOREMODIFYCONTENT),
                        new TypeReference<LinkedHashMap<String, Object>>() {
                        });

        LinkedHashMap<String, Object> AfterModifyContentMap =
                JSON.parseObject((String)this.getPageCache().get(AFTERMODIFYCONTENT),
                        new TypeReference<LinkedHashMap<String, Object>>() {
                        });
        // Sorted, distinct row numbers from both records, gathered as in the one-part branch of
        // entryRowClick.
        Set<Integer> keySet = new TreeSet<Integer>();
        List<Map<String, Object>> beforeEntryEntity =
                (List<Map<String, Object>>)beforeModifyContentMap.get(key);
        if (beforeEntryEntity != null) {
            for (int i = 0; i < beforeEntryEntity.size(); i++) {
                keySet.add(Integer.parseInt((beforeEntryEntity.get(i).get(C).toString()
                        .split("\\" + POINT))[1]));
            }
        }
        List<Map<String, Object>> afterEntryEntity =
                (List<Map<String, Object>>)AfterModifyContentMap.get(key);
        if (afterEntryEntity != null) {
            for (int i = 0; i < afterEntryEntity.size(); i++) {
                keySet.add(Integer.parseInt((afterEntryEntity.get(i).get(C).toString()
                        .split("\\" + POINT))[1]));
            }
        }

        // The grid is emptied only now, after the row numbers are known.
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, keySet.size());
        DynamicObjectCollection currentEntryEntity =
                this.getModel().getEntryEntity(TREEENTRYENTITY);

        for (int i = 0; i < keySet.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            target.set(KEY_ENTRY_ROW, key + POINT + keySet.toArray()[i]);
            // Each label is the entry's display name plus the row number, such as name.3; the code
            // prefix of the first before element is the fallback, and the after list only supplies
            // it when the before record has no such entry.
            if (beforeEntryEntity != null) {
                target.set(
                        FIELDNAME,
                        getLocaleFieldName(dataEntityType, key,
                                beforeEntryEntity.get(0).get(C).toString().split("\\" + POINT)[0])
                                + POINT + keySet.toArray()[i]);
            }
            if (afterEntryEntity != null) {
                String modifyField = (String)target.get(FIELDNAME);
                if (StringUtils.isEmpty(modifyField)) {
                    target.set(
                            FIELDNAME,
                            getLocaleFieldName(dataEntityType, key, afterEntryEntity.get(0).get(C)
                                    .toString().split("\\" + POINT)[0])
                                    + POINT + keySet.toArray()[i]);
                }
            }
            // Every row here is a drill-down row, so none is compared.
            target.set(KEY_NEXT, SEP);
            target.set(STATUS, "--");
        }

        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * 分录1行数据
     */
    private void setEntryEntityLine() {
        // Hides the sub-entry controls and shows the fields of one entry row again.
        this.getView().setVisible(false, new String[] {L3, L4, SUBENTRYENTITY, SUBENTRYENTITYLINE});

        // Cuts the cached path down to its first two parts, e.3.s.5 becoming e.3, and stores it
        // back so later checks see entry row level. The path needs at least two parts or index 1
        // throws.
        String key =
                ((String)this.getPageCache().get(KEY_ENTRY_ROW)).split("\\" + POINT)[0] + POINT
                        + ((String)this.getPageCache().get(KEY_ENTRY_ROW)).split("\\" + POINT)[1];
        this.getPageCache().put(KEY_ENTRY_ROW, key);

        this.getModel().deleteEntryData(TREEENTRYENTITY);

        LinkedHashMap<String, Object> beforeModifyContentMap =
                JSON.parseObject(
                        (String)this.getPageCache().get(BEFOREMODIFYCONTENT),
                        new TypeReference<LinkedHashMap<String, Object>>() {
                        });
        LinkedHashMap<String, Object> afterModifyContentMap =
                JSON.parseObject((String)this.getPageCache().get(AFTERMODIFYCONTENT),
                        new TypeReference<LinkedHashMap<String, Object>>() {
                        });
        Set<String> keySet = new LinkedHashSet<String>();
        Set<String> containsSubEntryEntitykeySet = new LinkedHashSet<String>();
        List<Map<String, Object>> beforeEntryEntityList =
                (List<Map<String, Object>>)beforeModifyContentMap.get(key.split("\\" + POINT)[0]);
        List<Map<String, Object>> afterEntryEntityList =
                (List<Map<String, Object>>)afterModifyContentMap.get(key.split("\\" + POINT)[0]);
        // Collects field keys from the before element of the chosen row, putting list values aside
        // as sub-entries.
        if (beforeEntryEntityList != null) {
            for (Map<String, Object> map : beforeEntryEntityList) {
                if ((map.get(C).toString().split("\\" + POINT))[1].equals(key.split("\\" + POINT)[1])) {
                    Iterator<Entry<String, Object>> it = map.entrySet().iterator();
                    while (it.hasNext()) {
                        Entry<String, Object> next = it.next();
                        String k = next.getKey();
                        Object v = next.getValue();
                        if (isIgnoreKey(k)) {
                            continue;
                        }
                        // 把分录取出放到最后
                        if (v instanceof List) {
                            containsSubEntryEntitykeySet.add(k);
                            continue;
                        }
                        keySet.add(k);
                    }
                }
            }
        }
        // Same pass over the after element; keys already seen from the before side are not added
        // again.
        if (afterEntryEntityList != null) {
            for (Map<String, Object> map : afterEntryEntityList) {
                if ((map.get(C).toString().split("\\" + POINT))[1].equals(key.split("\\" + POINT)[1])) {
                    Iterator<Entry<String, Object>> it = map.entrySet().iterator();
                    while (it.hasNext()) {
                        Entry<String, Object> next = it.next();
                        String k = next.getKey();
                        Object v = next.getValue();
                        if (isIgnoreKey(k)) {
                            continue;
                        }
                        if (v instanceof List) {
                            containsSubEntryEntitykeySet.add(k);
                            continue;
                        }
                        keySet.add(k);
                    }
                }
            }
        }
        // Sub-entries go after all single fields, matching the order used by entryRowClick.
        keySet.addAll(containsSubEntryEntitykeySet);

        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, keySet.size());
        DynamicObjectCollection currentEntryEntity =
                this.getModel().getEntryEntity(TREEENTRYENTITY);

        MainEntityType dataEntityType = this.getDataEntityType();

        // Fills each row as in the two-part branch of entryRowClick: before values first, then
        // after values, with the before label kept.
        for (int i = 0; i < keySet.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            if (beforeEntryEntityList != null) {
                for (Map<String, Object> map : beforeEntryEntityList) {
                    if ((map.get(C).toString().split("\\" + POINT))[1].equals(key.split("\\" + POINT)[1])) {
                        Object v = map.get(keySet.toArray()[i]);
                        String entryKey = String.valueOf(keySet.toArray()[i]);
                        if (v instanceof List) {
                            // Only sub-entry rows get a path such as e.3.s, so a later click on
                            // them opens the sub-entry list.
                            target.set(KEY_ENTRY_ROW, key + POINT + keySet.toArray()[i]);
                            target.set(FIELDNAME, getLocaleFieldName(dataEntityType, entryKey,
                                    (((List<Map<String, Object>>)v).get(0)).get(C).toString()
                                            .split("\\" + POINT)[0]));
                            target.set(KEY_NEXT, SEP);
                            target.set(STATUS, "--");
                            continue;
                        }
                        if (v != null) {
                            target.set(FIELDNAME, getLocaleFieldName(dataEntityType, entryKey,
                                    String.valueOf(((Map<String, Object>)v).get(C))));
                            target.set(BV, ((Map<String, Object>)v).get(N));
                        }
                    }
                }
            }
            if (afterEntryEntityList != null) {
                for (Map<String, Object> map : afterEntryEntityList) {
                    if ((map.get(C).toString().split("\\" + POINT))[1].equals(key.split("\\" + POINT)[1])) {
                        Object v = map.get(keySet.toArray()[i]);
                        String entryKey = String.valueOf(keySet.toArray()[i]);
                        String modifyField = (String)target.get(FIELDNAME);
                        if (v instanceof List) {
                            target.set(KEY_ENTRY_ROW, key + POINT + keySet.toArray()[i]);

                            if (StringUtils.isEmpty(modifyField)) {
                                target.set(FIELDNAME, getLocaleFieldName(dataEntityType, entryKey,
                                        (((List<Map<String, Object>>)v).get(0)).get(C).toString()
                                                .split("\\" + POINT)[0]));
                            }
                            target.set(KEY_NEXT, SEP);
                            target.set(STATUS, "--");
                            continue;
                        }
                        if (v != null) {
                            if (StringUtils.isEmpty(modifyField)) {
                                target.set(FIELDNAME, getLocaleFieldName(dataEntityType, entryKey,
                                        String.valueOf(((Map<String, Object>)v).get(C))));
                            }
                            target.set(AV, ((Map<String, Object>)v).get(N));
                        }
                    }
                }
            }
            // Compares bv and av for every row without the > marker and sets the matching label.
            if (!SEP.equals(target.get(KEY_NEXT))) {
                if (!Objects.equals(target.get(BV), target.get(AV))){
                    target.set(STATUS, getMsgDifText());// 赋值状态信息
                }else{
                    target.set(STATUS, getMsgSameText());// 赋值状态信息
                }
            }
        }
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * 分录2数据
     */
    private void setSubEntryEntity() {

        // Hides only the sub-entry row level and lists the rows of the sub-entry named by the
        // cached path.
        this.getView().setVisible(false, new String[] {L4, SUBENTRYENTITYLINE});
        // The whole cached path is used; it needs at least three parts, such as e.3.s, since parts
        // 0 to 2 are read below.
        String key = (String)this.getPageCache().get(KEY_ENTRY_ROW);
        String name = ((String)this.getPageCache().get("name")).split("\\" + POINT)[0];

        this.getModel().deleteEntryData(TREEENTRYENTITY);

        LinkedHashMap<String, Object> beforeModifyContentMap =
                JSON.parseObject((String)this.getPageCache().get(BEFOREMODIFYCONTENT),
                        new TypeReference<LinkedHashMap<String, Object>>() {
                        });
        LinkedHashMap<String, Object> afterModifyContentMap =
                JSON.parseObject((String)this.getPageCache().get(AFTERMODIFYCONTENT),
                        new TypeReference<LinkedHashMap<String, Object>>() {
                        });

        // Sorted, distinct sub-entry row numbers from both records, taken only from the entry row
        // matching part 1 of the path.
        Set<Integer> keySet = new TreeSet<Integer>();
        List<Map<String, Object>> beforeEntryEntity =
                (List<Map<String, Object>>)beforeModifyContentMap.get(key.split("\\" + POINT)[0]);
        if (beforeEntryEntity != null) {
            for (int i = 0; i < beforeEntryEntity.size(); i++) {
                if ((beforeEntryEntity.get(i).get(C).toString().split("\\" + POINT))[1]
                        .equals(key.split("\\" + POINT)[1])) {
                    List<Map<String, Object>> subEntryEntity =
                            (List<Map<String, Object>>)beforeEntryEntity.get(i).get(
                                    key.split("\\" + POINT)[2]);
                    if (subEntryEntity != null) {
                        for (int j = 0; j < subEntryEntity.size(); j++) {
                            keySet.add(Integer.parseInt((subEntryEntity.get(j).get(C).toString()
                                    .split("\\" + POINT))[1]));
                        }
                    }
                }
            }
        }
        List<Map<String, Object>> afterEntryEntity =
                (List<Map<String, Object>>)afterModifyContentMap.get(key.split("\\" + POINT)[0]);
        if (afterEntryEntity != null) {
            for (int i = 0; i < afterEntryEntity.size(); i++) {
                if ((afterEntryEntity.get(i).get(C).toString().split("\\" + POINT))[1]
                        .equals(key.split("\\" + POINT)[1])) {
                    List<Map<String, Object>> subEntryEntity =
                            (List<Map<String, Object>>)afterEntryEntity.get(i).get(
                                    key.split("\\" + POINT)[2]);
                    if (subEntryEntity != null) {
                        for (int j = 0; j < subEntryEntity.size(); j++) {
                            keySet.add(Integer.parseInt((subEntryEntity.get(j).get(C).toString()
                                    .split("\\" + POINT))[1]));
                        }
                    }
                }
            }
        }

        // One row per sub-entry row number, created after the grid was emptied above.
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, keySet.size());
        DynamicObjectCollection currentEntryEntity =
                this.getModel().getEntryEntity(TREEENTRYENTITY);

        for (int i = 0; i < keySet.size(); i++) {

            DynamicObject target = currentEntryEntity.get(i);
            // Builds four-part paths from parts 0 to 2 of the cached path, so a cached e.3.s.5
            // still yields e.3.s.1, e.3.s.2 and so on.
            target.set(
                    KEY_ENTRY_ROW,
                    key.split("\\" + POINT)[0] + POINT + key.split("\\" + POINT)[1] + POINT
                            + key.split("\\" + POINT)[2] + POINT + keySet.toArray()[i]);
            target.set(FIELDNAME, name + POINT + keySet.toArray()[i]);
            target.set(KEY_NEXT, SEP);
            target.set(STATUS, "--");
        }

        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * 分录2行数据
     */
    private void setSubEntryEntityLine() {
        // Called only from propertyChanged when the check box is cleared at sub-entry row level;
        // the cached path must have four parts.
        String key = (String)this.getPageCache().get(KEY_ENTRY_ROW);

        this.getModel().deleteEntryData(TREEENTRYENTITY);
        MainEntityType dataEntityType = this.getDataEntityType();
        LinkedHashMap<String, Object> beforeModifyContentMap = JSON.parseObject((String)this.getPageCache().get(BEFOREMODIFYCONTENT), new TypeReference<LinkedHashMap<String, Object>>() {});
        LinkedHashMap<String, Object> AfterModifyContentMap = JSON.parseObject((String)this.getPageCache().get(AFTERMODIFYCONTENT), new TypeReference<LinkedHashMap<String, Object>>() {});
        // Collects the field keys of the one sub-entry row the path points to, from both records,
        // in first-seen order and without ignored keys.
        Set<String> keySet = new LinkedHashSet<String>();
        List<Map<String, Object>> beforeEntryEntityList = (List<Map<String, Object>>)beforeModifyContentMap.get(key.split("\\" + POINT)[0]);
        List<Map<String, Object>> afterEntryEntityList = (List<Map<String, Object>>)AfterModifyContentMap.get(key.split("\\" + POINT)[0]);
        if (beforeEntryEntityList != null) {
            for (int i = 0; i < beforeEntryEntityList.size(); i++) {
                if ((beforeEntryEntityList.get(i).get(C).toString().split("\\" + POINT))[1].equals(key.split("\\" + POINT)[1])) {
                    List<Map<String, Object>> subEntryEntity =
                            (List<Map<String, Object>>)beforeEntryEntityList.get(i).get(key.split("\\" + POINT)[2]);
                    if (subEntryEntity != null) {
                        for (int j = 0; j < subEntryEntity.size(); j++) {
                            if ((subEntryEntity.get(j).get(C).toString()
                                    .split("\\" + POINT))[1].equals(key.split("\\" + POINT)[3])) {
                                Iterator<Entry<String, Object>> subsubEntryEntityLineIt =
                                        subEntryEntity.get(j).entrySet().iterator();
                                while (subsubEntryEntityLineIt.hasNext()) {
                                    Entry<String, Object> next =
                                            subsubEntryEntityLineIt.next();
                                    String k = next.getKey();
                                    if (isIgnoreKey(k)) {
                                        continue;
                                    }
                                    keySet.add(k);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (afterEntryEntityList != null) {
            for (int i = 0; i < afterEntryEntityList.size(); i++) {
                if ((afterEntryEntityList.get(i).get(C).toString()
                        .split("\\" + POINT))[1].equals(key.split("\\" + POINT)[1])) {
                    List<Map<String, Object>> subEntryEntity =
                            (List<Map<String, Object>>)afterEntryEntityList.get(i)
                                    .get(key.split("\\" + POINT)[2]);
                    if (subEntryEntity != null) {
                        for (int j = 0; j < subEntryEntity.size(); j++) {
                            if ((subEntryEntity.get(j).get(C)
                                    .toString().split("\\" + POINT))[1].equals(key
                                    .split("\\" + POINT)[3])) {
                                Iterator<Entry<String, Object>> subsubEntryEntityLineIt =
                                        subEntryEntity.get(j).entrySet().iterator();
                                while (subsubEntryEntityLineIt.hasNext()) {
                                    Entry<String, Object> next = subsubEntryEntityLineIt.next();
                                    String k = next.getKey();
                                    if (isIgnoreKey(k)) {
                                        continue;
                                    }
                                    keySet.add(k);
                                }
                            }
                        }
                    }
                }
            }
        }
        this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, keySet.size());
        DynamicObjectCollection currentEntryEntity =
                this.getModel().getEntryEntity(TREEENTRYENTITY);
        // Each grid row is filled by scanning down to the matching sub-entry element in each
        // record and picking the entry whose key is the i-th collected key.
        for (int i = 0; i < keySet.size(); i++) {
            DynamicObject target = currentEntryEntity.get(i);
            if (beforeEntryEntityList != null) {
                for (Map<String, Object> map : beforeEntryEntityList) {
                    if ((map.get(C).toString().split("\\" + POINT))[1].equals(key.split("\\" + POINT)[1])) {
                        List<Map<String, Object>> subEntryEntityList =
                                (List<Map<String, Object>>)map.get(key.split("\\" + POINT)[2]);
                        if (subEntryEntityList != null) {
                            for (Map<String, Object> subEntryEntity : subEntryEntityList) {
                                if ((subEntryEntity.get(C).toString().split("\\" + POINT))[1].equals(key.split("\\" + POINT)[3])) {
                                    Iterator<Entry<String, Object>> it = subEntryEntity.entrySet().iterator();
                                    while (it.hasNext()) {
                                        Entry<String, Object> next = it.next();
                                        String k = next.getKey();
                                        Object v = next.getValue();
                                        // The before record sets both the label and the before
                                        // value.
                                        if (k.equals(keySet.toArray()[i])) {
                                            target.set(FIELDNAME, getLocaleFieldName(dataEntityType, k, String.valueOf(((Map<String, Object>)v).get(C))));
                                            target.set(BV, ((Map<String, Object>)v).get(N));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (afterEntryEntityList != null) {
                for (Map<String, Object> map : afterEntryEntityList) {
                    if ((map.get(C).toString()
                            .split("\\" + POINT))[1].equals(key.split("\\" + POINT)[1])) {
                        List<Map<String, Object>> subEntryEntityList = (List<Map<String, Object>>)map.get(key.split("\\" + POINT)[2]);
                        if (subEntryEntityList != null) {
                            for (Map<String, Object> subEntryEntity : subEntryEntityList) {
                                if ((subEntryEntity.get(C).toString()
                                        .split("\\" + POINT))[1].equals(key.split("\\" + POINT)[3])) {
                                    Iterator<Entry<String, Object>> it = subEntryEntity.entrySet().iterator();
                                    while (it.hasNext()) {
                                        Entry<String, Object> next = it.next();
                                        String k = next.getKey();
                                        Object v = next.getValue();
                                        if (k.equals(keySet.toArray()[i])) {
                                            String modifyField = (String)target.get(FIELDNAME);
                                            if (StringUtils.isEmpty(modifyField)) {
                                                target.set(
                                                        FIELDNAME,
                                                        getLocaleFieldName(dataEntityType, k,
                                                                String.valueOf(((Map<String, Object>)v).get(C))));
                                            }
                                            target.set(AV, ((Map<String, Object>)v).get(N));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // None of these rows has the > marker, so each gets the same or different label.
            if (!SEP.equals(target.get(KEY_NEXT))) {
                if (!Objects.equals(target.get(BV), target.get(AV))){
                    target.set(STATUS, getMsgDifText());// 赋值状态信息
                }else{
                    target.set(STATUS, getMsgSameText());// 赋值状态信息
                }
            }
        }
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * Handles the navigation controls. Each one rebuilds its level from the cached JSON and path,
     * and the check box is shown only where fields are compared.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        // Read before rebuilding so the filter can be re-applied to the new rows.
        boolean issame = (Boolean)this.getModel().getValue(ISSAME);

        switch (source.getKey()) {
            // Document level: the check box is shown and, when ticked, the rebuilt rows are
            // filtered at once.
            case BILL:{
                this.getView().setVisible(true, new String[] {ISSAME});
                setBillData();
                if (issame) {
                    change();
                }
                break;
            }
            // Entry list: every row is a drill-down row, so the check box is hidden and no filter
            // is applied.
            case ENTRYENTITY:{
                this.getView().setVisible(false, new String[] {ISSAME});
                setEntryEntity();
                break;
            }
            // Entry row level: fields are compared again, so the box is shown and the filter
            // re-applied when ticked.
            case ENTRYENTITYLINE:{
                this.getView().setVisible(true, new String[] {ISSAME});
                setEntryEntityLine();
                if (issame) {
                    change();
                }
                break;
            }
            // Sub-entry list: like the entry list, only drill-down rows, so the box is hidden.
            case SUBENTRYENTITY:{
                this.getView().setVisible(false, new String[] {ISSAME});
                setSubEntryEntity();
                break;
            }
            // A click on the sub-entry row control leaves the grid as it is.
            case SUBENTRYENTITYLINE:
                break;
            default:
                break;
        }
    }

    /**
     * 是否相同
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes of the issame check box are handled; any other property change returns
        // here.
        if (!ISSAME.equals(e.getProperty().getName())) {
            return;
        }
        // Ticking filters the rows already in the grid; clearing rebuilds the current level from
        // the cached JSON, because filtered rows were deleted from the grid.
        if ((Boolean)e.getChangeSet()[0].getNewValue()) {
            change();
        } else {
            String key = (String)this.getPageCache().get(KEY_ENTRY_ROW);
            // No cached path means no row has been drilled into yet, or setBillData removed it.
            if (key == null) {
                setBillData();
            } else {
                // A one-part path is an entry list, where the box is hidden; nothing is rebuilt.
                if (!key.contains(POINT)) {
                    return;
                }
                // Two parts rebuild an entry row and four parts a sub-entry row, the levels where
                // the box is visible.
                if (key.split("\\" + POINT).length == 2) {
                    setEntryEntityLine();
                } else {
                    if (key.split("\\" + POINT).length == 4) {
                        setSubEntryEntityLine();
                    }
                }
            }
            this.getView().updateView(TREEENTRYENTITY);
        }
    }

    /**
     * Filters the grid to drill-down rows and rows whose before and after values differ, by
     * copying the kept rows, clearing the grid and writing them into new rows.
     */
    private void change() {
        MainEntityType dataEntityType = this.getDataEntityType();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREEENTRYENTITY);
        // Kept rows are gathered before the grid is cleared so their values can be copied into the
        // new rows.
        DynamicObjectCollection a = new DynamicObjectCollection();
        for (int i = 0; i < entryEntity.size(); i++) {
            Object before = ((DynamicObject)entryEntity.get(i)).get(BV);
            Object after = ((DynamicObject)entryEntity.get(i)).get(AV);
            String next = ((DynamicObject)entryEntity.get(i)).getString(KEY_NEXT);
            // Example: rows a (10 vs 10), b (10 vs 12) and an entry marked > keep only b and the
            // entry.
            if (SEP.equals(next) || !Objects.equals(before, after)) {
                a.add(entryEntity.get(i));
            }
        }

        this.getModel().deleteEntryData(TREEENTRYENTITY);

        // No rows are created when nothing is kept, leaving an empty grid.
        if (a.size() > 0) {
            this.getModel().batchCreateNewEntryRow(TREEENTRYENTITY, a.size());
        }
        DynamicObjectCollection currentEntryEntity =
                this.getModel().getEntryEntity(TREEENTRYENTITY);

        for (int i = 0; i < a.size(); i++) {

            DynamicObject target = currentEntryEntity.get(i);
            target.set(KEY_ENTRY_ROW, a.get(i).get(KEY_ENTRY_ROW));
            // The label is looked up again with the key column as property key and the current
            // label as fallback, so rows whose key finds no display name keep their label.
            target.set(FIELDNAME, getLocaleFieldName(dataEntityType, String.valueOf(a.get(i).get(KEY_ENTRY_ROW)), String.valueOf(a.get(i).get(FIELDNAME))));
            target.set(BV, a.get(i).get(BV));
            target.set(AV, a.get(i).get(AV));
            target.set(KEY_NEXT, a.get(i).get(KEY_NEXT));
            target.set(STATUS, a.get(i).get(STATUS));

        }
        // Refreshes the client so the filtered rows and their status colours are shown.
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * Resolves the entity type from the number cached in afterBindData; every handler after the
     * first bind depends on that entry being in the page cache.
     */
    private MainEntityType getDataEntityType() {
        String entityId = (String)this.getPageCache().get("entityId");
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    /**
     * 按状态设置状态列颜色
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Runs when the tree grid binds rows; it styles only the status column, picking one of
        // three colours by status text.
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl(TREEENTRYENTITY);
        String redColor = "#000000";
        String greenColor = "#26B175";
        String blueColor = "#55A0F5";
        List<RowDataEntity> row = e.getRows();
        List<CellStyle> cellStyleList = new ArrayList<CellStyle>();

        // Whether any bound row carries the > marker; it decides below whether the next column is
        // shown.
        boolean isExistNext = false;

        for (int i = 0; i < row.size(); i++) {
            if (SEP.equals(row.get(i).getDataEntity().get(KEY_NEXT))){
                isExistNext = true;
                break;
            }
        }

        // Status text is compared with freshly loaded labels, so it matches only text set through
        // getMsgSameText or getMsgDifText; the -- of drill-down rows falls to the third colour.
        for (int i = 0; i < row.size(); i++) {

            if (getMsgSameText().equals(row.get(i).getDataEntity().get(STATUS))) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(i);
                cellStyle.setForeColor(greenColor);
                cellStyle.setFieldKey(STATUS);
                cellStyle.setStyles();
                cellStyleList.add(cellStyle);
            } else{
                if (getMsgDifText().equals(row.get(i).getDataEntity().get(STATUS))){
                    CellStyle cellStyle = new CellStyle();
                    cellStyle.setRow(i);
                    cellStyle.setForeColor(blueColor);
                    cellStyle.setFieldKey(STATUS);
                    cellStyle.setStyles();
                    cellStyleList.add(cellStyle);
                }else {
                    CellStyle cellStyle = new CellStyle();
                    cellStyle.setRow(i);
                    cellStyle.setForeColor(redColor);
                    cellStyle.setFieldKey(STATUS);
                    cellStyle.setStyles();
                    cellStyleList.add(cellStyle);
                }
            }
        }

        // Styles for all rows are applied in one call; the row index in each style is the index
        // within the bound rows.
        treeEntryGrid.setCellStyle(cellStyleList);

        // Hides the next column when no row can be drilled into, such as at a field-only level.
        if (!isExistNext){
            this.getView().setVisible(false,new String[]{"next"});
        }else{
            this.getView().setVisible(true,new String[]{"next"});
        }


    }

    /**
     * Delegates to AduitLogCommonUtil.isIgnoreKey; every key-collection loop in this class skips
     * keys it accepts, so they never become rows.
     */
    private static boolean isIgnoreKey(String key) {
        return AduitLogCommonUtil.isIgnoreKey(key);
    }

    /**
     * 国际化获取字段名称
     */
    private String getLocaleFieldName(MainEntityType dataEntityType, String nextKey, String defaultValue) {
        // Without an entity type, such as when the lookup in afterBindData failed, or without a
        // key, the fallback from the JSON is returned unchanged.
        if (dataEntityType == null || nextKey == null) {
            return defaultValue;
        }
        // The property's display name, turned into a string, wins; a missing property or display
        // name falls back to defaultValue.
        IDataEntityProperty findProperty = dataEntityType.findProperty(nextKey);
        String fieldName = null;
        if (findProperty != null && findProperty.getDisplayName() != null) {
            fieldName = findProperty.getDisplayName().toString();
        }
        if (fieldName == null) {
            fieldName = defaultValue;
        }
        return fieldName;
    }
}
