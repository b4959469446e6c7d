/*
 * Lets a user view and edit per-field control settings for a form layout: visibility and lock
 * state per document status, a must-input flag and a default value. It works with two entries in
 * the model: a display entry with one row per field in the layout's control-info map, and a store
 * entry that keeps only the fields whose settings differ from the layout. init fills the display
 * rows from the layout, overlaid with stored differences taken from the database or from the
 * model, and then disables the cells the layout forbids changing. buildDifferentialControlInfo
 * goes the other way and rewrites the store entry from the display rows. Display row numbers
 * follow the iteration order of the control-info map, and every method that maps rows to fields
 * relies on that order being the same on each call.
 */
package kd.bos.form.plugin.layoutscheme.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillTypeControlInfo;
import kd.bos.entity.DifferentialControlInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridColAllCheckedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.FieldApInfoUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

public class LayoutSchemeControlEntryWidget {

    /**
     * Column names of the store entry; DISPLAY2STORE also uses them as targets for the display
     * columns.
     */
    public static final String FIELD_KEY = "fieldkey";
    public static final String FIELD_MUST_INPUT = "mustinput";
    public static final String FIELD_DEFAULT_VALUE = "defaultvalue";

    // 字段控制属性集合
    protected static final String FIELD_CONTROL_ENTRY_DISPLAY = "fieldcontrolentry_d";
    // 个性化的差异控制属性集合
    protected static final String FIELD_CONTROL_ENTRY = "fieldcontrolentry";

    /**
     * Entity that loadFromDb reads a saved configuration from, by primary key.
     */
    private static final String MAIN_ENTITY_NUMBER = "bos_newpageconfig";

    // 基础字段集合
    private static final String COL_NAME_D = "fieldname_d";
    private static final String COL_KEY_D = "fieldkey_d";
    private static final String KEY_ENTITYFIELDKEY = "entityfieldkey_d";
    private static final String COL_DEFAULT_VALUE_D = "defaultvalue_d";
    private static final String COL_MUST_INPUT_D = "mustinput_d";
    private static final String COL_DEFAULT_FUNC_PARAM_D = "defaultfuncparam_d";

    /**
     * Field types for which showDefaultValueEditForm does not open the default-value editor.
     */
    private static final List<String> SIMPLE_FIELDS = Arrays.asList("TextField","BillNoField","LargeTextField",
            "MuliLangTextField","TextAreaField","IconField", "PictureField", "CheckBoxField", "DecimalField",
            "AmountField","QtyField","IntegerField","PriceField","AttachmentCountField","PrintCountFIeld",
            "BigIntField");

    /**
     * 无法设置默认值的类型
     */
    private static final List<String> UNSUPPORTED_FIELDS = Arrays.asList("BasedataPropField", "UserAvatarField",
            "BillTypeField", "CreateDateField", "CreaterField", "ModifierField", "ModifyDateField", "ItemClassField",
            "ItemClassTypeField", "ParentBasedataField", "FlexField", "FormulaField","FilterField","PeriodField",
            "OrgField","MulBasedataField","TimeField","TimeRangeField");

    /**
     * 无法勾选必录的类型
     */
    private static final List<String> UNSUPPORTED_MUST_INPUT_FIELDS = Arrays.asList("BasedataPropField",
            "FlexField", "BillTypeField");

    // 显示列到状态的映射关系
    private static final Map<String, String> VISIBLE2STATUS = new HashMap<>();
    /**
     * Maps each lock column to the status name passed to isLock. It has no init or view entries,
     * unlike the visibility map.
     */
    private static final Map<String, String> LOCK2STATUS = new HashMap<>();
    /**
     * Maps display columns to store columns. It is used both to read stored values by display key
     * and to copy display rows into the store entry, so both entries must keep matching column
     * sets.
     */
    private static final Map<String, String> DISPLAY2STORE = new HashMap<>();

