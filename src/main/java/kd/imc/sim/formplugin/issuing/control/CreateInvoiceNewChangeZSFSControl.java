/*
 * Recalculates the effects of a differential-taxation (差额征税) deduction on an invoice form and
 * keeps the deduction note in the remark field in step. changeZKTaxBHS and changeZKTaxHS set the
 * tax of the discount row (row 1) against the discounted row (row 0). editDeduction validates a
 * new deduction, rewrites each item's tax and the price that depends on it, then swaps the remark
 * text. Model writes are wrapped by putCache and removeCache, which set and clear one shared
 * page-cache key, DOES_NOT_CHANGE. Remark text takes one of two forms: a RemarkTemplateHelper
 * template for ordinary types, or a leading "扣除额：<amount>。" prefix for all-electronic invoices or
 * when iselepaper is "1".
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 差额征税扣除额及折扣行税额的计算与备注处理
 */
public class CreateInvoiceNewChangeZSFSControl {

    /**
     * Sets the discount row's tax for the tax-exclusive case, only when the edited row is 0 and
     * row 1 already has a tax value; otherwise zkTax stays null and nothing is written. Row 1's
     * tax is held so that row 0 tax plus row 1 tax never drops below zero.
     */
    public static void changeZKTaxBHS(AbstractFormPlugin formPlugin, IFormView view, int index, BigDecimal taxRate, BigDecimal bzkTax) {
        BigDecimal zkTax = null;
        if (index == 0 && view.getModel().getValue("tax", 1) != null && MathUtils.isZero(bzkTax)) {
            // 被折扣行税额为0，折扣行税额也为0
            zkTax = BigDecimal.ZERO;
        } else if (index == 0 && view.getModel().getValue("tax", 1) != null && MathUtils.isZero((BigDecimal) view.getModel().getValue("tax", 1))) {
            // 折扣行税额为0时按扣除额重新计算
            zkTax = CreateInvoicePropertyChangeNewControl.getZKItemTaxAmountByDeductionBHS(view, taxRate, bzkTax);
        } else if (index == 0 && view.getModel().getValue("tax", 1) != null) {
            BigDecimal oldZkTax = (BigDecimal) view.getModel().getValue("tax", 1);
            // When the stored discount tax already overshoots, for example bzkTax 1.30 and old
            // row-1 tax -1.50, the discount tax is pinned to -1.30 so the two rows' taxes sum to
            // zero.
            if (bzkTax.add(oldZkTax).compareTo(BigDecimal.ZERO) < 0) {
                //使得总合计为0
                zkTax = bzkTax.negate();
            } else {
                BigDecimal zkAmount = (BigDecimal) view.getModel().getValue("amount", 1);
                // Rounded to 2 places (HALF_UP): -10.00 × 0.13 gives -1.30.
                zkTax = zkAmount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
                // Same floor after recomputing: row-1 amount -20.00 at 0.13 gives -2.60, which
                // outweighs bzkTax 1.30, so the tax becomes -1.30.
                if (zkTax.add(bzkTax).compareTo(BigDecimal.ZERO) < 0) {
                    zkTax = bzkTax.negate();
                }
            }
        }

        // 赋值（刷新折扣行的价税合计、税额）
        if (zkTax != null) {
            // The tax-exclusive amount is kept and the price-tax total follows it: amount -20.00
            // and tax -1.30 give taxamount -21.30.
            BigDecimal zkAmount = (BigDecimal) view.getModel().getValue("amount", 1);
            BigDecimal zkTaxAmount = zkAmount.add(zkTax);
            // Both calls set the same single key, so the flag is on during the two writes and is
            // gone after the first removeCache; it is not counted per row.
            putCache(formPlugin, 0);
            putCache(formPlugin, 1);
            view.getModel().setValue("taxamount", zkTaxAmount, 1);
            view.getModel().setValue("tax", zkTax, 1);
            removeCache(formPlugin, 0);
            removeCache(formPlugin, 1);
        }
    }

