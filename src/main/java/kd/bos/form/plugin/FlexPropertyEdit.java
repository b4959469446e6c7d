/*
 * Edits the definition of a flex property held in the form model. On load it unpacks the saved
 * display style and manual data type JSON into separate editor fields. As the value type, value
 * source or assistant type changes, it keeps the options of the display-property combo and the
 * custom display combo in step. It opens a modal dialog to edit the filter condition and stores
 * what comes back. Before save or submit it packs the editor fields back into the stored strings
 * and validates them. After a successful save, submit or audit it clears the flex metadata caches.
 */
package kd.bos.form.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.flex.FlexFormMetaUtils;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Keeps all of its state in the form model and view; beyond constant keys the plugin has no
 * fields, so every handler rereads the model values it needs.
 */
public class FlexPropertyEdit extends AbstractBasePlugIn {

    /**
     * The code treats value type "1" as a base data source, whose entity must define number and
     * name fields, "2" as assistant data, and "3" as a manually typed value whose data type is
     * saved as JSON in manuallydatatype.
     */
    public static final String Key_ValueType = "valuetype";
    public static final String Key_AsstantType = "asstanttype";
    public static final String Key_ValueSource = "valuesource";
    private static final String BOS_FORM_BUSINESS = "bos-form-business";
    private static final String DISPROPS = "disprops";
    private static final String MANUALLYVALTYPE = "manuallyvaltype";
    private static final String PRECISION = "precision";
    private static final String SCALE = "scale";
    private static final String FILTERCONDITION = "filtercondition";
    private static final String FILTERDESC = "filterdesc";
    private static final String FILTERCONDITION_TAG = "filtercondition_tag";
    private static final String ORGFUNC = "orgfunc";
    private static final String DISPLAY = "display";
    private static final String KEY_DISPLAY_PROPERTY = "displayproperty";
    private static final String BOS_FORMMETA = "bos_formmeta";
    private static final String INHERIT_PATH = "inheritpath";

    /**
     * Template id looked up among the comma-separated entries of a form's inheritpath by
     * isBaseTreeTpl.
     */
    private static final String BASE_TREE_TPL = "b0d31cea000001ac";

    /**
     * Field that holds the key of a top-level text field of the source entity, picked as a custom
     * display property; its options are rebuilt by initCusDisplayProperty.
     */
    private static final String CUS_DISPLAY = "cusdisplayproperty";

