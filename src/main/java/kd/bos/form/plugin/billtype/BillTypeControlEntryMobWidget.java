/*
 * The mobile twin of the bill type's field-control grid. It runs the steps of
 * layoutscheme.scheme.LayoutSchemeControlEntryWidget, with its rules, on the mobile entries: a
 * display entry (mob_fieldcontrolentry_d) with one row per field of the chosen mobile layout
 * (mob_layoutsolution) and a store entry (mob_fieldcontrolentry) keeping only the rows that
 * differ from the layout. Every column is the PC column's key with the prefix "mob_". That widget
 * cannot act on these entries itself: its entry and column keys are fixed, it reads saved rows of
 * bos_newpageconfig by the PC column names, and it points the cell editors at the PC entry.
 * Row numbers follow the iteration order of the layout's control-info map, as in the PC grid.
 * The host makes the plug-in, and so this widget, afresh for each request: the entity and the
 * mobile layout are read from the model each time, as the PC grid reads them.
 */
package kd.bos.form.plugin.billtype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillTypeControlInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.FieldApInfoUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;

public class BillTypeControlEntryMobWidget {
    private static final String PREFIX = "mob_";
    private static final String ENTRY_DISPLAY = "mob_fieldcontrolentry_d";
    private static final String ENTRY_STORE = "mob_fieldcontrolentry";
    private static final String KEY_LAYOUT = "mob_layoutsolution";
    private static final String KEY_FORM = "billformid";
    private static final String PC_ENTRY_DISPLAY = "fieldcontrolentry_d";
    private static final String COL_KEY = "fieldkey_d";
    private static final String COL_DEFAULT_VALUE = "defaultvalue_d";
    private static final String COL_MUST_INPUT = "mustinput_d";
    private static final String COL_FIELD_TYPE = "defaultfuncparam_d";
    /** Field types whose default value is typed in the grid: no editor opens for them. */
    private static final List<String> SIMPLE_FIELDS = Arrays.asList("TextField", "BillNoField", "LargeTextField",
        "MuliLangTextField", "TextAreaField", "IconField", "PictureField", "CheckBoxField", "DecimalField", "AmountField",
        "QtyField", "IntegerField", "PriceField", "AttachmentCountField", "PrintCountFIeld", "BigIntField");
    /** Field types that take no default value. */
    private static final List<String> UNSUPPORTED_FIELDS = Arrays.asList("BasedataPropField", "UserAvatarField",
        "BillTypeField", "CreateDateField", "CreaterField", "ModifierField", "ModifyDateField", "ItemClassField",
        "ItemClassTypeField", "ParentBasedataField", "FlexField", "FormulaField", "FilterField", "PeriodField", "OrgField",
        "MulBasedataField", "TimeField", "TimeRangeField");
    /** Field types whose must-input can't be ticked. */
    private static final List<String> UNSUPPORTED_MUST_INPUT_FIELDS = Arrays.asList("BasedataPropField", "FlexField",
        "BillTypeField");

