/*
 * Recalculates the original bill's detail lines when the taxation style (征收方式), the deduction
 * amount (扣除额) or the discount line's tax changes, and keeps the invoice remark in step with the
 * deduction. changeZSFS is the entry point for a style change: it either blocks the change,
 * reverts it through setValueDoNotChangeZSFS, asks for confirmation, or recalculates through
 * change2Normal or changeInvoiceRemarkByDeduction. editDeduction recomputes every line's tax from
 * the deduction and then rewrites the remark through setDeductionRemark and createDeductionRemark.
 * The discount helpers only touch row 1, priced against row 0. While these methods write computed
 * values, they set per-row "do_not_change_*" flags in the page cache and clear them afterwards.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;

/**
 * Holds only static helpers. Callers pass in the form plugin and its view, so all state lives in
 * the view's model and page cache.
 */
public class OriginalBillPluginZSFSControl extends OriginalBillPluginBaseControl {

    /**
     * 修改明细--折扣行税额（不含税）
     * @param formPlugin 表单插件
     * @param view 视图
     * @param index 被修改的行索引
     * @param taxRate 税率
     * @param bzkTax 被折扣行的税额
     */
    public static void changeZKTaxBHS(AbstractFormPlugin formPlugin, IFormView view, int index, BigDecimal taxRate, BigDecimal bzkTax) {
        // Stays null when no branch applies, for example when index is not 0 or row 1 has no tax.
        // In that case nothing is written.
        BigDecimal zkTax = null;
        // 被折扣行税额为0时，折扣行税额也为0
        if(index == 0 && view.getModel().getValue("tax",1) != null && MathUtils.isZero(bzkTax)){
            zkTax = BigDecimal.ZERO;
        // 折扣行税额为0时，按扣除额重新计算折扣行税额
        }else if(index == 0 && view.getModel().getValue("tax",1) != null && MathUtils.isZero((BigDecimal)view.getModel().getValue("tax",1))){
            zkTax = getZKItemTaxAmountByDeductionBHS(view, taxRate, bzkTax);
        // 按折扣行金额重新计算折扣行税额
        }else if(index == 0 && view.getModel().getValue("tax",1) != null){
            BigDecimal oldZkTax = (BigDecimal)view.getModel().getValue("tax",1);
            // Example: bzkTax 1.00 and old discount tax -2.00 sum to -1.00, which is below zero,
            // so zkTax becomes -1.00 and the combined tax is exactly zero.
            if(bzkTax.add(oldZkTax).compareTo(BigDecimal.ZERO) < 0){
                zkTax = bzkTax.negate();
            }else{
                BigDecimal zkAmount = (BigDecimal)view.getModel().getValue("amount",1);
                // Tax-exclusive mode: tax = discount amount × rate. For example, -10.00 × 0.13
                // gives -1.30. With bzkTax 13.00 the sum is 11.70, which is not negative, so -1.30
                // is kept. The result is not rounded here.
                zkTax = zkAmount.multiply(taxRate);
                // 折扣行税额不能使合计税额小于0
                if(zkTax.add(bzkTax).compareTo(BigDecimal.ZERO) < 0){
                    zkTax = bzkTax.negate();
                }
            }
        }
        // Row 1's amount is kept as it is. Price plus tax is rebuilt as amount + tax, so -10.00 +
        // -1.30 gives -11.30.
        if(zkTax != null) {
            BigDecimal zkAmount = (BigDecimal)view.getModel().getValue("amount",1);
            BigDecimal zkTaxAmount = zkAmount.add(zkTax);
            // Flags rows 0 and 1 before writing, so the page cache marks both rows while taxamount
            // and tax change, and clears the flags right after.
            putCache(formPlugin, 0);
            putCache(formPlugin, 1);
            view.getModel().setValue("taxamount", zkTaxAmount, 1);
            view.getModel().setValue("tax", zkTax, 1);
            removeCache(formPlugin, 0);
            removeCache(formPlugin, 1);
            // The discount row is passed with quantity zero.
            updateRowSurplusAndCanCommitAmountNumTax(view,  BigDecimal.ZERO, zkAmount, zkTax, 1);
        }
    }

