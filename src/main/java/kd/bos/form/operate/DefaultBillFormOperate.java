/*
 * Base class for operations that act on one bill, whether from its form or from a list row. Before
 * invocation it resolves the bill key and main org from the list focus row, or from the first
 * selected row in card view. It honours a tip.continue stop, delegates to the base checks, and
 * releases any lock it took if the result failed. hasRight chains checks in order: base rights,
 * special data permission, existence, then data lock. The first failure records a validation error
 * and returns 0. checkDataMutex writes isMutexLocked and lockInfoStr, which hasRight and
 * beforeInvokeOperation later read.
 */
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.MutexValidateResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operate.listop.Navigation;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.PermResult;
import kd.bos.service.ServiceFactory;

public class DefaultBillFormOperate extends DefaultDynamicFormOperate implements
    IFormOperate {
  /**
   * Resource project key for localized messages.
   */
  private static final String BOS_FORM_BUSINESS = "bos-form-business";
  /**
   * Set by checkDataMutex; the finally block in beforeInvokeOperation reads it to decide whether
   * to release the lock.
   */
  protected boolean isMutexLocked = false;
  /**
   * Holds the failure text from MutexHelper.require; hasRight falls back to a default message
   * while it is null.
   */
  protected String lockInfoStr = null;
  /**
   * Cleared when no lock group is configured for this entity and operate key.
   */
  protected boolean existMutexNetGroup = true;
  protected String viewBillFormId;
  
  public String getViewBillFormId() {
    return viewBillFormId;
  }

  public void setViewBillFormId(String viewBillFormId) {
    this.viewBillFormId = viewBillFormId;
  }
  /**
   * 该字段暂时不读
   */
  CloseCallBack closeCallBack;
  
  /**
   * 获取打开单据详情界面成功之后的回调
   */
  public CloseCallBack getCloseCallBack() {
    return closeCallBack;
  }
  /**
   * 设置打开单据详情界面成功之后的回调
   * @param closeCallBack
   */
  public void setCloseCallBack(CloseCallBack closeCallBack) {
    this.closeCallBack = closeCallBack;
  }
  
  /**
   * 在打开单据详情界面之前的回调
   */
  List<Consumer<FormShowParameter>> beforeShowBillListeners = new ArrayList<Consumer<FormShowParameter>>();
  /**
   * 取消编辑标志
   */
  boolean isCancelShowBill;
  /**
   * 添加打开单据详情界面之前的回调
   * @param beforeShowBillListener
   */
  public void addBeforeShowBillListener(Consumer<FormShowParameter> beforeShowBillListener) {
    beforeShowBillListeners.add(beforeShowBillListener);
  }
  /**
   * 是否取消后续打开编辑界面动作
   */
  public boolean isCancelShowBill() {
    return isCancelShowBill;
  }
  /**
   * 设置是否取消后续打开编辑界面动作
   */
  public void setCancelShowBill(boolean isCancelShowBill) {
    this.isCancelShowBill = isCancelShowBill;
  }
  
  
  /**
   * Key of the target bill, filled by initPkValue; it stays null when there is neither a focus row
   * nor a card-view selection.
   */
  protected Object pkValue = null;
  
  private String permissionEntityId;
  
  /**
   * Prefers the list focus row; also sets the inherited mainOrgId from the same row.
   */
  protected void initPkValue() {
    ListSelectedRow row = getListFocusRow();
    // 先看是否有当前行信息
    if (row != null) {
      mainOrgId = row.getMainOrgId();
      pkValue = row.getPrimaryKeyValue();
    }
    else{
      // 卡片视图下取第一条选中行作为当前行
      String selectview = this.getView().getPageCache().get("selectview");
      
      // In card view with a non-empty selection, the first selected row becomes the focus row, so
      // later calls such as getBillNo and getCheckRightRowsInList see it.
      if(StringUtils.isNotBlank(selectview) && selectview.contains("cardview") && getListFocusRow() == null && getListSelectedData() != null && getListSelectedData().isEmpty() == false){
        
        ListSelectedRow selectedRow = getListSelectedData().get(0);
        
        setListFocusRow(selectedRow);
        mainOrgId = selectedRow.getMainOrgId();
        pkValue = selectedRow.getPrimaryKeyValue();
        
      }
    }
  }

  protected Object getPKValue() {
    return pkValue;
  }

  /**
   * Returns the key comparator's verdict when the primary key is a PKFieldProp; otherwise it only
   * tests for null.
   */
  protected boolean checkPKId(Object pkValue) {
    if (getView() != null && getView().getModel().getDataEntityType().getPrimaryKey() instanceof PKFieldProp){
      PKFieldProp pkProp = (PKFieldProp) getView().getModel().getDataEntityType().getPrimaryKey();
      return pkProp.getValueComparator().compareValue(pkValue);
    } else {
      return pkValue == null;
    }
    
  }

  /**
   * Queries storage through ORM for a record of this entity with the given key.
   */
  protected boolean existPKId(Object pkValue) {
    ORM orm = ORM.create();
    return orm.exists(getEntityId(), pkValue);
  }

  /**
   * Rights are checked only on the focus row; the list is empty when there is none.
   */
  protected List<ListSelectedRow> getCheckRightRowsInList() {

    List<ListSelectedRow> list = new ArrayList<ListSelectedRow>();
    if (getListFocusRow() != null) {
      list.add(getListFocusRow());
    }
    return list;
  }

  @Override
  protected boolean beforeInvokeOperation(OperationResult result) {
    // Must run first, because pkValue is read by the checks and by the lock release below.
    initPkValue();

    OperateOption option = getOption();
    // The option value "false" (case-insensitive) stops the operation; a missing value defaults to
    // "true".
    if (option != null
        && "false".equalsIgnoreCase(option.getVariableValue("tip.continue",
            "true"))) {
      return false;
    }
    try {
      return super.beforeInvokeOperation(result);
    } finally {
      // 操作失败时释放已获取的互斥锁
      if (!result.isSuccess() && isMutexLocked && pkValue != null) {
        MutexHelper.release(getEntityId(), getMutexOperateKey(), pkValue.toString());
      }
    }
  }

  /**
   * 判断是否有权限对数据进行某项操作
   *
   * @return
   */
  @Override
  protected int hasRight(OperationResult result) {
    // The branches run in order and only the first failure is recorded, so the existence and lock
    // checks run only after the permission checks pass.
    int ret = 1;// 默认有权限
    StringBuilder errorInfo = new StringBuilder();    
    if (super.hasRight(result) == 0) {
      ret = 0;
    } else if (!checkSpecialDataPerm(errorInfo)) {
      /*
       * 导航操作无特殊数据权限时改为查看状态
       */
      if (this instanceof Navigation) {
        getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        getView().getPageCache().put(
            FormShowParameter.class.getSimpleName(),
            FormShowParameter.toJsonString(getView()
                .getFormShowParameter()));
        return ret;
      }
      ValidateResult validateResult = new ValidateResult();
      // Error code "002" carries the message text returned by the permission service.
      ValidationErrorInfo info = new ValidationErrorInfo("", "",
          0, 0, "002", "", errorInfo.toString(), ErrorLevel.Error);
      validateResult.addErrorInfo(info);
      result.setSuccess(false);
      result.getValidateResult().addValidateError(
          "specialDataPermission", validateResult);
      ret = 0;
    } else if (!checkPKId(getPKValue()) && !existPKId(getPKValue())) {
      ValidateResult validateResult = new ValidateResult();
      ValidationErrorInfo info = new ValidationErrorInfo("", "",
          0, 0, "notexists", "",
          ResManager.loadKDString("数据已不存在，请刷新页面。",
                  "DefaultBillFormOperate_1",
                  BOS_FORM_BUSINESS), ErrorLevel.Error);
      validateResult.addErrorInfo(info);
      result.setSuccess(false);
      result.getValidateResult().addValidateError("billExists",
          validateResult);
      ret = 0;
    } else if (!MutexHelper.isOpenIntentLocks() && !checkDataMutex()) {
      MutexValidateResult result1 = new MutexValidateResult(false);
      if (enableReentrantMutex()) {// 开启粒度锁需特别处理
        result1.setEnableReentrant(true);
      }
      
      // Falls back to a default message when require supplied no failure text.
      if(lockInfoStr == null) {
        lockInfoStr = ResManager.loadKDString("该对象被用户锁定", 
            "DefaultBillFormOperate_2",
            BOS_FORM_BUSINESS);
      }
      
      ValidationErrorInfo info = new ValidationErrorInfo("", "", 0,
          0, "003", "", lockInfoStr, ErrorLevel.Error);
      result1.addErrorInfo(info);
      result.setSuccess(false);
      result.getValidateResult().addValidateError("dataMutex",
          result1);
      ret = 0;
    }    
    return ret;
  }

  protected boolean checkSpecialDataPerm(StringBuilder errorInfo) {
    // Uses the metadata of the real permission entity; when function control is off, no filter is
    // checked.
    MainEntityType mainEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(getRealPermissionEntityId());
    // 未启用功能权限控制时不检查特殊数据权限，直接返回true
    if (!mainEntityType.getPermissionControlType().isControlFunction()) {
      return true;
    }

    // The appid custom param wins; the form's own app id is used only when it is empty.
    String appId = (String) getView().getFormShowParameter().getCustomParam("appid");
    if (StringUtils.isEmpty(appId))
      appId = getView().getFormShowParameter().getAppId();
    String realCheckPerObjmNum = getRealPermissionEntityId();
    String operateType = getType();
    PermissionService service = ServiceFactory.getService(PermissionService.class);
    long currUserId = RequestContext.get().getCurrUserId();
    PermResult permResult = service.getSpecialDataPermFilter(currUserId,
        appId, realCheckPerObjmNum, operateType);
    QFilter qFilter = null;
    // The message and filter are used only when the service reports ok; otherwise the check
    // passes.
    if (permResult != null && permResult.isOk()) {
      errorInfo.append(permResult.getMsg());
      qFilter = (QFilter) permResult.getData();
    }
    // ANDs the filter with key = pkValue, so the check passes only if this bill falls within the
    // user's filtered data.
    if (qFilter != null) {
      String pkPropName = mainEntityType.getPrimaryKey().getName();
      qFilter = qFilter
          .and(new QFilter(pkPropName, "=", pkValue));
      ORM orm = ORM.create();
      return orm.exists(getRealPermissionEntityId(), new QFilter[]{qFilter});
    }
    return true;
  }
  
  /**
   * Defaults to the operate key; subclasses may override it to share locks across operations.
   */
  protected String getMutexOperateKey() {
    return getOperateKey();
  }

  protected boolean checkDataMutex() {
    String mutexOperateKey = getMutexOperateKey();
    // Reset on every call so a stale value cannot trigger a release.
    isMutexLocked = false;// 全局变量，在beforeInvokeOperation中操作失败时据此释放锁
    // For View operations launched from a list with isListViewOp4Mutex true, a page already open
    // for this bill in the same global session counts as holding the lock, and no new lock is
    // required.
    if (View.class.isAssignableFrom(getClass()) && getOption().getVariables().containsKey("isListViewOp4Mutex")
        && Boolean.parseBoolean(getOption().getVariableValue("isListViewOp4Mutex"))) {
      String pageId = generatePage4ListOp(getView(), getViewBillFormId(), getPKValue());
      FormShowParameter fs = SessionManager.getCurrent().getFormShowParameter(pageId);
      if (fs != null && fs.getSessionId().equals(RequestContext.get().getGlobalSessionId())) {
        this.isMutexLocked = true;
        return true;
      }
    }

    // With no lock group configured, the check passes and reports itself as locked.
    if (StringUtils.isBlank(MutexHelper.getMutexGroupId(getEntityId(), mutexOperateKey))) {
      isMutexLocked = true;
      existMutexNetGroup = false;
      return isMutexLocked;
    }
    // Strict mode defaults to true; any option value that does not parse as true turns it off.
    boolean isStrict = true;
    if (getOption() != null && getOption().containsVariable("isStrict")) {
      isStrict = Boolean.parseBoolean(getOption().getVariableValue("isStrict")) ? true : false;
    }
    StringBuilder failInfo = new StringBuilder();

    // The lock is keyed by the key string and bill number for this entity and operate key, in the
    // "default" group.
    MutexLockInfo lockInfo=new MutexLockInfo(String.valueOf(pkValue),getBillNo(),null,
        getEntityId(), mutexOperateKey,isStrict ,"default");
    isMutexLocked = MutexHelper.require(this.getView(), lockInfo, failInfo);
    if(!isMutexLocked){
      lockInfoStr = failInfo.toString();
    }
    return isMutexLocked;
  }
  
  /**
   * Uses the row's bill number, then its number; with neither, falls back to the key string, so
   * key 1001 gives "1001".
   */
  private String getBillNo() {
    ListSelectedRow row = getListFocusRow();
    String billNo = null;
    // 先看是否有当前行信息
    if (row != null) {
      billNo = StringUtils.isNotBlank(row.getBillNo()) ? row.getBillNo() : row.getNumber();
    }else{// 卡片视图下取第一条选中行作为当前行
        String selectview = this.getView().getPageCache().get("selectview");
        if(StringUtils.isNotBlank(selectview) && selectview.contains("cardview") && getListFocusRow() == null
            && getListSelectedData() != null && getListSelectedData().isEmpty() == false){
          ListSelectedRow selectedRow = getListSelectedData().get(0);
          this.setListFocusRow(selectedRow);
          billNo = StringUtils.isNotBlank(selectedRow.getBillNo()) ? selectedRow.getBillNo() : selectedRow.getNumber();
      }
    }
    return StringUtils.isNotBlank(billNo) ? billNo : String.valueOf(pkValue);
  }

  protected boolean enableReentrantMutex() {
    // Asks MutexHelper whether reentrant locking is enabled for this entity, key and operate key.
    return MutexHelper.enableReentrant(getEntityId(), pkValue, getOperateKey());
  }
  
  public String getPermissionEntityId() {
    return permissionEntityId;
  }

  public void setPermissionEntityId(String permissionEntityId) {
    this.permissionEntityId = permissionEntityId;
  }
  
  /**
   * 生成列表操作打开单据界面所用的页面ID
   * @param currentView 当前界面
   * @param viewBillFormId 单据的form标识
   * @param pkValue 单据的主键
   * @return pageId_form_pk形式的值
   */
  protected String generatePage4ListOp(IFormView currentView, String viewBillFormId, Object pkValue) {
    // 去掉字符串主键中的"/"
    if (pkValue instanceof String) {
      // Slashes are stripped from string keys; pageId "p1", form "bill" and key "a/b" give
      // "p1_bill_ab".
      pkValue = pkValue.toString().replace("/", "");
    }
    return currentView.getPageId() + "_" + viewBillFormId + "_" + pkValue;
  }
}
