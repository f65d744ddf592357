// Stand-in for the platform host's form view interface.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    String getFormId();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showForm(FormShowParameter parameter);

    void addClientCallBack(String name, int milliseconds);

    void openUrl(String url);

    void returnDataToParent(Object data);

    Object invokeOperation(String operationKey);

    void showLoading(LocaleString text);

    void hideLoading();

    void close();

    void sendFormAction(IFormView view);

    /** Everything the view was asked to do, in order (the stand-in's record for the launcher). */
    List<String> getActions();
}