    /**
     * 修改明细--折扣行税额（含税）
     * @param formPlugin 表单插件
     * @param view 视图
     * @param index 被修改的行索引
     * @param taxRate 税率
     * @param bzkTax 被折扣行的税额
     */
    public static void changeZKTaxHS(AbstractFormPlugin formPlugin, IFormView view, int index, BigDecimal taxRate, BigDecimal bzkTax) {
        // Mirror of changeZKTaxBHS for tax-inclusive entry. Here price plus tax on row 1 is fixed,
        // and the amount is derived from it.
        BigDecimal zkTax = null;
        // 被折扣行税额为0时，折扣行税额也为0
        if(index == 0 && view.getModel().getValue("tax",1) != null && MathUtils.isZero(bzkTax)){
            zkTax = BigDecimal.ZERO;
        // 折扣行税额为0时，按扣除额重新计算折扣行税额
        }else if(index == 0 && view.getModel().getValue("tax",1) != null && MathUtils.isZero((BigDecimal)view.getModel().getValue("tax",1))){
            zkTax = getZKItemTaxAmountByDeductionHS(view, taxRate, bzkTax);
        // 按折扣行价税合计重新计算折扣行税额
        }else if(index == 0 && view.getModel().getValue("tax",1) != null){
            BigDecimal oldZkTax = (BigDecimal)view.getModel().getValue("tax",1);
            if(bzkTax.add(oldZkTax).compareTo(BigDecimal.ZERO) < 0){
                zkTax = bzkTax.negate();
            }else{
                BigDecimal zkTaxAmount = (BigDecimal)view.getModel().getValue("taxamount",1);
                // Example: taxamount -11.30 at rate 0.13 gives -11.30 / 1.13 = -10.00 (two
                // decimals, HALF_UP), so zkTax = -11.30 - (-10.00) = -1.30.
                BigDecimal amount = zkTaxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
                zkTax = zkTaxAmount.subtract(amount);
                // 折扣行税额不能使合计税额小于0
                if(zkTax.add(bzkTax).compareTo(BigDecimal.ZERO) < 0){
                    zkTax = bzkTax.negate();
                }
            }
        }
        if(zkTax != null) {
            BigDecimal zkTaxAmount = (BigDecimal)view.getModel().getValue("taxamount",1);
            // Price plus tax is left unchanged and the amount absorbs the new tax, so amount + tax
            // always equals the stored taxamount.
            BigDecimal zkAmount = zkTaxAmount.subtract(zkTax);
            putCache(formPlugin, 0);
            putCache(formPlugin, 1);
            view.getModel().setValue("amount", zkAmount, 1);
            view.getModel().setValue("tax", zkTax, 1);
            removeCache(formPlugin, 0);
            removeCache(formPlugin, 1);
            updateRowSurplusAndCanCommitAmountNumTax(view,  BigDecimal.ZERO, zkAmount, zkTax, 1);
        }
    }

    /**
     * 校验差额征税明细金额不小于扣除额
     * @param view 视图
     * @param taxAmount 金额
     * @return 校验结果
     */
    public static boolean checkDeduction(IFormView view, BigDecimal taxAmount) {
        // Returns false only when the style is checked by isCETaxStyle, the amount is non-zero and
        // its magnitude is below the deduction's. For example, 50 against a deduction of 80 fails,
        // while 0 always passes.
        if (isCETaxStyle(view) && BigDecimal.ZERO.compareTo(taxAmount) != 0 && taxAmount.abs().compareTo(((BigDecimal)view.getModel().getValue("deduction")).abs()) < 0) {
            view.showTipNotification(ResManager.loadKDString("差额征税明细“金额”应大于等于“扣除额”。", "OriginalBillPluginZSFSControl_0", "imc-sim-service", new Object[]{}), 3000);
            return false;
        }
        return true;
    }