    private static final String KEY_ASSISTANTTYPE = "assistanttype";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterLoadData(EventObject e) {
        // disprops is a single serialized display style, and DisplayStyle splits it into the two
        // combos edited on screen; beforeDoOperation joins them back together.
        Object disprops = this.getModel().getValue(DISPROPS);
        if (StringUtils.isNotBlank(disprops)) {
            FlexProperty.DisplayStyle displayStyle = new FlexProperty().new DisplayStyle((String) disprops);
            this.getModel().setValue(KEY_DISPLAY_PROPERTY, displayStyle.getDisplayProperty().getValue());
            this.getModel().setValue(CUS_DISPLAY, displayStyle.getCusDisplayProperty());
        }

        /* 读出已保存的手工数据类型 */
        Object manuallydatatype = this.getModel().getValue("manuallydatatype");
        Object val;
        if (manuallydatatype != null && StringUtils.isNotBlank(manuallydatatype)) {
            // The JSON uses the keys type, length, precision, scale, max and min, which are the
            // keys setDataType writes. For example {"type":"decimal","precision":10,"scale":2}
            // sets manuallyvaltype to 2, precision to 10 and scale to 2, and leaves maxvalue and
            // minvalue as they were.
            Map<String, Object> datatypeVal = (Map) SerializationUtils.fromJsonString((String) manuallydatatype,
                HashMap.class);
            String type = (String) datatypeVal.get("type");
            if ("varchar".equals(type)) {
                this.getModel().setValue(MANUALLYVALTYPE, Integer.valueOf(1));
                val = datatypeVal.get("length");
                if (val != null) {
                    this.getModel().setValue("datamaxlen", val);
                }
            }
            else if ("decimal".equals(type)) {
                this.getModel().setValue(MANUALLYVALTYPE, Integer.valueOf(2));
                val = datatypeVal.get("precision");
                if (val != null) {
                    this.getModel().setValue(PRECISION, val);
                }

                val = datatypeVal.get("scale");
                if (val != null) {
                    this.getModel().setValue(SCALE, val);
                }

                val = datatypeVal.get("max");
                if (val != null) {
                    this.getModel().setValue("maxvalue", val);
                }

                val = datatypeVal.get("min");
                if (val != null) {
                    this.getModel().setValue("minvalue", val);
                }
            }
        }

        // Clears the dirty flag after all the restoring setValue calls, so that opening a record
        // does not count as an unsaved edit; moving it above them would leave the form marked as
        // changed.
        this.getModel().setDataChanged(false);
        String valueType = (String) this.getModel().getValue(Key_ValueType);
        Object valueSource = this.getModel().getValue(Key_ValueSource);
        //如果选择了辅助资料或值来源继承自树形模板，显示候选项
        if ("2".equals(valueType) || isBaseTreeTpl(valueSource)) {
            // Both checks can pass for a base data source that is an org entity and also inherits
            // the tree template; the org list is a superset, so the result is the same.
            addDisplayPropertyCombo(Arrays.asList("4", "5", "6"));
        }
        //如果选择了基础资料 && valueSource是机构相关模板，添加机构编码候选项
        if ("1".equals(valueType) && isOrgType(valueSource)) {
            addDisplayPropertyCombo(Arrays.asList("4", "5", "6", "7"));
        }

        // Passes true only here, so a saved custom field that no longer exists in the source
        // entity raises a notice on load; the later calls clear such a value silently.
        initCusDisplayProperty(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        // filterdesc is the clickable field shown to the user, so it is refilled from the stored
        // condition text on every bind.
        String filterdesc = (String) this.getModel().getValue(FILTERCONDITION);
        this.getModel().setValue(FILTERDESC, filterdesc);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on filterdesc reach click(), which opens the condition dialog.
        addClickListeners(new String[]{FILTERDESC});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case FILTERDESC:
                DynamicObject valueObj = (DynamicObject) this.getModel().getValue(Key_ValueSource);
                // With no value source selected, the click does nothing, because the condition
                // dialog needs the source's number as baseformid.
                if (valueObj != null) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("bos_flex_propcondition");
                    // Passes the stored structured filter, so the dialog reopens showing the
                    // current condition.
                    showParameter.setCustomParam("filterjson", this.getModel().getValue("filtercondition_tag"));
                    showParameter.setCustomParam("baseformid", valueObj.getString("number"));
                    // The action id FILTERDESC is what closedCallBack matches to recognise this
                    // dialog's result.
                    showParameter.setCloseCallBack(new CloseCallBack(this, FILTERDESC));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(showParameter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (FILTERDESC.equals(evt.getActionId())) {
            Map<String, String> returnVal = (Map) evt.getReturnData();
            // The return data is read as a map with "display" and "value". The display text goes
            // to both filterdesc and filtercondition, and the structured value goes to
            // filtercondition_tag. Null data or a missing display leaves all three fields
            // unchanged.
            if (returnVal != null && returnVal.get(DISPLAY) != null) {
                this.getModel().setValue(FILTERDESC, returnVal.get(DISPLAY));
                this.getModel().setValue(FILTERCONDITION, returnVal.get(DISPLAY));
                this.getModel().setValue(FILTERCONDITION_TAG, returnVal.get("value"));
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs for every operation. The normalisation of the value source and of disprops below
        // happens even when the operation is not save or submit.
        String valueType = (String) this.getModel().getValue(Key_ValueType);
        if ("2".equals(valueType)) {
            // For assistant data the value source is forced to this fixed entity number, whatever
            // the user had selected.
            getModel().setValue("valuesource", "bos_assistantdata_detail");
        }
        if ("1".equals(valueType) && this.getModel().getValue(Key_ValueSource) != null) {
            // Casts the source entity to BasedataEntityType, so a type "1" source is expected to
            // be base data. A missing number or name property cancels the operation, and the
            // notice names the entity.
            String entityTypeName = ((DynamicObject) this.getModel().getValue(Key_ValueSource)).getString("number");
            MainEntityType metadata = EntityMetadataCache.getDataEntityType(entityTypeName);
            BasedataEntityType basedataEntityType = (BasedataEntityType) metadata;
            if (StringUtils.isBlank(basedataEntityType.getNumberProperty())) {
                this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("%s未定义编码字段，不能作为值来源。", "FlexPropertyEdit_7",
                        BOS_FORM_BUSINESS), entityTypeName));
                args.setCancel(true);
                return;
            }

            if (StringUtils.isBlank(basedataEntityType.getNameProperty())) {
                this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("%s未定义名称字段，不能作为值来源。", "FlexPropertyEdit_8",
                        BOS_FORM_BUSINESS), entityTypeName));
                args.setCancel(true);
                return;
            }
        }
        // 值来源为基础资料或辅助资料时，保存展示属性到字段
        if ("1".equals(valueType) || "2".equals(valueType)) {
            String disStr = (String) this.getModel().getValue(DISPROPS);
            // Starts from the stored style so that parts other than the two display properties
            // survive. The display property falls back to Name when empty, and the custom property
            // is overwritten only when it is non-null.
            FlexProperty.DisplayStyle displayStyle = new FlexProperty().new DisplayStyle(disStr);
            Object dispValObj = this.getModel().getValue(KEY_DISPLAY_PROPERTY);
            if (dispValObj != null) {
                // 展示属性
                displayStyle.setDisplayProperty(FlexProperty.DisplayProperty.forValue((String) dispValObj));
            }
            else {
                displayStyle.setDisplayProperty(FlexProperty.DisplayProperty.Name);
            }

            Object cusDispValue = this.getModel().getValue(CUS_DISPLAY);
            if (cusDispValue != null) {
                displayStyle.setCusDisplayProperty(cusDispValue.toString());
            }
            this.getModel().setValue(DISPROPS, displayStyle.toString());
        }

        AbstractOperate operate = ((AbstractOperate) args.getSource());
        // The data type is validated and serialized only for save and submit; a failed check
        // cancels the operation, and its notice has already been shown.
        if (StringUtils.equals("save", operate.getOperateKey())
            || StringUtils.equals("submit", operate.getOperateKey())) {
            Boolean setFlg = setDataType();
            if (!setFlg) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (e.getProperty().getName().equals(FILTERDESC)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            // Blanking the description also clears the condition text and its structured tag, so a
            // condition the user has erased is not saved.
            if (StringUtils.isBlank(newValue)) {
                this.getModel().setValue(FILTERCONDITION, "");
                this.getModel().setValue(FILTERCONDITION_TAG, "");
            }
        }
        else if (e.getProperty().getName().equals(Key_ValueSource)) {
            // When the picked entity's master id has type 2 and that property is master base data,
            // the value source is replaced by the master entity's name. beginInit and endInit stop
            // this inner setValue from firing propertyChanged again.
            if (e.getChangeSet()[0].getNewValue() != null) {
                String number = ((DynamicObject) e.getChangeSet()[0].getNewValue()).getString("number");
                MainEntityType type = EntityMetadataCache.getDataEntityType(number);
                if (type instanceof BasedataEntityType) {
                    String propName = ((BasedataEntityType) type).getMasteridPropName();
                    if (type.getProperties().containsKey(propName)) {
                        int masterIdType = ((BasedataEntityType) type).getMasteridType();
                        if (masterIdType == 2) {
                            DynamicProperty prop = type.getProperty(propName);
                            if (prop instanceof MasterBasedataProp) {
                                IDataEntityType propType = ((MasterBasedataProp) prop).getComplexType();
                                if (propType instanceof BasedataEntityType) {
                                    BasedataEntityType basedataEntityType = ((BasedataEntityType) propType);
                                    getModel().beginInit();
                                    getModel().setValue(Key_ValueSource, basedataEntityType.getName());
                                    getModel().endInit();
                                }
                            }
                        }
                    }
                }

            }
            // Any change of source clears the filter and the org function, because both refer to
            // the previous source.
            this.getModel().setValue(FILTERDESC, "");
            this.getModel().setValue(FILTERCONDITION, "");
            this.getModel().setValue(FILTERCONDITION_TAG, "");
            this.getModel().setValue(ORGFUNC, "");

            //如果选择了基础资料 && valuesource是机构相关模板，添加机构编码候选项
            Object newValue = e.getChangeSet()[0].getNewValue();
            // The org check comes first, so option "7" is offered only for org sources; a
            // tree-template source gets 4 to 6.
            if (isOrgType(newValue)) {
                addDisplayPropertyCombo(Arrays.asList("4", "5", "6", "7"));
            }
            //值来源继承自树形模板时，添加候选项
            else if (isBaseTreeTpl(newValue)) {
                addDisplayPropertyCombo(Arrays.asList("4", "5", "6"));
            }
            else {
                //valuetype=辅助资料时，由assistanttype字段控制，不在这里限制
                if(!"2".equals(getModel().getValue(Key_ValueType))) {
                    delDisplayPropertyCombo(Arrays.asList("4", "5", "6", "7"));
                }
            }
            // Every source change resets the display property to "2" and rebuilds the custom list
            // without a deleted-field notice.
            this.getModel().setValue(KEY_DISPLAY_PROPERTY, "2");
            initCusDisplayProperty(false);

        }
        else if (e.getProperty().getName().equals(Key_ValueType)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            // Assistant data shows options 4 to 6 and never 7; every other value type, including a
            // blank one, removes all four.
            if (StringUtils.isNotBlank(newValue) && "2".equals(newValue)) {
                addDisplayPropertyCombo(Arrays.asList("4", "5", "6"));
                delDisplayPropertyCombo(Collections.singletonList("7"));
            }
            else {
                delDisplayPropertyCombo(Arrays.asList("4", "5", "6", "7")); // 不显示机构编码
            }
            this.getModel().setValue(KEY_DISPLAY_PROPERTY, "2");
            initCusDisplayProperty(false);
        }
        //选择辅助资料类型时，按值类型调整展示属性候选项
        else if (e.getProperty().getName().equals(KEY_ASSISTANTTYPE)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Options 4 to 6 are shown only while an assistant type is set and the value type is
            // "2"; clearing the assistant type removes them together with 7.
            if (newValue != null && "2".equals(getModel().getValue(Key_ValueType))) {
                addDisplayPropertyCombo(Arrays.asList("4", "5", "6"));
                delDisplayPropertyCombo(Collections.singletonList("7"));
            }
            else {
                delDisplayPropertyCombo(Arrays.asList("4", "5", "6", "7")); // 不显示机构编码
            }
            this.getModel().setValue(KEY_DISPLAY_PROPERTY, "2");
            initCusDisplayProperty(false);
        }
    }

    /**
     * Initialize Cus Display Property
     * @param showDeletedTip Show Deleted Tip
     */
    private void initCusDisplayProperty(boolean showDeletedTip) {
        ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_DISPLAY_PROPERTY);
        if (comboEdit == null) {
            return;
        }
        ComboEdit cusComboEdit = (ComboEdit) this.getControl(CUS_DISPLAY);
        if (cusComboEdit == null) {
            return;
        }
        // The combo's property items give the full list of built-in display options, independent
        // of what the add/del helpers last put on the control.
        ComboProp property = (ComboProp) comboEdit.getProperty();
        String valueType = (String) this.getModel().getValue(Key_ValueType);
        Object valueSource = this.getModel().getValue(Key_ValueSource);
        List<ValueMapItem> itemList = property.getComboItems();

        // 标记被排除的项
        Set<Object> excludedValueSet = new HashSet<>(3);
        // Options 4 to 6 are excluded unless the value type is "2", the source inherits the tree
        // template, or it is a base data org source. For example, value type "1" with a non-org,
        // non-tree source excludes them, so their captions do not enter itemSet.
        if (!("2".equals(valueType) || isBaseTreeTpl(valueSource) || ("1".equals(valueType) && isOrgType(valueSource)))) {
            excludedValueSet.add("4");
            excludedValueSet.add("5");
            excludedValueSet.add("6");
        }

        // itemSet holds the localized captions of the built-in options still offered; a source
        // field whose caption matches one of them is left out of the custom list.
        Set<String> itemSet = new HashSet<>(itemList.size());
        for (ValueMapItem valueMapItem : itemList) {
            if (!excludedValueSet.contains(valueMapItem.getValue())) {
                itemSet.add(valueMapItem.getName().getLocaleValue());
            }
        }

        Object assistantType = getModel().getValue(KEY_ASSISTANTTYPE);
        EntityMetadata entityMetadata = null;
        // An assistant type takes precedence and reads a fixed entity id. Otherwise the source is
        // looked up by its number, taken from the DynamicObject or from the string that
        // beforeDoOperation or the master-id replacement may have stored.
        if (valueSource != null && assistantType == null) {
            String number;
            if (valueSource instanceof DynamicObject) {
                number = ((DynamicObject) valueSource).getString("number");
            }
            else {
                number = valueSource.toString();
            }

            String id = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
            entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        }
        else if (assistantType != null) {
            entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta("b649c83f00000aac", MetaCategory.Entity);//辅助资料单据
        }

        if (entityMetadata != null) {
            List<ComboItem> data = new ArrayList<>();
            for (EntityItem<?> entityItem : entityMetadata.getItems()) {
                // Only top-level fields qualify, that is fields without a parent id, and of those
                // only plain and multilingual text fields, matched by simple class name.
                if (StringUtils.isNotEmpty(entityItem.getParentId())) {
                    continue;
                }
                String typeName = entityItem.getClass().getSimpleName();
                if ((("MuliLangTextField".equals(typeName) || "TextField".equals(typeName))
                    && !itemSet.contains(entityItem.getName().getLocaleValue()))) {
                    data.add(new ComboItem(entityItem.getName(), entityItem.getKey()));
                }
            }
            cusComboEdit.setComboItems(data);

            Object cusDisplayValue = this.getModel().getValue(CUS_DISPLAY);
            // A saved custom value that is not among the new options is cleared; when
            // showDeletedTip is true a notice naming it is shown first.
            if (StringUtils.isNotBlank(cusDisplayValue)) {
                boolean isFound = false;
                for (ComboItem datum : data) {
                    if (datum.getValue().equals(cusDisplayValue)) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    if (showDeletedTip) {
                        this.getView().showErrorNotification(
                                String.format(ResManager.loadKDString("自定义属性字段%s已被删除，请检查。", "FlexPropertyEdit_10",
                                BOS_FORM_BUSINESS), cusDisplayValue));
                    }
                    clearCusDisplay();
                }
            }
        }
        else if ("1".equals(valueType) || "2".equals(valueType)) {
            clearCusDisplay();
            cusComboEdit.setComboItems(null);
        }

        getView().updateView(CUS_DISPLAY);
    }