    private static final Map<String, String> VISIBLE2STATUS = new LinkedHashMap<>();
    private static final Map<String, String> LOCK2STATUS = new LinkedHashMap<>();
    private static final Map<String, String> DISPLAY2STORE = new LinkedHashMap<>();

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
        DISPLAY2STORE.put(COL_KEY, "fieldkey");
        DISPLAY2STORE.put("entityfieldkey_d", "entityfieldkey");
        for (String col : VISIBLE2STATUS.keySet()) {
            DISPLAY2STORE.put(col, col.substring(0, col.length() - 2));
        }
        for (String col : LOCK2STATUS.keySet()) {
            DISPLAY2STORE.put(col, col.substring(0, col.length() - 2));
        }
        DISPLAY2STORE.put(COL_MUST_INPUT, "mustinput");
        DISPLAY2STORE.put(COL_DEFAULT_VALUE, "defaultvalue");
    }

    private final IFormView view;
    private final IDataModel model;

    public BillTypeControlEntryMobWidget(IFormView view, IDataModel model) {
        this.view = view;
        this.model = model;
    }

    private static String mob(String key) {
        return PREFIX + key;
    }

    /** The chosen entity's number, or null while none is chosen. */
    private String formId() {
        DynamicObject bill = (DynamicObject)model.getValue(KEY_FORM);
        return bill == null ? null : bill.getString(((RefEntityType)bill.getDataEntityType()).getNumberProperty());
    }

    /** The mobile layout of the list whose id is the value, or null. */
    private static Map<String, Object> findLayout(List<Map<String, Object>> layouts, Object value) {
        return layouts.stream().filter(layout -> layout.get("id").equals(value)).findFirst().orElse(null);
    }

    /** The control infos of the chosen mobile layout of the chosen entity; empty while either is missing. */
    private Map<String, BillTypeControlInfo> ctrlInfos() {
        String formId = formId();
        Map<String, Object> layout = StringUtils.isBlank(formId) ? null
            : findLayout(BillTypeServiceHelper.getBillLayoutByFormId(formId, false), model.getValue(KEY_LAYOUT));
        return layout == null ? Collections.emptyMap() : FieldApInfoUtils.getFullControlInfos((String)layout.get("number"), formId);
    }

    /**
     * Fills the mobile layout combo with the form's mobile layouts and picks the first when none of
     * them is chosen (none, or one of the entity chosen before); returns the chosen layout's number,
     * or null when the form has no mobile layout.
     */
    public String bindLayout(String formId) {
        List<Map<String, Object>> layouts = BillTypeServiceHelper.getBillLayoutByFormId(formId, false);
        List<ComboItem> items = new ArrayList<>(layouts.size());
        for (Map<String, Object> layout : layouts) {
            items.add(new ComboItem(new LocaleString(((ILocaleString)layout.get("name")).getLocaleValue()), layout.get("id")));
        }
        ComboEdit edit = view.getControl(KEY_LAYOUT);
        edit.setComboItems(items);
        if (layouts.isEmpty()) {
            return null;
        }
        Map<String, Object> layout = findLayout(layouts, model.getValue(KEY_LAYOUT));
        if (layout == null) {
            layout = layouts.get(0);
            model.setValue(KEY_LAYOUT, layout.get("id"));
        }
        return (String)layout.get("number");
    }

    /**
     * Rebuilds the display rows from the layout's control infos, laying over the differences the
     * store entry holds, then disables the cells the layout forbids.
     * As in the layout scheme's grid a stored difference can only tighten the layout: a differing
     * visible flag gives hidden, a differing lock or must-input flag gives locked or required.
     */
    public void init(String formId, String layoutId, boolean fromDb) {
        model.deleteEntryData(ENTRY_DISPLAY);
        Map<String, BillTypeControlInfo> ctrlInfos = StringUtils.isBlank(formId) || StringUtils.isBlank(layoutId) ? Collections.emptyMap()
            : FieldApInfoUtils.getFullControlInfos(layoutId, formId);
        if (ctrlInfos.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> stored = new HashMap<>();
        for (DynamicObject row : model.getEntryEntity(ENTRY_STORE)) {
            stored.put(row.getString(mob("fieldkey")), row);
        }
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_DISPLAY, ctrlInfos.size());
        int row = 0;
        for (BillTypeControlInfo info : ctrlInfos.values()) {
            model.setValue(mob("entityfieldkey_d"), info.getEntityFieldKey(), row);
            model.setValue(mob(COL_KEY), info.getFieldKey(), row);
            model.setValue(mob("fieldname_d"), info.getFieldName(), row);
            model.setValue(mob(COL_FIELD_TYPE), info.getFieldType(), row);
            DynamicObject diff = stored.get(info.getFieldKey());
            boolean mustInput = info.isMustInput();
            if (diff != null && diff.getBoolean(mob("mustinput")) != mustInput) {
                mustInput = true;
            }
            model.setValue(mob(COL_MUST_INPUT), mustInput, row);
            for (Map.Entry<String, String> entry : LOCK2STATUS.entrySet()) {
                boolean lock = info.isLock(entry.getValue());
                boolean differs = diff != null && diff.getBoolean(mob(DISPLAY2STORE.get(entry.getKey()))) != lock;
                model.setValue(mob(entry.getKey()), differs || lock, row);
            }
            for (Map.Entry<String, String> entry : VISIBLE2STATUS.entrySet()) {
                boolean visible = info.isVisible(entry.getValue());
                boolean differs = diff != null && diff.getBoolean(mob(DISPLAY2STORE.get(entry.getKey()))) != visible;
                model.setValue(mob(entry.getKey()), !differs && visible, row);
            }
            if (diff != null && StringUtils.isNotBlank(diff.getString(mob("defaultvalue")))) {
                model.setValue(mob(COL_DEFAULT_VALUE), diff.getString(mob("defaultvalue")), row);
            }
            row++;
        }
        model.endInit();
        lockDisplayFields(ctrlInfos);
        view.updateView(ENTRY_DISPLAY);
    }

    /**
     * Disables the cells of the current layout's rows that the layout forbids changing: the field
     * key and name, the default value of a type that takes none, and the cells getLockLimitEditRows
     * gives.
     */
    public void lockDisplayFields() {
        lockDisplayFields(ctrlInfos());
    }

    private void lockDisplayFields(Map<String, BillTypeControlInfo> ctrlInfos) {
        int row = 0;
        for (BillTypeControlInfo info : ctrlInfos.values()) {
            lockCell(COL_KEY, row);
            lockCell("fieldname_d", row);
            if (UNSUPPORTED_FIELDS.contains(info.getFieldType())) {
                lockCell(COL_DEFAULT_VALUE, row);
            }
            row++;
        }
        List<String> cols = new ArrayList<>(VISIBLE2STATUS.keySet());
        cols.addAll(LOCK2STATUS.keySet());
        cols.add(COL_MUST_INPUT);
        for (String col : cols) {
            Set<Integer> rows = getLockLimitEditRows(ctrlInfos, col);
            if (rows != null) {
                rows.forEach(r -> lockCell(col, r));
            }
        }
    }

    private void lockCell(String col, int row) {
        FieldEdit cell = view.getControl(mob(col));
        cell.setEntryKey(ENTRY_DISPLAY);
        cell.setEnable("", false, row);
    }

    /**
     * The rows whose cell in the column (mobile or PC key) the layout forbids changing, or null when
     * there are none: must-input already required or not allowed for the type, a status the layout
     * hides or locks.
     */
    public Set<Integer> getLockLimitEditRows(String colKey) {
        return getLockLimitEditRows(ctrlInfos(), colKey);
    }

    private static Set<Integer> getLockLimitEditRows(Map<String, BillTypeControlInfo> ctrlInfos, String colKey) {
        String col = colKey.startsWith(PREFIX) ? colKey.substring(PREFIX.length()) : colKey;
        Set<Integer> rows = new HashSet<>();
        int row = 0;
        for (BillTypeControlInfo info : ctrlInfos.values()) {
            boolean locked;
            if (COL_MUST_INPUT.equals(col)) {
                locked = info.isMustInput() || UNSUPPORTED_MUST_INPUT_FIELDS.contains(info.getFieldType());
            } else if (LOCK2STATUS.containsKey(col)) {
                locked = info.isLock(LOCK2STATUS.get(col));
            } else {
                locked = VISIBLE2STATUS.containsKey(col) && !info.isVisible(VISIBLE2STATUS.get(col));
            }
            if (locked) {
                rows.add(row);
            }
            row++;
        }
        return rows.isEmpty() ? null : rows;
    }

    /** Rewrites the store entry with the display rows that differ from the layout. */
    public void buildDifferentialControlInfo() {
        Map<String, BillTypeControlInfo> ctrlInfos = ctrlInfos();
        model.deleteEntryData(ENTRY_STORE);
        DynamicObjectCollection display = model.getEntryEntity(ENTRY_DISPLAY);
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject row : display) {
            BillTypeControlInfo info = ctrlInfos.get(row.getString(mob(COL_KEY)));
            if (info != null && isChanged(row, info)) {
                changed.add(row);
            }
        }
        if (changed.isEmpty()) {
            return;
        }
        model.batchCreateNewEntryRow(ENTRY_STORE, changed.size());
        for (int i = 0; i < changed.size(); i++) {
            for (Map.Entry<String, String> entry : DISPLAY2STORE.entrySet()) {
                model.setValue(mob(entry.getValue()), changed.get(i).get(mob(entry.getKey())), i);
            }
        }
    }

    private static boolean isChanged(DynamicObject row, BillTypeControlInfo info) {
        if (StringUtils.isNotBlank(row.getString(mob(COL_DEFAULT_VALUE)))
            || !Objects.equals(row.getBoolean(mob(COL_MUST_INPUT)), info.isMustInput())) {
            return true;
        }
        for (Map.Entry<String, String> entry : VISIBLE2STATUS.entrySet()) {
            if (row.getBoolean(mob(entry.getKey())) != info.isVisible(entry.getValue())) {
                return true;
            }
        }
        for (Map.Entry<String, String> entry : LOCK2STATUS.entrySet()) {
            if (row.getBoolean(mob(entry.getKey())) != info.isLock(entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the default value editor for the current mobile row's field, unless its type is typed in
     * or takes no default; a blank form id means the chosen entity.
     */
    public void showDefaultValueEditForm(String formId, CloseCallBack callback) {
        String form = StringUtils.isBlank(formId) ? formId() : formId;
        int row = model.getEntryCurrentRowIndex(ENTRY_DISPLAY);
        if (StringUtils.isBlank(form) || row < 0) {
            return;
        }
        String fieldType = (String)model.getValue(mob(COL_FIELD_TYPE), row);
        if (StringUtils.isBlank(fieldType) || SIMPLE_FIELDS.contains(fieldType) || UNSUPPORTED_FIELDS.contains(fieldType)) {
            return;
        }
        String fieldKey = (String)model.getValue(mob(COL_KEY), row);
        Map<String, Object> context = new HashMap<>();
        context.put("FormId", form);
        context.put("_Type_", fieldType);
        context.put("Key", fieldKey);
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(form).findProperty(fieldKey);
        if (prop instanceof MulBasedataProp) {
            context.put("BaseEntityId", ((MulBasedataProp)prop).getBaseEntityId());
        } else if (prop instanceof BasedataProp) {
            context.put("BaseEntityId", MetadataDao.getIdByNumber(((BasedataProp)prop).getBaseEntityId(), MetaCategory.Entity));
        }
        if (prop instanceof AssistantProp) {
            context.put("AsstTypeId", ((AssistantProp)prop).getAsstTypeId());
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_defaultvalueedit");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("context", Collections.singletonList(context));
        parameter.setCloseCallBack(callback);
        view.showForm(parameter);
    }

    /** Writes the chosen default value to the current mobile row. */
    public void postBackDefaultValue(Object value) {
        model.setValue(mob(COL_DEFAULT_VALUE), value, model.getEntryCurrentRowIndex(ENTRY_DISPLAY));
    }

    /**
     * Copies the PC grid's settings onto the mobile rows of the same field key, leaving the cells
     * the mobile layout forbids changing as they are.
     */
    public void syncPCSetting() {
        Map<String, DynamicObject> pcRows = new HashMap<>();
        for (DynamicObject row : model.getEntryEntity(PC_ENTRY_DISPLAY)) {
            pcRows.put(row.getString(COL_KEY), row);
        }
        List<String> cols = new ArrayList<>(VISIBLE2STATUS.keySet());
        cols.addAll(LOCK2STATUS.keySet());
        cols.add(COL_MUST_INPUT);
        cols.add(COL_DEFAULT_VALUE);
        int count = model.getEntryRowCount(ENTRY_DISPLAY);
        Map<String, BillTypeControlInfo> ctrlInfos = ctrlInfos();
        for (String col : cols) {
            Set<Integer> locked = COL_DEFAULT_VALUE.equals(col) ? null : getLockLimitEditRows(ctrlInfos, col);
            for (int row = 0; row < count; row++) {
                DynamicObject pcRow = pcRows.get((String)model.getValue(mob(COL_KEY), row));
                boolean noDefault = COL_DEFAULT_VALUE.equals(col)
                    && UNSUPPORTED_FIELDS.contains(model.getValue(mob(COL_FIELD_TYPE), row));
                if (pcRow != null && !noDefault && (locked == null || !locked.contains(row))) {
                    model.setValue(mob(col), pcRow.get(col), row);
                }
            }
        }
        view.updateView(ENTRY_DISPLAY);
    }
}