    /**
     * 方法名：changeZSFS
     * 描述：监听征收方式修改
     */
    public static void changeZSFS(AbstractFormPlugin formPlugin, IFormView view, Object newValue, Object oldValue) {
        // 缓存原始值
        formPlugin.getView().getPageCache().put("oldZSFS", String.valueOf(oldValue));
        // The reduction-type field is hidden first, and shown again only on the "3" paths when the
        // seller's tax number is not on the channel tested by isLqptChannel.
        view.setVisible(Boolean.FALSE, new String[]{"reductiontaxtype"});
        // 正数单据切换为非差额征税（减按计征）时清空减按计征类型
        if(!"3".equals(newValue) && view.getModel().getValue("billproperties").equals("1")){
            view.getModel().setValue("reductiontaxtype", null);
        }
        // For bills where isBotpOrBusinessSystem is true, switching to "0", "1" or "3" returns
        // here. The entries, deduction and remark are left untouched, and only the field
        // visibility is adjusted.
        boolean isNotClearEntry = OriginalBillPluginControl.isBotpOrBusinessSystem(view);
        // 由单据转换或业务系统生成的单据，切换到这些征收方式时不清空明细
        if(isNotClearEntry && ("1".equals(newValue) || "3".equals(newValue) || "0".equals(newValue))) {
            if("3".equals(newValue) && !EnterpriseHelper.isLqptChannel((String)view.getModel().getValue("salertaxno"))){
                view.setVisible(Boolean.TRUE, new String[]{"reductiontaxtype"});
            }
            return;
        }

        // Read before the switch so that the "0" and "3" branches can decide whether there are
        // lines that a confirmation would clear.
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("sim_original_bill_item");

        // The values "01" and "02" are grouped with "2", so all three go through the same
        // difference-levy check and reset.
        switch (String.valueOf(newValue)) {
            case "01":
            case "02":
            case "2":// 差额征税
                // 检验差额征税明细是否符合要求
                if (!checkDifferenceLevy(view)) {
                    // When the check fails, the style is reverted to oldValue and the cached
                    // original value is dropped.
                    setValueDoNotChangeZSFS(formPlugin, oldValue);
                    formPlugin.getView().getPageCache().remove("oldZSFS");
                    return;
                }
                view.setEnable(Boolean.FALSE, new String[]{"taxadjust"});
                IDataModel model = view.getModel();
                // Entering difference levy starts from a zero deduction and an empty "deductions"
                // entry, and tax adjustment is disabled.
                model.setValue("deduction", 0);
                model.deleteEntryData("deductions");
                break;
            case "0":// 正常交易
                // Leaving "3" with existing lines needs confirmation. The method returns after
                // opening the dialog with callback id "ZSFS_NORMAL", and no recalculation happens
                // here.
                if(("3".equals(oldValue)) && entryEntity.size() > 0){
                    ViewUtil.openNormalConfirm(formPlugin, ResManager.loadKDString("需要清空明细数据,确认继续操作？", "OriginalBillPluginZSFSControl_1", "imc-sim-service", new Object[]{}), "ZSFS_NORMAL");
                    return;
                }else{
                    // 按正常征收方式重算明细，并将扣除额置为0
                    change2Normal(formPlugin, oldValue);
                }
                break;
            case "1":// 减按计征
                // Special invoices are rejected before anything is changed. The style is reverted
                // and a tip is shown.
                Object invoiceType = view.getModel().getValue("invoicetype");
                // 专票不能减按计征
                if(InvoiceUtils.isSpecialInvoice(String.valueOf(invoiceType))){
                    setValueDoNotChangeZSFS(formPlugin, oldValue);
                    view.showTipNotification(ResManager.loadKDString("“专票”不能“减按计征”。", "OriginalBillPluginZSFSControl_2", "imc-sim-service", new Object[]{}));
                    return;
                }
                // Strips the difference-levy remark and clears all lines and totals. It does not
                // recalculate them.
                changeInvoiceRemarkByDeduction(view);
                break;
            case "3":// 差额征税（减按计征）
                // Moving into "3" from any other style with lines present also needs confirmation,
                // under callback id "ZSFS_REDUCED_TAX". Staying in "3" does not.
                if(!"3".equals(oldValue) && entryEntity.size() > 0) {
                    ViewUtil.openNormalConfirm(formPlugin, ResManager.loadKDString("需要清空明细数据,确认继续操作？", "OriginalBillPluginZSFSControl_1", "imc-sim-service", new Object[]{}), "ZSFS_REDUCED_TAX");
                    return;
                }
                if(!EnterpriseHelper.isLqptChannel((String)view.getModel().getValue("salertaxno"))){
                    view.setVisible(Boolean.TRUE, new String[]{"reductiontaxtype"});
                }
                view.getModel().setValue("specialtype", "00");
                break;
            default:
                break;
        }
    }

