/*
 * Sets the header captions and group labels for purchase-type special invoices, where buyer and
 * seller swap places, or restores the normal layout. Both setters go through type-guarded helpers
 * that change a control only when it is of the expected kind. A key with no control, or with a
 * control of another kind, is therefore skipped without error.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;

/**
 * 原票据表头字段标题：收购类特殊票种的购销方标题互换
 */
public class OriginalBillPluginAddControl {

    /**
     * 设置收购类发票的字段标题：购买方与销售方互换，非收购类不处理
     */
    public static void setPurchaseInvoiceCaption(AbstractFormPlugin formPlugin, IFormView view) {
        // Reads specialtype from the model. A type that isPurchaseType does not accept leaves the
        // captions untouched, so switching back needs setNormalInvoiceCaption.
        if (!InvoiceSpecialType.isPurchaseType((String) view.getModel().getValue("specialtype"))) {
            return;
        }
        // The seller name field gets the buyer caption and the two label texts swap. Resource keys
        // are shared across both methods, so key _0 is the buyer-name text in either layout.
        setCaptionByName(view, "salername", ResManager.loadKDString("购方名称", "OriginalBillPluginAddControl_0", "imc-sim-service", new Object[0]));
        setLabelText(view, "buyernamelaber", ResManager.loadKDString("销售方", "OriginalBillPluginAddControl_4", "imc-sim-service", new Object[0]));
        setLabelText(view, "selleramelaber", ResManager.loadKDString("购买方", "OriginalBillPluginAddControl_5", "imc-sim-service", new Object[0]));
        setCaptionByName(view, "buyername", ResManager.loadKDString("销方名称", "OriginalBillPluginAddControl_1", "imc-sim-service", new Object[0]));
        setCaptionByName(view, "buyerproperty", ResManager.loadKDString("销方企业类型", "OriginalBillPluginAddControl_2", "imc-sim-service", new Object[0]));
    }

    /**
     * 设置普通发票的字段标题：购买方、销售方各在原位
     */
    public static void setNormalInvoiceCaption(AbstractFormPlugin formPlugin, IFormView view) {
        // Resets every caption and label that the purchase layout changes. The buyer property
        // caption uses its own resource key _3, not the _2 used in the purchase layout.
        setCaptionByName(view, "salername", ResManager.loadKDString("销方名称", "OriginalBillPluginAddControl_1", "imc-sim-service", new Object[0]));
        setLabelText(view, "buyernamelaber", ResManager.loadKDString("购买方", "OriginalBillPluginAddControl_5", "imc-sim-service", new Object[0]));
        setLabelText(view, "selleramelaber", ResManager.loadKDString("销售方", "OriginalBillPluginAddControl_4", "imc-sim-service", new Object[0]));
        setCaptionByName(view, "buyername", ResManager.loadKDString("购方名称", "OriginalBillPluginAddControl_0", "imc-sim-service", new Object[0]));
        setCaptionByName(view, "buyerproperty", ResManager.loadKDString("购方企业类型", "OriginalBillPluginAddControl_3", "imc-sim-service", new Object[0]));
    }

    /**
     * 设置字段的标题，key 不是字段控件时不处理
     */
    public static void setCaptionByName(IFormView view, String key, String str) {
        Control control = view.getControl(key);
        if (control instanceof FieldEdit) {
            ((FieldEdit) control).setCaption(new LocaleString(str));
        }
    }

    /**
     * Uses the same type-guarded pattern as setCaptionByName, for Label controls whose text is set
     * as a plain string.
     */
    private static void setLabelText(IFormView view, String key, String text) {
        Control control = view.getControl(key);
        if (control instanceof Label) {
            ((Label) control).setText(text);
        }
    }
}
