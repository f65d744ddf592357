/*
 * Applies a pending invoice record's special type to the invoice form. handleViewPurchase writes
 * the record's special type into the model, using 00 when the record's value is empty. Only for
 * type 02 does it go further. It puts the seller name into a custom view title and resets and
 * locks the taxation type. It also narrows the invoice type drop-down, optionally reverses buyer
 * and seller data on the record, and disables the seller tax number and invoice type. The private
 * helper is only called with true in this file.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 待开票发票处理
 **/
public class CreateInvoiceNewWaitControl {

    /**
     * 处理购方信息
     */
    public static void handleViewPurchase(AbstractFormPlugin abstractFormPlugin, IFormView view, DynamicObject waitInvoice, boolean needReverseBuyerSeller) {

        // 业务内容-发票特殊类型
        abstractFormPlugin.getView().getModel().setValue("specialtype", StringUtils.isEmpty(waitInvoice.getString("specialtype")) ? "00" : waitInvoice.getString("specialtype"));
        // 待开票业务数据特殊票种(00普通发票,02收购发票)
        if ("02".equals(waitInvoice.getString("specialtype"))) {
            // 增加销方名称
            CreateInvoiceCustomViewControl.updateTitleToCustomView(abstractFormPlugin, "salernamediy", waitInvoice.getString("salername"));

            // 控制特殊票种为收购发票时销方信息列表为灰色
            disableBuyerLayoutByChangeSpecialTypePurchase(abstractFormPlugin, true);

            // 资料需要反转购销方信息
            if (needReverseBuyerSeller) {
                // Reversal happens only when the caller asks for it, and the same flag chooses
                // which seller-name control is shown below.
                IssueInvoiceService.reverseBuyerSellerByPurchase(waitInvoice);
            }

            CreateInvoicePropertyChangeNewControl.setPurchaseInvoiceCaption(abstractFormPlugin, view);
            //设置销方税号不可编辑
            view.setEnable(Boolean.FALSE, "salertaxno");

            //设置开票类型禁用
            view.setEnable(Boolean.FALSE, "invoicetype");

            // 待开票拉取收购发票信息时切换销方名称的显示控件
            abstractFormPlugin.getView().setVisible(!needReverseBuyerSeller, "customsalername");
            // The two seller-name controls never show together: reversed data shows flexsalername,
            // otherwise customsalername is shown.
            abstractFormPlugin.getView().setVisible(needReverseBuyerSeller, "flexsalername");
        }
    }

    /**
     * 根据单据类型和特殊票种改变某些现实或隐藏
     */
    private static void disableBuyerLayoutByChangeSpecialTypePurchase(AbstractFormPlugin abstractFormPlugin, boolean isPurchase) {

        // 征税方式重置为普通征税，收购发票时不可编辑
        IDataModel model = abstractFormPlugin.getView().getModel();
        // The taxation type is reset to normal in both branches and can be edited only when the
        // form is not a purchase invoice.
        model.setValue("taxedtype", TaxedTypeEnum.normal.getValue());
        abstractFormPlugin.getView().setEnable(!isPurchase, "taxedtype");
        // 收购发票时限定可选的发票类型，否则恢复默认下拉项
        Map<String, String> invoiceTypeSelectMap = new HashMap<>();
        if (isPurchase) {

            // Map keys are the display descriptions and values are type codes; only these three
            // normal invoice types are offered.
            invoiceTypeSelectMap.put(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getDescription(), InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode());
            invoiceTypeSelectMap.put(InvoiceType.PAPER_NOMAL_INVOICE.getDescription(), InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode());
            invoiceTypeSelectMap.put(InvoiceType.ALL_E_NORMAL.getDescription(), InvoiceType.ALL_E_NORMAL.getTypeCode());
            ViewUtil.setDropDownViewData(abstractFormPlugin, "invoicetype", invoiceTypeSelectMap);
            // 当前发票类型不在可选项内时，默认纸质普通发票
            if (!invoiceTypeSelectMap.values().contains(String.valueOf(model.getValue("invoicetype")))) {
                model.setValue("invoicetype", InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode());
            }

        } else {
            // The non-purchase branch restores the field's default combo items instead of a
            // restricted list.
            ComboEditUtil.setComboEditDefault(abstractFormPlugin, "invoicetype");
        }

    }
}