    /**
     * Tax-inclusive counterpart of changeZKTaxBHS with the same three cases and the same floor,
     * but row 1's taxamount is fixed and its amount is derived.
     */
    public static void changeZKTaxHS(AbstractFormPlugin formPlugin, IFormView view, int index, BigDecimal taxRate, BigDecimal bzkTax) {
        BigDecimal zkTax = null;
        if (index == 0 && view.getModel().getValue("tax", 1) != null && MathUtils.isZero(bzkTax)) {
            // 被折扣行税额为0，折扣行税额也为0
            zkTax = BigDecimal.ZERO;
        } else if (index == 0 && view.getModel().getValue("tax", 1) != null && MathUtils.isZero((BigDecimal) view.getModel().getValue("tax", 1))) {
            // 折扣行税额为0时按扣除额重新计算
            zkTax = CreateInvoicePropertyChangeNewControl.getZKItemTaxAmountByDeductionHS(view, taxRate, bzkTax);
        } else if (index == 0 && view.getModel().getValue("tax", 1) != null) {
            BigDecimal oldZkTax = (BigDecimal) view.getModel().getValue("tax", 1);
            if (bzkTax.add(oldZkTax).compareTo(BigDecimal.ZERO) < 0) {
                //使得总合计为0
                zkTax = bzkTax.negate();
            } else {
                BigDecimal zkTaxAmount = (BigDecimal) view.getModel().getValue("taxamount", 1);
                // Splits the inclusive total: taxamount -11.30 at rate 0.13 gives amount -10.00
                // (two places, HALF_UP) and tax -1.30.
                BigDecimal amount = zkTaxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
                zkTax = zkTaxAmount.subtract(amount);
                if (zkTax.add(bzkTax).compareTo(BigDecimal.ZERO) < 0) {
                    zkTax = bzkTax.negate();
                }
            }
        }

        // 赋值（刷新折扣行的金额、税额）
        if (zkTax != null) {
            // Here the total stays and the amount absorbs the tax: taxamount -11.30 minus tax
            // -1.30 writes amount -10.00.
            BigDecimal zkTaxAmount = (BigDecimal) view.getModel().getValue("taxamount", 1);
            BigDecimal zkAmount = zkTaxAmount.subtract(zkTax);
            putCache(formPlugin, 0);
            putCache(formPlugin, 1);
            view.getModel().setValue("amount", zkAmount, 1);
            view.getModel().setValue("tax", zkTax, 1);
            removeCache(formPlugin, 0);
            removeCache(formPlugin, 1);
        }
    }

