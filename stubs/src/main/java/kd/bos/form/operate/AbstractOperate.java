// Stand-in for the host platform: the base of an operation: its view, metadata (key, type, name, parameters), option, and the run before -> invoke -> after.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;

public abstract class AbstractOperate implements IConfirmCallBack, ICloseCallBack {
    private IFormView view;
    private Map<String, Object> opMeta = new HashMap<>();
    private Map<String, Object> parameter = new HashMap<>();
    private OperateOption option = OperateOption.create();
    private kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedData;
    private kd.bos.entity.datamodel.ListSelectedRow listFocusRow;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The rows selected in the list the operation runs on (the list view hands them on). */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    public kd.bos.entity.datamodel.ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }

    public void setListFocusRow(kd.bos.entity.datamodel.ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }

    /** A metadata value of the operation (for example "permission", "logEnable"). */
    protected Object getOpMeta(String key) {
        return opMeta.get(key);
    }

    /** The operation's metadata: key, type, name, entityId and parameter (a map or its JSON text). */
    @SuppressWarnings("unchecked")
    public void initialize(Map<String, Object> opMeta) {
        this.opMeta = opMeta;
        Object value = opMeta.get("parameter");
        if (value instanceof String && !((String)value).isEmpty()) {
            parameter = SerializationUtils.fromJsonString((String)value, Map.class);
        } else if (value instanceof Map) {
            parameter = (Map<String, Object>)value;
        }
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public String getOperateKey() {
        return (String)opMeta.get("key");
    }

    public String getType() {
        return (String)opMeta.get("type");
    }

    public LocaleString getOperateName() {
        LocaleString name = LocaleFromOpMeta(opMeta, "name");
        return name == null ? new LocaleString(getOperateKey()) : name;
    }

    public String getEntityId() {
        Object entityId = opMeta.get("entityId");
        return entityId != null ? (String)entityId : view.getEntityId();
    }

    public String getPageId() {
        return view.getPageId();
    }

    protected ConfirmTypes getConfirmTypes() {
        return ConfirmTypes.Default;
    }

    /** A text of the metadata, given as plain text or as a map per language. */
    @SuppressWarnings("unchecked")
    protected LocaleString LocaleFromOpMeta(Map<String, Object> opMeta, String key) {
        Object value = opMeta.get(key);
        if (value instanceof Map) {
            return LocaleString.fromMap((Map<String, String>)value);
        }
        return value == null ? null : new LocaleString(value.toString());
    }

    /** The host runs an operation: the checks before, the operation itself, then the work after. */
    public OperationResult execute() {
        OperationResult result = new OperationResult();
        if (!beforeInvokeOperation(result)) {
            result.setSuccess(false);
            return result;
        }
        result = invokeOperation();
        afterInvokeOperation(result);
        return result;
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    protected OperationResult invokeOperation() {
        return new OperationResult();
    }

    protected void afterInvokeOperation(OperationResult result) {
    }
}
