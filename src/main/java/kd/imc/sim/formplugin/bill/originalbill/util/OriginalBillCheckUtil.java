/*
 * Shows a notification on the plugin's view in one of three styles, chosen by a type string. Any
 * type other than error or success, including null, falls back to a plain tip, and editing goes on
 * either way.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 原票据编辑校验的提示
 */
public class OriginalBillCheckUtil {

    /**
     * 错误提示
     */
    public static final String ERROR = "error";

    /**
     * 成功提示
     */
    public static final String SUCCESS = "success";

    /**
     * 普通提示
     */
    public static final String TIP = "tip";

    private OriginalBillCheckUtil() {
    }

    /**
     * 按类型在页面上提示：error 为错误提示，success 为成功提示，其他为普通提示。只提示，不中断编辑。
     */
    public static void msgTips(AbstractFormPlugin plugin, String type, String msg) {
        IFormView view = plugin.getView();
        // Calling equals on the constant lets a null type reach the tip branch without an
        // exception.
        if (ERROR.equals(type)) {
            view.showErrorNotification(msg);
        } else if (SUCCESS.equals(type)) {
            view.showSuccessNotification(msg);
        } else {
            view.showTipNotification(msg);
        }
    }
}