    /**
     * 差额征税验证
     */
    public static boolean checkDeduction(IFormView view, BigDecimal taxAmount) {
        // Outside differential-taxation style the method returns true. A zero taxAmount always
        // passes; otherwise its absolute value must reach the form's deduction, so 50 against a
        // deduction of 80 shows a 3-second tip and returns false.
        if (CreateInvoicePropertyChangeNewControl.isCETaxStyle(view)) {
            // 金额不能小于扣除额
            if (BigDecimal.ZERO.compareTo(taxAmount) != 0 && taxAmount.abs().compareTo(((BigDecimal) view.getModel().getValue("deduction")).abs()) < 0) {
                view.showTipNotification(  ResManager.loadKDString("差额征税明细“金额”应大于等于“扣除额”。", "OriginalBillPluginZSFSControl_0", "imc-sim-service"), 3000);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when items exist, the deduction passes every check and the form's
     * totalamount, read before the rows are recalculated, is non-zero; every rejected or item-less
     * path returns false.
     */
    public static boolean editDeduction(AbstractFormPlugin formPlugin, IFormView view, BigDecimal newValue, BigDecimal oldValue) {
        // 校验逻辑：
        //   蓝票：扣除额不可小于0，默认0
        //   红票：扣除额不可大于0，默认0

        // 仅差额征税 折扣类型有效
        if (!CreateInvoicePropertyChangeNewControl.isCETaxStyle(view)) {
            //如果优惠政策不为差额征税
            clearDeductionRemark(newValue, oldValue, view, null);
            // Not differential style: the remark built from oldValue is still stripped and the
            // items are left unchanged.
            return false;
        }
        IDataModel model = formPlugin.getView().getModel();
        // The red check compares issuetype with the red code, while the later sign step compares
        // it with the blue code, so an issue type matching neither is validated like a blue
        // invoice (negatives rejected) and then negated.
        Object issueType = model.getValue("issuetype");
        //红字
        if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)){
            //红票：扣除额不可大于0，默认0
            if (BigDecimalUtil.greaterZero(newValue)) {
                view.showErrorNotification(ResManager.loadKDString("负数单据“扣除额”应小于等于0。", "OriginalBillPluginZSFSControl_4", "imc-sim-service"));
                // Rejected input resets the deduction to zero rather than restoring oldValue.
                model.setValue("deduction",BigDecimal.ZERO);
                return false;
            }
        }else if(BigDecimalUtil.lessZero(newValue)){
            //蓝票：扣除额不可小于0，默认0
            view.showErrorNotification(ResManager.loadKDString("正数单据“扣除额”应大于等于0。", "OriginalBillPluginZSFSControl_5", "imc-sim-service"));
            model.setValue("deduction",BigDecimal.ZERO);
            return false;
        }

        // Normalises the sign after validation: a deduction of 80 becomes 80 on a blue invoice and
        // -80 otherwise, whatever sign was typed.
        if (IssueType.BLUE_INVOICE.getTypeCode().equals(view.getModel().getValue("issuetype"))) {
            // 蓝字发票取正数，其他取负数
            newValue = newValue.abs();
        } else {
            newValue = newValue.abs().negate();
        }

        DynamicObjectCollection goodsItems = view.getModel().getEntryEntity("items");
        BigDecimal billTaxAmount = (BigDecimal) view.getModel().getValue("totalamount");

        if (!goodsItems.isEmpty()) {
            // 有明细行，依次重新计算明细
            BigDecimal invoiceAmount = (BigDecimal) view.getModel().getValue("invoiceamount");

            // 金额不能小于扣除额
            if (invoiceAmount.abs().compareTo(((BigDecimal) view.getModel().getValue("deduction")).abs()) < 0) {
                // The check reads the deduction stored in the model, not newValue; on failure the
                // field is put back to oldValue through updateViewFiledValue and no row is
                // touched.
                view.showTipNotification(  ResManager.loadKDString("差额征税明细“金额”应大于等于“扣除额”。", "OriginalBillPluginZSFSControl_0", "imc-sim-service"), 3000);
                CreateInvoicePropertyChangeNewControl.updateViewFiledValue(formPlugin.getView(), "deduction", oldValue);
                return false;
            }

            // One putCache before the loop, so the flag covers every row write and is cleared
            // after the last row.
            putCache(formPlugin, 1);
            Object invoiceType = view.getModel().getValue("invoicetype");
            Object isElePaper = view.getModel().getValue("iselepaper");
            // All-electronic status, from the invoice type or iselepaper "1", is passed to
            // PriceHelper whenever a unit price is recalculated.
            boolean isAllEle = InvoiceUtils.isAllEInvoice((String) invoiceType) || "1".equals(isElePaper);
            for (int i = 0; i < goodsItems.size(); i++) {
                DynamicObject item = (DynamicObject) goodsItems.get(i);

                // Values come from the row object as it was before this iteration's writes; each
                // row is handled on its own.
                BigDecimal taxRate = item.getBigDecimal("taxrate");
                BigDecimal taxAmount = item.getBigDecimal("taxamount");
                BigDecimal amount = item.getBigDecimal("amount");
                BigDecimal num = item.getBigDecimal("num");
                BigDecimal tax;

                // 含税 更新不含税金额、不含税单价、税额
                if ("1".equals(view.getModel().getValue("hsbz"))) {
                    // Tax-inclusive rows (hsbz "1") keep taxamount and take the new tax from
                    // updateDeductionTaxHS; the amount is the remainder, e.g. 113.00 with tax 3.00
                    // gives 110.00.
                    tax = CreateInvoicePropertyChangeNewControl.updateDeductionTaxHS(view, i, taxAmount, taxRate);
                    amount = taxAmount.subtract(tax).setScale(2, RoundingMode.HALF_UP);
                    view.getModel().setValue("amount", amount, i);
                    // 不含税金额变更重新计算不含税单价
                    if (!MathUtils.isZero(num) && !MathUtils.isZero(item.getBigDecimal("unitprice"))) {
                        // The unit price is only recomputed when both num and the existing unit
                        // price are non-zero, so a row without quantity or price keeps its blank
                        // price.
                        BigDecimal unitPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
                        CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "unitprice", unitPrice, i);
                    }
                } else {
                    // 不含税 更新含税金额、含税单价、税额
                    tax = CreateInvoicePropertyChangeNewControl.updateDeductionTaxBHS(view, i, taxRate, amount);
                    // Tax-exclusive rows keep amount, and taxamount becomes amount plus the tax
                    // from updateDeductionTaxBHS, rounded to two places.
                    taxAmount = amount.add(tax).setScale(2, RoundingMode.HALF_UP);
                    view.getModel().setValue("taxamount", taxAmount, i);
                    // 含税金额变更重新计算含税单价
                    if (!MathUtils.isZero(num) && !MathUtils.isZero(item.getBigDecimal("taxunitprice"))) {
                        // 更新含税单价
                        BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
                        CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "taxunitprice", taxUnitPrice, i);
                    }
                }
                CreateInvoicePropertyChangeNewControl.updateItemViewFiledValue(view, "tax", tax, i);
            }
            removeCache(formPlugin, 1);
            // The old template or prefix is removed in both branches; a new one is added only when
            // compareZero(newValue) is false.
            if (BigDecimalUtil.compareZero(newValue)) {
                clearDeductionRemark(newValue, oldValue, view, null);
            } else {
                clearDeductionRemark(newValue, oldValue, view, null);
                setDeductionRemark(view, newValue);
            }
            return !MathUtils.isZero(billTaxAmount);
        }
        // 无明细行，仅更改备注
        if (BigDecimalUtil.compareZero(newValue)) {
            // Same remark handling as above, and the result is false regardless of totals.
            clearDeductionRemark(newValue, oldValue, view, null);
        } else {
            clearDeductionRemark(newValue, oldValue, view, null);
            setDeductionRemark(view, newValue);
        }
        return false;
    }

    /**
     * 删除扣除额备注
     *
     * @param newValue 新扣除额
     * @param oldValue 原扣除额
     * @param view 发票页面
     * @param changeOldInvoiceType 变更前的发票类型，为空时取当前发票类型
     */
    private static void clearDeductionRemark(BigDecimal newValue, BigDecimal oldValue, IFormView view, String changeOldInvoiceType) {

        // Removes the deduction note built from oldValue; changeOldInvoiceType, when not blank,
        // decides which of the two remark forms is looked for.
        String remark = (String) view.getModel().getValue("remark");
        String invoiceType = (String) view.getModel().getValue("invoicetype");
        if (StringUtils.isNotBlank(changeOldInvoiceType)) {
            invoiceType =
                    changeOldInvoiceType;
        }
        boolean isElePaper = "1".equals(view.getModel().getValue("iselepaper"));
        // 全电发票或以电子为抬头的纸票 去掉前面的扣除额备注即可
        if (InvoiceUtils.isAllEInvoice(invoiceType) || isElePaper) {
            // Electronic form: only a leading prefix that matches oldValue is removed; the rest of
            // the text is kept.
            String userRemark = extractOriginalRemark(remark, oldValue);
            view.getModel().setValue("remark", userRemark);

            return;
        }

        BigDecimal billTaxAmount = (BigDecimal) view.getModel().getValue("totalamount");
        Object issueType = view.getModel().getValue("issuetype");
        // Rebuilds the template for oldValue with "0" for blue and "1" for any other issue type,
        // so removal only finds a note whose text still equals what the current totalamount and
        // original invoice code and number produce.
        String generateRemark = RemarkTemplateHelper.generateRemark("", IssueType.BLUE_INVOICE.getTypeCode().equals(issueType) ? "0" : "1", 2,
                billTaxAmount, oldValue, (String) view.getModel().getValue("originalinvoicecode"), (String) view.getModel().getValue("originalinvoiceno"));

        // 备注为空时无需替换
        if (StringUtils.isNotBlank(remark)) {
            // Every occurrence is removed, not only the first.
            remark = remark.replace(generateRemark, "");
        }

        // 去掉换行符后再替换一次
        if (StringUtils.isNotBlank(remark)) {
            // Second pass covers a remark holding the template text with its line separators
            // removed.
            generateRemark = generateRemark.replace(System.lineSeparator(), "");
            remark = remark.replace(generateRemark, "");
        }
        view.getModel().setValue("remark", remark);
    }

    /**
     * 修改扣除额备注
     *
     * @param view 发票页面
     */
    private static void setDeductionRemark(IFormView view, BigDecimal newValue) {
        String invoiceType = (String) view.getModel().getValue("invoicetype");
        boolean isElePaper = "1".equals(view.getModel().getValue("iselepaper"));
        String remark = (String) view.getModel().getValue("remark");
        // Ordinary invoice types get the generated template placed in front of the existing
        // remark.
        if (!(InvoiceUtils.isAllEInvoice(invoiceType) || isElePaper)) {
            BigDecimal billTaxAmount = (BigDecimal) view.getModel().getValue("totalamount");
            Object issueType = view.getModel().getValue("issuetype");
            String generateRemark = RemarkTemplateHelper.generateRemark("", IssueType.BLUE_INVOICE.getTypeCode().equals(issueType) ? "0" : "1", 2,
                    billTaxAmount, newValue,
                    (String) view.getModel().getValue("originalinvoicecode"),
                    (String) view.getModel().getValue("originalinvoiceno"));
            view.getModel().setValue("remark", generateRemark + remark);
            return;
        }
        // Electronic forms get the short prefix, with the amount rounded to two places first.
        view.getModel().setValue("remark", createDeductionRemark(remark, newValue.setScale(2, RoundingMode.HALF_UP)));
    }

    /**
     * Puts or replaces the "扣除额：" head (the first four characters of the format string). Remark
     * "备注" with 12.50 gives "扣除额：12.5。 备注"; a remark already holding "扣除额：10。" has that number
     * replaced instead. A zero amount removes the first such note with trailing full stops and
     * whitespace, then trims; a null remark is treated as empty.
     */
    public static String createDeductionRemark(String remark, BigDecimal deductionAmount) {
        if (null == remark) {
            remark = "";
        }

        String deductionHead = ("扣除额：%s。").substring(0, 4);
        if (deductionAmount.compareTo(BigDecimal.ZERO) == 0) {
            return remark.replaceFirst(deductionHead + "-?\\d+(?:\\.\\d+)?[。]*(?:\\s*)", "").trim();
        }
        String newPrefix = deductionHead + deductionAmount.stripTrailingZeros().toPlainString() + "。";
        // The second replaceFirst adds the prefix at the start only when the head is absent;
        // because . does not match line terminators, the lookahead scans only the remark's first
        // line.
        return remark.replaceFirst(deductionHead + "-?\\d+(?:\\.\\d+)?[。]*", newPrefix).replaceFirst("^(?!.*" + deductionHead + ")", newPrefix + " ");
    }

    /**
     * Inverse of createDeductionRemark for a non-zero amount: strips the exact prefix and one
     * following space, so "扣除额：12.5。 备注" with 12.50 gives "备注". stripTrailingZeros makes 12.50 and
     * 12.5 build the same prefix; a remark not starting with it, or a zero amount, comes back
     * unchanged, and null becomes an empty string.
     */
    public static String extractOriginalRemark(String finalRemark, BigDecimal deductionAmount) {
        if (null == finalRemark) {
            return "";
        }

        if (deductionAmount.compareTo(BigDecimal.ZERO) == 0) {
            return finalRemark;
        }

        String deductionHead = ("扣除额：%s。").substring(0, 4);
        String prefix = deductionHead + deductionAmount.stripTrailingZeros().toPlainString() + "。";
        if (!finalRemark.startsWith(prefix)) {
            return finalRemark;
        }

        String rest = finalRemark.substring(prefix.length());
        if (rest.startsWith(" ")) {
            rest = rest.substring(1);
        }
        return rest;
    }

    /**
     * Stores a fixed marker under DOES_NOT_CHANGE in the page cache of the plugin's own view,
     * whatever index is passed.
     */
    private static void putCache(AbstractFormPlugin formPlugin, int i) {
        formPlugin.getView().getPageCache().put("DOES_NOT_CHANGE", "DOES_NOT_CHANGE");
    }

    private static void removeCache(AbstractFormPlugin formPlugin, int i) {
        formPlugin.getView().getPageCache().remove("DOES_NOT_CHANGE");
    }

    /**
     * 优惠政策类型变更的时候 删除该备注
     */
    public static void clearDeductionRemarkOnZsfsChange(IFormView view) {
        // Strips the remark note for the current non-zero deduction but leaves the deduction field
        // unchanged; a null or zero deduction skips the work.
        BigDecimal deduction = (BigDecimal) view.getModel().getValue("deduction");
        if (deduction != null && !MathUtils.isZero(deduction)) {
            clearDeductionRemark(BigDecimal.ZERO, deduction, view, null);
        }
    }

    /**
     * Like clearDeductionRemarkOnZsfsChange, but the remark form is chosen from oldInvoiceType,
     * the type in effect when the note was written.
     */
    public static void changeInvoiceTypeClearDeductionRemarkOnZsfsChange(IFormView view, String oldInvoiceType) {
        BigDecimal deduction = (BigDecimal) view.getModel().getValue("deduction");
        if (deduction != null && !MathUtils.isZero(deduction)) {
            clearDeductionRemark(BigDecimal.ZERO, deduction, view, oldInvoiceType);
        }
    }
}
