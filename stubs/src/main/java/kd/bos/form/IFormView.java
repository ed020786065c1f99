// Stand-in for the Kingdee Cosmic platform's IFormView: the view of an open form; what a plug-in shows a
// user through it is recorded by the implementation (kd.bos.mvc.form.FormView) and printed by the runner.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    <T extends Control> T getControl(String key);

    String getEntityId();

    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    OperationResult invokeOperation(String operateKey);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int delay);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void download(String url);

    void updateControlMetadata(String key, java.util.Map<String, Object> properties);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);
}
