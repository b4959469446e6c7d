/*
 * Runs the "view" operation for a bill, either from a list or from an open bill form. From a list,
 * initPkValue takes the focused row's key and may derive billStatus from the stored status value.
 * invokeListOperation then builds the show parameter, runs the before-show listeners, hands over
 * or releases the mutex lock, may switch the form id by bill type, and opens the page through
 * showForm. From a bill form, invokeBillOperation switches the form in place to view status and
 * reloads the data. When the form is in edit status with unsaved changes, it first asks for
 * confirmation, and confirmCallBack finishes the switch. Subclasses reuse this flow by overriding
 * getOperationStatus.
 */
package kd.bos.form.operate;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.BillViewPluginProxy;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LayoutControlInfo;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BillTypeEdit;
import kd.bos.form.field.ORMUtil;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.IListView;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>
 * 查看操作封装类。
 * </p>
 */
@ScriptDeprecated
@SdkPublic
public class View extends DefaultBillFormOperate implements IConfirmCallBack {
    private static final Log log = LogFactory.getLog(View.class);
    private static final String SPAN_TYPE_OPERATE = "operate";
    /**
     * Callback id that links the confirm dialog raised in invokeBillOperation to the handling in
     * confirmCallBack.
     */
    private static final String ACTID_CONTENTCHANGE = "contentChange";
    /**
     * 查看操作时的单据操作状态
     */
    protected BillOperationStatus billStatus = BillOperationStatus.VIEW;
    private static final String BILL_STATUS = "billstatus";

    /**
     * Target status of the operation. It is also tested in initPkValue: while it is VIEW, the
     * stored bill status is never read.
     */
    protected OperationStatus getOperationStatus() {
        return OperationStatus.VIEW;
    }