    /**
     * 方法名：changeInvoiceRemarkByDeduction
     * 描述：减按计征时改变发票备注
     */
    public static void changeInvoiceRemarkByDeduction(IFormView view) {
        // 删去差额征税发票备注并清空明细
        Object deduction = view.getModel().getValue("deduction");
        // A zero deduction never produced a remark fragment, so only the item clearing below runs
        // in that case.
        if (BigDecimal.ZERO.compareTo((BigDecimal)deduction) != 0) {
            // The fragment is built from the BigDecimal's own string form, so it is only removed
            // when the remark holds exactly that text. For example, "差额征税：10.00。" is not matched
            // by a deduction stored as 10.
            String deductionRemark = String.format("差额征税：%s。", deduction);
            String invoiceRemark = String.valueOf(view.getModel().getValue("invoiceremark"));
            if(invoiceRemark.contains(deductionRemark)){
                view.getModel().setValue("invoiceremark", invoiceRemark.replace(deductionRemark, ""));
            }
        }
        // Clears the lines regardless of the deduction value.
        OriginalBillPluginZSFSControl.deleteBillOriginalItem(view);
        // Tax adjustment stays disabled only while taxationstyle is "2".
        view.setEnable(!"2".equals(view.getModel().getValue("taxationstyle")), new String[]{"taxadjust"});
    }

