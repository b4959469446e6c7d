/*
 * Backs a modal form in which the user picks an allocation type with a radio group. Pressing OK
 * opens the matching selection form, passing on the ids this form received and the chosen type.
 * When that form closes with the close action, this form closes as well.
 */
package kd.bos.form.plugin.layoutscheme;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;

public class SkipAllocationTypePlugin extends AbstractBillPlugIn {
    public static final String RADIOGROUPFIELD = "radiogroupfield";
    public static final String APP_ID = "appId";
    public static final String FORM_ID = "formId";
    public static final String CLOUD_ID = "cloudId";
    public static final String SCHEME_NAME = "schemeName";
    /**
     * Action id of the close callback that ties the opened selection form back to this one.
     */
    public static final String CLOSE = "close";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is listened to; the click handler ignores any other button.
        this.addClickListeners(new String[]{"btnok"});
    }

    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button bt = (Button) evt.getSource();
        if ("btnok".equals(bt.getKey())) {
            // Radio values "1", "2" and "3" open the organisation, bill type and combination
            // selection forms. Any other value, including none, only shows a tip.
            if ("1".equals(this.getModel().getValue(RADIOGROUPFIELD))) {
                goToAllocationPage("bos_selectorganize", "1");
            } else if ("2".equals(this.getModel().getValue(RADIOGROUPFIELD))) {
                goToAllocationPage("bos_selectbilltype", "2");
            } else if ("3".equals(this.getModel().getValue(RADIOGROUPFIELD))) {
                goToAllocationPage("bos_selectcombination", "3");
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择分配类型。", "SkipAllocationTypePlugin_0", "bos-form-business", new Object[0]));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Closes this chooser when the selection form it opened closes with the close action.
        if (CLOSE.equals(closedCallBackEvent.getActionId())) {
            this.getView().close();
        }
    }

    private void goToAllocationPage(String formId, String type) {

        FormShowParameter formShowParameter = new FormShowParameter();
        // The incoming mainOrg parameter is passed on under the key mainOrgFunc.
        formShowParameter.setCustomParam("mainOrgFunc", this.getView().getFormShowParameter().getCustomParam("mainOrg"));
        formShowParameter.setCustomParam(APP_ID, this.getView().getFormShowParameter().getCustomParam(APP_ID));
        formShowParameter.setCustomParam(FORM_ID, this.getView().getFormShowParameter().getCustomParam(FORM_ID));
        formShowParameter.setCustomParam(CLOUD_ID, this.getView().getFormShowParameter().getCustomParam(CLOUD_ID));
        formShowParameter.setCustomParam(SCHEME_NAME, this.getView().getFormShowParameter().getCustomParam(SCHEME_NAME));
        // The chosen type goes along under radiogroupfield so the opened form receives it as a
        // custom parameter.
        formShowParameter.setCustomParam("radiogroupfield", type);
        formShowParameter.setFormId(formId);
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE);
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);

    }

}