    static {
        VISIBLE2STATUS.put("vinit_d", "init");
        VISIBLE2STATUS.put("vnew_d", "new");
        VISIBLE2STATUS.put("vedit_d", "edit");
        VISIBLE2STATUS.put("vview_d", "view");
        VISIBLE2STATUS.put("vsubmit_d", "submit");
        VISIBLE2STATUS.put("vaudit_d", "audit");
        LOCK2STATUS.put("enabled_d", "new");
        LOCK2STATUS.put("editenabled_d", "edit");
        LOCK2STATUS.put("submitenabled_d", "submit");
        LOCK2STATUS.put("auditenabled_d", "audit");
        DISPLAY2STORE.put("fieldkey_d", FIELD_KEY);
        DISPLAY2STORE.put("entityfieldkey_d", "entityfieldkey");
        DISPLAY2STORE.put("vinit_d", "vinit");
        DISPLAY2STORE.put("vnew_d", "vnew");
        DISPLAY2STORE.put("vedit_d", "vedit");
        DISPLAY2STORE.put("vview_d", "vview");
        DISPLAY2STORE.put("vsubmit_d", "vsubmit");
        DISPLAY2STORE.put("vaudit_d", "vaudit");
        DISPLAY2STORE.put("enabled_d", "enabled");
        DISPLAY2STORE.put("editenabled_d", "editenabled");
        DISPLAY2STORE.put("submitenabled_d", "submitenabled");
        DISPLAY2STORE.put("auditenabled_d", "auditenabled");
        DISPLAY2STORE.put("mustinput_d", FIELD_MUST_INPUT);
        DISPLAY2STORE.put("defaultvalue_d", FIELD_DEFAULT_VALUE);
    }

    /**
     * Form and data model that hold both entries; every method reads and writes through them.
     */
    private IFormView view;
    private IDataModel model;

    protected LayoutSchemeControlEntryWidget(IFormView view, IDataModel model) {
        this.view = view;
        this.model = model;
    }

    /**
     * The display entry is cleared before the blank check, so a blank formId still leaves an empty
     * grid. fromDb selects whether stored differences come from the saved record or from the store
     * entry already in the model.
     */
    protected void init(String formId, String layoutId, boolean fromDb) {
        model.deleteEntryData(FIELD_CONTROL_ENTRY_DISPLAY);
        if (StringUtils.isBlank(formId)) {
            return;
        }
        // A blank layoutId falls back to formId.
        layoutId = StringUtils.isBlank(layoutId) ? formId : layoutId;
        Map<String, BillTypeControlInfo> ctrlInfos = FieldApInfoUtils.getFullControlInfos(layoutId, formId);
        if (ctrlInfos.isEmpty()) {
            return;
        }
        // The cast requires the form to be opened with a BillShowParameter. A null or 0L pk means
        // no saved record was passed in, so the model's own pk is used instead.
        Object pkId = ((BillShowParameter) view.getFormShowParameter()).getPkId();
        if (pkId == null || pkId.equals(0L)) {
            pkId = model.getDataEntity().getPkValue();
        }
        // Locking runs after filling, so the disabled cells match the rows just created.
        initDisplayEntry(ctrlInfos, fromDb, pkId);
        lockDisplayFields(ctrlInfos);
        view.updateView(FIELD_CONTROL_ENTRY_DISPLAY);
    }

