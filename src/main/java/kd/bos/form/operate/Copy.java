/*
 * Implements a copy operation that opens a new bill seeded from an existing one. In a list view,
 * it checks that exactly one selected row still exists. It then builds show parameters in ADDNEW
 * status that carry the source key and copy flags, and lets list plugins cancel through a
 * beforeShowBill event. Finally it opens the form with a close callback that refreshes the list.
 * In a bill view, it releases the view's lock, switches the current show parameter to ADDNEW with
 * the same flags and reloads the page. The copy flags come from the operation's parameter map, and
 * updateAttachment lets subclasses rewrite attachment fields into plain id arrays.
 */
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.ListController;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public class Copy extends DefaultDynamicFormOperate implements ICloseCallBack,IFormOperate {

  /**
   * Resource project key passed to ResManager with every localized message in this class.
   */
  private static final String BOS_FORM_BUSINESS = "bos-form-business";

  /**
   * Form id handed to OperateUtil.getShowParameter when the list branch builds the form to open.
   */
  protected String viewBillFormId;

  /**
   * A single result instance is shared by both branches and returned by invokeOperation; it is
   * only marked failed on explicit rejections, and is otherwise left as constructed.
   */
  protected OperationResult operationResult = new OperationResult();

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
   * Forwarded to OperateUtil.getShowParameter when the list branch builds its show parameter.
   */
  private String permissionEntityId;
  
  /**
   * 获取打开单据的状态
   * @return
   */
  private OperationStatus getOperationStatus(){
    // Always ADDNEW, so the copy opens as a new bill instead of editing the source.
    return OperationStatus.ADDNEW;
  }
  
  @Override
  public OperationResult invokeOperation() {
    // List views copy the selected row into a newly opened form; any other view copies the bill it
    // is showing, in place.
    if (getView() instanceof IListView) {
      invokeListOperation();
    } else {
      invokeBillOperation();
    }
    return operationResult;
  }

  private void invokeListOperation() {

    // Assumes the control keyed "billlistap" is a BillList; the cast throws if it is not.
    BillList list = (BillList) getView().getControl("billlistap");
    ListSelectedRowCollection selectedRows = list.getSelectedRows();
    // A null selection and an empty key array both produce the same "nothing selected" error.
    if (selectedRows == null) {
      getView().showErrorNotification(
          ResManager.loadKDString("没有选择任何数据，请先选择数据！", "Copy_0",
              BOS_FORM_BUSINESS));
      operationResult.setSuccess(false);
      return;
    }
    Object[] pks = selectedRows.getPrimaryKeyValues();
    if (pks.length <= 0) {
      getView().showErrorNotification(
          ResManager.loadKDString("没有选择任何数据，请先选择数据！", "Copy_0",
              BOS_FORM_BUSINESS));
      operationResult.setSuccess(false);
      return;
    }
    // Only one row may be copied; selecting three rows, for example, shows a tip and fails the
    // result.
    if (pks.length > 1) {
      getView().showTipNotification(
          ResManager.loadKDString("不支持批量复制，请重新选择数据。", "Copy_1",
              BOS_FORM_BUSINESS));
      operationResult.setSuccess(false);
      return;
    }
    // Re-checks storage because the row may have been deleted after the list was loaded.
    if (!QueryServiceHelper.exists(getEntityId(), pks[0])) {
      getView().showErrorNotification(
          ResManager.loadKDString("数据已经不存在，可能被其他人删除了。", "Copy_2",
              BOS_FORM_BUSINESS));
      operationResult.setSuccess(false);
      return;
    }
    
    // The custom params carry the copy marker and the three copy options to the opened form.
    FormShowParameter parameter = OperateUtil.getShowParameter(getEntityId(), getViewBillFormId(),
        getPermissionEntityId(), getOperationStatus(), getView());
    parameter.getCustomParams().put("iscopy", true);
    parameter.getCustomParams().put("isCopyRelateEntity", isCopyRelateEntity());
    parameter.getCustomParams().put("CopyEmptyRow", isCopyEmptyRow());
    parameter.getCustomParams().put("isCopyWithDataDisabledCheck", isDisabledCheck());
    // 当前界面存在单据类型参数时传递过去
    Object billTypeIds = getView().getFormShowParameter().getCustomParam("billTypeIds");
    if(billTypeIds instanceof String)
    {
      parameter.setCustomParam("billTypeIds", billTypeIds);
    }
    // 将路由及归档信息带过去
    if (parameter instanceof BillShowParameter && getOption().containsVariable("routeKey")) {
      BillShowParameter billShowParameter = (BillShowParameter) parameter;
      billShowParameter.setRouteKey(getOption().getVariableValue("routeKey"));
      billShowParameter.setArchiveKey(getOption().getVariableValue("ArchiveKey"));
    }
    // 将路由及归档信息带过去
    if (parameter instanceof BillShowParameter && getOption().containsVariable("routeKey")) {
      BillShowParameter billShowParameter = (BillShowParameter) parameter;
      billShowParameter.setRouteKey(getOption().getVariableValue("routeKey"));
      billShowParameter.setArchiveKey(getOption().getVariableValue("ArchiveKey"));
    }
    
    ((BillShowParameter) parameter).setPkId(pks[0]);
    // The callback names this class and the key "listoperation"; closedCallBack below handles its
    // return.
    CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "listoperation");
    
    parameter.setCloseCallBack(closeCallBack);
    
    // 触发beforeShowBill事件
    FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
    // Only list plugin proxies receive the event; a cancel returns without opening anything and
    // leaves operationResult untouched.
    if (proxy instanceof ListViewPluginProxy) {
      BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(getView(), (BillShowParameter) parameter);
      ((ListViewPluginProxy) proxy).fireBeforeShowBill(e);
      
      if (e.isCancel()) {
        return;
      }
    }
    
    // Marks rights as already granted on the parameter before the form is shown.
    parameter.setHasRight(true);
    getView().showForm(parameter);
  }

  private void invokeBillOperation() {
    // Without a bill model or form controller, the method returns quietly and leaves the result
    // unchanged.
    IDataModel model = (IDataModel) getView().getService(IDataModel.class);
    if (!(model instanceof IBillModel)) {
      return;
    }

    IFormController formController = (IFormController) getView().getService(
        IFormController.class);

    if (formController == null) {
      return;
    }
    // 释放锁
    MutexHelper.release(getView());
    Object pkId = ((IBillModel) getView().getModel()).getPKValue();
    BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
    IValidatorHanlder pkProp = (IValidatorHanlder) getView().getModel().getDataEntityType().getPrimaryKey();
    // Copy proceeds only when the bill is not already in ADDNEW and the key comparator returns
    // false for the current key; otherwise an error is shown and the result fails.
    if (billShowParameter.getBillStatus() != BillOperationStatus.ADDNEW
        && !pkProp.getValueComparator().compareValue(pkId)) {

      // Mutates the view's own show parameter in place; loadData then reloads the same page as a
      // new bill seeded from pkId.
      billShowParameter.setStatus(OperationStatus.ADDNEW);
      billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
      billShowParameter.setPkId(pkId);
      billShowParameter.getCustomParams().put("iscopy", true);
      billShowParameter.getCustomParams().put("isCopyRelateEntity", isCopyRelateEntity());
      billShowParameter.getCustomParams().put("CopyEmptyRow", isCopyEmptyRow());
      billShowParameter.getCustomParams().put("isCopyWithDataDisabledCheck", isDisabledCheck());
      if (getOption().containsVariable("routeKey")) {
        billShowParameter.setRouteKey(getOption().getVariableValue("routeKey"));
        billShowParameter.setArchiveKey(getOption().getVariableValue("ArchiveKey"));
      }
      
      formController.loadData();
    } else {
      getView().showErrorNotification(
          ResManager.loadKDString("不允许在新增状态下执行复制操作。", "Copy_4",
              BOS_FORM_BUSINESS));
      operationResult.setSuccess(false);
    }
  }

  // 是否复制行项目内容
  private boolean isCopyRelateEntity() {
    // A null map or a missing key gives false; a present value must be a Boolean for the cast.
    if ((getParameter() != null) && getParameter().containsKey("isCopyRelateEntity")) {
      return (boolean) getParameter().get("isCopyRelateEntity");
    }
    return false;
  }
  
  //是否复制空白行
  private boolean isCopyEmptyRow() {
    if ((getParameter() != null) && getParameter().containsKey("CopyEmptyRow")) {
      return (boolean) getParameter().get("CopyEmptyRow");
    }
    return false;
  }  
  // 复制时是否检查禁用单据
  private boolean isDisabledCheck() {
    Map<String, Object> params = getParameter();
    // A missing key defaults to false through getOrDefault.
    if (params != null && (boolean) params.getOrDefault("isCopyWithDataDisabledCheck", false)) {
      return true;
    }
    return false;
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedcallbackevent) {
    // 处理返回listview 视图
    if (closedcallbackevent.getSource() instanceof ListController){
      ((IListView) ((ListController) closedcallbackevent.getSource()).getView()).refreshWithSelected();
    }
  }

  public String getPermissionEntityId() {
    return permissionEntityId;
  }

  public void setPermissionEntityId(String permissionEntityId) {
    this.permissionEntityId = permissionEntityId;
  }
  
  /**
   * 复制时更新附件信息
   */
  protected void updateAttachment() {
    // Scans every field of the entity type and processes each attachment property by name.
    Map<String,IDataEntityProperty> propCollections = getView().getModel().getDataEntityType().getAllFields();
    for(Map.Entry<String, IDataEntityProperty> propMap : propCollections.entrySet()){
      if(propMap.getValue() instanceof IAttachmentProp){ //找到附件属性
        String attachmentKey = propMap.getValue().getName();
        updateAttachmentProp(attachmentKey);
      }
    }
    
  }


  /**
   * 复制时处理附件字段
   * @param attachmentKey
   */
  private void updateAttachmentProp(String attachmentKey) {
    // Header-level attachment fields are rewritten once, while entry-level ones are rewritten for
    // every row of their entry.
    MainEntityType mainType = (MainEntityType) getView().getModel().getDataEntityType();
    IDataEntityProperty property = mainType.findProperty(attachmentKey);
    if(property.getParent() instanceof MainEntityType){
      DynamicObjectCollection attEntryRows = (DynamicObjectCollection) getView().getModel().getValue(attachmentKey);
      List<Long> attPKIds = new ArrayList<Long>();
      // Keeps only non-null, non-zero ids; for example, rows with ids 0, 101, null and 205 yield
      // [101, 205].
      for(DynamicObject row : attEntryRows){
        Long attPKId = row.getLong("fbasedataid_id");
        if(attPKId != null && Long.compare(0, attPKId) != 0){
          attPKIds.add(attPKId);
        }
      }
      // Replaces the field value with the id array and refreshes that field in the view.
      getView().getModel().setValue(attachmentKey, attPKIds.toArray(new Long[attPKIds.size()]));
      getView().updateView(attachmentKey);
    }else if(property.getParent() instanceof EntryType){
      // Uses the parent entry's row count, so each row's attachment collection is rebuilt at index
      // i.
      int entryRowCount = getView().getModel().getEntryRowCount(property.getParent().getName());
      for(int i=0; i<entryRowCount; i++){
        DynamicObjectCollection attEntryRows = (DynamicObjectCollection) getView().getModel().getValue(attachmentKey, i);
        List<Long> attPKIds = new ArrayList<Long>();
        for(DynamicObject row : attEntryRows){
          Long attPKId = row.getLong("fbasedataid_id");
          if(attPKId != null && Long.compare(0, attPKId) != 0){
            attPKIds.add(attPKId);
          }
        }
        getView().getModel().setValue(attachmentKey, attPKIds.toArray(new Long[attPKIds.size()]), i);
        getView().updateView(attachmentKey, i);
      }
    }
    
  }

}
