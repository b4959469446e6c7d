/*
 * Opens another form named by the operation's form parameter. The form id is resolved to a form
 * number, and the show-parameter class is chosen by the modeltype parameter. Mobile views accept
 * only model types starting with mobile, and PC views accept only the others; a mismatch opens
 * nothing. The switch sets the form or bill form id and a default show type, which the showtype
 * and targetkey parameters can then override. New-tab opens are routed to the parent page or the
 * home page depending on the main view's form.
 */
package kd.bos.form.operate.formop;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.parameter.ParameterShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public class OpenForm extends DefaultDynamicFormOperate {

    @Override
    public OperationResult invokeOperation() {

        String form = (String) getParameter().get("form");
        if (StringUtils.isBlank(form)) {
            return null;
        }

        // The form parameter holds a metadata id; the show parameters below need the form number,
        // so it is converted here.
        String number = MetadataDao.getNumberById(form);

        // 用来支持移动端的页面打开
        String modelType = (String) getParameter().get("modeltype");
        // No model type defaults to a plain PC form.
        if (StringUtils.isEmpty(modelType)) {
            modelType = "form";
        }

        boolean isMoblie = getView() instanceof IMobileView;
        if (isMoblie && !modelType.startsWith("mobile")) {
            return null;
        }

        if (!isMoblie && modelType.startsWith("mobile")) {
            return null;
        }

        showForm(number, modelType);
        return null;
    }

    /**
     * Returning false declares that no selected data is needed.
     */
    public boolean needSelectData() {
        return false;
    }

    private void showForm(String number, String modelType) {
        // A model type missing from the map opens nothing. The map is rebuilt on every call by
        // getpType.
        Class<?> clasz = getpType().get(modelType);
        if (clasz == null) {
            return;
        }

        // The instance is created from the class picked by model type, so the casts in the switch
        // match the case being handled.
        FormShowParameter showParameter = (FormShowParameter) TypesContainer.createInstance(clasz);
        OpenStyle openStyle = new OpenStyle();
        switch (modelType) {
            // List model types set the bill form id of the list rather than the form id.
            case "list":
                ((ListShowParameter) showParameter).setBillFormId(number);
                openStyle.setShowType(ShowType.Modal);
                break;
            case "mobilelist":
                ((ListShowParameter) showParameter).setBillFormId(number);
                openStyle.setShowType(ShowType.Floating);
                break;
            case "form":
            case "bill":
            case "base":
                showParameter.setFormId(number);
                openStyle.setShowType(ShowType.Modal);
                break;

            case "mobileform":
                showParameter.setFormId(number);
                openStyle.setShowType(ShowType.Floating);
                break;
            case "mobilebill":
                // An explicit mobilebillnumber parameter wins; otherwise the number is converted
                // from the PC bill number.
                String mobilebillnumber = (String) getParameter().get("mobilebillnumber");
                if(StringUtils.isNotBlank(mobilebillnumber)){
                    showParameter.setFormId(mobilebillnumber);
                }else{
                    showParameter.setFormId(convertMobileBillNumber(number));
                }
                openStyle.setShowType(ShowType.Floating);
                break;
            // Model types that are in the map but have no case here, such as report, parameter,
            // mobilebase and mobiletreelist, get neither a form id nor a show type from the switch
            // except Default.
            default:
                openStyle.setShowType(ShowType.Default);
        }

        if (StringUtils.isNotBlank(getParameter().get("showtype"))) {
            // The parameter carries the numeric code of a ShowType, so it replaces whatever show
            // type the switch chose.
            openStyle.setShowType(ShowType.forValue(Integer.parseInt((String) getParameter().get("showtype"))));
        }

        if (StringUtils.isNotBlank(getParameter().get("targetkey"))) {
            openStyle.setTargetKey((String) getParameter().get("targetkey"));
        }

        showParameter.setOpenStyle(openStyle);
        // SubMainTab is turned into NewTabPage aimed at _submaintab_, so it takes the new-tab
        // routing below.
        if (openStyle.getShowType() == ShowType.SubMainTab) {
            showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
        }

        IFormView formView = getView();

        // Under a main view named pc_main_console, or with no main view, the form opens in the
        // parent page's _submaintab_ and inherits this view's app id when its own is blank. Under
        // home_page it opens as MainNewTabPage. Under any other main form nothing is shown.
        if (openStyle.getShowType() == ShowType.NewTabPage) {
            FormShowParameter parentParameter = null;
            IFormView mainView = formView.getMainView();
            String mainFormId = "";
            if (mainView != null) {
                parentParameter = formView.getMainView().getFormShowParameter();
                mainFormId = parentParameter.getFormId();
            }

            // 主页面
            if (mainView == null || "pc_main_console".equals(mainFormId)) {
                String parentPageId = formView.getFormShowParameter().getParentPageId();
                showParameter.setParentPageId(parentPageId);
                if (StringUtils.isBlank(showParameter.getAppId())) {
                    showParameter.setAppId(formView.getFormShowParameter().getAppId());
                }

                showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                showParameter.getOpenStyle().setTargetKey("_submaintab_");
                IFormView parentView = formView.getView(parentPageId);
                parentView.showForm(showParameter);
                // The form was shown through the parent view, so its pending actions are sent from
                // this view's response.
                formView.sendFormAction(parentView);
            } else if ("home_page".equals(mainFormId)) {
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formView.showForm(showParameter);
            }
        } else {
            getView().showForm(showParameter);
        }
    }

    private String convertMobileBillNumber(String number) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(number);
        // Only bill forms get the suffix, so "abc" of model type bill becomes "abc_mob", while
        // other numbers are returned as they are.
        if("bill".equals(formConfig.getModelType())){
            return number + "_mob";
        }
        return number;
    }

    private Map<String, Class<?>> getpType() {
        Map<String, Class<?>> ptypes = new HashMap<>(16);
        ptypes.put("form", FormShowParameter.class);
        ptypes.put("bill", BillShowParameter.class);
        ptypes.put("base", BaseShowParameter.class);
        ptypes.put("list", ListShowParameter.class);
        ptypes.put("report", ReportShowParameter.class);
        ptypes.put("parameter", ParameterShowParameter.class);

        ptypes.put("mobilebase", MobileBaseShowParameter.class);
        ptypes.put("mobilebill", MobileBillShowParameter.class);
        ptypes.put("mobileform", MobileFormShowParameter.class);
        ptypes.put("mobilelist", MobileListShowParameter.class);
        // mobiletreelist shares MobileListShowParameter with mobilelist, but only mobilelist has a
        // switch case.
        ptypes.put("mobiletreelist", MobileListShowParameter.class);
        return ptypes;
    }
}
