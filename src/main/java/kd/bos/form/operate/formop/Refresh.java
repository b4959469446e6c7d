/*
 * Refreshes the current view according to its kind: list views refresh their tree list or their
 * grid, report views refresh themselves, and other views reload through their form controller. For
 * bill views, the show parameter's pk id is adjusted first, because the reload reads that
 * parameter. A copy-new bill keeps its parameters, a new bill has its pk cleared, and an existing
 * bill gets the model's current pk.
 */
package kd.bos.form.operate.formop;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.form.IFormView;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.IFormController;
import kd.bos.report.IReportView;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 刷新
 */
@ScriptDeprecated
@SdkPublic
public class Refresh extends DefaultDynamicFormOperate {

    private static final String REPORT_LIST_AP = "reportlistap";
    private static final String BILL_LIST_AP = "billlistap";

    private static final String BILL_STATUS = "billstatus";

    private static final String AUDIT = "C";

    /**
     * Returning false declares that no selected data is needed.
     */
    public boolean needSelectData() {
        return false;
    }

    @Override
    public OperationResult invokeOperation() {
        IFormView view = getView();
        if (view instanceof IListView) {
            IListView listView = (IListView) view;
            ITreeListView treeListView = listView.getTreeListView();
            // A list with a tree refreshes only the tree list and keeps its selection. Otherwise
            // the selection is cleared first so that it does not carry over to the refreshed rows.
            if (treeListView != null) {
                treeListView.refresh();
            } else {
                listView.clearSelection();
                listView.refresh();
            }

        } else if (view instanceof IReportView) {
            IReportView reportView = (IReportView) view;
            reportView.refresh();
        } else {
            IFormController formController = getView().getService(IFormController.class);
            // Views without a form controller are not refreshed at all.
            if (formController != null) {
                if (view instanceof IBillView) {
                    BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();
                    // Copy-new is tested before add-new because both share the ADDNEW status.
                    if (isCopyNew(billShowParameter)) {
                        // 复制新增时保持参数不变，直接重新加载

                    } else if (isAddNew(billShowParameter)) {
                        // Clearing the pk makes the reload start a blank new bill.
                        billShowParameter.setPkId(null);

                    } else {
                        BillModel model = (BillModel) view.getService(IDataModel.class);
                        Object pkValue = model.getPKValue();
                        ISimpleProperty primaryKey = model.getDataEntityType().getPrimaryKey();
                        // The pk is written back only when the primary key is an IValidatorHanlder
                        // whose comparator's compareValue returns false for the current pk.
                        if (primaryKey instanceof IValidatorHanlder
                                && !((IValidatorHanlder) primaryKey).getValueComparator().compareValue(pkValue)) {
                            billShowParameter.setPkId(pkValue);
                        }
                    }
                }
                // Runs after the show-parameter changes above, so the reload sees the adjusted pk.
                formController.loadData();
            }
        }
        return null;
    }

    private boolean isAddNew(BillShowParameter billShowParameter) {
        return (billShowParameter.getBillStatus() == BillOperationStatus.ADDNEW);
    }

    /**
     * 是否复制新增
     *
     * @param billShowParameter
     * @return
     */
    private boolean isCopyNew(BillShowParameter billShowParameter) {
        // Copy-new means ADDNEW status plus the presence of the iscopy custom parameter key; its
        // value is never examined.
        if (billShowParameter.getBillStatus() != BillOperationStatus.ADDNEW) {
            return false;
        }
        if (!billShowParameter.getCustomParams().containsKey("iscopy")) {
            return false;
        }
        return billShowParameter.getCustomParams().containsKey("iscopy");
    }
}