    /**
     * @param ctlInfos 新的布局生成的控制信息
     * @param fromDb   true 从数据库中
     **/
    private void initDisplayEntry(Map<String, BillTypeControlInfo> ctlInfos, boolean fromDb, Object pkId) {
        // Creates one display row per control-info entry up front; the loop then fills rows by a
        // running index in map iteration order.
        model.beginInit();
        model.batchCreateNewEntryRow(FIELD_CONTROL_ENTRY_DISPLAY, ctlInfos.size());
        // loadFromDb may return null; resolveDifferentialControlInfos treats that as no
        // differences.
        DynamicObjectCollection list = fromDb ? loadFromDb(pkId) : model.getEntryEntity(FIELD_CONTROL_ENTRY);
        List<DifferentialControlInfo> diffInfos = resolveDifferentialControlInfos(ctlInfos, list);
        Map<String, DifferentialControlInfo> diffInfoMap = new HashMap<>(diffInfos.size());
        for (DifferentialControlInfo info : diffInfos) {
            diffInfoMap.put(info.getFieldKey(), info);
        }
        // 初始化分录行数据
        int index = 0;
        for (Map.Entry<String, BillTypeControlInfo> entry : ctlInfos.entrySet()) {
            BillTypeControlInfo ctrlInfo = entry.getValue();
            // 先赋值默认信息
            model.setValue(KEY_ENTITYFIELDKEY, ctrlInfo.getEntityFieldKey(), index);
            model.setValue(COL_KEY_D, ctrlInfo.getFieldKey(), index);
            model.setValue(COL_NAME_D, ctrlInfo.getFieldName(), index);
            model.setValue(COL_DEFAULT_FUNC_PARAM_D, ctrlInfo.getFieldType(), index);
            DifferentialControlInfo diffInfo = diffInfoMap.get(ctrlInfo.getFieldKey());
            // The default-value column is only written when a stored difference carries a
            // non-blank value, so it stays empty otherwise.
            if (null != diffInfo && StringUtils.isNotBlank(diffInfo.getDefaultValue())) {
                model.setValue(COL_DEFAULT_VALUE_D, diffInfo.getDefaultValue(), index);
            }
            // A stored difference replaces the layout's must-input, lock and visibility values as
            // a whole. Fields without one show the layout's values.
            boolean mustInput = diffInfo != null ? diffInfo.isMustInput() : ctrlInfo.isMustInput();
            model.setValue(COL_MUST_INPUT_D, mustInput, index);
            for (Map.Entry<String, String> lockEntry : LOCK2STATUS.entrySet()) {
                boolean flag = diffInfo != null ? diffInfo.isLock(lockEntry.getValue()) : ctrlInfo.isLock(lockEntry.getValue());
                model.setValue(lockEntry.getKey(), flag, index);
            }
            for (Map.Entry<String, String> visibleEntry : VISIBLE2STATUS.entrySet()) {
                boolean flag = diffInfo != null ? diffInfo.isVisible(visibleEntry.getValue()) : ctrlInfo.isVisible(visibleEntry.getValue());
                model.setValue(visibleEntry.getKey(), flag, index);
            }
            index++;
        }
        // Ends the initialization bracket opened by beginInit around the bulk fill.
        model.endInit();
    }

    /**
     * 根据布局的信息去灰化字段属性集合
     * 确定不能动的字段，彻底灰化
     *
     * @param ctlInfos 内置控制信息
     */
    protected void lockDisplayFields(Map<String, BillTypeControlInfo> ctlInfos) {
        // Row index must follow the same map order as initDisplayEntry so that each disabled cell
        // lands on the right field.
        int i = 0;
        for (Map.Entry<String, BillTypeControlInfo> entry : ctlInfos.entrySet()) {
            BillTypeControlInfo ctlInfo = entry.getValue();
            final int rowIndex = i++;
            // 前两列是不可更改的只读列
            lockCell(COL_KEY_D, rowIndex); // 字段标识
            lockCell(COL_NAME_D, rowIndex); // 字段
            if (UNSUPPORTED_FIELDS.contains(ctlInfo.getFieldType())) {
                // 设置默认值 列， 如果是无法设置默认值的类型，就不能写默认值
                lockCell(COL_DEFAULT_VALUE_D, rowIndex);
            }
            // Must-input can't be changed when the layout already requires the field or the type
            // can't take it.
            if (ctlInfo.isMustInput() || UNSUPPORTED_MUST_INPUT_FIELDS.contains(ctlInfo.getFieldType())) {
                lockCell(COL_MUST_INPUT_D, rowIndex);
            }
            // Visibility columns for statuses in which the layout hides the field are disabled.
            // Lock columns for statuses in which the layout locks the field are disabled.
            VISIBLE2STATUS.forEach((statusKey, status) -> {
                if (!ctlInfo.isVisible(status)) {
                    lockCell(statusKey, rowIndex);
                }
            });
            LOCK2STATUS.forEach((statusKey, status) -> {
                if (ctlInfo.isLock(status)) {
                    lockCell(statusKey, rowIndex);
                }
            });
        }
    }