    private void clearCusDisplay() {
        getModel().setValue(CUS_DISPLAY, "");
    }

    private boolean isBaseTreeTpl(Object value) {
        // Anything that is not a DynamicObject, such as a string source, gives false. The primary
        // key is matched against the number of bos_formmeta through the cached loader, and the
        // result is true when any comma-separated entry of inheritpath equals BASE_TREE_TPL.
        if (value instanceof DynamicObject) {
            DynamicObject dynamicObject = (DynamicObject) value;
            Object pkValue = dynamicObject.getPkValue();
            if (ObjectUtils.isEmpty(pkValue)) {
                return false;
            }
            DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache(BOS_FORMMETA, INHERIT_PATH,
                new QFilter[]{new QFilter("number", "=", pkValue)});
            if (formMeta == null) { // 元数据拿不到
                return false;
            }
            String inheritPath = formMeta.getString(INHERIT_PATH);
            String[] split = inheritPath.split(",");
            for (String path : split) {
                if (StringUtils.equals(BASE_TREE_TPL, path)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when the primary key is exactly bos_org or bos_adminorg; null, an empty key or a
     * non-DynamicObject value gives false.
     */
    private boolean isOrgType(Object value) {
        if (!(value instanceof DynamicObject)) {
            return false;
        }
        DynamicObject obj = (DynamicObject) value;
        Object pkValue = obj.getPkValue();
        if (ObjectUtils.isEmpty(pkValue)) {
            return false;
        }
        if (!"bos_org".equals(pkValue) && !"bos_adminorg".equals(pkValue)) {
            return false;
        }
        return true;
    }

    /**
     * 添加展示属性字段的显示候选项
     *
     * @param comboValues 需要显示的候选项值
     */
    private void addDisplayPropertyCombo(List<String> comboValues) {
        ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_DISPLAY_PROPERTY);
        if (comboEdit == null) {
            return;
        }
        ComboProp prop = (ComboProp) comboEdit.getProperty();

        List<ValueMapItem> itemList = prop.getComboItems();

        // Rebuilds the control's list from the property's items, not from the control's current
        // list. Listed values are made visible and the others keep their own visibility, so this
        // also brings back values that delDisplayPropertyCombo had removed; after del(4,5,6,7),
        // add(4,5,6) restores 7 as well.
        List<ComboItem> comboItems = new ArrayList<>(itemList.size());
        for (ValueMapItem comboItem : itemList) {
            if (comboValues.contains(comboItem.getValue())) {
                comboItem.setItemVisible(true);
            }
            ComboItem item = new ComboItem(comboItem.getImageKey(), comboItem.getName(), comboItem.getValue(),
                comboItem.isItemVisible());
            comboItems.add(item);
        }
        comboEdit.setComboItems(comboItems);

    }

    /**
     * 删除展示属性字段的显示候选项
     *
     * @param comboValues 需要删除的候选项值
     */
    private void delDisplayPropertyCombo(List<String> comboValues) {
        ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_DISPLAY_PROPERTY);
        if (comboEdit == null) {
            return;
        }
        ComboProp prop = (ComboProp) comboEdit.getProperty();

        List<ValueMapItem> itemList = prop.getComboItems();

        // Also starts from the property's items and drops the listed values entirely instead of
        // hiding them, so of several add/del calls made in a row, the last one decides which
        // values the control has.
        List<ComboItem> comboItems = new ArrayList<>(itemList.size());
        for (ValueMapItem comboItem : itemList) {
            if (comboValues.contains(comboItem.getValue())) {
                continue;
            }
            ComboItem item = new ComboItem(comboItem.getImageKey(), comboItem.getName(), comboItem.getValue(),
                comboItem.isItemVisible());
            comboItems.add(item);
        }
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 设置手工类型数据到自定义DataType
     *
     * @return 校验通过返回true，否则返回false
     */
    private boolean setDataType() {
        String valueType = (String) this.getModel().getValue(Key_ValueType);
        // Only value type "3" builds and stores a data type; any other type returns true and
        // leaves manuallydatatype as it is.
        if ("3".equals(valueType)) {
            Map<String, Object> dataTypeVal = new HashMap();
            Object manuallyvaltype = this.getModel().getValue(MANUALLYVALTYPE);
            if (manuallyvaltype == null) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择手工值类型。", "FlexPropertyEdit_0", BOS_FORM_BUSINESS, new Object[0]));
                return false;
            }

            Object val;
            // manuallyvaltype is compared with the strings "1" and "2"; any other value stores a
            // map holding no type.
            if ("1".equals(manuallyvaltype)) {
                dataTypeVal.put("type", "varchar");
                val = this.getModel().getValue("datamaxlen");
                if (val != null) {
                    dataTypeVal.put("length", val);
                }
            }
            else if ("2".equals(manuallyvaltype)) {
                dataTypeVal.put("type", "decimal");
                Integer precision = (Integer) this.getModel().getValue(PRECISION);
                // Precision must be positive, and scale must be zero or more and strictly smaller
                // than precision. For example, precision 10 with scale 2 passes, while precision 5
                // with scale 5 is rejected.
                if (precision == 0) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("请录入整体精度。", "FlexPropertyEdit_1", BOS_FORM_BUSINESS, new Object[0]));
                    return false;
                }

                if (precision < 0) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("精度不能小于0。", "FlexPropertyEdit_2", BOS_FORM_BUSINESS, new Object[0]));
                    return false;
                }

                Integer scale = (Integer) this.getModel().getValue(SCALE);
                if (scale < 0) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("精度不能小于0。", "FlexPropertyEdit_2", BOS_FORM_BUSINESS, new Object[0]));
                    return false;
                }

                if (scale >= precision) {
                    this.getView()
                        .showErrorNotification(
                            ResManager.loadKDString("小数精度应小于整体精度。", "FlexPropertyEdit_3", BOS_FORM_BUSINESS,
                                new Object[0]));
                    return false;
                }

                dataTypeVal.put("precision", precision);
                dataTypeVal.put("scale", scale);
                Object maxvalue = this.getModel().getValue("maxvalue");
                if (maxvalue != null) {
                    dataTypeVal.put("max", maxvalue);
                }

                val = this.getModel().getValue("minvalue");
                if (val != null) {
                    dataTypeVal.put("min", val);
                    // A minimum greater than the maximum is rejected, and equal values are
                    // allowed. The minimum is put into the map before this check, but on failure
                    // the map is discarded unsaved.
                    if (maxvalue != null && ((BigDecimal) val).compareTo((BigDecimal) maxvalue) > 0) {
                        this.getView()
                            .showErrorNotification(
                                ResManager.loadKDString("最小值应小于等于最大值。", "FlexPropertyEdit_4", BOS_FORM_BUSINESS,
                                    new Object[0]));
                        return false;
                    }
                }
            }

            // Written only once every check has passed, using the keys that afterLoadData reads
            // back.
            this.getModel().setValue("manuallydatatype", SerializationUtils.toJsonString(dataTypeVal));
        }
        return true;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        // The caches are cleared only when the save, submit or audit succeeded, so later reads of
        // flex metadata load the definition that was just stored.
        if ((eventArgs.getOperateKey().equals("save") || eventArgs.getOperateKey().equals("submit") ||
                eventArgs.getOperateKey().equals("audit"))
                && eventArgs.getOperationResult().isSuccess()){// 清除弹性域元数据缓存
            FlexEntityMetaUtils.clearFlexEntityMeta();
            FlexFormMetaUtils.clearFlexFormMeta();
        }
    }
}
