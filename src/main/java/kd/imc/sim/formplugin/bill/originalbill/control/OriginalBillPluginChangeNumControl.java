/*
 * Recalculates an original-bill item row after its quantity changes, in one variant driven by the
 * pre-tax unit price and one by the tax-inclusive unit price. Each variant reads whether the bill
 * is fully electronic and skips rows that have neither a price nor an amount. When only the amount
 * is present, it back-fills the prices; otherwise it multiplies quantity by price and validates
 * the next row as a discount line. It then passes the new amount to the base class's row updater.
 * Page-cache flags keyed by row index bracket the price writes.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 修改数量事件控制
 */
public class OriginalBillPluginChangeNumControl extends OriginalBillPluginBaseControl {

    /**
     * 按不含税金额
     */
    public static void changeNumByBHS(AbstractFormPlugin formPlugin, IFormView view, Object oldValue, int index, BigDecimal num, BigDecimal taxRate, BigDecimal unitPrice, BigDecimal taxAmount, BigDecimal amount) {
        Object invoiceType = view.getModel().getValue("invoicetype");
        Object isElePaper = view.getModel().getValue("iselepaper");
        // Fully electronic means InvoiceUtils accepts the invoice type or iselepaper is "1"; the
        // flag is only passed on to PriceHelper.
        boolean isAllEle = InvoiceUtils.isAllEInvoice((String) invoiceType) || "1".equals(isElePaper);
        // With both unit price and amount zero, there is nothing to scale by quantity, so the row
        // is left untouched.
        if (MathUtils.isZero(unitPrice) && MathUtils.isZero(amount)) {
            return ;
        }
        // With only an amount present, the prices are derived from amount and quantity instead of
        // amount from price, and the method returns before any discount check.
        if (MathUtils.isZero(unitPrice) && !MathUtils.isZero(amount)) {
            unitPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
            // Both flags are set just before their setValue calls and removed before returning, so
            // they exist only during this call and only for this row index.
            formPlugin.getPageCache().put("do_not_change_unit_price" + index, "1");
            view.getModel().setValue("unitprice", unitPrice, index);
            BigDecimal taxUnitPrice = PriceHelper.getTaxUnitPriceByBHS(taxRate, num, taxAmount, unitPrice, isAllEle);
            formPlugin.getPageCache().put("do_not_change_tax_unit_price" + index, "1");
            view.getModel().setValue("taxunitprice", taxUnitPrice, index);
            formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + index);
            formPlugin.getPageCache().remove("do_not_change_unit_price" + index);
            return ;
        }
        // For example, num 3 and unitPrice 2.5 give amount 7.5, before any rounding done later in
        // the updater.
        amount = num.multiply(unitPrice);
        //折扣行净价关联处理
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        // This only runs when a following row exists; a rowtype of "1" there marks it as this
        // row's discount line.
        if (index + 1 < items.getRowCount()) {
            Object nextRowType = view.getModel().getValue("rowtype", index + 1);
            if ("1".equals(nextRowType)) {
                BigDecimal nextItemAmount = (BigDecimal) view.getModel().getValue("amount", index + 1);
                int showIndex = index + 1;
                // The discount amount is added, so it is expected to be negative; amount 50 with
                // discount -50 sums to 0 and is rejected.
                if (amount.add(nextItemAmount).compareTo(BigDecimal.ZERO) <= 0) {
                    view.showTipNotification(String.format(ResManager.loadKDString("第%s行商品行“不含税金额”应大于等于“折扣不含税金额”。", "OriginalBillPluginChangeNumControl_0", "imc-sim-service"), showIndex), 3000);
                    // Rejection restores the previous quantity, and no other field of the row is
                    // changed.
                    view.getModel().setValue("num", oldValue, index);
                    return;
                }
            }
        }

        // The field name "num" and oldValue let the shared updater know which edit triggered it.
        updateRowValueByBHS(formPlugin, view, index, num, taxRate, amount, oldValue, "num");
    }

    /**
     * 按含税金额
     */
    public static void changeNumByHS(AbstractFormPlugin formPlugin, IFormView view, Object oldValue, int index, BigDecimal num, BigDecimal taxRate, BigDecimal taxUnitPrice, BigDecimal taxAmount, BigDecimal amount) {

        Object invoiceType = view.getModel().getValue("invoicetype");
        Object isElePaper = view.getModel().getValue("iselepaper");
        boolean isAllEle = InvoiceUtils.isAllEInvoice((String) invoiceType) || "1".equals(isElePaper);
        if (MathUtils.isZero(taxUnitPrice) && MathUtils.isZero(taxAmount)) {
            return ;
        }
        // This mirrors the pre-tax branch, but the unit price is derived from the amount argument,
        // not from taxAmount.
        if (MathUtils.isZero(taxUnitPrice) && !MathUtils.isZero(taxAmount)) {
            taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
            formPlugin.getPageCache().put("do_not_change_tax_unit_price" + index, "1");
            view.getModel().setValue("taxunitprice", taxUnitPrice, index);
            BigDecimal unitPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
            formPlugin.getPageCache().put("do_not_change_unit_price" + index, "1");
            view.getModel().setValue("unitprice", unitPrice, index);
            formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + index);
            formPlugin.getPageCache().remove("do_not_change_unit_price" + index);
            return ;
        }
        taxAmount = num.multiply(taxUnitPrice);
        //抵扣校验
        if (!OriginalBillPluginZSFSControl.checkDeduction(view, taxAmount)) {
            view.getModel().setValue("num", oldValue, index);
            return;
        }
        // Only bills created through BOTP also get combineamount set to the new tax amount.
        if (BotpHelper.isBotpCreateBill(formPlugin)) {
            view.getModel().setValue("combineamount", taxAmount, index);
        }
        //折扣行净价关联处理
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        if (index + 1 < items.getRowCount()) {
            Object nextRowType = view.getModel().getValue("rowtype", index + 1);
            if ("1".equals(nextRowType)) {
                BigDecimal nextItemTaxAmount = (BigDecimal) view.getModel().getValue("taxamount", index + 1);
                int showIndex = index + 1;
                // The same sign rule applies to tax amounts; tax amount 30 with a discount of -30
                // sums to 0 and is rejected.
                if (taxAmount.add(nextItemTaxAmount).compareTo(BigDecimal.ZERO) <= 0) {
                    view.showTipNotification(String.format(ResManager.loadKDString("第%s行商品行“含税金额”应大于等于“折扣含税金额”。", "OriginalBillPluginChangeNumControl_1", "imc-sim-service"), showIndex), 3000);
                    view.getModel().setValue("num", oldValue, index);
                    return;
                }
            }
        }

        // This call takes taxRate before num and receives neither the old value nor the field
        // name.
        updateRowValueByHS(formPlugin, view, index, taxRate, num, taxAmount);
    }
}