    /**
     * Disables one cell: the column's FieldEdit is bound to the display entry and turned off for
     * the given row only.
     */
    private void lockCell(String key, int row) {
        FieldEdit cellEdit = (FieldEdit) view.getControl(key);
        cellEdit.setEntryKey(FIELD_CONTROL_ENTRY_DISPLAY);
        cellEdit.setEnable("", false, row);
    }
    /**
     * The store entry is cleared first, so init, reading from the model rather than the database,
     * finds no differences and shows the new layout's own settings.
     */
    protected void changeLayout(String formId,String layoutId){
        model.deleteEntryData(FIELD_CONTROL_ENTRY);
        init(formId,layoutId,false);
    }
    /**
     * 从主数据中加载
     * @param id 单据id
     */
    private DynamicObjectCollection loadFromDb(Object id) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(MAIN_ENTITY_NUMBER);
        // Loads the saved configuration by pk. If no record is found it returns null instead of an
        // empty collection.
        DynamicObject[] arr = BusinessDataReader.load(new Object[]{id}, mainEntityType, true);
        if (null == arr || arr.length == 0) {
            return null;
        }
        DynamicObject layoutConfig = arr[0];
        return layoutConfig.getDynamicObjectCollection(FIELD_CONTROL_ENTRY);
    }

    /**
     * 从数据库中取控制信息，将其存储内容反转为显示内容，方便数据的填充
     * 不需要显示的字段跳过。
     *
     * @param fullInfo   全部的控制信息，键是字段的Key
     * @param storeInfos 数据库存储的信息
     * @return 差异信息列表
     */
    private List<DifferentialControlInfo> resolveDifferentialControlInfos(Map<String, BillTypeControlInfo> fullInfo, DynamicObjectCollection storeInfos) {
        // Turns stored rows into DifferentialControlInfo objects keyed by field. Several stored
        // rows for one field key reuse one object, and later rows overwrite its values.
        List<DifferentialControlInfo> diffInfos = new ArrayList<>();
        Map<String, DifferentialControlInfo> finishedFields = new HashMap<>();
        if (null == storeInfos || storeInfos.isEmpty()) {
            return diffInfos;
        }
        for (DynamicObject storeInfo : storeInfos) {
            String fieldKey = storeInfo.getString(FIELD_KEY);
            // Stored rows whose field is not in the current layout are dropped.
            BillTypeControlInfo fieldInfo = fullInfo.get(fieldKey);
            if (fieldInfo == null) {
                // 跳过已删除的字段
                continue;
            }
            DifferentialControlInfo differentialControlInfo = finishedFields.get(fieldKey);
            if (differentialControlInfo == null) {
                differentialControlInfo = new DifferentialControlInfo();
                diffInfos.add(differentialControlInfo);
                finishedFields.put(fieldKey, differentialControlInfo);
            }
            differentialControlInfo.setFieldKey(fieldKey);
            differentialControlInfo.setFieldId(fieldInfo.getFieldId());
            differentialControlInfo.setEntityFieldKey(fieldInfo.getEntityFieldKey());
            // 用来比较两个对象在逻辑上是否相等
            if (!Objects.equals(storeInfo.getBoolean(FIELD_MUST_INPUT), fieldInfo.isMustInput())) {
                differentialControlInfo.setMustInput(true);
            } else {
                differentialControlInfo.setMustInput(fieldInfo.isMustInput());
            }
            // Each stored visibility flag is compared with the layout. Any difference gives false,
            // and a match keeps the layout value. Example: the layout shows the field in new and
            // vnew is stored false, so the differing new status resolves to invisible.
            for (Map.Entry<String, String> entry : VISIBLE2STATUS.entrySet()) {
                if (!Objects.equals(storeInfo.get(DISPLAY2STORE.get(entry.getKey())), fieldInfo.isVisible(entry.getValue()))) {
                    differentialControlInfo.addVisible(entry.getValue(), false);
                } else {
                    differentialControlInfo.addVisible(entry.getValue(), fieldInfo.isVisible(entry.getValue()));
                }
            }
            // For lock flags a difference in either direction gives true, so a mismatch always
            // ends up locked.
            for (Map.Entry<String, String> entry : LOCK2STATUS.entrySet()) {
                if (!Objects.equals(storeInfo.get(DISPLAY2STORE.get(entry.getKey())), fieldInfo.isLock(entry.getValue()))) {
                    differentialControlInfo.addLock(entry.getValue(), true);
                } else {
                    differentialControlInfo.addLock(entry.getValue(), fieldInfo.isLock(entry.getValue()));
                }
            }
            if (StringUtils.isNotBlank(storeInfo.getString(FIELD_DEFAULT_VALUE))) {
                differentialControlInfo.setDefaultValue(storeInfo.getString(FIELD_DEFAULT_VALUE));
            }
        }
        return diffInfos;
    }


    /**
     * 构建差异化数据
     *
     * @param formId   表单id
     * @param layoutId 当前选中的布局方案
     */
    protected void buildDifferentialControlInfo(String formId, String layoutId) {
        // Both ids are required here, unlike init, which falls back to formId for a blank layout.
        if (StringUtils.isBlank(formId) || StringUtils.isBlank(layoutId)) {
            return;
        }
        Map<String, BillTypeControlInfo> ctrlInfos = FieldApInfoUtils.getFullControlInfos(layoutId, formId);
        DynamicObjectCollection displayEntry = model.getEntryEntity(FIELD_CONTROL_ENTRY_DISPLAY);
        Set<Integer> changeFields = new HashSet<>();
        // A display row counts as changed if it has a default value, if its must-input differs
        // from the layout, or if any visibility or lock column differs. Only changed rows are
        // persisted. Example: if only vedit_d was toggled on row 3, changeFields becomes {3} and
        // one store row is written.
        for (int i = 0; i < displayEntry.size(); i++) {
            DynamicObject row = (DynamicObject) displayEntry.get(i);
            String fieldKey = row.getString(COL_KEY_D);
            String defaultValue = row.getString(COL_DEFAULT_VALUE_D);
            Boolean mustInput = row.getBoolean(COL_MUST_INPUT_D);
            BillTypeControlInfo ctrlInfo = ctrlInfos.get(fieldKey);
            // Rows whose field key is missing from the current layout are never persisted.
            if (ctrlInfo == null) {
                continue;
            }
            // A default value or must-input change already marks the row, so the flag checks are
            // skipped.
            if (StringUtils.isNotBlank(defaultValue) || !Objects.equals(mustInput, ctrlInfo.isMustInput())) {
                changeFields.add(i);
                continue;
            }
            for (Map.Entry<String, String> entry : VISIBLE2STATUS.entrySet()) {
                if (!Objects.equals(row.get(entry.getKey()), ctrlInfo.isVisible(entry.getValue()))) {
                    changeFields.add(i);
                    break;
                }
            }
            for (Map.Entry<String, String> entry : LOCK2STATUS.entrySet()) {
                if (!Objects.equals(row.get(entry.getKey()), ctrlInfo.isLock(entry.getValue()))) {
                    changeFields.add(i);
                    break;
                }
            }
        }

        /*
         * 先删除原有的内置控制信息，后重建，避免一直追加
         * */
        model.deleteEntryData(FIELD_CONTROL_ENTRY);
        if (changeFields.isEmpty()) {
            return;
        }
        // 重建内置分录
        model.batchCreateNewEntryRow(FIELD_CONTROL_ENTRY, changeFields.size());
        int i = 0;
        for (Integer changeFieldIdx : changeFields) {
            DynamicObject displayRowObj = (DynamicObject) displayEntry.get(changeFieldIdx);
            for (Map.Entry<String, String> entry : DISPLAY2STORE.entrySet()) {
                model.setValue(entry.getValue(), displayRowObj.get(entry.getKey()), i);
            }
            i++;
        }
    }

    /**
     * 显示默认值编辑器
     */
    protected void showDefaultValueEditForm(String formId, CloseCallBack callback) {
        // Opens the modal default-value editor for the current display row. The result comes back
        // through callback, which is expected to hand it to postBackDefaultValue.
        if (StringUtils.isBlank(formId)) {
            return;
        }
        int currentRow = model.getEntryCurrentRowIndex(FIELD_CONTROL_ENTRY_DISPLAY);
        String fieldType = (String) model.getValue(COL_DEFAULT_FUNC_PARAM_D, currentRow); // fieldType是后台字段类型
        // The field type is stored in the defaultfuncparam column during init. Blank, simple and
        // unsupported types open no editor.
        if (StringUtils.isBlank(fieldType) || SIMPLE_FIELDS.contains(fieldType) || UNSUPPORTED_FIELDS.contains(fieldType)) {
            return;
        }
        String fieldKey = (String) model.getValue(COL_KEY_D, currentRow);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_defaultvalueedit");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The editor gets its context through this map: the form id, the field type and the field
        // key.
        Map<String, Object> mockContext = new HashMap<>();
        mockContext.put("FormId", formId);
        mockContext.put("_Type_", fieldType);
        mockContext.put("Key", fieldKey);

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
        IDataEntityProperty prop = mainEntityType.findProperty(fieldKey);
        // MulBasedataProp is tested first and passes its base entity id as is. A BasedataProp has
        // its id looked up through MetadataDao.getIdByNumber in the entity category.
        if (prop instanceof MulBasedataProp) {
            mockContext.put("BaseEntityId", ((MulBasedataProp) prop).getBaseEntityId());
        } else if (prop instanceof BasedataProp) {
            String id = MetadataDao.getIdByNumber(((BasedataProp) prop).getBaseEntityId(), MetaCategory.Entity);
            mockContext.put("BaseEntityId", id);
        }

        // This is a separate check rather than an else branch, so an assistant property gets
        // AsstTypeId in addition to any base entity id.
        if (prop instanceof AssistantProp) {
            mockContext.put("AsstTypeId", ((AssistantProp) prop).getAsstTypeId());
        }
        // The context is sent as a single-element list. formLayoutScheme marks the editor as
        // opened from this layout scheme.
        parameter.setCustomParam("context", Collections.singletonList(mockContext));
        parameter.setCustomParam("formLayoutScheme", "true");
        parameter.setCloseCallBack(callback);
        view.showForm(parameter);

    }

    /**
     * 将默认值回传
     *
     * @param value 默认值
     */
    protected void postBackDefaultValue(Object value) {
        // Writes to whatever row is current when the editor returns, so this relies on the current
        // row not changing while the modal editor is open.
        int currentRow = model.getEntryCurrentRowIndex(FIELD_CONTROL_ENTRY_DISPLAY);
        model.setValue(COL_DEFAULT_VALUE_D, value, currentRow);
    }

    /**
     * Handles the grid's check-all on a column. Every row is set to the checked state except rows
     * whose cell lockDisplayFields disabled for that column. Values are set directly on the row
     * objects inside beginInit and endInit. Only rows whose value actually changed are refreshed,
     * and the header checkbox is then synced on the client.
     */
    protected void entryGridColAllChecked(EntryGridColAllCheckedEvent e, Map<String, BillTypeControlInfo> ctrlInfos){
        DynamicObjectCollection entryEntity = model.getEntryEntity(FIELD_CONTROL_ENTRY_DISPLAY);
        if(entryEntity == null || entryEntity.isEmpty()){
            return;
        }
        Set<Integer> rows = getLockLimitEditRows(ctrlInfos,e.getColKey());
        Set<Integer> updateRows = new HashSet<>(10);
        int i = 0;
        model.beginInit();
        for(DynamicObject dynamicObject : entryEntity){
            // rows is null when no row is locked for this column. The counter must still advance
            // on skipped rows to stay aligned with display row numbers.
            if(rows != null && rows.contains(i)){
                //跳过灰化单元格
                i++;
                continue;
            }
            boolean oldValue = dynamicObject.getBoolean(e.getColKey());
            if(oldValue != e.isChecked()){
                dynamicObject.set(e.getColKey(),e.isChecked());
                updateRows.add(i);
            }
            i++;
        }
        model.endInit();
        for(Integer row : updateRows){
            view.updateView(e.getColKey(),row.intValue());
        }
        setGridColAllValue(FIELD_CONTROL_ENTRY_DISPLAY,e.getColKey(),e.isChecked());
    }

    /**
     * Calls the client-side grid method with the column key as "c" and the checked flag as "v" to
     * set the header checkbox state.
     */
    private void setGridColAllValue(String entrygrid,String colKey,boolean checked){
        IClientViewProxy clientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        Map<String, Object> ret = new HashMap<>(2);
        ret.put("c",colKey);
        ret.put("v",checked);
        clientViewProxy.invokeControlMethod(entrygrid,"setGridColAllValue", ret);
    }

    /**
     * Rebuilds, for the given column only, the set of rows lockDisplayFields disabled, using the
     * same rules and map order. Returns null if no row qualifies. Null control infos are skipped
     * without using up a row number.
     */
    private Set<Integer> getLockLimitEditRows(Map<String, BillTypeControlInfo> ctlInfos,String key){
        int i = 0;
        Map<String,Set<Integer>> lockLimitEditRowMap = new HashMap<>(10);
        for (Map.Entry<String, BillTypeControlInfo> entry : ctlInfos.entrySet()) {
            BillTypeControlInfo ctlInfo = entry.getValue();
            if(ctlInfo == null){
                continue;
            }
            final int rowIndex = i++;
            if (ctlInfo.isMustInput() || UNSUPPORTED_MUST_INPUT_FIELDS.contains(ctlInfo.getFieldType()) ) {
                if(COL_MUST_INPUT_D.equals(key)){
                    getLockLimitEditCell(lockLimitEditRowMap,COL_MUST_INPUT_D,rowIndex);
                }
            }
            VISIBLE2STATUS.forEach((statusKey, status) -> {
                if (!ctlInfo.isVisible(status)  ) {
                    if(statusKey.equals(key)){
                        getLockLimitEditCell(lockLimitEditRowMap,statusKey,rowIndex);
                    }
                }
            });
            LOCK2STATUS.forEach((statusKey, status) -> {
                if (ctlInfo.isLock(status) ) {
                    if(statusKey.equals(key)){
                        getLockLimitEditCell(lockLimitEditRowMap,statusKey,rowIndex);
                    }
                }
            });
        }
        return lockLimitEditRowMap.get(key);
    }

    /**
     * Adds the row to the set for key, creating the set the first time the key is seen.
     */
    private void getLockLimitEditCell(Map<String,Set<Integer>> lockLimitEditRowMap,String key,int rowIndex){
        Set<Integer> rows = lockLimitEditRowMap.get(key);
        if(rows == null){
            rows = new HashSet<>(10);
            lockLimitEditRowMap.put(key,rows);
        }
        rows.add(rowIndex);
    }

}
