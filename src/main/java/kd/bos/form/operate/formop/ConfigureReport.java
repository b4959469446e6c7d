/*
 * Opens the report column configuration dialog and stores the user's choices when it closes.
 * invokeOperation copies the report columns, entity id, control key and column config from the
 * operation's variables into a modal ide_reportconfig form. Its close callback points back at this
 * class with action id "configurereport". closedCallBack then saves the returned column layout as
 * a per-user setting and refreshes the report view.
 */
package kd.bos.form.operate.formop;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class ConfigureReport extends DefaultDynamicFormOperate implements ICloseCallBack {

    private static final String ACTION_SET_REPORTFIELD = "configurereport";
    private static final String ENTITYID = "entityId";
    private static final String CONTROLKEY = "controlKey";

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Ignores closes from any other dialog and from sources that are not form controllers.
        if (!"configurereport".equalsIgnoreCase(evt.getActionId())
                || !(evt.getSource() instanceof IFormController)) {
            return;
        }
        Map<String, Object> result = (Map<String, Object>) evt.getReturnData();
        if (result == null) {
            return;
        }
        String action = (String) result.get("action");
        if (!"configurereport".equals(action)) {
            return;
        }
        String columnsStr = (String) result.get("reportcolumnsmap");
        String userId = RequestContext.get().getUserId();
        // The key joins the entity id and control key returned by the dialog. For example, entity
        // "rpt01" and control "grid1" give "rpt01_grid1_reportcolumnsmap", so one layout is kept
        // per user, report and grid.
        String key = result.get(ENTITYID) + "_" + result.get(CONTROLKEY) + "_reportcolumnsmap";
        // The user id must be a numeric string, or parseLong throws and nothing is saved.
        UserConfigServiceHelper.setSetting(Long.parseLong(userId), key, columnsStr);
        // The closing view is cast to ReportView and refreshed after the setting is stored.
        ReportView view = (ReportView) evt.getView();
        view.refresh();
    }

    @Override
    protected OperationResult invokeOperation() {
        CloseCallBack closeCallBack =
                new CloseCallBack(this.getClass().getName(), "configurereport");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_reportconfig");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        parameter.setCustomParam("reportcolumns",
                getOption().getVariableValue("reportcolumns"));
        parameter.setCustomParam(ENTITYID, getOption().getVariableValue(ENTITYID));
        parameter.setCustomParam(CONTROLKEY, getOption().getVariableValue(CONTROLKEY));
        parameter.setCustomParam("bos_columnConfig",
                getOption().getVariableValue("bos_columnConfig"));
        this.getView().showForm(parameter);
        return new OperationResult();
    }
}
