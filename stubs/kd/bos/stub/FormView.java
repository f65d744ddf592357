// Part of the platform host stand-in: a form view that records what it is asked to do and fires the plug-ins' events.
package kd.bos.stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * Records each UI request as a line of text in an action list instead of sending it to a client,
 * and calls plug-in event methods by reflection, matching the method name and the argument type;
 * the data model is built in the constructor and reports its changes back through this view.
 */
public class FormView implements IFormView {
    private final String formId;
    private final String entityId;
    private final String pageId = java.util.UUID.randomUUID().toString();
    private final DataModel model;
    private final PageCache pageCache = new PageCache();
    private final FormShowParameter showParameter;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<Object> plugins = new ArrayList<>();
    private final List<String> actions = new ArrayList<>();
    private IFormView parentView;
    private final Map<String, FormShowParameter> shown = new HashMap<>();
    private Object returnData;
    private boolean closed;

    public FormView(String formId, String entityId, FormShowParameter showParameter) {
        this.formId = formId;
        this.entityId = entityId;
        this.showParameter = showParameter;
        showParameter.setFormId(formId);
        showParameter.setPageId(pageId);
        this.model = new DataModel(this, entityId);
    }

    public DataModel getDataModel() {
        return model;
    }

    public List<Object> getPlugins() {
        return plugins;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    void record(String action) {
        actions.add(action);
    }

    public List<String> getActions() {
        return actions;
    }

    /** Calls the one-argument method of this name on every plug-in that has it. */
    public void fire(String method, Object arg) {
        for (Object plugin : new ArrayList<>(plugins)) {
            invoke(plugin, method, arg);
        }
    }

    public static boolean invoke(Object target, String method, Object arg) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == 1
                    && (arg == null || m.getParameterTypes()[0].isInstance(arg))) {
                try {
                    m.invoke(target, arg);
                    return true;
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return false;
    }

    /** Tells the close callback's plug-in (an instance, or a plug-in of this view by class name). */
    public void fireClosedCallBack(CloseCallBack callBack, Object event) {
        Object target = callBack.getPlugin();
        if (target instanceof String) {
            for (Object plugin : plugins) {
                if (plugin.getClass().getName().equals(target)) {
                    invoke(plugin, "closedCallBack", event);
                }
            }
        } else if (target != null) {
            invoke(target, "closedCallBack", event);
        }
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        fire("propertyChanged", args);
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public String getPageId() {
        return pageId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getFormId() {
        return formId;
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = (Control) Registry.instance(controlType(key));
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /**
     * The control class of a key: the one registered for the form, else the list control for
     * "billlistap", an entry grid for an entry, a drop-down for a combo field, a text edit for
     * another field, a custom control (a control that takes data) for anything else.
     */
    private String controlType(String key) {
        String type = Registry.controlType(formId, key);
        if (type != null) {
            return type;
        }
        if ("billlistap".equals(key)) {
            return "kd.bos.list.BillList";
        }
        if (model.getDataEntity().values().get(key) instanceof DynamicObjectCollection
                || model.getDataEntityType().getProperty(key) instanceof EntryProp) {
            return "kd.bos.form.control.EntryGrid";
        }
        DynamicProperty prop = model.getDataEntityType().getProperty(key);
        if (prop instanceof ComboProp) {
            return "kd.bos.form.field.ComboEdit";
        }
        return prop != null ? "kd.bos.form.field.TextEdit" : "kd.bos.form.control.CustomControl";
    }

    public IFormView getParentView() {
        return parentView;
    }

    /**
     * Visibility and enablement are only recorded; no control state changes, so later reads do not
     * reflect these calls.
     */
    public void setVisible(Boolean visible, String... keys) {
        record("setVisible " + visible + " " + Arrays.toString(keys));
    }

    public void setEnable(Boolean enable, String... keys) {
        record("setEnable " + enable + " " + Arrays.toString(keys));
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        record("setEnable " + enable + " row " + row + " " + Arrays.toString(keys));
    }

    public void updateView() {
        record("updateView");
    }

    public void updateView(String key) {
        record("updateView " + key);
    }

    public void updateView(String key, int row) {
        record("updateView " + key + " " + row);
    }

    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    /**
     * The delay is ignored; only the message is recorded.
     */
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    /**
     * The delay is ignored, as for tips.
     */
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    public void showMessage(String message) {
        record("message: " + message);
    }

    public void showMessage(String message, String detail, MessageTypes type) {
        record("message: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, "", options, ConfirmTypes.Default, listener);
    }

    /**
     * The options and confirm type are ignored and no callback follows; only the text and the
     * callback id are recorded.
     */
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        record("confirm: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail)
                + (listener == null ? "" : " -> " + listener.getCallBackId()));
    }

    /**
     * Custom button names are dropped.
     */
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, types, listener);
    }

    /** The parameter of the form of this id this view showed last (null if none). */
    public FormShowParameter getShown(String formId) {
        return shown.get(formId);
    }

    public boolean isClosed() {
        return closed;
    }

    public void showForm(FormShowParameter parameter) {
        shown.put(parameter.getFormId(), parameter);
        record("showForm " + parameter
                + (parameter.getCloseCallBack() == null ? "" : " -> " + parameter.getCloseCallBack().getActionId()));
    }

    /**
     * The delay is ignored and the callback is never scheduled; only the name is recorded.
     */
    public void addClientCallBack(String name, int milliseconds) {
        record("clientCallBack " + name);
    }

    public void openUrl(String url) {
        record("openUrl " + url);
    }

    public void returnDataToParent(Object data) {
        returnData = data;
        record("returnDataToParent " + data);
    }

    /** Fires beforeDoOperation (a plug-in may cancel), then runs the operation on the model's row. */
    public Object invokeOperation(String operationKey) {
        record("invokeOperation " + operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operationKey));
        fire("beforeDoOperation", before);
        if (before.isCancel()) {
            record("operation " + operationKey + " cancelled");
            return null;
        }
        return Operations.execute(operationKey, entityId, new kd.bos.dataentity.entity.DynamicObject[] {
            model.getDataEntity()}, null);
    }

    /**
     * The loading text is ignored.
     */
    public void showLoading(LocaleString text) {
        record("showLoading");
    }

    public void hideLoading() {
        record("hideLoading");
    }

    /** Closes the form; a form shown by a parent view with a close callback tells it, with the data returned. */
    public void close() {
        record("close");
        closed = true;
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parentView instanceof FormView && callBack != null) {
            ((FormView) parentView).fireClosedCallBack(callBack,
                    new kd.bos.form.events.ClosedCallBackEvent(parentView, callBack.getActionId(), returnData));
        }
    }

    /**
     * Empty here: nothing is sent for the given view.
     */
    public void sendFormAction(IFormView view) {
    }
}
