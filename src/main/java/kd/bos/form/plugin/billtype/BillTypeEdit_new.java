/*
 * Drives the bill-type editing form. The user picks a bill entity and a layout, and the form fills
 * a display entry with one row per field: visibility per status, lock per status, must-input and a
 * default value. On load or copy it overlays stored differences onto those rows. On save it copies
 * only the rows that differ from the layout's base settings into a storage entry. It also embeds
 * the entity's parameter form, keeps that form's edit or view status in step with the bill, and
 * triggers its save after the bill saves. Mobile-layout settings go to a widget created in
 * initialize. bindLayout must run before layout lookups, since it caches the layout list in the
 * page cache.
 */
package kd.bos.form.plugin.billtype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillTypeParameterPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.BillTypeControlInfo;
import kd.bos.entity.DifferentialControlInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridColAllCheckedEvent;
import kd.bos.form.control.events.EntryGridColAllCheckedListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BillTypeDifferentialHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

import org.apache.commons.beanutils.MethodUtils;

/**
 * desc: 单据类型编辑前端
 *
 **/
public class BillTypeEdit_new extends AbstractBillPlugIn implements ICloseCallBack, BeforeF7SelectListener,
        EntryGridColAllCheckedListener {
    /**
     * Read both by the save check in beforeDoOperation and by the uniqueness query in
     * ensureDefaultBilltypeUnique, where it is also the column name filtered in the bos_billtype
     * query.
     */
    private static final String KEY_ISDEFAULT = "isdefault";
    private static final Log log = LogFactory.getLog(BillTypeEdit_new.class);
    /**
     * Serves three roles: the button key handled in click, the action id routed in closedCallBack,
     * and the display-entry column that receives the chosen default value.
     */
    private static final String KEY_DEFAULTVALUE = "defaultvalue_d";

    /**
     * Button key and close-callback action id for the mobile default-value editor, whose result
     * goes to the mobile widget instead of the PC entry.
     */
    private static final String MOB_KEY_DEFAULTVALUE = "mob_defaultvalue_d";
    // 字段类型
    private static final String KEY_DEFAULTFUNCPARAM = "defaultfuncparam_d";
    // 单据
    private static final String FORMID_BOS_BILLTYPE = "bos_billtype";
    /**
     * Field-key column of the display entry; used to match rows to control infos and to stored
     * differences by key.
     */
    private static final String KEY_FIELDKEY = "fieldkey_d";
    /**
     * Entity field key column, copied unchanged to the storage entry through DISPLAY2STORE.
     */
    private static final String KEY_ENTITYFIELDKEY = "entityfieldkey_d";
    /**
     * Display name column of the display entry; not copied to the storage entry.
     */
    private static final String KEY_FIELD_NAME = "fieldname_d";
    /**
     * Reference to the bill entity being configured; most redraws start from its value.
     */
    private static final String KEY_BILLFORMID = "billformid";
    // 单据布局方案key
    private static final String KEY_LAYOUT_SCHEME = "layoutsolution";
    /**
     * Display entry holding one row per field of the current layout; this is what the user edits.
     */
    private static final String KEY_FIELD_CONTROL_ENTRY_DISPLAY = "fieldcontrolentry_d";
    /**
     * Storage entry rebuilt on every save, holding only the display rows that differ from the base
     * control info.
     */
    private static final String KEY_FIELD_CONTROL_ENTRY_STORE = "fieldcontrolentry";
    /**
     * Page-cache key under which drawBillTypeParameterPage records the embedded parameter page's
     * id; the check, lock and save steps look the child view up by it.
     */
    private static final String PARAMETER_PAGE_ID = "parameterPageId";
    private static final String KEY_MOB_LAYOUT_SCHEME = "mob_layoutsolution";
    private static final String KEY_SYNC_PCSETTING_BUTTON = "syncpcsettingbutton";
    /**
     * Holds the layout list as JSON, written by bindLayout and parsed again by
     * getCurrentLayoutFormId to turn a layout id into a layout number.
     */
    private static final String CACHE_KEY_LAYOUTS = "cache_layouts";
    private static final String KEY_SAVE = "save";
    private static final String KEY_SUBMIT = "submit";
    private static final String KEY_ADUIT = "audit";
    private static final String KEY_MUSTINPUT_D = "mustinput_d";
    private static final String KEY_NUMBER = "number";
    private static final String BOS_FORM_BUSINESS = "bos-form-business";
    /**
     * Event name both sent by fireCustomEventParametersave and matched in customEvent, so the two
     * must stay equal.
     */
    private static final String APPCACHE_PARAMSETTING = "bos_billtype_params";

    /**
     * Page-cache key for the source bill type's primary key after a copy, stored as a string and
     * parsed back to Long in getBindBillTypeId.
     */
    private static final String PAGECACHE_COPYPKVALUE = "bos.copypkvalue";
    /**
     * Created in initialize; every mobile-related call in this class relies on it being non-null
     * by then.
     */
    private BillTypeControlEntryMobWidget mobControlEntry;

    /**
     * 不可进行默认值设置的字段 时间类型
     */
    private static final List<String> UNSUPPORTED_FIELDS = Arrays.asList("TimeField", "TimeRangeField");

    /**
     * Lazily filled by the first getBillTypeControlInfos call and never reset in this class, so
     * later calls return that same map whatever ids they pass.
     */
    private Map<String, BillTypeControlInfo> billTypeControlInfoMap = null;

    /**
     * Every control is null-checked before a listener is added, so this still runs when a control
     * is absent from the layout.
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers the PC default-value button; the mobile default-value and sync buttons follow.
        addClickListeners(KEY_DEFAULTVALUE);
        // 移动端默认值
        addClickListeners(MOB_KEY_DEFAULTVALUE);
        addClickListeners(KEY_SYNC_PCSETTING_BUTTON);
        // The same F7 listener serves import template, export template and the bill-entity picker;
        // beforeF7Select tells them apart by property name.
        BasedataEdit tpl = this.getView().getControl("importtpl");
        if (tpl != null) {
            tpl.addBeforeF7SelectListener(this);
        }
        tpl = this.getView().getControl("exporttpl");
        if (tpl != null) {
            tpl.addBeforeF7SelectListener(this);
        }
        BasedataEdit billformid = this.getView().getControl(KEY_BILLFORMID);
        if (billformid != null) {
            billformid.addBeforeF7SelectListener(this);
        }
        // Both the PC and mobile field-control grids send select-all clicks to
        // entryGridColAllChecked, which applies the selection itself.
        EntryGrid entryGrid = (EntryGrid) this.getControl(KEY_FIELD_CONTROL_ENTRY_DISPLAY);
        if (entryGrid != null) {
            // 注册分录全选监听事件
            entryGrid.addColAllCheckedListener(this);
        }

        EntryGrid mobEntryGrid = (EntryGrid) this.getControl("mob_fieldcontrolentry_d");
        if (mobEntryGrid != null) {
            // 注册分录全选监听事件
            mobEntryGrid.addColAllCheckedListener(this);
        }
    }

    @Override
    public void initialize() {
        // Created here with the view and model so that later listeners, such as afterBindData and
        // click, can use it.
        mobControlEntry = new BillTypeControlEntryMobWidget(getView(), getModel());
    }

    @Override
    public void click(EventObject evt) {
        // The button key picks one of three actions; clicks with any other key are ignored.
        String btnKey = ((Control) evt.getSource()).getKey();
        if (KEY_DEFAULTVALUE.equals(btnKey)) {
            // The row used is the display entry's current row, so the editor edits the field the
            // user has selected.
            int row = getModel().getEntryCurrentRowIndex(KEY_FIELD_CONTROL_ENTRY_DISPLAY);
            String fieldType = (String) getModel().getValue(KEY_DEFAULTFUNCPARAM, row);
            String fieldKey = (String) getModel().getValue(KEY_FIELDKEY, row);
            // Returns the cached control-info map keyed by field key, the same map that built the
            // rows.
            Map<String, BillTypeControlInfo> billTypeControlInfos = getBillTypeControlInfos(getCurrentLayoutFormId(),
                    getCurrentFormId());

            BillTypeControlInfo billTypeControlInfo = billTypeControlInfos.get(fieldKey);
            // The editor form opens only when the field's default-value type equals 2; any other
            // type makes the click do nothing.
            if (billTypeControlInfo.getDefValueType() == 2) {
                FormShowParameter parameter = createDefValueEditFormShowParatemer(row, fieldType);
                getView().showForm(parameter);
            }
        } else if (MOB_KEY_DEFAULTVALUE.equals(btnKey)) {
            // The mobile widget builds its own editor form; the callback's action id routes the
            // returned value back through closedCallBack.
            mobControlEntry.showDefaultValueEditForm("", new CloseCallBack(this, MOB_KEY_DEFAULTVALUE));
        } else if (KEY_SYNC_PCSETTING_BUTTON.equals(btnKey)) {
            // Copies the PC settings into the mobile entry, a step that is left wholly to the
            // widget.
            mobControlEntry.syncPCSetting();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null return value means the editor closed without a result, and in that case nothing
        // is written.
        if (KEY_DEFAULTVALUE.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) returnData;
                // The target row is read again at close time rather than carried in the callback,
                // so it is whatever row is current when the modal returns.
                int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(KEY_FIELD_CONTROL_ENTRY_DISPLAY);
                // The editor returns a map whose "value" entry is the chosen default value; only
                // that entry is used.
                getModel().setValue(KEY_DEFAULTVALUE, data.get("value"), entryCurrentRowIndex);
            }
        } else if (MOB_KEY_DEFAULTVALUE.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) returnData;
                // The mobile result is passed as is to the widget, which decides which row
                // receives it.
                mobControlEntry.postBackDefaultValue(data.get("value"));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A caller may preset the bill entity through the custom parameter of the same key.
        BaseShowParameter baseShowParameter = (BaseShowParameter) getView().getFormShowParameter();
        Object billformid = baseShowParameter.getCustomParam(KEY_BILLFORMID);
        // The preset applies only to a new record, so opening an existing record keeps its own
        // entity.
        if ((billformid != null) && (baseShowParameter.getBillStatus() == BillOperationStatus.ADDNEW)) {
            this.getModel().setValue(KEY_BILLFORMID, billformid);
            // Clearing the parameter and caching the show parameter again means later reads see it
            // as null.
            getView().getFormShowParameter().setCustomParam(KEY_BILLFORMID, null);
            this.getView().cacheFormShowParameter();
        }
        // The number is set before drawing, and both steps need the bill entity set above; with no
        // entity they do nothing.
        setDefaultNumber();
        drawPage();
        drawMobPage();
    }

    /**
     * Derives the record number from the chosen entity's number plus a suffix. The suffix is
     * "_BT_S" when the developer info equals one fixed value and "_BT" otherwise; for example,
     * entity number "sal_order" gives "sal_order_BT". It does nothing while no entity is chosen.
     */
    private void setDefaultNumber() {
        DynamicObject dataEntity = (DynamicObject) this.getModel().getValue(KEY_BILLFORMID);
        if (dataEntity != null) {
            String currentIsv = AppMetaServiceHelper.getDeveloperInfo();
            if ("kingdee".equals(currentIsv)) {
                this.getModel().setValue(KEY_NUMBER, dataEntity.get(KEY_NUMBER) + "_BT_S");
            } else {
                this.getModel().setValue(KEY_NUMBER, dataEntity.get(KEY_NUMBER) + "_BT");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 先锁住控制可以，因为这些数据是不希望修改的
        lockLimitEditCell();
        mobControlEntry.lockDisplayFields();
        decideParameterViewLock();
        // 锁定按钮的显示和隐藏
        lockItemButton();

    }

    /**
     * 锁定按钮
     */
    private void lockItemButton() {
        // Only the form's own VIEW status hides the items; other statuses leave their visibility
        // as it is.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "bar_new", "bar_submit" });
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        drawPage();
        drawMobPage();
        // The primary-key cast to Long assumes the loaded record has a numeric key.
        drawDifferentialInfo(this.getCurrentFormId(), (Long) this.getModel().getDataEntity().getPkValue());
        getModel().setDataChanged(false);
    }

    @Override
    public void afterCopyData(EventObject e) {
        Object copyPkValue = ((BillShowParameter) getView().getFormShowParameter()).getPkId();
        // A null id becomes "0", and "0" is treated as no source: nothing is cached, and
        // Long.parseLong below yields 0.
        String copyPkStr = copyPkValue == null ? "0" : copyPkValue.toString();
        if (StringUtils.isNotEmpty(copyPkStr) && (!"0".equals(copyPkStr))) {
            IPageCache pageCache = this.getView().getPageCache();
            // Kept as text because the page cache stores strings; getBindBillTypeId parses it
            // back.
            pageCache.put(PAGECACHE_COPYPKVALUE, copyPkStr);
        }

        setDefaultNumber();
        drawPage();
        drawMobPage();
        // Differences are read for the source id, so the copy shows the source's customised
        // settings rather than bare base values.
        drawDifferentialInfo(getCurrentFormId(), Long.parseLong(copyPkStr));
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        // The saveandnew key is checked here but not in afterDoOperation, and it skips the
        // parameter check below.
        super.beforeDoOperation(evt);
        AbstractOperate source = (AbstractOperate) evt.getSource();
        if (KEY_SAVE.equals(source.getOperateKey()) || "saveandnew".equals(source.getOperateKey())
                || KEY_SUBMIT.equals(source.getOperateKey())) {
            // If another bill type of the same entity is already default, the operation is
            // cancelled with a message and a tip. Otherwise the storage entry is rebuilt from the
            // display entry, and the widget does the same for mobile.
            Boolean isDefault = (Boolean) this.getModel().getValue(KEY_ISDEFAULT);
            if (isDefault && (!ensureDefaultBilltypeUnique())) {
                evt.setCancel(true);
                evt.setCancelMessage(ResManager.loadKDString(
                        "对一张单据而言，不能存在两个默认单据类型,本次操作取消。", "BillTypeEdit_new_0", "bos-form-business"));
                this.getView().showTipNotification(
                        ResManager.loadKDString("一个单据实体只能有一个默认单据类型。", "BillTypeEdit_new_1", BOS_FORM_BUSINESS));
            } else {
                buildDifferentialControlInfo(evt);
                mobControlEntry.buildDifferentialControlInfo();
            }
        }
        // Only save and submit validate the embedded parameter page; a failed check throws and
        // aborts the operation.
        if (KEY_SAVE.equals(source.getOperateKey()) || KEY_SUBMIT.equals(source.getOperateKey())) {
            billTypeParameterCheck();
        }
    }

    /**
     * Asks the embedded parameter page's plugin to validate itself. It passes silently when no
     * page id is cached, when the view is gone or when no plugin implements the check interface.
     * Otherwise check writes its messages into the builder, and a false result becomes a
     * KDBizException with that text.
     */
    private void billTypeParameterCheck() {
        String parameterPageId = (String) this.getPageCache().get(PARAMETER_PAGE_ID);
        if (StringUtils.isNotBlank(parameterPageId)) {
            IFormView parameterView = this.getView().getView(parameterPageId);
            if (parameterView == null) {
                return;
            }
            // 实现了校验接口的，进行校验
            IBillTypeParameterPlugin plugin = getBillTypeParaPlug(parameterView);
            if (plugin != null) {
                StringBuilder sBuilder = new StringBuilder();
                boolean check = plugin.check(sBuilder);
                if (!check) {
                    throw new KDBizException(sBuilder.toString());
                }
            }
        }
    }

    /**
     * Scans the view's plugin proxy and returns the first plugin implementing
     * IBillTypeParameterPlugin, so with several, the order of getPlugIns decides. Returns null for
     * a null view, a missing proxy or no match.
     */
    private IBillTypeParameterPlugin getBillTypeParaPlug(IFormView view) {
        if (view == null) {
            return null;
        }
        FormViewPluginProxy proxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);
        if (proxy != null) {
            for (IFormPlugin plugin : proxy.getPlugIns()) {
                if (plugin instanceof IBillTypeParameterPlugin) {
                    return (IBillTypeParameterPlugin) plugin;
                }
            }
        }
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // A missing or failed result leaves status, locks and the cached show parameter untouched.
        if ((evt.getOperationResult() == null) || (!evt.getOperationResult().isSuccess())) {
            return;
        }
        String operateKey = evt.getOperateKey();
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        if (KEY_SAVE.equals(operateKey) || KEY_SUBMIT.equals(operateKey)) {
            String parameterPageId = (String) this.getPageCache().get(PARAMETER_PAGE_ID);
            // 只有存在依赖界面才执行
            if (StringUtils.isNotBlank(parameterPageId)) {
                // Pushes the saved model into the cache first, because customEvent, run through
                // the dispatched call, reads this model's entity and primary key.
                getModel().updateCache();
                // 触发参数页面保存
                fireCustomEventParametersave(parameterPageId);
            }
            if (KEY_SUBMIT.equals(operateKey)) {
                // The bill status kept in the show parameter drives decideParameterViewLock below.
                billShowParameter.setBillStatus(BillOperationStatus.SUBMIT);
            }
            getModel().setDataChanged(false);
            getView().updateView();

        } else if (KEY_ADUIT.equals(operateKey)) {
            // Audit keeps the parameter page read-only through decideParameterViewLock.
            billShowParameter.setBillStatus(BillOperationStatus.AUDIT);
            // 为了创建差异数据
            String billNumber = this.getCurrentFormId();
            Long billtypeId = (Long) this.getModel().getDataEntity().getPkValue();
            // Reads the differential control infos for this entity and bill type and hands them
            // straight back to the helper's store call.
            List<DifferentialControlInfo> differentialControlInfos = BillTypeDifferentialHelper
                    .getDifferentialControlInfos(billNumber, billtypeId);
            BillTypeDifferentialHelper.storeDifferentialControlInfos(billNumber, billtypeId, differentialControlInfos);
        } else if ("unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
            // Back to EDIT status. The base locks are applied again because returning to edit
            // re-enables the grid.
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
            // 反审核、反提交后重新锁定受限单元格
            lockLimitEditCell();
            mobControlEntry.lockDisplayFields();
        }
        decideParameterViewLock();

        // Cached last so that the bill status set above carries over to later requests on this
        // page.
        this.getView().cacheFormShowParameter();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A change of entity resets the layout and rebuilds everything. A change of PC layout
        // rebuilds the PC entry. A change of mobile layout rebuilds only the mobile entry.
        switch (e.getProperty().getName()) {
        case KEY_BILLFORMID:
            ChangeData[] changeData = e.getChangeSet();
            // Only the first element of the change set is used.
            Object newValue = changeData[0].getNewValue();
            Object oldValue = changeData[0].getOldValue();
            // 先清空布局，然后做默认根据fromid 带出的布局
            if ((newValue != null) && (!newValue.equals(oldValue))) {
                this.getModel().setValue(KEY_LAYOUT_SCHEME, null);
            }
            setDefaultNumber();
            drawPage();
            drawMobPage();
            break;
        case KEY_LAYOUT_SCHEME:
            drawPage();
            // 界面布局切换后，恢复之前的修改过的值
            BaseShowParameter baseShowParameter = (BaseShowParameter) getView().getFormShowParameter();
            // Stored differences are laid back over the rebuilt rows only in EDIT status; otherwise
            // the rows show base values.
            if (baseShowParameter.getBillStatus() == BillOperationStatus.EDIT) {
                drawDifferentialInfo(this.getCurrentFormId(), (Long) this.getModel().getDataEntity().getPkValue());
            }
            // The parameter view's status is set again after each layout switch.
            decideParameterViewLock();
            break;
        case KEY_MOB_LAYOUT_SCHEME:
            drawMobPage();
            decideParameterViewLock();
            break;
        default:
        }
    }

    /**
     * The order matters. bindLayout sets and caches the layout, which
     * buildDisplayFieldControlEntry needs and which lockLimitEditCell reads through
     * getCurrentLayoutFormId. Locking runs last, once the rows exist, so row indexes line up.
     * Nothing happens while no entity is chosen.
     */
    private void drawPage() {
        String formId = getCurrentFormId();
        if (StringUtils.isNotBlank(formId)) {
            String layoutFormId = bindLayout(formId);
            buildDisplayFieldControlEntry(layoutFormId, formId);
            drawBillTypeParameterPage();
            // 更新套打模板的下拉框
            updatePrintTemplateComboItem();
            // 锁定不希望修改的单元格
            lockLimitEditCell();
        }
    }

    /**
     * The mobile widget picks its own layout for the entity and then rebuilds its entry from it.
     */
    private void drawMobPage() {
        String formId = getCurrentFormId();
        if (StringUtils.isNotBlank(formId)) {
            String layoutMobFormId = mobControlEntry.bindLayout(formId);
            mobControlEntry.init(formId, layoutMobFormId, true);
        }
    }

    /**
     * Loads the entity's layouts, fills the layout combo and caches the list as JSON for
     * getCurrentLayoutFormId. A blank value, or the text "null", defaults to the first layout. It
     * returns the selected layout's number, or formId when no listed id matches; for example,
     * layouts [{id "a", number "x_layout"}] with a blank value select "a" and return "x_layout".
     */
    private String bindLayout(String formId) {
        List<Map<String, Object>> layouts = BillTypeServiceHelper.getBillLayoutByFormId(formId, true);
        ComboEdit edit = this.getControl(KEY_LAYOUT_SCHEME);
        List<ComboItem> items = layouts.stream().map((item -> {
            ILocaleString v = (ILocaleString) item.get("name");
            // Each combo item shows the layout's localised name and carries the layout id as its
            // value.
            return new ComboItem(new LocaleString(v.getLocaleValue()), item.get("id"));
        })).collect(Collectors.toList());

        getPageCache().put(CACHE_KEY_LAYOUTS, SerializationUtils.toJsonString(layouts));
        edit.setComboItems(items);

        Object val = getModel().getValue(KEY_LAYOUT_SCHEME);
        if (StringUtils.isBlank(val) || "null".equalsIgnoreCase(String.valueOf(val))) {
            getModel().setValue(KEY_LAYOUT_SCHEME, layouts.get(0).get("id"));
        }
        Optional<Map<String, Object>> op = layouts.stream()
                .filter(item -> item.get("id").equals(getModel().getValue(KEY_LAYOUT_SCHEME))).findFirst();
        return op.isPresent() ? (String) op.get().get("number") : formId;
    }

    /**
     * Rebuilds the storage entry from the display entry. A row counts as unchanged only when its
     * default value is blank and its must-input, visibility and lock flags all equal the base
     * control info. Any difference records its index, and rows without a control info are skipped
     * and never stored. For example, if rows 1 and 3 of five differ, the storage entry gets two
     * rows.
     */
    private void buildDifferentialControlInfo(BeforeDoOperationEventArgs evt) {

        String layoutFormId = getCurrentLayoutFormId();
        // Without a layout, no base settings can be compared, so the operation is cancelled with
        // an error.
        if (StringUtils.isBlank(layoutFormId)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请选择单据布局方案。", "BillTypeEdit_new_2", BOS_FORM_BUSINESS));
            evt.setCancelMessage(
                    ResManager.loadKDString("请选择单据布局方案。", "BillTypeEdit_new_2", BOS_FORM_BUSINESS));
            evt.setCancel(true);
            return;
        }
        Map<String, BillTypeControlInfo> fieldControlInfos = this.getBillTypeControlInfos(layoutFormId,
                this.getCurrentFormId());

        DynamicObjectCollection displayEntry = this.getModel().getEntryEntity(KEY_FIELD_CONTROL_ENTRY_DISPLAY);
        // 先判断一下，记录更改的数据
        Set<Integer> changeFields = new HashSet<>();
        for (int i = 0; i < displayEntry.size(); i++) {
            DynamicObject rowObj = (DynamicObject) displayEntry.get(i);
            String fieldKey = rowObj.getString(KEY_FIELDKEY);
            BillTypeControlInfo ctlInfo = fieldControlInfos.get(fieldKey);
            if (ctlInfo == null) {
                continue;
            }

            // A non-blank default value always counts as a change, since the base info has no
            // default value to compare with here.
            if (!StringUtils.isNotBlank(rowObj.getString(KEY_DEFAULTVALUE))
                    && Objects.equals(rowObj.get(KEY_MUSTINPUT_D), ctlInfo.isMustInput())) {

                for (Map.Entry<String, String> entry : VISIBLE2STATUS.entrySet()) {
                    // The first visibility mismatch is enough to record the row, so the loop stops
                    // there.
                    if (!Objects.equals(rowObj.get(entry.getKey()), ctlInfo.isVisible(entry.getValue()))) {
                        // 控制可见性不一致
                        changeFields.add(i);
                        break;
                    }
                }
                // 锁定编辑属性

                for (Map.Entry<String, String> entry : LOCK2STATUS.entrySet()) {
                    // The lock flags are compared the same way; adding the row twice does no harm
                    // since changeFields is a set.
                    if (!Objects.equals(rowObj.get(entry.getKey()), ctlInfo.isLock(entry.getValue()))) {
                        changeFields.add(i);
                        break;
                    }
                }
                continue;
            }
            changeFields.add(i);
        }

        // 将变更的行拷贝到存储分录中
        if (this.getModel().getEntryRowCount(KEY_FIELD_CONTROL_ENTRY_STORE) > 0) {
            // The storage entry is always cleared first, so it never keeps rows from earlier
            // saves.
            this.getModel().deleteEntryData(KEY_FIELD_CONTROL_ENTRY_STORE);
        }
        if (!changeFields.isEmpty()) {
            // New rows are filled by position i, while the source index comes from the set of
            // changed row indexes.
            this.getModel().batchCreateNewEntryRow(KEY_FIELD_CONTROL_ENTRY_STORE, changeFields.size());
            int i = 0;
            for (int changeFieldIdx : changeFields) {
                DynamicObject displayRowObj = (DynamicObject) displayEntry.get(changeFieldIdx);
                // Every mapped display column is copied into the same-meaning storage column.
                for (Map.Entry<String, String> entry : DISPLAY2STORE.entrySet()) {
                    this.getModel().setValue(entry.getValue(), displayRowObj.get(entry.getKey()), i);
                }
                i++;
            }
        }
    }

    /**
     * 把之前差异的值进行恢复
     */
    private void drawDifferentialInfo(String formId, long billTypeId) {
        List<DifferentialControlInfo> difInfos = BillTypeDifferentialHelper.getDifferentialControlInfos(formId,
                billTypeId);
        int rows = this.getModel().getEntryRowCount(KEY_FIELD_CONTROL_ENTRY_DISPLAY);
        for (int i = 0; i < rows; i++) {
            String fieldKey = (String) this.getModel().getValue(KEY_FIELDKEY, i);
            // An effectively final copy of the row index, needed by the lambdas below.
            int rowIdex = i;
            Optional<DifferentialControlInfo> difInfo = difInfos.stream()
                    .filter(info -> info.getFieldKey().equals(fieldKey)).findFirst();
            if (difInfo.isPresent()) {
                if (!difInfo.get().getLock().isEmpty()) {
                    // Only statuses present in the stored lock map are written, so a partial map
                    // leaves the other lock cells unchanged.
                    LOCK2STATUS.forEach((statusKey, status) -> {
                        if (difInfo.get().getLock().containsKey(status)) {
                            this.getModel().setValue(statusKey, difInfo.get().getLock().get(status), rowIdex);
                        }
                    });
                }
                if (!difInfo.get().getVisible().isEmpty()) {
                    VISIBLE2STATUS.forEach((statusKey, status) -> {
                        if (difInfo.get().getVisible().containsKey(status)) {
                            this.getModel().setValue(statusKey, difInfo.get().getVisible().get(status), rowIdex);
                        }
                    });
                }
                if (difInfo.get().isMustInput() != null) {
                    this.getModel().setValue(KEY_MUSTINPUT_D, difInfo.get().isMustInput(), rowIdex);
                }
                if (StringUtils.isNotBlank(difInfo.get().getDefaultValue())) {
                    this.getModel().setValue(KEY_DEFAULTVALUE, difInfo.get().getDefaultValue(), rowIdex);
                }
            }
        }
    }

    /**
     * 一个单据，只能存在一个默认单据类型。
     */
    private boolean ensureDefaultBilltypeUnique() {

        Boolean isDefault = (Boolean) this.getModel().getValue(KEY_ISDEFAULT);
        if (isDefault) {
            DynamicObject billform = (DynamicObject) this.getModel().getValue(KEY_BILLFORMID);
            // Assumes an entity is chosen; the query filters on the entity's primary key.
            Object pkValue = billform.getPkValue();
            QFilter[] filters = new QFilter[] { new QFilter(KEY_BILLFORMID, "=", pkValue),
                    new QFilter(KEY_ISDEFAULT, "=", Boolean.TRUE) };
            DynamicObjectCollection col = ORM.create().query(FORMID_BOS_BILLTYPE, "id", filters);
            if (!col.isEmpty()) {
                Object modelPKId = this.getModel().getDataEntity().getPkValue();
                for (DynamicObject billtypeObj : col) {
                    // 已存在其他默认单据类型
                    if (!Objects.equals(billtypeObj.get("id"), modelPKId)) {
                        return false;
                    }
                }
            }

        }
        return true;
    }

    private void drawBillTypeParameterPage() {
        // The entity's primary key is used as its form id to load the metadata that names the
        // parameter form.
        DynamicObject billObj = (DynamicObject) this.getModel().getValue(KEY_BILLFORMID);
        String formId = billObj.getPkValue().toString();

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(formId);
        String billTypePara = dt.getBillTypePara();
        // Entities without a bill-type parameter form leave the container as it is and cache no
        // page id.
        if (StringUtils.isNotBlank(billTypePara)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "parametercontainor" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "zwsjpanelap" });
            ParameterShowParameter parameterShowParam = new ParameterShowParameter();
            // Opens inside the container control instead of as a separate window.
            parameterShowParam.getOpenStyle().setShowType(ShowType.InContainer);
            // 参数控件的key
            parameterShowParam.getOpenStyle().setTargetKey("parametercontainor");
            parameterShowParam.setFormId(billTypePara);
            Object pkValue = getBindBillTypeId();
            // A non-zero bound id, from the copy source or the current record, binds the page to
            // that bill type and opens it read-only; decideParameterViewLock may later switch it
            // to EDIT.
            if ((pkValue != null) && (!pkValue.equals(0L))) {
                parameterShowParam.setCustomParam("bindformid", formId);
                parameterShowParam.setCustomParam("bindbilltypeid", pkValue);
                parameterShowParam.setStatus(OperationStatus.VIEW);
            }
            // 隐藏菜单和关闭按钮
            parameterShowParam.setCustomParam("notNeedClose", "true");
            getView().showForm(parameterShowParam);

            // The page id is known only after the parameters are built, and later steps find the
            // child view by it.
            this.getPageCache().put(PARAMETER_PAGE_ID, parameterShowParam.getPageId());
        }
        log.info("drawBillTypeParameterPage end, formId :{}, billTypePara :{}", formId, billTypePara);
    }

    /**
     * Builds the modal show parameter for the default-value editor. Its context is a one-element
     * list holding the field type, key and entity id, plus the base-entity id for basedata fields
     * or the assistant-type id for assistant fields. The close callback uses KEY_DEFAULTVALUE so
     * closedCallBack writes the result to the current row.
     */
    private FormShowParameter createDefValueEditFormShowParatemer(int row, String fieldType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_defaultvalueedit");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置上下文
        Map<String, Object> mockContext = new HashMap<>();
        mockContext.put("_Type_", fieldType);
        mockContext.put("Key", this.getModel().getValue(KEY_FIELDKEY, row));
        DynamicObject bizObj = (DynamicObject) this.getModel().getValue(KEY_BILLFORMID);
        String fieldKey = this.getModel().getValue(KEY_FIELDKEY, row).toString();
        mockContext.put("FormId", bizObj.getPkValue());
        MainEntityType dt = EntityMetadataCache.getDataEntityType(bizObj.getPkValue().toString());
        IDataEntityProperty prop = dt.getAllFields().get(fieldKey);
        // 是否基础资料属性
        if (prop instanceof MulBasedataProp) {
            // 基础资料id
            mockContext.put("BaseEntityId", ((MulBasedataProp) (prop)).getBaseEntityId());
        } else if (prop instanceof BasedataProp) {
            // For single basedata, the base entity number is first turned into a metadata id
            // through MetadataDao.
            String id = MetadataDao.getIdByNumber(((BasedataProp) (prop)).getBaseEntityId(), MetaCategory.Entity);
            mockContext.put("BaseEntityId", id);
        }
        // 是否辅助资料
        if (prop instanceof AssistantProp) {
            mockContext.put("AsstTypeId", ((AssistantProp) (prop)).getAsstTypeId());
        }
        parameter.setCustomParam("context", Collections.singletonList(mockContext));
        parameter.setCloseCallBack(new CloseCallBack(this, KEY_DEFAULTVALUE));
        return parameter;
    }

    /**
     * Fills the default print template combo. A per-tenant system property named by the tenant id
     * plus "_printtpl.org.enable" selects the org-isolated lookup; when unset it is "false" and
     * the number-based query is used. In the isolated case a non-blank templateNo replaces the
     * template number as the item value.
     */
    private void updatePrintTemplateComboItem() {
        String billNumber = this.getCurrentFormId();
        boolean isIsolated = Boolean.parseBoolean(
                System.getProperty(RequestContext.get().getTenantId() + "_printtpl.org.enable", "false"));
        ComboEdit combo = (ComboEdit) this.getControl("defprinttemplate");
        List<ComboItem> templateList = new ArrayList<>(10);
        List<Map<String, String>> templates = isIsolated ? getTemplates(billNumber)
                : getTemplatesByNumber(billNumber);
        for (Map<String, String> template : templates) {
            String templateNumber = template.get("templateNumber");
            Object templateNo;
            if (isIsolated && StringUtils.isNotBlank((String) (templateNo = template.get("templateNo")))) {
                templateNumber = templateNo.toString();
            }
            // The name key is read exactly as the template sources write it, so the two must stay
            // identical.
            templateList.add(new ComboItem(new LocaleString(template.get("tempalteName")),
                    templateNumber));
        }
        combo.setComboItems(templateList);
    }

    // 多组织情况下，通过反射获取套打模板
    @SuppressWarnings("unchecked")
    private List<Map<String, String>> getTemplates(String billNumber) {
        String className = "kd.bos.template.orgctrl.service.PrintTemplateServiceImpl";
        try {
            Class<?> factory = TypesContainer.getOrRegister(className);
            List<Map<String, String>> object = (List<Map<String, String>>) MethodUtils.invokeMethod(factory.newInstance(),
                    "getUserPermPrintTemplates", new Object[] { billNumber });
            return object;
        } catch (Exception e) {
            log.error("套打模版组织隔离反射类失败", e);
            return Collections.emptyList();
        }
    }

    private String getCurrentFormId() {
        // Returns the number of the chosen entity, read through its reference type's number
        // property, or null while none is chosen.
        DynamicObject curBill = (DynamicObject) this.getModel().getValue(KEY_BILLFORMID);
        if (curBill == null) {
            return null;
        }
        RefEntityType rdType = (RefEntityType) curBill.getDataEntityType();
        return curBill.get(rdType.getNumberProperty()).toString();
    }

    private String getCurrentLayoutFormId() {
        // 布局方案
        String id = (String) this.getModel().getValue(KEY_LAYOUT_SCHEME);
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String layoutCache = (String) getPageCache().get(CACHE_KEY_LAYOUTS);
        List<Map<String, Object>> layouts = SerializationUtils.fromJsonStringToList(layoutCache, Map.class);
        Optional<Map<String, Object>> op = layouts.stream().filter(item -> item.get("id").equals(id)).findFirst();
        return op.isPresent() ? (String) op.get().get("number") : null;
    }

    /**
     * 旧版套打模板是根据单据number获取的
     *
     * @param billNumber 单据编码
     * @return 模板编码和模板名称
     */
    private List<Map<String, String>> getTemplatesByNumber(String billNumber) {
        // Selects form-meta records of model type PrintModel whose basedatafield number equals the
        // bill number, and returns them in the same key shape as getTemplates.
        QFilter[] qFilters = new QFilter[] { new QFilter("basedatafield.number", "=", billNumber),
                new QFilter("modeltype", "=", "PrintModel") };
        DynamicObjectCollection templates = QueryServiceHelper.query("bos_formmeta", "number,name", qFilters);
        List<Map<String, String>> templateDatas = new ArrayList<>();
        templates.forEach(template -> {
            Map<String, String> singleTemplate = new HashMap<>();
            singleTemplate.put("templateNumber", template.getString("number"));
            String name = template.getString("name");
            singleTemplate.put("tempalteName", name);
            templateDatas.add(singleTemplate);
        });
        return templateDatas;
    }

    /**
     * Rebuilds the display entry with one row per control info, in the map's iteration order.
     * lockLimitEditCell and getLockLimitEditRows count rows over the same cached map to find each
     * field's row again, so that iteration order is what ties row indexes to fields. The writes
     * run inside beginInit and endInit, then only this entry is refreshed on the client.
     */
    private void buildDisplayFieldControlEntry(String formId, String orginalFormId) {
        this.getModel().beginInit();
        Map<String, BillTypeControlInfo> ctlInfos = this.getBillTypeControlInfos(formId, orginalFormId);
        int size = ctlInfos.size();
        // Existing rows are deleted first so the entry never mixes rows from another layout.
        if (this.getModel().getEntryRowCount(KEY_FIELD_CONTROL_ENTRY_DISPLAY) > 0) {
            this.getModel().deleteEntryData(KEY_FIELD_CONTROL_ENTRY_DISPLAY);
        }
        if (size > 0) {
            this.getModel().batchCreateNewEntryRow(KEY_FIELD_CONTROL_ENTRY_DISPLAY, size);
        }
        int i = 0;
        for (Map.Entry<String, BillTypeControlInfo> ctlInfo : ctlInfos.entrySet()) {
            buildDisplayFieldControlRow(ctlInfo.getValue(), i++);
        }
        this.getModel().endInit();
        this.getView().updateView(KEY_FIELD_CONTROL_ENTRY_DISPLAY);
    }

    private Map<String, BillTypeControlInfo> getBillTypeControlInfos(String formId, String orginalFormId) {
        // The cache is filled only on the first call and never cleared here, so the ids passed
        // later are ignored once it is set.
        if (billTypeControlInfoMap == null) {
            Map<String, BillTypeControlInfo> ctlInfos = null;
            ctlInfos = BillTypeDifferentialHelper.getFullControlInfos(formId, orginalFormId);
            billTypeControlInfoMap = ctlInfos;
        }
        return billTypeControlInfoMap;
    }

    private void buildDisplayFieldControlRow(BillTypeControlInfo ctlInfo, int i) {
        // Fills one display row from base settings: the identity columns, then the control flags.
        IDataModel model = this.getModel();
        model.setValue(KEY_FIELDKEY, ctlInfo.getFieldKey(), i);
        model.setValue(KEY_ENTITYFIELDKEY, ctlInfo.getEntityFieldKey(), i);
        model.setValue(KEY_FIELD_NAME, ctlInfo.getFieldName(), i);
        model.setValue(KEY_DEFAULTFUNCPARAM, ctlInfo.getFieldType(), i);

        // 设置控制信息
        model.setValue("sysmustinput_d", ctlInfo.isMustInput(), i);
        model.setValue(KEY_MUSTINPUT_D, ctlInfo.isMustInput(), i);
        // 锁定编辑
        LOCK2STATUS.forEach(
                (statusKey, status) -> model.setValue(statusKey, Boolean.valueOf(ctlInfo.isLock(status)), i));

        VISIBLE2STATUS.forEach(
                (statusKey, status) -> model.setValue(statusKey, Boolean.valueOf(ctlInfo.isVisible(status)), i));
    }
    /**
     * Maps each display visibility column to the status name passed to isVisible; six statuses,
     * from init to audit.
     */
    private static Map<String, String> VISIBLE2STATUS = new HashMap<>();
    /**
     * Maps each display lock column to the status name passed to isLock; only new, edit, submit
     * and audit have one.
     */
    private static Map<String, String> LOCK2STATUS = new HashMap<>();
    /**
     * Maps each display column to the storage-entry column it is copied to on save; the display
     * name and system must-input columns are absent, so they are not stored.
     */
    private static Map<String, String> DISPLAY2STORE = new HashMap<>();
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

        DISPLAY2STORE.put(KEY_FIELDKEY, "fieldkey");
        DISPLAY2STORE.put(KEY_ENTITYFIELDKEY, "entityfieldkey");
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

        DISPLAY2STORE.put(KEY_MUSTINPUT_D, "mustinput");

        DISPLAY2STORE.put(KEY_DEFAULTVALUE, "defaultvalue");
    }

    /**
     * Disables display cells that the base settings forbid changing. A must-input field cannot be
     * unchecked, and a status locked or hidden by the base cannot be altered. No default value is
     * allowed when the default-value type is 0 or the field is a time type. Must-input type 0
     * locks that cell too. Rows are found by counting over the cached map in the same order used
     * to build them.
     */
    private void lockLimitEditCell() {

        String formId = getCurrentFormId();
        String layoutFormId = getCurrentLayoutFormId();
        // Without both an entity and a resolved layout, no row can be matched to a field, so
        // nothing is locked.
        if (StringUtils.isBlank(formId) || StringUtils.isBlank(layoutFormId)) {
            return;
        }
        // 将不必要的进行锁定处理
        Map<String, BillTypeControlInfo> ctlInfos = this.getBillTypeControlInfos(layoutFormId, formId);

        int i = 0;
        for (Map.Entry<String, BillTypeControlInfo> entry : ctlInfos.entrySet()) {
            BillTypeControlInfo ctlInfo = entry.getValue();

            int rowIndex = i++;
            if (ctlInfo.isMustInput()) {
                lockCell(KEY_MUSTINPUT_D, rowIndex);
            }

            LOCK2STATUS.forEach((statusKey, status) -> {
                if (ctlInfo.isLock(status)) {
                    lockCell(statusKey, rowIndex);
                }
            });

            VISIBLE2STATUS.forEach((statusKey, status) -> {
                if (!ctlInfo.isVisible(status)) {
                    lockCell(statusKey, rowIndex);
                }
            });

            // TimeField and TimeRangeField never accept a default value, whatever their
            // default-value type.
            if ((ctlInfo.getDefValueType() == 0) || UNSUPPORTED_FIELDS.contains(ctlInfo.getFieldType())) {
                lockCell(KEY_DEFAULTVALUE, rowIndex);
            }

            if (ctlInfo.getMustInputType() == 0) {
                lockCell(KEY_MUSTINPUT_D, rowIndex);
            }

        }
    }

    /**
     * Pointing the field control at the display entry before disabling makes setEnable act on one
     * cell of that entry instead of on a header field.
     */
    private void lockCell(String key, int row) {
        FieldEdit cellEdit = (FieldEdit) this.getView().getControl(key);
        cellEdit.setEntryKey(KEY_FIELD_CONTROL_ENTRY_DISPLAY);
        cellEdit.setEnable("", false, row);
    }

    /**
     * Puts the embedded parameter page in VIEW when the show parameter's bill status is SUBMIT or
     * AUDIT, or when the model's status field holds "B" or "C"; otherwise EDIT. sendFormAction
     * then sends the child's status change to the client through this view. It does nothing when
     * no parameter page exists.
     */
    private void decideParameterViewLock() {
        String parameterPageId = (String) this.getPageCache().get(PARAMETER_PAGE_ID);
        if (StringUtils.isNotBlank(parameterPageId)) {
            IFormView parameterView = this.getView().getViewNoPlugin(parameterPageId);
            if (parameterView == null) {
                return;
            }
            BillShowParameter billshowParameter = (BillShowParameter) getView().getFormShowParameter();
            BillEntityType dt = (BillEntityType) this.getModel().getDataEntityType();
            // The status field's key comes from the entity metadata, not from a fixed name.
            String billStatusKey = dt.getBillStatus();
            String billStatus = (String) this.getModel().getValue(billStatusKey);

            if ((BillOperationStatus.SUBMIT == billshowParameter.getBillStatus())
                    || (BillOperationStatus.AUDIT == billshowParameter.getBillStatus())
                    || "B".equalsIgnoreCase(billStatus) || "C".equalsIgnoreCase(billStatus)) {
                parameterView.setStatus(OperationStatus.VIEW);
            } else {
                parameterView.setStatus(OperationStatus.EDIT);
            }
            // 同步当前页面的状态
            this.getView().sendFormAction(parameterView);

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataEntityProperty prop = e.getProperty();
        if ("importtpl".equalsIgnoreCase(prop.getName()) || "exporttpl".equalsIgnoreCase(prop.getName())) {
            ListShowParameter lsp = (ListShowParameter) e.getFormShowParameter();
            lsp.getListFilterParameter().getQFilters()
                    .add(new QFilter("bizobject", "=", getModel().getValue("billformid_id")));
        } else if (KEY_BILLFORMID.equalsIgnoreCase(prop.getName())) {
            e.getFormShowParameter().getCustomParams().put("isAdminCtrl", true);
        }
    }

    /*
     * 自定义事件
     *
     * @see kd.bos.form.plugin.AbstractFormPlugin#customEvent(kd.bos.form.events.CustomEventArgs)
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Handles the parameter-save event that fireCustomEventParametersave dispatches to this
        // page. The event arguments carry the parameter page id. The parameter model is bound to
        // the saved entity and bill type id, then its parametersave operation runs. A blank id or
        // a closed view does nothing.
        super.customEvent(e);
        if (StringUtils.equals(e.getEventName(), APPCACHE_PARAMSETTING)) {
            String parameterPageId = e.getEventArgs();
            if (StringUtils.isNotBlank(parameterPageId)) {
                IFormView parameterView = this.getView().getView(parameterPageId);
                if (parameterView == null) {
                    return;
                }
                IParameterModel parameterModel = (IParameterModel) parameterView.getModel();
                parameterModel.setBindFormId(
                        ((DynamicObject) this.getModel().getValue(BillTypeEdit_new.KEY_BILLFORMID)).getPkValue()
                                .toString());
                // After a save, the record's primary key is what binds the parameters to this bill
                // type.
                parameterModel.setBindBillTypeId((Long) this.getModel().getDataEntity().getPkValue());
                parameterView.invokeOperation("parametersave");
            }
        }
    }

    /**
     * Triggers a parameter save through a dispatched batchInvokeAction. The JSON payload is one
     * call, customEvent with arguments ["", event name, parameter page id], and it targets this
     * page's id rather than the child's, so customEvent above handles it. The child view is used
     * only to find the service app, and nothing is sent if it is gone.
     */
    private void fireCustomEventParametersave(String parameterPageId) {
        IFormView childView = this.getView().getViewNoPlugin(parameterPageId);
        if (childView == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>(3);
        params.put("methodName", "customEvent");
        List<Object> args = new ArrayList<>(3);
        // Source
        args.add("");
        // Eventname
        args.add(APPCACHE_PARAMSETTING);
        // Eventargs
        args.add(parameterPageId);
        params.put("args", args);
        List<Map<String, Object>> paramsList = new ArrayList<>(1);
        paramsList.add(params);
        String paramsStr = SerializationUtils.toJsonString(paramsList);
        // 执行分布式请求
        String appId = childView.getFormShowParameter().getServiceAppId();
        // The child's app id is mapped to a service app id, which selects the DispatchService
        // instance that receives the call.
        String serviceAppId = ServiceLookup.getServiceAppId(appId);
        DispatchService service = (DispatchService) ServiceLookup.lookup(DispatchService.class, serviceAppId);
        service.invoke("kd.bos.service.ServiceFactory", "FormService", "batchInvokeAction",
                new Object[] { this.getView().getPageId(), paramsStr });
    }

    private Object getBindBillTypeId() {
        // Returns the copy source's id when one is cached, parsed from its string form; otherwise
        // the current record's primary key, which may be 0 or null for an unsaved record.
        IPageCache pageCache = getView().getPageCache();
        // 处理复制的情况，缓存中的值是字符型
        Object copyPkValue = pageCache.get(PAGECACHE_COPYPKVALUE) == null ? null
                : Long.valueOf(pageCache.get(PAGECACHE_COPYPKVALUE));
        if (copyPkValue == null) {
            copyPkValue = this.getModel().getDataEntity().getPkValue();
        }
        return copyPkValue;
    }

    @Override
    public void entryGridColAllChecked(EntryGridColAllCheckedEvent e) {
        e.setCancel(true);
        if (e.getSource() != null) {
            EntryGrid entryGrid = (EntryGrid) e.getSource();
            String entryGridKey = entryGrid.getKey();

            if ("mob_fieldcontrolentry_d".equals(entryGridKey) || KEY_FIELD_CONTROL_ENTRY_DISPLAY.equals(entryGridKey)) {
                // 数据模型实体
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryGridKey);
                if ((entryEntity != null) && !entryEntity.isEmpty()) {
                    // 存在不可编辑行号
                    Set<Integer> rows = null;
                    if ("mob_fieldcontrolentry_d".equals(entryGridKey)) {
                        rows = mobControlEntry.getLockLimitEditRows(e.getColKey());
                    } else if (KEY_FIELD_CONTROL_ENTRY_DISPLAY.equals(entryGridKey)) {
                        rows = getLockLimitEditRows(e.getColKey());
                    }

                    Set<Integer> updateRows = new HashSet<>(10);
                    // 批量数据修改
                    int i = 0;
                    // Values are written straight onto the row objects inside beginInit and
                    // endInit, and only the touched cells are pushed to the client afterwards.
                    this.getModel().beginInit();
                    for (DynamicObject dynamicObject : entryEntity) {
                        // 是否可编辑
                        if (rows == null || (rows != null && !rows.contains(i))) {
                            // 以前不一致则更新为新的值。同时批量更新视图
                            boolean oldValue = dynamicObject.getBoolean(e.getColKey());
                            if (oldValue != e.isChecked()) {
                                dynamicObject.set(e.getColKey(), e.isChecked());
                                updateRows.add(i);
                            }
                        }
                        i++;
                    }
                    this.getModel().endInit();
                    // 此处只更新checkbox列
                    for (Integer row : updateRows) {
                        getView().updateView(e.getColKey(), row.intValue());
                    }
                    // 回调前端，用单据体属性控件设置全选列表勾选状态
                    setGridColAllValue(entryGridKey, e.getColKey(), e.isChecked());
                }

            }
        }
    }

    /**
     * 设置单据体全选列状态
     */
    private void setGridColAllValue(String entrygrid, String colKey, boolean checked) {
        IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        Map<String, Object> ret = new HashMap<>(2);
        ret.put("c", colKey);
        ret.put("v", checked);
        clientViewProxy.invokeControlMethod(entrygrid, "setGridColAllValue", new Object[] { ret });
    }

    /**
     * Returns the row indexes whose cell in the given column is locked by the base settings, or
     * null when there are none or no layout is resolved. It uses the must-input, status-lock and
     * status-visibility rules of lockLimitEditCell but not its default-value rule. The row counter
     * advances only for non-null infos.
     */
    private Set<Integer> getLockLimitEditRows(String key) {

        String formId = getCurrentFormId();
        String layoutFormId = getCurrentLayoutFormId();
        if (StringUtils.isBlank(formId) || StringUtils.isBlank(layoutFormId)) {
            return null;
        }
        // 收集指定列中不可编辑的行号
        Map<String, BillTypeControlInfo> ctlInfos = this.getBillTypeControlInfos(layoutFormId, formId);

        int i = 0;
        Map<String, Set<Integer>> lockLimitEditRowMap = new HashMap<>(10);
        for (Map.Entry<String, BillTypeControlInfo> entry : ctlInfos.entrySet()) {
            BillTypeControlInfo ctlInfo = entry.getValue();
            if (ctlInfo == null) {
                continue;
            }
            int rowIndex = i++;
            if (ctlInfo.isMustInput() && KEY_MUSTINPUT_D.equals(key)) {
                getLockLimitEditCell(lockLimitEditRowMap, KEY_MUSTINPUT_D, rowIndex);
            }

            LOCK2STATUS.forEach((statusKey, status) -> {
                if (ctlInfo.isLock(status) && statusKey.equals(key)) {
                    getLockLimitEditCell(lockLimitEditRowMap, statusKey, rowIndex);
                }
            });

            VISIBLE2STATUS.forEach((statusKey, status) -> {
                if (!ctlInfo.isVisible(status) && statusKey.equals(key)) {
                    getLockLimitEditCell(lockLimitEditRowMap, statusKey, rowIndex);
                }
            });

            if ((ctlInfo.getMustInputType() == 0) && KEY_MUSTINPUT_D.equals(key)) {
                getLockLimitEditCell(lockLimitEditRowMap, KEY_MUSTINPUT_D, rowIndex);
            }
        }
        return lockLimitEditRowMap.get(key);
    }

    /**
     * Adds the row to the set for the key, creating that set on first use so callers never see a
     * missing set once a row is recorded.
     */
    private void getLockLimitEditCell(Map<String, Set<Integer>> lockLimitEditRowMap, String key, int rowIndex) {
        Set<Integer> rows = lockLimitEditRowMap.get(key);
        if (rows == null) {
            rows = new HashSet<>(10);
            lockLimitEditRowMap.put(key, rows);
        }
        rows.add(rowIndex);
    }
}
