// Stand-in for the host platform: a form's view as the plug-ins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    Control getRootControl();

    <T> T getService(Class<T> serviceClass);

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IFormView getParentView();

    IFormView getMainView();

    IFormView getParentViewNoPlugin();

    void showForm(FormShowParameter parameter);

    void cacheFormShowParameter();

    void returnDataToParent(Object value);

    void close();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enabled, String... keys);

    void setEnable(Boolean enabled, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void sendFormAction(IFormView view);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showErrMessage(String errorCode, String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue);

    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    void hideLoading();

    void openUrl(String url);

    void download(String url);

    kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey);

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result, String operateName);

    void setStatus(kd.bos.bill.OperationStatus status);
}