    /**
     * 方法名：change2Normal
     * 描述：正常征收方式逻辑
     */
    public static void change2Normal(AbstractFormPlugin formPlugin, Object oldValue) {
        IFormView view = formPlugin.getView();
        IDataModel model = view.getModel();
        model.setValue("deduction", 0);
        Object invoiceType = view.getModel().getValue("invoicetype");
        Object isElePaper = view.getModel().getValue("iselepaper");
        // Full-electronic invoices, and bills flagged iselepaper = "1", are passed to PriceHelper
        // as isAllEle, which can change how prices are derived.
        boolean isAllEle = InvoiceUtils.isAllEInvoice((String)invoiceType) || "1".equals(isElePaper);
        model.deleteEntryData("deductions");
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        // 无明细时不需要重算
        if (items.isEmpty()) {
            view.setEnable(Boolean.TRUE, new String[]{"taxadjust"});
            return;
        }
        // All line writes below happen between beginInit and endInit. The grid is then refreshed
        // explicitly with updateView.
        model.beginInit();
        // 按正常征收重算各行金额、税额和单价
        for(int i = 0; i < items.size(); ++i) {
            DynamicObject item = (DynamicObject)items.get(i);
            // Lines with a zero amount are skipped, so their tax, price plus tax and unit prices
            // stay as they were.
            if (MathUtils.isZero(item.getBigDecimal("amount"))) {
                continue;
            }
            BigDecimal num = item.getBigDecimal("num");
            BigDecimal taxRate = item.getBigDecimal("taxrate");
            BigDecimal amount, tax;
            // 含税时由价税合计反算金额和不含税单价
            if ("1".equals(model.getValue("hsbz"))) {
                BigDecimal taxAmount = item.getBigDecimal("taxamount");
                // Tax-inclusive example: taxamount 113.00 at rate 0.13 gives amount 100.00 (two
                // decimals, HALF_UP) and tax 13.00. Price plus tax itself is not written back.
                amount = taxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
                tax = taxAmount.subtract(amount);
                model.setValue("amount", amount, i);
                // The unit price is recalculated only when a tax-inclusive unit price and a
                // quantity already exist, so lines entered by amount alone get no unit price.
                if(!MathUtils.isZero(item.getBigDecimal("taxunitprice")) && !MathUtils.isZero(item.getBigDecimal("num"))) {
                    BigDecimal unitPrice = PriceHelper.calcPriceOrNum(amount, item.getBigDecimal("num"), isAllEle);
                    model.setValue("unitprice", unitPrice, i);
                }
            }else{
                amount = item.getBigDecimal("amount");
                // Tax-exclusive example: amount 100.00 at rate 0.13 gives tax 13 and price plus
                // tax 113, which is written to taxamount. The amount stays untouched.
                tax = amount.multiply(taxRate);
                BigDecimal taxAmount = item.getBigDecimal("amount").add(tax);
                model.setValue("taxamount", taxAmount, i);
                if(!MathUtils.isZero(item.getBigDecimal("unitprice")) && !MathUtils.isZero(item.getBigDecimal("num"))) {
                    BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, item.getBigDecimal("num"), isAllEle);
                    model.setValue("taxunitprice", taxUnitPrice, i);
                }
            }
            model.setValue("tax", tax , i);
            // Passes the line's real quantity, unlike the discount-row helpers, which pass zero.
            updateRowSurplusAndCanCommitAmountNumTax(view,  num, amount, tax, i);
        }
        view.setEnable(Boolean.TRUE, new String[]{"taxadjust"});
        model.endInit();
        view.updateView("sim_original_bill_item");
    }

    /**
     * 方法名：deleteBillOriginalItem
     * 描述：清空明细及汇总金额
     */
    public static void deleteBillOriginalItem(IFormView view) {
        IDataModel model = view.getModel();
        // Removes every line, then zeroes each header total so no stale sums remain.
        model.deleteEntryData("sim_original_bill_item");
        model.setValue("oldtotalamount", BigDecimal.ZERO);
        model.setValue("invoiceamount", BigDecimal.ZERO);
        model.setValue("totalamount", BigDecimal.ZERO);
        model.setValue("totaltax", BigDecimal.ZERO);
        model.setValue("surplusamount", BigDecimal.ZERO);
        model.setValue("surplusamount", BigDecimal.ZERO);
        model.setValue("surplustax", BigDecimal.ZERO);
    }

    /**
     * 方法名：checkDifferenceLevy
     * 描述：差额征税只支持一行商品明细，第二行的行性质须为"1"
     */
    public static boolean checkDifferenceLevy(IFormView view) {
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        // Only the second line is inspected, and only when more than one line exists. A second
        // line with rowtype "1" passes, and a single line always passes.
        if (items.size() > 1 && !"1".equals(items.get(1).getString("rowtype"))) {
            view.showTipNotification(ResManager.loadKDString("差额征税只支持一行商品明细", "OriginalBillPluginZSFSControl_3", "imc-sim-service", new Object[]{}), 3000);
            return false;
        }
        return true;
    }

    /**
     * 方法名：setValueDoNotChangeZSFS
     * 描述：征收方式逻辑处理不满足条件，不更改征收方式
     */
    private static void setValueDoNotChangeZSFS(AbstractFormPlugin that, Object oldValue) {
        // The revert is written in init mode, then updateView refreshes the taxationstyle field on
        // screen.
        that.getView().getModel().beginInit();
        that.getView().getModel().setValue("taxationstyle", oldValue);
        that.getView().getModel().endInit();
        that.getView().updateView("taxationstyle");
    }

    /**
     * 编辑扣除额
     * @param formPlugin 表单插件
     * @param view 视图
     * @param newValue 扣除额新值
     * @param oldValue 扣除额旧值
     * @return 有明细且单据合计金额不为0时返回true
     */
    public static boolean editDeduction(AbstractFormPlugin formPlugin, IFormView view, BigDecimal newValue, BigDecimal oldValue) {
        // When isCETaxStyle is false, the remark is rebuilt with a zero deduction and nothing is
        // recalculated.
        if (!isCETaxStyle(view)) {
            setDeductionRemark(formPlugin.getView(), BigDecimal.ZERO);
            return false;
        } else {
            IDataModel model = formPlugin.getView().getModel();
            Object billProperty = model.getValue("billproperties");
            // Sign check: bills with billproperties "-1" reject a positive deduction, and all
            // other bills reject a negative one. In both cases the deduction is reset to zero and
            // false is returned.
            if ("-1".equals(billProperty)) {
                if (BigDecimalUtil.greaterZero(newValue)) {
                    view.showErrorNotification(ResManager.loadKDString("负数单据“扣除额”应小于等于0。", "OriginalBillPluginZSFSControl_4", "imc-sim-service", new Object[]{}));
                    model.setValue("deduction", BigDecimal.ZERO);
                    return false;
                }
            } else if (BigDecimalUtil.lessZero(newValue)) {
                view.showErrorNotification(ResManager.loadKDString("正数单据“扣除额”应大于等于0。", "OriginalBillPluginZSFSControl_5", "imc-sim-service", new Object[]{}));
                model.setValue("deduction", BigDecimal.ZERO);
                return false;
            }

            // Normalises the sign used for the remark. Bills with "1" keep |x|, and all others get
            // -|x|. For example, 30 on a "-1" bill gives -30. This value is not written back to
            // the deduction field.
            if ("1".equals(view.getModel().getValue("billproperties"))) {
                newValue = newValue.abs();
            } else {
                newValue = new BigDecimal("-" + newValue.abs());
            }

            DynamicObjectCollection goodsItems = view.getModel().getEntryEntity("sim_original_bill_item");
            // Total amount is read before the lines are recalculated, and its non-zero test
            // becomes the return value.
            BigDecimal billTaxAmount = (BigDecimal)view.getModel().getValue("totalamount");
            if (goodsItems.size() > 0) {
                BigDecimal itemAmount;
                // The first line is compared by amount when hsbz is "0", and by price plus tax
                // otherwise.
                if ("0".equals(view.getModel().getValue("hsbz"))) {
                    itemAmount = (BigDecimal)((DynamicObject)goodsItems.get(0)).get("amount");
                } else {
                    itemAmount = (BigDecimal)((DynamicObject)goodsItems.get(0)).get("taxamount");
                }

                // Compares against the deduction stored in the model, not newValue. A zero first
                // line is exempt. On failure the deduction is set back to oldValue.
                if (itemAmount.abs().compareTo(((BigDecimal)view.getModel().getValue("deduction")).abs()) < 0 && !MathUtils.isZero(itemAmount)) {
                    view.showTipNotification(ResManager.loadKDString("差额征税明细“金额”应大于等于“扣除额”。", "OriginalBillPluginZSFSControl_0", "imc-sim-service", new Object[]{}), 3000);
                    view.getModel().setValue("deduction", oldValue);
                    return false;
                }

                // Flags rows 0 and 1 in the page cache for the whole loop, then clears them before
                // the remark is rewritten.
                putCache(formPlugin, 0);
                putCache(formPlugin, 1);
                Object invoiceType = view.getModel().getValue("invoicetype");
                Object isElePaper = view.getModel().getValue("iselepaper");
                boolean isAllEle = InvoiceUtils.isAllEInvoice((String)invoiceType) || "1".equals(isElePaper);

                // Every line is recalculated, not just the first, each with its own tax rate.
                for(int i = 0; i < goodsItems.size(); ++i) {
                    DynamicObject item = (DynamicObject)goodsItems.get(i);
                    BigDecimal taxRate = item.getBigDecimal("taxrate");
                    BigDecimal taxAmount = item.getBigDecimal("taxamount");
                    BigDecimal amount = item.getBigDecimal("amount");
                    BigDecimal num = item.getBigDecimal("num");
                    BigDecimal tax;
                    // Tax-inclusive: the tax comes from updateDeductionTaxHS, and the amount is
                    // price plus tax minus tax, rounded to two decimals. For example, 113.00 -
                    // 10.00 gives 100.00.
                    if ("1".equals(view.getModel().getValue("hsbz"))) {
                        tax = updateDeductionTaxHS(view, i, taxAmount, taxRate);
                        amount = taxAmount.subtract(tax).setScale(2, RoundingMode.HALF_UP);
                        view.getModel().setValue("amount", amount, i);
                        if (!MathUtils.isZero(num) && !MathUtils.isZero(item.getBigDecimal("unitprice"))) {
                            BigDecimal unitPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
                            setRowValueWithCache(formPlugin, view, unitPrice, i, "do_not_change_unit_price", "unitprice");
                        }
                    } else {
                        // Tax-exclusive: the tax comes from updateDeductionTaxBHS, and price plus
                        // tax is amount plus tax, rounded to two decimals.
                        tax = updateDeductionTaxBHS(view, i, taxRate, amount);
                        taxAmount = amount.add(tax).setScale(2, RoundingMode.HALF_UP);
                        view.getModel().setValue("taxamount", taxAmount, i);
                        if (!MathUtils.isZero(num) && !MathUtils.isZero(item.getBigDecimal("taxunitprice"))) {
                            BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
                            setRowValueWithCache(formPlugin, view, taxUnitPrice, i, "do_not_change_tax_unit_price", "taxunitprice");
                        }
                    }

                    // The tax is written through setRowValueWithCache with the "do_not_change_tax"
                    // key, as the unit prices above use their own keys.
                    setRowValueWithCache(formPlugin, view, tax, i, "do_not_change_tax", "tax");
                    updateRowSurplusAndCanCommitAmountNumTax(view, num, amount, tax, i);
                }

                removeCache(formPlugin, 0);
                removeCache(formPlugin, 1);
                // The remark gets the sign-normalised value, and is rewritten only after all lines
                // are updated.
                setDeductionRemark(view, newValue);
                // True only when there are lines and the total read before recalculation is
                // non-zero. The empty-lines path below always returns false.
                return !MathUtils.isZero(billTaxAmount);
            } else {
                setDeductionRemark(view, newValue);
                return false;
            }
        }
    }

    /**
     * 设置发票备注
     * @param deduction 扣除额
     * @param view 视图信息
     */
    private static void setDeductionRemark(IFormView view, BigDecimal deduction) {
        // Full-electronic invoices get the deduction edited in place within the existing remark.
        // All other types have the whole remark replaced by RemarkTemplateHelper's result.
        String invoiceType = (String)view.getModel().getValue("invoicetype");
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            String remark = (String)view.getModel().getValue("invoiceremark");
            view.getModel().setValue("invoiceremark", createDeductionRemark(remark, deduction.setScale(2, RoundingMode.HALF_UP)));
        } else {
            BigDecimal billTaxAmount = (BigDecimal)view.getModel().getValue("totalamount");
            Object billProperties = view.getModel().getValue("billproperties");
            // Passes "0" when billproperties is "1" and "1" otherwise, together with the total
            // amount, the deduction and the blue invoice code and number.
            String remark = RemarkTemplateHelper.generateRemark("", "1".equals(billProperties) ? "0" : "1", 2, billTaxAmount, deduction, (String)view.getModel().getValue("blueinvoicecode"), (String)view.getModel().getValue("blueinvoiceno"));
            view.getModel().setValue("invoiceremark", remark);
        }

    }

    /**
     * 更新原始单说明信息中的差额征税扣除额内容
     * @param remark 原始备注
     * @param newValue 扣除额
     * @return 差额征税扣除额模板的字符串
     */
    public static String createDeductionRemark(String remark, BigDecimal newValue) {
        // A null remark is treated as empty, so the result is never null.
        if (null == remark) {
            remark = "";
        }

        // The first four characters of the template, "扣除额：", serve as the marker searched for in
        // the remark.
        String deductionPrefix = "扣除额：%s。".substring(0, 4);
        // Zero deduction: removes the first marker plus its number, any trailing "。" and following
        // whitespace, then trims. For example, "扣除额：12.5。 abc" becomes "abc".
        if (newValue.compareTo(BigDecimal.ZERO) == 0) {
            return remark.replaceFirst(deductionPrefix + "-?\\d+(?:\\.\\d+)?[。]*(?:\\s*)", "").trim();
        } else {
            // Trailing zeros are dropped and plain notation is kept. For example, 12.50 gives
            // "扣除额：12.5。", and 100.00 gives "扣除额：100。" rather than exponent form.
            String newPrefix = deductionPrefix + newValue.stripTrailingZeros().toPlainString() + "。";
            // The first replace updates an existing marker in place. The second uses a negative
            // lookahead at the start, so the new text is prefixed only when no marker exists. For
            // example, an empty remark with 12.50 gives "扣除额：12.5。 ".
            return remark.replaceFirst(deductionPrefix + "-?\\d+(?:\\.\\d+)?[。]*", newPrefix).replaceFirst("^(?!.*" + deductionPrefix + ")", newPrefix + " ");
        }
    }

    /**
     * Sets five "do_not_change_*" flags for row i to "1". The key is the field name followed by
     * the row index, for example "do_not_change_tax1".
     */
    private static void putCache(AbstractFormPlugin formPlugin, int i) {
        formPlugin.getPageCache().put("do_not_change_amount" + i, "1");
        formPlugin.getPageCache().put("do_not_change_unit_price" + i, "1");
        formPlugin.getPageCache().put("do_not_change_tax_amount" + i, "1");
        formPlugin.getPageCache().put("do_not_change_tax_unit_price" + i, "1");
        formPlugin.getPageCache().put("do_not_change_tax" + i, "1");
    }

    /**
     * Removes the same five keys that putCache set for row i. Every putCache call here is paired
     * with this call for the same rows.
     */
    private static void removeCache(AbstractFormPlugin formPlugin, int i) {
        formPlugin.getPageCache().remove("do_not_change_amount" + i);
        formPlugin.getPageCache().remove("do_not_change_unit_price" + i);
        formPlugin.getPageCache().remove("do_not_change_tax_amount" + i);
        formPlugin.getPageCache().remove("do_not_change_tax_unit_price" + i);
        formPlugin.getPageCache().remove("do_not_change_tax" + i);
    }
}