    @Override
    protected void initPkValue() {
        // List branch: the base class sets the key from the selection, and only the focused row is
        // used after that.
        if (getView() instanceof IListView) {
            super.initPkValue();
            ListSelectedRow row = getListFocusRow();
            // With this class's VIEW status this branch is always taken, so the else part runs
            // only for subclasses that return another status and have a focused row.
            if (row == null || getOperationStatus() == OperationStatus.VIEW) {
                // 无聚焦行但有选中行时，提示选中一条记录
                if (row == null) {
                    ListSelectedRowCollection selectedRows = getListSelectedData();
                    // The tip appears only when rows are selected but none is focused, and
                    // "tip.continue" is set to false in the operate option. With no selection at
                    // all, nothing is shown.
                    if (selectedRows != null && selectedRows.size() > 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选中一条记录。", "View_1", "bos-form-business", new Object[0]));
                        getOption().setVariableValue("tip.continue", "false");
                    }
                }
            } else {
                String statusFieldVal = getBillStatus(row);
                // The "B" value maps to SUBMIT and "C" to AUDIT. Any other value, including null,
                // keeps the current billStatus.
                if ("B".equals(statusFieldVal)) {
                    billStatus = BillOperationStatus.SUBMIT;
                } else if ("C".equals(statusFieldVal)) {
                    billStatus = BillOperationStatus.AUDIT;
                }
                // The trace span is created only when realtime tracing is on, and
                // try-with-resources closes it right after the tags are added.
                if (EntityTracer.isRealtime()) {
                    try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_OPERATE, "View.initPkValue", EntityTraceHint.getHintDisLinkAPM())) {
                        span.addLocaleTag("statusField.value", statusFieldVal);
                        span.addLocaleTag("billStatus", billStatus);
                    }
                }
            }

        } else {
            // Bill branch: the key and main org come from the data already loaded in the model.
            // mainOrgId is 0 when the entity has no main org field or that field is empty.
            IDataModel model = getView().getModel();
            DynamicObject entityData = model.getDataEntity();
            String orgKey = getView().getModel().getDataEntityType().getMainOrg();
            if (StringUtils.isNotBlank(orgKey)) {
                DynamicObject orgObject = (DynamicObject) entityData.get(orgKey);
                mainOrgId = orgObject == null ? Long.valueOf(0L) : (Long) orgObject.getPkValue();
            } else {
                mainOrgId = 0L;
            }
            pkValue = entityData.getPkValue();
            if (EntityTracer.isRealtime()) {
                try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_OPERATE, "View.initPkValue", EntityTraceHint.getHintDisLinkAPM())) {
                    span.addLocaleTag("mainOrgId", mainOrgId);
                    span.addLocaleTag("pkValue", pkValue);
                }
            }
        }
    }

    @Override
    public OperationResult invokeOperation() {
        // Dispatches on the view type; any other view does nothing. A new, empty OperationResult
        // is returned either way, so errors show only as tips.
        if (getView() instanceof IListView) {
            invokeListOperation();
        } else if (getView() instanceof IBillView) {
            invokeBillOperation();
        }

        return new OperationResult();
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        // 弹出框提示框弹出后更新
        if (StringUtils.equals(e.getCallBackId(), ACTID_CONTENTCHANGE)) {
            // The key is read again from the model before the answer is checked. Only Yes switches
            // status and reloads. Any other answer leaves the form in its current status with its
            // edits.
            initPkValue();
            if (e.getResult() == MessageBoxResult.Yes) {
                setFormStatus();
                releaseModifyLockForView();
                reloadBill();
            }
        }
    }

    private void invokeListOperation() {
        // 0.得到showParameter；
        FormShowParameter parameter = OperateUtil.getShowParameter(getEntityId(), getViewBillFormId(), getPermissionEntityId(), getOperationStatus(), getView());
        // The key as text, used as the mutex object id. A null key becomes the text "null".
        String objId = String.valueOf(pkValue);
        parameter.setCloseCallBack(closeCallBack);
        ((BillShowParameter) parameter).setPkId(pkValue);
        ((BillShowParameter) parameter).setBillStatus(billStatus);
        // 获取customParam中的数据
        Object billTypeIds = getView().getFormShowParameter().getCustomParam("billTypeIds");
        // Only a String value of billTypeIds is passed on to the page being opened.
        if (billTypeIds instanceof String) {
            parameter.setCustomParam("billTypeIds", billTypeIds);
        }

        // 执行before事件
        for (Consumer<FormShowParameter> consumer : beforeShowBillListeners) {
            // Listeners may change the parameter or cancel the show, and the checks below act on
            // what they leave.
            consumer.accept(parameter);
        }

        if (isCancelShowBill()) {
            // If the show is cancelled, the lock is released only when this operation holds it and
            // a mutex net group exists.
            if (isMutexLocked && existMutexNetGroup) {
                MutexHelper.release(getEntityId(), getMutexOperateKey(), objId);
            }
            return;
        }

        // 在新浏览器页面打开时释放锁
        if (parameter.getOpenStyle().getShowType() == ShowType.NewBrowserPage) {
            // A page opened in a new browser tab never receives the lock, so it is released here
            // whether or not it was held.
            MutexHelper.release(getEntityId(), getMutexOperateKey(), objId);
        }

        if (isMutexLocked && existMutexNetGroup) {
            // The lock is handed to the opened page through custom params only when the listeners
            // left the key and the form id unchanged; otherwise it is released.
            boolean unchanged = checkParameterChange((BillShowParameter) parameter);
            if (unchanged) {
                parameter.setCustomParam("MUTEX_ENTITY_KEY", getEntityId());
                parameter.setCustomParam("MUTEX_OBJ_ID", objId);
                parameter.setCustomParam("MUTEX_OPER_KEY", getMutexOperateKey());
            } else {
                MutexHelper.release(getEntityId(), getMutexOperateKey(), objId);
            }
        }
        if (parameter instanceof BillShowParameter) {
            // routeKey and ArchiveKey are copied together, keyed only on whether the option
            // contains routeKey.
            if (getOption().containsVariable("routeKey")) {
                BillShowParameter billShowParameter = (BillShowParameter) parameter;
                billShowParameter.setRouteKey((String) getOption().getVariableValue("routeKey"));
                billShowParameter.setArchiveKey((String) getOption().getVariableValue("ArchiveKey"));
            }
        }
        // 修改视图ID
        changeFormIdByBillType((BillShowParameter) parameter);

        // 显示表单
        if (parameter.getOpenStyle().getShowType() == null) {
            // With no show type, the form is opened by URL from its form id, and the page id and
            // lock handling in showForm are skipped.
            getView().openUrl("?formId=" + parameter.getFormId());
        } else {
            showForm(parameter);
        }
    }

    /**
     * Switches the form id to the layout bound to the bill's type. A series of early returns
     * leaves the parameter unchanged when bill-type layouts are off, the entity has no bill-type
     * field, a layout scheme is used, disableBillType is true, the form has no matching bill-type
     * control, or pkValue is null. For example, if the stored bill type maps to form "b" while the
     * parameter holds "a", the form id becomes "b".
     */
    private void changeFormIdByBillType(BillShowParameter parameter) {
        String formId = parameter.getFormId();
        // 单据类型主界面模型切换
        if (!LayoutControlInfo.isBillTypeLayout()) {
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(getEntityId());
        if (!(entityType instanceof BillEntityType)) {
            return;
        }
        String billTypeKey = ((BillEntityType) entityType).getBillType();
        if (StringUtils.isBlank(billTypeKey)) {
            return;
        }
        // 方案切换不触发界面模型切换
        if (parameter.isDisableLayoutScheme()) {
            return;
        }
        // An absent disableBillType counts as false, and a present value must be a Boolean.
        boolean disableBillType = parameter.getCustomParam("disableBillType") == null
                ? false
                : (Boolean) parameter.getCustomParam("disableBillType");
        if (disableBillType) {
            return;
        }
        FormRoot root = FormMetadataCache.getRootControl(formId);
        Control ctl = findBillType(billTypeKey, root.getItems());
        if (ctl == null) {
            return;
        }
        if (pkValue != null) {
            // Only the bill-type field is loaded, and its value must be a referenced object with a
            // Long key before the mapping is looked up.
            DynamicObject dynamicObject = BusinessDataReader.loadSingle(pkValue, entityType.getName(), billTypeKey);
            if (dynamicObject == null || !(dynamicObject.get(billTypeKey) instanceof DynamicObject)) {
                return;
            }
            DynamicObject billTypeId = (DynamicObject) dynamicObject.get(billTypeKey);
            if (billTypeId == null || !(billTypeId.getPkValue() instanceof Long)) {
                return;
            }
            boolean isMob = getView() instanceof IMobileView;
            Map<String, String> resultMap = ORMUtil.getFormIdByBillTypeId((Long) billTypeId.getPkValue(), isMob);
            String billTypeFormId = resultMap.get("formId");
            if (!StringUtils.isNotBlank(billTypeFormId)) {
                return;
            }
            if (formId.equals(billTypeFormId)) {
                return;
            }
            //手机表单跨端切换，还需判断是否同种端
            if (isMob && !Boolean.parseBoolean(resultMap.get("isMobFormId"))) {
                return;
            }
            parameter.setFormId(billTypeFormId);
        }
    }

    /**
     * Depth-first search through nested containers that returns the first bill-type control bound
     * to the key, or null.
     */
    private Control findBillType(String billTypeKey, List<Control> items) {
        for (Control ctl : items) {
            if (ctl instanceof BillTypeEdit && StringUtils.equals(billTypeKey, ((BillTypeEdit) ctl).getFieldKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = findBillType(billTypeKey, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    private boolean checkParameterChange(BillShowParameter parameter) {
        // True when the listeners left both the key and the form id as this operation set them.
        return Objects.equals(parameter.getPkId(), pkValue) && Objects.equals(parameter.getFormId(), getViewBillFormId());
    }

    private void invokeBillOperation() {
        PKFieldProp pkProp = (PKFieldProp) getView().getModel().getDataEntityType().getPrimaryKey();
        // Nothing happens when there is no key or when the primary key's comparator matches the
        // value through compareValue.
        if (pkValue == null || pkProp.getValueComparator().compareValue(pkValue)) {
            return;
        }
        // 状态未变化时无需处理
        if (getView().getFormShowParameter().getStatus() == getOperationStatus()) {
            return;
        }

        IBillModel model = (IBillModel) getView().getModel();
        // Edit status with changed data asks for confirmation, and the answer arrives in
        // confirmCallBack under ACTID_CONTENTCHANGE.
        if (getView().getFormShowParameter().getStatus() == OperationStatus.EDIT && model.getDataChanged()) {
            // 编辑状态且数据已改变，给用户提示
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ACTID_CONTENTCHANGE, (AbstractOperate) this);
            getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续？", "View_0", "bos-form-business", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
        } else {
            // The status is written and cached before the reload, so that reloadBill and
            // updateView run with the new status.
            setFormStatus();
            releaseModifyLockForView();
            reloadBill();
        }
    }

    private void releaseModifyLockForView() {
        // Runs only for this exact class, not for subclasses. The lock is released only when the
        // page holds a "modify" lock (any letter case) on the same object. For example, if the
        // cache holds "Modify" and "100" and pkValue is 100L, the lock is released.
        if (this.getClass() != View.class) {
            return;
        }

        String operKey = getView().getPageCache().get("MUTEX_OPER_KEY");
        String mutexLockPkId = getView().getPageCache().get("MUTEX_OBJ_ID");
        String objId = String.valueOf(pkValue);

        if (StringUtils.equalsIgnoreCase("modify", operKey) && StringUtils.equals(objId, mutexLockPkId)) {
            MutexHelper.release(getView());
        }
    }

    protected void showForm(final FormShowParameter parameter) {
        // The page id is derived from the form id and the key. If a page with that id is already
        // loaded with another key, a new id is derived from that page's key. When that key is
        // empty text or the Long 0, the class's simple name is used instead.
        String pageId = generatePage4ListOp(getView(), parameter.getFormId(), getPKValue());
        IFormView formView = getView().getViewNoPlugin(pageId);
        // 页面已经存在了并且数据已经加载，判断主键是否相同，相同不操作，不相同重新生成新的pageId
        if (formView != null && formView.getModel().isDataLoaded()) {
            Object currPKValue = formView.getModel().getDataEntity().getPkValue();
            if (!currPKValue.equals(getPKValue())) {
                if (!StringUtils.isEmpty(currPKValue.toString())
                        && (!(currPKValue instanceof Long) || Long.parseLong(currPKValue.toString()) != 0)) {
                    pageId = generatePage4ListOp(getView(), parameter.getFormId(), currPKValue);
                } else {
                    pageId = generatePage4ListOp(getView(), parameter.getFormId(), this.getClass().getSimpleName());
                }
            }
        }
        parameter.setPageId(pageId);

        // Right checking is marked as passed on the parameter before the form is shown.
        parameter.setHasRight(true);
        getView().showForm(parameter);

        // 页面未打开时的处理
        if (!SessionManager.getCurrent().existView(pageId)) {
            doFailShowForm(parameter);
        }
    }

    /**
     * 将OperationStatus设置给当前FormShowParameter
     */
    private void setFormStatus() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        formShowParameter.setStatus(getOperationStatus());
        // The bill status is set only when the view is a BillView, and cacheFormShowParameter
        // stores the changed parameter.
        if (getView() instanceof BillView) {
            BillShowParameter billShowParameter = ((BillShowParameter) formShowParameter);
            billShowParameter.setBillStatus(billStatus);
        }

        // 更新缓存中的操作状态
        getView().cacheFormShowParameter();
    }

    private void reloadBill() {
        IBillModel billModel = (IBillModel) getView().getModel();
        // Key setting, loading and the after-load plugin event all run between beginInit and
        // endInit, and the client is refreshed only after endInit.
        billModel.beginInit();

        billModel.setPKValue(getPKValue());
        billModel.load(getPKValue());
        ((BillViewPluginProxy) getView().getService(FormViewPluginProxy.class)).fireAfterLoadData(new EventObject(getView()));
        billModel.endInit();
        getView().updateView();
    }

    // 子类可重写，返回对应的操作描述
    protected String getLogOperateName() {
        return ResManager.loadKDString("打开页面", "View_2", "bos-form-business", new Object[0]);
    }

    @Override
    protected OpLogAppInfo buildOpLogInfo(Long orgId, String msg) {
        OpLogAppInfo logInfo = super.buildOpLogInfo(orgId, msg);
        setLogKeyWord(logInfo);
        // The operation name is always the "打开页面" resource here, whatever getLogOperateName
        // returns.
        logInfo.setOpName(getOperateKey(), new MultiLangEnumBridge("打开页面", "View_2", "bos-form-business"));
        return logInfo;
    }

    @Override
    protected OpLogAppInfo buildLogInfo(Long orgId, MultiLangEnumBridge descBridge, String... args) {
        OpLogAppInfo opLogAppInfo = super.buildLogInfo(orgId, descBridge, args);
        setLogKeyWord(opLogAppInfo);
        return opLogAppInfo;
    }

    /**
     * 日志关键字段
     *
     * @param logInfo
     */
    private void setLogKeyWord(OpLogAppInfo logInfo) {
        if (logInfo != null) {
            try {
                Object pkValue = getPKValue();
                if (StringUtils.isBlank(logInfo.getKeyWord()) && StringUtils.isNotBlank(pkValue)) {
                    OpFieldValueReader fieldValueReader = OpFieldValueReader.get(getView());
                    String billno = fieldValueReader.getBillNo(pkValue);
                    if (StringUtils.isNotBlank(billno)) {
                        logInfo.setKeyWord(billno);
                    } else {
                        logInfo.setKeyWord(String.valueOf(pkValue));
                    }
                }
            } catch (Exception e) {
                log.error("addlog with modifybillno err " + e.getMessage(), e);
            }
        }

    }

    /**
     * Hook for pages that did not open. It does nothing by default and is visible only within the
     * package.
     */
    void doFailShowForm(FormShowParameter parameter) {
        // 扩展用的，默认无方法体
    }

    /**
     * Overridden as a no-op, so this operation writes no operation log through this method.
     */
    protected void writeLog(OperationResult opResult) {
        // 默认不打日志
    }

    private String getBillStatus(ListSelectedRow row) {
        // The value from the list row is the fallback. It is replaced by a fresh read of the
        // status field when the entity is a bill type that has that field. On any exception the
        // error is logged and the value current at that point is returned.
        String statusFieldValue = row.getBillStatus();
        try {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_OPERATE, "View.getBillStatus", EntityTraceHint.getHintDisLinkAPM())) {
                String entityId = getEntityId();
                span.addLocaleTag("entityId", getEntityId());
                if (StringUtils.isNotBlank(entityId)) {
                    MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
                    if (type instanceof BillEntityType) {
                        BillEntityType billType = (BillEntityType) type;
                        String statusField = billType.getBillStatus();
                        IDataEntityProperty statusProp = type.getProperty(statusField);
                        span.addLocaleTag("statusField", statusField);
                        span.addLocaleTag("statusProp", statusProp);
                        if (StringUtils.isNotBlank(statusField) && statusProp != null) {
                            DynamicObject data = BusinessDataReader.loadSingle(row.getPrimaryKeyValue(), entityId, statusField);
                            statusFieldValue = data.getString(statusField);
                            span.addLocaleTag("statusFieldValue", statusFieldValue);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("获取单据状态失败", e);
        }
        return statusFieldValue;
    }
}
