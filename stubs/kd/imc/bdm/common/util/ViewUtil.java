// Replacement for the base-data module's view utilities: custom-control data, drop-downs, dialogs and confirmations.
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.CustomControl;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ViewUtil {
    /** Sends the data to the form's custom (HTML) control. */
    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> data, String controlKey) {
        bindDataToHtml(plugin.getView(), data, controlKey);
    }

    /** Sends the data to the custom control of the form with this page id (the plug-in's form or one of its parents). */
    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> data, String controlKey, String pageId) {
        IFormView view = plugin.getView();
        for (IFormView v = view; pageId != null && v != null; v = v.getParentView()) {
            if (pageId.equals(v.getPageId())) {
                view = v;
                break;
            }
        }
        bindDataToHtml(view, data, controlKey);
    }

    private static void bindDataToHtml(IFormView view, Map<String, Object> data, String controlKey) {
        Control control = view.getControl(controlKey);
        if (control instanceof CustomControl) {
            ((CustomControl) control).setData(data);
        } else {
            CustomControl custom = new CustomControl();
            custom.setKey(controlKey);
            custom.setView(view);
            custom.setData(data);
        }
    }

    /** Shows these options in the drop-down field: name -> value, in the map's order. */
    public static void setDropDownViewData(AbstractFormPlugin plugin, String field, Map<String, String> options) {
        List<ComboItem> items = new ArrayList<>();
        if (options != null) {
            for (Map.Entry<String, String> option : options.entrySet()) {
                items.add(new ComboItem(new LocaleString(option.getKey()), option.getValue()));
            }
        }
        setComboItems(plugin.getView(), field, items);
    }

    static void setComboItems(IFormView view, String field, List<ComboItem> items) {
        Control control = view.getControl(field);
        if (control instanceof ComboEdit) {
            ((ComboEdit) control).setComboItems(items);
        } else {
            view.getActions().add("setComboItems " + items + " on " + field);
        }
    }

    /** Opens the form as a modal dialog with the custom parameters; the close callback (when given) goes to the plug-in. */
    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId, String callBackId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (customParams != null) {
            parameter.setCustomParams(new HashMap<>(customParams));
        }
        if (callBackId != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        }
        plugin.getView().showForm(parameter);
    }

    /** Opens the form as a modal dialog with this caption (none when blank) and the custom parameters. */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> customParams, String formId,
            String callBackId) {
        openDialog(plugin, caption, customParams, formId, callBackId, true);
    }

    /**
     * Opens the form with this caption (none when blank) and the custom parameters: as a modal dialog, or
     * beside the plug-in's form (non-modal) when modal is false; the close callback (when given) goes to the
     * plug-in.
     */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> customParams, String formId,
            String callBackId, boolean modal) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (caption != null && !caption.trim().isEmpty()) {
            parameter.setCaption(caption);
        }
        parameter.getOpenStyle().setShowType(modal ? ShowType.Modal : ShowType.NonModal);
        if (customParams != null) {
            parameter.setCustomParams(new HashMap<>(customParams));
        }
        if (callBackId != null && !callBackId.isEmpty()) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        }
        plugin.getView().showForm(parameter);
    }

    /** Opens the list of the entity, filtered, as a modal look-up whose selection comes back to the plug-in. */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String formId, String callBackId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        plugin.getView().showForm(parameter);
    }

    /** Asks the user to confirm (OK / Cancel); the answer goes to the plug-in under the callback id. */
    public static void openNormalConfirm(AbstractFormPlugin plugin, String message, String callBackId) {
        plugin.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId, plugin));
    }

    /** Asks the user to confirm a message with details (OK / Cancel). */
    public static void openMsgConfirm(AbstractFormPlugin plugin, String message, String detail, String callBackId) {
        plugin.getView().showConfirm(message, detail, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId, plugin));
    }

    /** Asks the user to confirm a message with details, with the given button captions (Yes = ok, No = cancel). */
    public static void openConfirm(String callBackId, String message, AbstractFormPlugin plugin, String cancelCaption,
            String okCaption, String detail) {
        Map<Integer, String> buttons = new HashMap<>();
        buttons.put(MessageBoxResult.Yes.getValue(), okCaption);
        buttons.put(MessageBoxResult.No.getValue(), cancelCaption);
        plugin.getView().showConfirm(message, detail, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId, plugin), buttons);
    }

    /** Enables or locks the entry field on one row. */
    public static void setEntryRowEnable(IFormView view, String field, boolean enable, int row) {
        view.setEnable(enable, row, field);
    }
}
