/*
 * Static handlers for field-change events on an invoice-issuing form. Each modify or change method
 * receives the plugin, the old and new values and, for entry fields, the row index. It checks the
 * new value against the issue type, invoice type, discount-row and deduction-style rules, then
 * recomputes the dependent figures of that row (quantity, both unit prices, amount, tax,
 * tax-inclusive amount). A refused value is restored through updateItemViewFiledValue or
 * updateViewFiledValue; accepted results are written inside beginInit/endInit and then pushed to
 * the client column by column. Most recalculations take tax from the rate, then the
 * deduction-style tax, then the reduced and 1.5% rules, with the last matching rule winning.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 开票页面property change逻辑抽出类
 */
public class CreateInvoicePropertyChangeNewControl {

    /**
     * Page-cache key that is also stored as its own value. updateViewFiledValue,
     * updateItemViewFiledValue, copyDeducatedRowValue2NextRow and editEvidenceType put it for the
     * span of a programmatic write and remove it right after, so code that checks the key can tell
     * such writes from user edits.
     */
    public static final String DOES_NOT_CHANGE = "DOES_NOT_CHANGE";
    /**
     * 最大金额
     */
    private static final BigDecimal MAX_VALUE = new BigDecimal("999999999999");


    /**
     * 数量修改事件
     *
     * @param formPlugin
     * @param oldValue
     * @param newValue
     * @param index
     */
    public static void modifyNum(AbstractFormPlugin formPlugin, Object oldValue, Object newValue, int index) {
        // All row values are read before any write, because the checks below compare the new
        // quantity with them. Refusals come in this order: a negative quantity on a rowtype "2"
        // row, a negative quantity on a rowtype "0" row of a blue invoice, any negative quantity
        // on all-electronic or electronic-paper invoices, and a positive quantity on a red
        // invoice. The deduction check follows, then a recalculation driven by whichever unit
        // price is set.
        IFormView view = formPlugin.getView();
        IDataModel viewModel = view.getModel();
        Object hsbz = viewModel.getValue("hsbz");
        BigDecimal unitPrice = (BigDecimal) viewModel.getValue("unitprice", index);
        BigDecimal taxUnitprice = (BigDecimal) viewModel.getValue("taxunitprice", index);
        DynamicObjectCollection items = viewModel.getEntryEntity("items");
        // 税率
        String taxRate = (String) viewModel.getValue("taxrate", index);


        // A quantity that compareZero reports as zero only clears the quantity and both unit
        // prices, so amount, tax and tax-inclusive amount keep their values.
        if (BigDecimalUtil.compareZero((BigDecimal) newValue)) {
            alterInfoFromNumEmpty(index, viewModel, view);
            return;
        }

        Object invoiceType = viewModel.getValue("invoicetype");
        Object issueType = viewModel.getValue("issuetype");
        String rowType = (String) viewModel.getValue("rowtype", index);
        // A rowtype "2" row is the one followed by a discount row. Its quantity may not go below
        // zero for any issue type.
        if ("2".equals(rowType) && BigDecimalUtil.lessZero((BigDecimal) newValue)) {
            updateItemViewFiledValue(view, "num", oldValue, index);
            view.showTipNotification(ResManager.loadKDString("被折扣行数量不能小于0，请检查", "CreateInvoicePropertyChangeNewControl_6", "imc-sim-service", new Object[]{}));
            return;
        }
        //明细行为正数据行，发票类型为蓝票【01】，输入负数金额时：数量不能小于0
        if ("0".equals(rowType) && IssueType.BLUE_INVOICE.getTypeCode().equals(issueType)
                && BigDecimalUtil.lessZero((BigDecimal) newValue)) {
            updateItemViewFiledValue(view, "num", oldValue, index);
            view.showTipNotification(ResManager.loadKDString("明细数量不能小于0，请检查", "CreateInvoicePropertyChangeNewControl_14", "imc-sim-service", new Object[]{}));
            return;
        }
        // Computed once and passed to PriceHelper below. Price and quantity derivations therefore
        // use the all-electronic rules whenever the invoice type is all-electronic or iselepaper
        // marks electronic paper.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(viewModel.getValue("iselepaper"));

        // 全电发票和全电纸票数量不能为负数
        if (isAllEle && BigDecimalUtil.lessZero((BigDecimal) newValue)) {
            // This refusal restores the old quantity without a tip, unlike the other refusals in
            // this method.
            updateItemViewFiledValue(view, "num", oldValue, index);
            return;
        }
        // 录入红票开票时，数量不能大于0
        if (IssueType.RED_INVOICE.getTypeCode().equals(issueType) && BigDecimalUtil.greaterZero((BigDecimal) newValue)) {
            updateItemViewFiledValue(view, "num", oldValue, index);
            view.showTipNotification(ResManager.loadKDString("红票行数量不能大于0，请检查", "CreateInvoicePropertyChangeNewControl_13", "imc-sim-service", new Object[]{}));
            return;
        }

        // The deduction check runs only for the deduction taxation style, never on the discount
        // row itself, and only when the header deduction is non-zero. It predicts the row's amount
        // after the edit and refuses the quantity when that amount falls below the deduction in
        // absolute value. For a rowtype "2" row, the discount row's amount is added first.
        if (isCETaxStyle(view) && !"1".equals(rowType)) {
            BigDecimal deduction = (BigDecimal) viewModel.getValue("deduction");
            if (!BigDecimalUtil.compareZero(deduction)) {
                if ("1".equals(hsbz)) {
                    // 含税
                    BigDecimal taxAmount = BigDecimal.ZERO;
                    if (!BigDecimalUtil.compareZero(taxUnitprice)) {
                        // setScale(2, 4) uses the legacy constant 4, which is ROUND_HALF_UP. So
                        // 11.30 × 3 gives 33.90, and 0.335 × 1 gives 0.34.
                        taxAmount = taxUnitprice.multiply((BigDecimal) newValue).setScale(2, 4);
                    } else {
                        taxAmount = (BigDecimal) viewModel.getValue("taxamount", index);
                    }
                    // The deduction-style tax is taken only on the part above the deduction, and
                    // the amount compared is what remains. Example: tax-inclusive 1060.00,
                    // deduction 500 and rate 0.06 give tax 31.70 and amount 1028.30, which passes.
                    BigDecimal tax = updateDeductionTaxHS(view, index, taxAmount, new BigDecimal(taxRate));
                    BigDecimal amount = taxAmount.subtract(tax);
                    // 初始化所有行数据之后计算是否大于抵扣额
                    BigDecimal newSumAmount = BigDecimal.ZERO;
                    if ("2".equals(rowType)) {
                        // For a rowtype "2" row the next row is its discount row, whose amount is
                        // normally negative, so the sum is the net amount. The read uses index + 1
                        // without a bounds check, so a rowtype "2" row is expected to have a
                        // successor.
                        newSumAmount = (BigDecimal) view.getModel().getValue("amount", index + 1);
                    }
                    newSumAmount = amount.add(newSumAmount).abs();
                    // With neither a tax-inclusive price nor a stored tax-inclusive amount there
                    // is nothing to compare yet. MAX_VALUE then makes the comparison below pass.
                    if (BigDecimalUtil.compareZero(taxUnitprice) && BigDecimalUtil.compareZero((BigDecimal) viewModel.getValue("taxamount", index))) {
                        newSumAmount = MAX_VALUE;
                    }
                    // Example: deduction 500 and a predicted net amount of 480 give 500 > 480. The
                    // old quantity is restored and a tip is shown.
                    if (deduction.abs().compareTo(newSumAmount) > 0) {
                        updateItemViewFiledValue(view, "num", oldValue, index);
                        view.showTipNotification(ResManager.loadKDString("差额征税明细不含税金额之和应大于等于扣除额", "CreateInvoicePropertyChangeNewControl_17", "imc-sim-service", new Object[]{}));
                        return;
                    }
                } else {
                    // 不含税
                    // 初始化所有行数据之后计算是否大于抵扣额
                    BigDecimal amount = BigDecimal.ZERO;
                    // Same check on the tax-exclusive side. The amount is unitprice × quantity
                    // rounded half-up to two places, or the stored amount when no unit price is
                    // set. No tax is subtracted before the comparison.
                    if (!BigDecimalUtil.compareZero(unitPrice)) {
                        amount = unitPrice.multiply((BigDecimal) newValue).setScale(2, 4);
                    } else {
                        amount = (BigDecimal) viewModel.getValue("amount", index);
                    }
                    BigDecimal newSumAmount = BigDecimal.ZERO;
                    if ("2".equals(rowType)) {
                        newSumAmount = (BigDecimal) view.getModel().getValue("amount", index + 1);
                    }
                    newSumAmount = amount.add(newSumAmount).abs();
                    if (BigDecimalUtil.compareZero(unitPrice) && BigDecimalUtil.compareZero((BigDecimal) viewModel.getValue("amount", index))) {
                        newSumAmount = MAX_VALUE;
                    }
                    if (deduction.abs().compareTo(newSumAmount) > 0) {
                        updateItemViewFiledValue(view, "num", oldValue, index);
                        view.showTipNotification(ResManager.loadKDString("差额征税明细不含税金额之和应大于等于扣除额", "CreateInvoicePropertyChangeNewControl_17", "imc-sim-service", new Object[]{}));
                        return;
                    }
                }
            }
        }

        // Init mode covers the dependent writes below, so they are not reported as separate
        // property changes while the row is being rebuilt.
        viewModel.beginInit();

        // taxrate is held as a string on the row and parsed here; "0.13" becomes 0.13. A blank
        // rate makes the constructor throw NumberFormatException.
        BigDecimal taxRateValue = new BigDecimal(taxRate);
        if ("1".equals(hsbz)) {
            BigDecimal taxAmount = (BigDecimal) viewModel.getValue("taxamount", index);
            // 含税
            // 优先按含税单价*数量计算，按金额*数量
            if (!BigDecimalUtil.compareZero(taxUnitprice)) {
                // A tax-inclusive unit price drives the result: the new tax-inclusive amount is
                // price × quantity, e.g. 11.30 × 3 = 33.90. Tax and amount are then backed out in
                // alterInfoFromNumTaxUnitprice.
                taxAmount = taxUnitprice.multiply((BigDecimal) newValue).setScale(2, 4);
                // 数量 单价同步到折扣行
                if (items.size() - 1 > index && "1".equals(items.get(index + 1).getString("rowtype"))) {
                    // Reached only when a next row exists and has rowtype "1". The comparison uses
                    // absolute values because the discount is stored negative, so 33.90 against a
                    // discount of -40.00 is refused.
                    BigDecimal itemTaxAmount = items.get(index + 1).getBigDecimal("taxamount");
                    if (taxAmount.abs().compareTo(itemTaxAmount.abs()) < 0) {
                        updateItemViewFiledValue(view, "num", oldValue, index);
                        view.showTipNotification(ResManager.loadKDString("修改数量之后被折扣行金额不能小于折扣行的金额，请检查", "CreateInvoicePropertyChangeNewControl_2", "imc-sim-service", new Object[]{}));
                        return;
                    }
                }
                alterInfoFromNumTaxUnitprice(formPlugin, index, taxRate, taxAmount, view, taxRateValue, viewModel);
            } else if (!BigDecimalUtil.compareZero(taxAmount)) {
                // With no tax-inclusive price but a stored tax-inclusive amount, the amounts stay
                // fixed. Both unit prices are instead re-derived by dividing by the new quantity.
                taxUnitprice = PriceHelper.calcPriceOrNum(taxAmount, (BigDecimal) newValue, isAllEle);
                BigDecimal amount = (BigDecimal) viewModel.getValue("amount");
                unitPrice = PriceHelper.calcPriceOrNum(amount, (BigDecimal) newValue, isAllEle);
                updateItemViewFiledValue(view, "unitprice", unitPrice, index);
                updateItemViewFiledValue(view, "taxunitprice", taxUnitprice, index);
            }
        } else {
            // 不含税
            BigDecimal amount = (BigDecimal) viewModel.getValue("amount", index);
            if (!BigDecimalUtil.compareZero(unitPrice)) {
                // Tax-exclusive counterpart: amount = unitprice × quantity rounded half-up to two
                // places, e.g. 10.00 × 3 = 30.00. Tax and tax-inclusive figures then follow in
                // alterInfoFromNumUnitPrice.
                amount = unitPrice.multiply((BigDecimal) newValue).setScale(2, 4);
                // 数量 价格同步到折扣行
                if (items.size() - 1 > index && "1".equals(items.get(index + 1).getString("rowtype"))) {
                    BigDecimal itemAmount = items.get(index + 1).getBigDecimal("amount");
                    if (amount.abs().compareTo(itemAmount.abs()) < 0) {
                        updateItemViewFiledValue(view, "num", oldValue, index);
                        view.showTipNotification(ResManager.loadKDString("修改数量之后被折扣行金额不能小于折扣行的金额，请检查", "CreateInvoicePropertyChangeNewControl_2", "imc-sim-service", new Object[]{}));
                        return;
                    }
                }
                alterInfoFromNumUnitPrice(formPlugin, index, taxRateValue, amount, view, viewModel);
            } else if (!BigDecimalUtil.compareZero(amount)) {
                // As in the tax-inclusive branch, a stored amount with no unit price leads to new
                // unit prices rather than new amounts.
                unitPrice = PriceHelper.calcPriceOrNum(amount, (BigDecimal) newValue, isAllEle);
                BigDecimal taxAmount = (BigDecimal) viewModel.getValue("taxamount");
                taxUnitprice = PriceHelper.calcPriceOrNum(taxAmount, (BigDecimal) newValue, isAllEle);
                updateItemViewFiledValue(view, "unitprice", unitPrice, index);
                updateItemViewFiledValue(view, "taxunitprice", taxUnitprice, index);
            }
        }
        // Closes the init span. updateItemView then pushes the five recalculated columns of this
        // row to the client.
        viewModel.endInit();
        updateItemView(view, index, "amount", "tax", "taxamount", "unitprice", "taxunitprice");

    }

    /**
     * Runs inside modifyNum's init span with the new tax-exclusive amount already computed. Tax
     * starts as amount × rate rounded half-up (100.00 × 0.13 = 13.00). The deduction style
     * replaces it with the tax on the part above the deduction and adjusts the discount row
     * through changeZKTaxBHS. A reduced taxedtype with a special zzstsgl, or an all-electronic
     * 1.5% rate with the TEN or TWENTY zzstsgl descriptions, may replace it again.
     */
    private static void alterInfoFromNumUnitPrice(AbstractFormPlugin formPlugin, int index, BigDecimal taxRateValue, BigDecimal amount, IFormView view, IDataModel viewModel) {
        BigDecimal tax = taxRateValue.multiply(amount).setScale(2, BigDecimal.ROUND_HALF_UP);
        if (CreateInvoicePropertyChangeNewControl.isCETaxStyle(view)) {
            tax = updateDeductionTaxBHS(view, index, taxRateValue, amount);
            // 差额征税不含税转变折扣行值
            CreateInvoiceNewChangeZSFSControl.changeZKTaxBHS(formPlugin, view, index, taxRateValue, tax);
        }
        Object zzstsgl = viewModel.getValue("zzstsgl", index);
        if (ReducedHelper.isReduced(viewModel.getValue("taxedtype")) && ReducedHelper.isSpecialCalc(zzstsgl)) {
            tax = ReducedHelper.calcTaxWithoutTax(zzstsgl, amount);
        } else if (isAllEle(viewModel) && new BigDecimal("0.015").compareTo(taxRateValue) == 0 && ZzstsglEnum.TEN.getDescription().equals(zzstsgl)) {
            tax = ReduceOnePoint5Helper.getTaxAmountBHS(amount, taxRateValue, (String) viewModel.getValue("goodscode", index));
        } else if (isAllEle(viewModel) && new BigDecimal("0.015").compareTo(taxRateValue) == 0 && ZzstsglEnum.TWENTY.getDescription().equals(zzstsgl)) {
            tax = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(amount, taxRateValue);
        }

        // A zero quantity leaves taxunitprice as it is, so no division by zero takes place.
        BigDecimal num = (BigDecimal) formPlugin.getView().getModel().getValue("num", index);
        boolean isAllEle = isAllEle(formPlugin.getView().getModel());

        // Example: amount 100.00 and tax 13.00 give tax-inclusive 113.00. With quantity 2,
        // PriceHelper derives the tax-inclusive unit price from 113.00 and 2.
        BigDecimal taxAmount = amount.add(tax);
        if (!BigDecimalUtil.compareZero(num)) {
            BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
            viewModel.setValue("taxunitprice", taxUnitPrice, index);
        }
        viewModel.setValue("taxamount", taxAmount, index);
        viewModel.setValue("tax", tax, index);
        viewModel.setValue("amount", amount, index);
    }

    /**
     * Tax-inclusive counterpart of alterInfoFromNumUnitPrice. Tax is backed out of the
     * tax-inclusive amount by calculateTaxFromTaxAmount, then overridden by the deduction style
     * and by the reduced and 1.5% rules in the same order. The tax-exclusive amount is the
     * remainder.
     */
    private static void alterInfoFromNumTaxUnitprice(AbstractFormPlugin formPlugin, int index, String taxRate, BigDecimal taxAmount, IFormView view, BigDecimal taxRateValue, IDataModel viewModel) {
        BigDecimal tax = calculateTaxFromTaxAmount(taxRate, taxAmount);
        if (CreateInvoicePropertyChangeNewControl.isCETaxStyle(view)) {
            tax = updateDeductionTaxHS(view, index, taxAmount, taxRateValue);
            // 差额征税含税转变折扣行值
            CreateInvoiceNewChangeZSFSControl.changeZKTaxHS(formPlugin, view, index, taxRateValue, tax);
        }
        Object zzstsgl = viewModel.getValue("zzstsgl", index);
        if (ReducedHelper.isReduced(viewModel.getValue("taxedtype")) && ReducedHelper.isSpecialCalc(zzstsgl)) {
            tax = ReducedHelper.calcTaxWithTax(zzstsgl, taxAmount);
        } else if (isAllEle(viewModel) && new BigDecimal("0.015").compareTo(taxRateValue) == 0 && ZzstsglEnum.TEN.getDescription().equals(zzstsgl)) {
            tax = ReduceOnePoint5Helper.getTaxAmountHS(taxAmount, taxRateValue, (String) viewModel.getValue("goodscode", index));
        } else if (isAllEle(viewModel) && new BigDecimal("0.015").compareTo(taxRateValue) == 0 && ZzstsglEnum.TWENTY.getDescription().equals(zzstsgl)) {
            tax = ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(taxAmount, taxRateValue);
        }
        // The remainder is rounded half-up to two places: 113.00 at rate 0.13 gives tax 13.00 and
        // amount 100.00.
        BigDecimal amount = taxAmount.subtract(tax).setScale(2, 4);
        // 重新计算价格
        BigDecimal num = (BigDecimal) formPlugin.getView().getModel().getValue("num", index);
        boolean isAllEle = isAllEle(formPlugin.getView().getModel());
        if (!BigDecimalUtil.compareZero(num)) {
            BigDecimal unitPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
            viewModel.setValue("unitprice", unitPrice, index);
        }
        viewModel.setValue("amount", amount, index);
        viewModel.setValue("tax", tax, index);
        viewModel.setValue("taxamount", taxAmount, index);
    }

    /**
     * Zeroes the quantity and both unit prices in init mode, then refreshes those three columns.
     * Amount, tax and tax-inclusive amount are left as they were.
     */
    private static void alterInfoFromNumEmpty(int index, IDataModel viewModel, IFormView view) {
        viewModel.beginInit();
        viewModel.setValue("num", BigDecimal.ZERO, index);
        viewModel.setValue("unitprice", BigDecimal.ZERO, index);
        viewModel.setValue("taxunitprice", BigDecimal.ZERO, index);
        viewModel.endInit();
        updateItemView(view, index, "num", "unitprice", "taxunitprice");
    }

    /**
     * 修改发票类型
     *
     * @param oldInvoiceType
     * @param newInvoiceType 新的发票类型
     * @param formPlugin
     */
    public static void changeInvoiceType(String oldInvoiceType, String newInvoiceType, AbstractFormPlugin formPlugin) {

        // A blank invoice type does not stay. The form falls back to the ALL_E_NORMAL type and the
        // blue issue type, and none of the checks or resets below run.
        if (StringUtils.isBlank(newInvoiceType)) {
            updateViewFiledValue(formPlugin.getView(), "invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
            updateViewFiledValue(formPlugin.getView(), "issuetype", IssueType.BLUE_INVOICE.getTypeCode());
            return;
        }

        // 当征收方式为减按计征时,专票不能开具
        if ("1".equals(formPlugin.getView().getModel().getValue("taxedtype"))
                && InvoiceUtils.isSpecialInvoice(newInvoiceType)) {
            // taxedtype "1" together with a special invoice type is refused by restoring the old
            // type.
            updateViewFiledValue(formPlugin.getView(), "invoicetype", oldInvoiceType);
            formPlugin.getView().showTipNotification(ResManager.loadKDString("“专票”不能减按计征，请重新选择“发票种类”。", "OriginalBillFormEditUtil_0", "imc-sim-service", new Object[]{}));
            return;
        }
        String issueType = (String) formPlugin.getView().getModel().getValue("issuetype");

        // 数电发票开具红票
        boolean isEle = InvoiceUtils.isAllEInvoice(newInvoiceType) || AllEleAuthHelper.isElePaper(formPlugin.getView().getModel().getValue("iselepaper"));
        // On a red issue type, all-electronic and electronic-paper types are refused first, then
        // special types. Each refusal restores the old type and shows its own tip.
        if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
            if (isEle) {
                updateViewFiledValue(formPlugin.getView(), "invoicetype", oldInvoiceType);
                formPlugin.getView().showTipNotification(ResManager.loadKDString("数电票或者数电纸票开具红票请到红字确认单列表页操作", "CreateInvoicePropertyChangeNewControl_1", "imc-sim-service", new Object[]{}));
                return;
            } else if (InvoiceUtils.isSpecialInvoice(newInvoiceType)) {
                updateViewFiledValue(formPlugin.getView(), "invoicetype", oldInvoiceType);
                formPlugin.getView().showTipNotification(ResManager.loadKDString("税控专票红冲请到红字信息表列表操作", "CreateInvoicePropertyChangeNewControl_5", "imc-sim-service", new Object[]{}));
                return;
            }
        }

        // 收购类发票控制
        String taxedType = (String) formPlugin.getView().getModel().getValue("taxedtype");
        String specialType = (String) formPlugin.getView().getModel().getValue("specialtype");
        // Purchase special types may only use the three normal types accepted by isNormalInvoice.
        if (InvoiceSpecialType.isPurchaseType(specialType) && !isNormalInvoice(newInvoiceType)) {
            updateViewFiledValue(formPlugin.getView(), "invoicetype", oldInvoiceType);
            formPlugin.getView().showTipNotification(ResManager.loadKDString("收购类发票只能开具普通发票", "CreateInvoicePropertyChangeNewControl_16", "imc-sim-service", new Object[]{}));
            return;
        }

        // From here on the new type is accepted. The deduction remark tied to the old type is
        // cleared and the electronic-paper label is set; later steps reset dependent header data.
        CreateInvoiceNewChangeZSFSControl.changeInvoiceTypeClearDeductionRemarkOnZsfsChange(formPlugin.getView(), oldInvoiceType);
        CreateInvoiceNewBaseControl.setElePaperLable(formPlugin);
        // 改变发票类型的时候改变征收方式
        if (InvoiceUtils.isSpecialInvoice(newInvoiceType) && TaxedTypeEnum.subtract.getValue().equals(taxedType)) {
            formPlugin.getView().getModel().setValue("taxedtype", String.valueOf(TaxedTypeEnum.subtract));
        }

        CreateInvoiceNewBaseControl.initSpecialType(formPlugin);
        CreateInvoiceNewBaseControl.clearData(formPlugin.getView().getModel());

        // 数电发票显示具票编号
        int oldInvoiceTypeFlag = InvoiceUtils.isAllEInvoice(newInvoiceType) || AllEleAuthHelper.isElePaper(formPlugin.getView().getModel().getValue("iselepaper")) ? 1 : 0;
        int invoiceTypeFlag = InvoiceUtils.isAllEInvoice(oldInvoiceType) || AllEleAuthHelper.isElePaper(formPlugin.getView().getModel().getValue("iselepaper")) ? 1 : 0;
        // The first flag is built from the new type and the second from the old type, and each is
        // also 1 when iselepaper marks electronic paper. Their sum is 1 only when exactly one side
        // is all-electronic and iselepaper is off, i.e. when switching between the electronic and
        // non-electronic families.
        if (oldInvoiceTypeFlag + invoiceTypeFlag == 1) {
            CreateInvoiceNewBaseControl.initJqbhAccount(formPlugin);
            showHideOrClearData(formPlugin.getView(), oldInvoiceType, newInvoiceType);
        }
        // 纸票设置类型为蓝票
        if (oldInvoiceTypeFlag == 0 && invoiceTypeFlag == 1) {
            // Reached when the first flag (new type) is 0 and the second (old type) is 1, i.e.
            // when leaving the all-electronic family. issuetype is then reset to blue.
            updateViewFiledValue(formPlugin.getView(), "issuetype", IssueType.BLUE_INVOICE.getTypeCode());
        }

        CreateInvoiceNewBaseControl.initInvoiceTaxationStyle(formPlugin, newInvoiceType);
        // Runs after initInvoiceTaxationStyle. Any taxedtype other than the all-electronic reduced
        // value is set back to normal, so earlier taxedtype writes in this method survive only if
        // they equal that value.
        if (!TaxedTypeEnum.all_e_reduced_tax.getValue().equals(formPlugin.getView().getModel().getValue("taxedtype"))) {
            formPlugin.getView().getModel().setValue("taxedtype", TaxedTypeEnum.normal.getValue());
        }

        // 选择红字确认单后不能修改发票种类
        String redPk = (String) formPlugin.getView().getPageCache().get("redInvoiceFid");
        // A non-blank redInvoiceFid in the page cache keeps taxedtype and specialtype disabled
        // after the type change.
        if (StringUtils.isNotBlank(redPk)) {
            formPlugin.getView().setEnable(Boolean.FALSE, new String[]{"taxedtype", "specialtype"});
        }
        // 拉取下个可用票号
        formPlugin.getView().addClientCallBack("setNextInvoiceCodeNo", 100);
    }


    /**
     * 判断是否普票
     */
    private static boolean isNormalInvoice(Object invoiceType) {
        // String.valueOf turns null into "null", which matches none of the three codes, so a
        // missing type counts as not normal.
        String invoiceTypeStr = String.valueOf(invoiceType);
        return InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceTypeStr)
                || InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceTypeStr)
                || InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceTypeStr);
    }

    /**
     * Called from changeInvoiceType only when the electronic family changes. On the electronic
     * side, the preview button is shown for all-electronic types but not for electronic paper. On
     * the other side, seven entries, the coalheat, totalsulfurindry, dryashfreevolatilematter and
     * operator fields, the original-invoice fields and the deduction are cleared, and the preview
     * button is hidden.
     */
    private static void showHideOrClearData(IFormView view, String oldInvoiceType, String newInvoiceType) {
        Object isElePaperObj = view.getModel().getValue("iselepaper");
        boolean newInvoiceTypeFlag = InvoiceUtils.isAllEInvoice(newInvoiceType) || AllEleAuthHelper.isElePaper(isElePaperObj);
        if (newInvoiceTypeFlag) {
            if (InvoiceUtils.isAllEInvoice(newInvoiceType)) {
                view.setVisible(Boolean.TRUE, new String[]{"btnpreview"});
            }
        } else {
            //数电变纸电 行信息，随便把默认得行信息都清了
            view.getModel().deleteEntryData("extra");
            view.getModel().deleteEntryData("vehichevesselships");
            view.getModel().deleteEntryData("travelers");
            view.getModel().deleteEntryData("deductions");
            view.getModel().deleteEntryData("estatesales");
            view.getModel().deleteEntryData("cobuyers");
            view.getModel().deleteEntryData("freights");

            view.getModel().setValue("coalheat", null);
            view.getModel().setValue("totalsulfurindry", null);
            view.getModel().setValue("dryashfreevolatilematter", null);
            view.getModel().setValue("operator", null);

            clearOriginalInfo(view);
            view.getModel().setValue("deduction", BigDecimal.ZERO);
            view.setVisible(Boolean.FALSE, new String[]{"btnpreview"});

        }
    }

    /**
     * Nulls the four original-invoice header fields with plain setValue calls, outside init mode
     * and without the DOES_NOT_CHANGE marker.
     */
    public static void clearOriginalInfo(IFormView view) {
        view.getModel().setValue("originalinvoiceno", null);
        view.getModel().setValue("originalinvoicecode", null);
        view.getModel().setValue("originalinvoicetype", null);
        view.getModel().setValue("originalissuetime", null);
    }

    /**
     * Backs tax out of a tax-inclusive amount as rate/(1 + rate) × amount. The ratio is rounded to
     * ten places first and the product to two. Example: rate "0.13" and 113.00 give 0.1150442478 ×
     * 113.00 = 13.0000000014, which rounds to 13.00. A blank or non-numeric rate string throws
     * NumberFormatException.
     */
    public static BigDecimal calculateTaxFromTaxAmount(String taxRate, BigDecimal taxAmount) {
        BigDecimal taxRateValue = new BigDecimal(taxRate);
        BigDecimal tax = taxRateValue.divide(BigDecimal.ONE.add(taxRateValue), 10, BigDecimal.ROUND_HALF_UP)
                .multiply(taxAmount).setScale(2, RoundingMode.HALF_UP);
        return tax;
    }

    /**
     * Only a negative price is refused; zero passes and is left to the callers. On refusal the
     * one-based row number is shown for three seconds and the named field is restored to oldValue.
     * A false return tells the caller to stop.
     */
    protected static boolean checkUnitPriceGreaterZero(IFormView view, Object oldValue, int rowIndex, BigDecimal unitPrice, String filed) {
        if (unitPrice.compareTo(BigDecimal.ZERO) < 0) {
            String tip = String.format(ResManager.loadKDString("第%d行明细单价不能小于0", "OriginalBillPluginBaseControl_0", "imc-sim-service",
                    new Object[]{}), rowIndex + 1);
            view.showTipNotification(tip, 3 * 1000);
            updateItemViewFiledValue(view, filed, oldValue, rowIndex);
            return false;
        }
        return true;
    }

    /**
     * Handler for the tax-exclusive unit price. Steps run in this order: negative check, zero
     * handling, the click_edit shortcut, the deduction check, then a recalculation driven by
     * quantity, then by amount, then by the price alone.
     */
    public static void modifyUnitPrice(AbstractFormPlugin formPlugin, Object oldValue, Object newValue, int index) {
        IFormView view = formPlugin.getView();
        IDataModel viewModel = view.getModel();
        DynamicObjectCollection items = viewModel.getEntryEntity("items");

        BigDecimal unitPrice = (BigDecimal) newValue;
        if (!checkUnitPriceGreaterZero(view, oldValue, index, unitPrice, "unitprice")) {
            return;
        }

        String taxRate = (String) viewModel.getValue("taxrate", index);
        BigDecimal num = (BigDecimal) viewModel.getValue("num", index);
        // 为空，不进行校验
        if (BigDecimalUtil.compareZero((BigDecimal) newValue)) {
            // A zero price clears the tax-inclusive price and the quantity but keeps amount and
            // tax.
            viewModel.beginInit();
            viewModel.setValue("taxunitprice", BigDecimal.ZERO, index);
            viewModel.setValue("num", BigDecimal.ZERO, index);
            viewModel.endInit();
            updateItemView(view, index, "num", "taxunitprice");
            return;
        }

        Object invoiceType = viewModel.getValue("invoicetype");
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(viewModel.getValue("iselepaper"));

        // 计算数量
        if (StringUtils.isNotBlank(view.getPageCache().get("click_edit"))) {
            // With a non-blank click_edit page-cache entry, the amounts are treated as fixed. The
            // quantity becomes amount / new price (20 places, then PriceHelper.getValue), and the
            // tax-inclusive price is re-derived from the tax-inclusive amount and that quantity.
            // For example, 600.00 at price 60 gives quantity 10. Both writes are marked init-mode
            // writes, and no tax is recomputed.
            BigDecimal amount = (BigDecimal) viewModel.getValue("amount", index);
            BigDecimal taxAmount = (BigDecimal) viewModel.getValue("taxamount", index);
            num = PriceHelper.getValue(amount.divide((BigDecimal) newValue, 20, RoundingMode.HALF_UP), isAllEle);
            BigDecimal taxUnitprice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
            updateItemViewFiledValue(view, "num", num, index);
            updateItemViewFiledValue(view, "taxunitprice", taxUnitprice, index);
            return;
        }

        // 判断能否修改成功
        String rowType = (String) viewModel.getValue("rowtype", index);
        // Same deduction rule as in modifyNum, but the predicted amount is quantity × new price,
        // and the sum is compared with the deduction without absolute values. Example: deduction
        // 500, quantity 10, price 60 and a discount row of -150 give 600 - 150 = 450. That is
        // below 500, so the old price is restored.
        if (isCETaxStyle(view) && !"1".equals(rowType)) {
            BigDecimal deduction = (BigDecimal) viewModel.getValue("deduction");
            if (!BigDecimalUtil.compareZero(deduction)) {
                // 修改单价之后
                BigDecimal amount = BigDecimal.ZERO;
                if (!BigDecimalUtil.compareZero(num)) {
                    amount = num.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP);
                } else {
                    amount = (BigDecimal) viewModel.getValue("amount", index);
                }
                BigDecimal newSumAmount = BigDecimal.ZERO;
                if ("2".equals(rowType)) {
                    newSumAmount = items.get(index + 1).getBigDecimal("amount");
                }
                newSumAmount = amount.add(newSumAmount);
                if (BigDecimalUtil.compareZero(num) && BigDecimalUtil.compareZero((BigDecimal) viewModel.getValue("amount", index))) {
                    // With neither quantity nor a stored amount, MAX_VALUE lets the check pass
                    // because no amount exists yet.
                    newSumAmount = MAX_VALUE;
                }
                if (newSumAmount.compareTo(deduction) < 0) {
                    updateItemViewFiledValue(view, "unitprice", oldValue, index);
                    view.showTipNotification(ResManager.loadKDString("差额征税明细不含税金额之和应大于等于扣除额", "CreateInvoicePropertyChangeNewControl_17", "imc-sim-service", new Object[]{}));
                    return;
                }
            }
        }

        BigDecimal taxRateValue = new BigDecimal(taxRate);
        // With a quantity, the price drives the amount: quantity × price rounded half-up. The
        // result is checked against a following discount row, then tax and tax-inclusive figures
        // are rebuilt.
        if (!BigDecimalUtil.compareZero(num)) {
            BigDecimal amount = num.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP);
            // 被折扣行同步计算价格
            if (items.size() - 1 > index && "1".equals(items.get(index + 1).getString("rowtype"))) {
                BigDecimal itemAmount = items.get(index + 1).getBigDecimal("amount");
                if (amount.abs().compareTo(itemAmount.abs()) < 0) {
                    updateItemViewFiledValue(view, "unitprice", oldValue, index);
                    view.showTipNotification(ResManager.loadKDString("修改单价之后被折扣行金额不能小于折扣行的金额，请检查", "CreateInvoicePropertyChangeNewControl_3", "imc-sim-service", new Object[]{}));
                    return;
                }
            }
            alterInfoFromUnitPriceNum(formPlugin, index, viewModel, amount, taxRate, view, taxRateValue, num);
        } else {
            BigDecimal amount = (BigDecimal) viewModel.getValue("amount", index);
            BigDecimal taxAmount = (BigDecimal) viewModel.getValue("taxamount", index);
            BigDecimal taxUnitPrice = (BigDecimal) viewModel.getValue("taxunitprice", index);
            // Without a quantity but with a stored amount, the quantity is derived from amount /
            // price instead.
            if (!BigDecimalUtil.compareZero(amount)) {
                alterInfoFromUnitpriceAmount(index, amount, unitPrice, isAllEle, viewModel, taxUnitPrice, taxAmount, view);
            } else {
                // 只有设置单价，没有设置数量，金额
                taxUnitPrice = PriceHelper.calTaxUnitPrice(unitPrice, new BigDecimal(taxRate), isAllEle);
                // Only a price is known. PriceHelper.calTaxUnitPrice computes the tax-inclusive
                // price from it and the row's rate, and nothing else changes.
                updateItemViewFiledValue(view, "taxunitprice", taxUnitPrice, index);

            }
        }

    }

    /**
     * Quantity = amount / price via PriceHelper, e.g. 600.00 and 60 give 10. The tax-inclusive
     * price is filled in only while it is still zero, from the tax-inclusive amount and the new
     * quantity, so an existing tax-inclusive price is kept.
     */
    private static void alterInfoFromUnitpriceAmount(int index, BigDecimal amount, BigDecimal unitPrice, boolean isAllEle, IDataModel viewModel, BigDecimal taxUnitPrice, BigDecimal taxAmount, IFormView view) {
        BigDecimal num = PriceHelper.calcPriceOrNum(amount, unitPrice, isAllEle);
        viewModel.beginInit();
        if (BigDecimalUtil.compareZero(taxUnitPrice)) {
            taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
            viewModel.setValue("taxunitprice", taxUnitPrice, index);
        }

        viewModel.setValue("num", num, index);
        viewModel.endInit();
        updateItemView(view, index, "num", "taxunitprice");
    }

    /**
     * Opens its own init span, unlike the alterInfoFromNum helpers, which run inside the caller's.
     * Tax is amount × rate rounded half-up, overridden by the deduction style and then by the
     * reduced and 1.5% rules. The tax-inclusive amount is rounded to two places, and the
     * tax-inclusive price is divided at ten places directly rather than through PriceHelper.
     */
    private static void alterInfoFromUnitPriceNum(AbstractFormPlugin formPlugin, int index, IDataModel viewModel, BigDecimal amount, String taxRate, IFormView view, BigDecimal taxRateValue, BigDecimal num) {
        viewModel.beginInit();
        BigDecimal tax = amount.multiply(new BigDecimal(taxRate)).setScale(2, BigDecimal.ROUND_HALF_UP);
        if (isCETaxStyle(view)) {
            //  差额征税转变折扣行值
            tax = updateDeductionTaxBHS(view, index, taxRateValue, amount);
            CreateInvoiceNewChangeZSFSControl.changeZKTaxBHS(formPlugin, view, index, taxRateValue, tax);
        }

        Object zzstsgl = viewModel.getValue("zzstsgl", index);
        if (ReducedHelper.isReduced(viewModel.getValue("taxedtype")) && ReducedHelper.isSpecialCalc(zzstsgl)) {
            tax = ReducedHelper.calcTaxWithoutTax(zzstsgl, amount);
        } else if (isAllEle(viewModel) && new BigDecimal("0.015").compareTo(taxRateValue) == 0 && ZzstsglEnum.TEN.getDescription().equals(zzstsgl)) {
            tax = ReduceOnePoint5Helper.getTaxAmountBHS(amount, taxRateValue, (String) viewModel.getValue("goodscode", index));
        } else if (isAllEle(viewModel) && new BigDecimal("0.015").compareTo(taxRateValue) == 0 && ZzstsglEnum.TWENTY.getDescription().equals(zzstsgl)) {
            tax = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(amount, taxRateValue);
        }

        BigDecimal taxAmount = amount.add(tax).setScale(2, RoundingMode.HALF_UP);
        // The quantity is non-zero here because the caller takes this path only for a non-zero
        // quantity. Example: amount 600.00 at 0.13 gives tax 78.00 and tax-inclusive 678.00; with
        // quantity 7 the tax-inclusive price is 96.8571428571.
        BigDecimal taxUnitPrice = taxAmount.divide(num, 10, RoundingMode.HALF_UP);
        viewModel.setValue("taxamount", taxAmount, index);
        viewModel.setValue("tax", tax, index);
        viewModel.setValue("taxunitprice", taxUnitPrice, index);
        viewModel.setValue("amount", amount, index);
        viewModel.endInit();
        updateItemView(view, index, "amount", "tax", "taxamount", "taxunitprice");
    }

    /**
     * Mirror of modifyUnitPrice for the tax-inclusive unit price, with the same negative, zero,
     * click_edit, deduction and discount-row steps. Every amount here is the tax-inclusive one,
     * and the deduction check subtracts the deduction-style tax before comparing.
     */
    public static void modifyTaxUnitPrice(AbstractFormPlugin formPlugin, Object oldValue, Object newValue, int index) {
        IFormView view = formPlugin.getView();
        IDataModel viewModel = view.getModel();
        String taxRate = (String) viewModel.getValue("taxrate", index);
        BigDecimal num = (BigDecimal) viewModel.getValue("num", index);


        BigDecimal taxUnitPrice = (BigDecimal) newValue;
        if (!checkUnitPriceGreaterZero(view, oldValue, index, taxUnitPrice, "taxunitprice")) {
            return;
        }
        // 为空，不进行校验
        if (BigDecimalUtil.compareZero((BigDecimal) newValue)) {
            // A zero tax-inclusive price clears the tax-exclusive price and the quantity.
            viewModel.beginInit();
            viewModel.setValue("unitprice", BigDecimal.ZERO, index);
            viewModel.setValue("num", BigDecimal.ZERO, index);
            viewModel.endInit();
            updateItemView(view, index, "num", "unitprice");
            return;
        }

        Object invoiceType = viewModel.getValue("invoicetype");
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(viewModel.getValue("iselepaper"));

        // 计算数量
        if (StringUtils.isNotBlank(view.getPageCache().get("click_edit"))) {
            // In click_edit mode the quantity becomes tax-inclusive amount / new price, e.g.
            // 113.00 / 56.50 = 2. The tax-exclusive price is not touched.
            BigDecimal taxAmount = (BigDecimal) viewModel.getValue("taxamount", index);
            num = PriceHelper.getValue(taxAmount.divide((BigDecimal) newValue, 20, RoundingMode.HALF_UP), isAllEle);
            updateItemViewFiledValue(view, "num", num, index);
            return;
        }

        BigDecimal taxRateValue = new BigDecimal(taxRate);
        DynamicObjectCollection items = viewModel.getEntryEntity("items");
        String rowType = (String) viewModel.getValue("rowtype", index);
        // The predicted tax-inclusive amount is quantity × price, or the stored one when the
        // quantity is zero. The deduction-style tax is removed, and the resulting amount is
        // compared in absolute value with the deduction.
        if (isCETaxStyle(view) && !"1".equals(rowType)) {
            BigDecimal deduction = (BigDecimal) viewModel.getValue("deduction");
            if (!BigDecimalUtil.compareZero(deduction)) {

                BigDecimal taxAmount = BigDecimal.ZERO;
                if (!BigDecimalUtil.compareZero(num)) {
                    taxAmount = num.multiply(taxUnitPrice).setScale(2, RoundingMode.HALF_UP);
                } else {
                    taxAmount = (BigDecimal) viewModel.getValue("taxamount", index);
                }
                BigDecimal tax = updateDeductionTaxHS(view, index, taxAmount, new BigDecimal(taxRate));
                BigDecimal amount = taxAmount.subtract(tax);
                BigDecimal newSumAmount = BigDecimal.ZERO;
                if ("2".equals(rowType)) {
                    newSumAmount = (BigDecimal) view.getModel().getValue("amount", index + 1);
                }
                newSumAmount = amount.add(newSumAmount).abs();
                if (BigDecimalUtil.compareZero(num) && BigDecimalUtil.compareZero((BigDecimal) viewModel.getValue("taxamount", index))) {
                    newSumAmount = MAX_VALUE;
                }

                if (deduction.abs().compareTo(newSumAmount) > 0) {
                    updateItemViewFiledValue(view, "taxunitprice", oldValue, index);
                    view.showTipNotification(ResManager.loadKDString("差额征税明细不含税金额之和应大于等于扣除额", "CreateInvoicePropertyChangeNewControl_17", "imc-sim-service", new Object[]{}));
                    return;
                }
            }
        }

        // 数量为空只算价税合计金额
        if (!BigDecimalUtil.compareZero(num)) {
            // quantity × price rounded half-up gives the new tax-inclusive amount, e.g. 2 × 56.50
            // = 113.00. This value then goes through the discount-row check.
            BigDecimal taxAmount = num.multiply(taxUnitPrice).setScale(2, RoundingMode.HALF_UP);
            // 被折扣行同步计算价格
            if (items.size() - 1 > index && "1".equals(items.get(index + 1).getString("rowtype"))) {
                BigDecimal itemTaxAmount = items.get(index + 1).getBigDecimal("taxamount");
                if (taxAmount.abs().compareTo(itemTaxAmount.abs()) < 0) {
                    updateItemViewFiledValue(view, "taxunitprice", oldValue, index);
                    view.showTipNotification(ResManager.loadKDString("修改单价之后被折扣行金额不能小于折扣行的金额，请检查", "CreateInvoicePropertyChangeNewControl_3", "imc-sim-service", new Object[]{}));
                    return;
                }
            }

            alterInfoFromTaxUnitPriceNum(formPlugin, index, viewModel, taxRate, taxAmount, view, taxRateValue, num);
        } else {
            // 重新计算数量
            BigDecimal taxAmount = (BigDecimal) viewModel.getValue("taxamount", index);
            BigDecimal unitPrice = (BigDecimal) viewModel.getValue("unitprice", index);
            BigDecimal amount = (BigDecimal) viewModel.getValue("amount", index);
            // Without a quantity, a stored tax-inclusive amount fixes the total and the quantity
            // is solved from it.
            if (!BigDecimalUtil.compareZero(taxAmount)) {
                alterInfoFromTaxUnitPriceTaxAmount(index, taxAmount, taxUnitPrice, isAllEle, viewModel, unitPrice, amount, view);

            } else {
                // 只设置单价，并不设置数量
                // 计算不含税单价：
                unitPrice = PriceHelper.calcPriceOrNum(taxUnitPrice,
                        BigDecimal.ONE.add(new BigDecimal(taxRate)), isAllEle);
                // Only the price is known, so the tax-exclusive price is price / (1 + rate) via
                // PriceHelper, e.g. 113 / 1.13 = 100 at rate 0.13.
                updateItemViewFiledValue(view, "unitprice", unitPrice, index);
            }
        }
    }

    /**
     * Quantity = tax-inclusive amount / tax-inclusive price. The tax-exclusive price is filled
     * only when it is zero, from the stored amount and the new quantity, so an existing one is
     * left as it is.
     */
    private static void alterInfoFromTaxUnitPriceTaxAmount(int index, BigDecimal taxAmount, BigDecimal taxUnitPrice, boolean isAllEle, IDataModel viewModel, BigDecimal unitPrice, BigDecimal amount, IFormView view) {
        BigDecimal num = PriceHelper.calcPriceOrNum(taxAmount, taxUnitPrice, isAllEle);
        viewModel.beginInit();
        if (BigDecimalUtil.compareZero(unitPrice)) {
            unitPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
            viewModel.setValue("unitprice", unitPrice, index);
        }

        viewModel.setValue("num", num, index);
        viewModel.endInit();
        updateItemView(view, index, "num");
    }

    /**
     * Tax-inclusive counterpart of alterInfoFromUnitPriceNum. Tax comes from
     * calculateTaxFromTaxAmount with the same overrides, the amount is the remainder, and the
     * tax-exclusive price is amount / quantity at ten places. Example: 113.00 at 0.13 gives tax
     * 13.00 and amount 100.00; quantity 2 gives price 50.0000000000.
     */
    private static void alterInfoFromTaxUnitPriceNum(AbstractFormPlugin formPlugin, int index, IDataModel viewModel, String taxRate, BigDecimal taxAmount, IFormView view, BigDecimal taxRateValue, BigDecimal num) {
        viewModel.beginInit();
        BigDecimal tax = calculateTaxFromTaxAmount(taxRate, taxAmount);
        if (isCETaxStyle(view)) {
            //   差额征税含税转变折扣行值
            tax = updateDeductionTaxHS(view, index, taxAmount, taxRateValue);
            CreateInvoiceNewChangeZSFSControl.changeZKTaxHS(formPlugin, view, index, taxRateValue, tax);
        }
        Object zzstsgl = viewModel.getValue("zzstsgl", index);
        if (ReducedHelper.isReduced(viewModel.getValue("taxedtype")) && ReducedHelper.isSpecialCalc(zzstsgl)) {
            tax = ReducedHelper.calcTaxWithTax(zzstsgl, taxAmount);
        } else if (isAllEle(viewModel) && new BigDecimal("0.015").compareTo(taxRateValue) == 0 && ZzstsglEnum.TEN.getDescription().equals(zzstsgl)) {
            tax = ReduceOnePoint5Helper.getTaxAmountHS(taxAmount, taxRateValue, (String) viewModel.getValue("goodscode", index));
        } else if (isAllEle(viewModel) && new BigDecimal("0.015").compareTo(taxRateValue) == 0 && ZzstsglEnum.TWENTY.getDescription().equals(zzstsgl)) {
            tax = ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(taxAmount, taxRateValue);
        }

        BigDecimal amount = taxAmount.subtract(tax);
        BigDecimal unitPrice = amount.divide(num, 10, RoundingMode.HALF_UP);
        viewModel.setValue("amount", amount, index);
        viewModel.setValue("tax", tax, index);
        viewModel.setValue("unitprice", unitPrice, index);
        viewModel.setValue("taxamount", taxAmount, index);
        viewModel.endInit();
        updateItemView(view, index, "amount", "tax", "taxamount", "unitprice");
    }


    /**
     * 不含税金额变化
     *
     * @param formPlugin
     * @param oldValue
     * @param newValue
     * @param index
     */
    public static void modifyAmount(AbstractFormPlugin formPlugin, Object oldValue, Object newValue, int index) {

        // handleZKItemByChangeAmount runs first. If it fails, it has already restored the old
        // amount and shown its tip, so this method just returns.
        BigDecimal amount = (BigDecimal) newValue;
        if (!handleZKItemByChangeAmount(formPlugin, formPlugin.getView(), oldValue, index, amount)) {
            return;
        }

        IFormView view = formPlugin.getView();
        IDataModel viewModel = view.getModel();
        String taxRate = (String) viewModel.getValue("taxrate", index);
        BigDecimal num = (BigDecimal) viewModel.getValue("num", index);

        // 被折扣行同步计算价格
        DynamicObjectCollection items = viewModel.getEntryEntity("items");
        // A row followed by a discount row must keep an amount at least as large as the discount
        // in absolute value. This check runs before the zero test, so clearing such a row to zero
        // is refused whenever its discount is non-zero.
        if (items.size() - 1 > index && "1".equals(items.get(index + 1).getString("rowtype"))) {
            BigDecimal itemAmount = items.get(index + 1).getBigDecimal("amount");
            if (((BigDecimal) newValue).abs().compareTo(itemAmount.abs()) < 0) {
                updateItemViewFiledValue(view, "amount", oldValue, index);
                view.showTipNotification(ResManager.loadKDString("修改之后被折扣行金额不能小于折扣行的金额，请检查", "CreateInvoicePropertyChangeNewControl_4", "imc-sim-service", new Object[]{}));
                return;
            }
        }

        // 为空，不进行校验
        if (BigDecimalUtil.compareZero((BigDecimal) newValue)) {
            // A zero amount clears every other money and price field of the row, leaving only the
            // amount itself.
            viewModel.beginInit();
            viewModel.setValue("num", BigDecimal.ZERO, index);
            viewModel.setValue("unitprice", BigDecimal.ZERO, index);
            viewModel.setValue("taxunitprice", BigDecimal.ZERO, index);
            viewModel.setValue("taxamount", BigDecimal.ZERO, index);
            viewModel.setValue("tax", BigDecimal.ZERO, index);
            viewModel.endInit();
            updateItemView(view, index, "num", "unitprice", "taxunitprice", "taxamount", "tax");
            return;
        }

        BigDecimal newAmount = (BigDecimal) newValue;
        Object invoiceType = viewModel.getValue("invoicetype");
        Object issueType = viewModel.getValue("issuetype");
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(viewModel.getValue("iselepaper"));
        String rowType = (String) viewModel.getValue("rowtype", index);

        // 录入红票开票时，金额不能大于0
        if (IssueType.RED_INVOICE.getTypeCode().equals(issueType) && BigDecimalUtil.greaterZero((BigDecimal) newValue)) {
            updateItemViewFiledValue(view, "amount", oldValue, index);
            view.showTipNotification(ResManager.loadKDString("金额不能大于0，请检查", "CreateInvoicePropertyChangeNewControl_12", "imc-sim-service", new Object[]{}));
            return;
        }

        // Negative amounts are kept only on discount rows for all-electronic types, and on red
        // invoices or discount rows for other types. Any other negative entry is replaced by its
        // absolute value (-100 becomes 100) through a plain setValue, and the method returns at
        // once without recalculating.
        if (BigDecimalUtil.lessZero((BigDecimal) newValue)) {
            // 全电发票和纸票只有折扣行支持负数
            if (isAllEle) {
                // 折扣行支持负数
                if (!"1".equals(rowType)) {
                    // 非折扣行 转为绝对值
                    viewModel.setValue("amount", newAmount.abs(), index);
                    return;
                }
            } else if (!IssueType.RED_INVOICE.getTypeCode().equals(issueType) && !"1".equals(rowType)) {
                // 不支持负数的值转为绝对值
                viewModel.setValue("amount", newAmount.abs(), index);
                return;
            }
        }

        BigDecimal deduction = (BigDecimal) viewModel.getValue("deduction");
        // In the deduction style, a non-discount row on a blue invoice needs amount ≥ deduction,
        // and on a red invoice amount ≤ deduction. For example, blue with amount 400 and deduction
        // 500 is refused with a three-second tip.
        if (isCETaxStyle(view)) {
            // 非折扣行金额与扣除额比较
            if (!"1".equals(rowType)) {
                if ((IssueType.BLUE_INVOICE.getTypeCode().equals(issueType) && amount.compareTo(deduction) < 0)
                        || (IssueType.RED_INVOICE.getTypeCode().equals(issueType) && amount.compareTo(deduction) > 0)) {
                    view.showTipNotification(ResManager.loadKDString("差额征税明细不含税金额之和应大于等于扣除额", "CreateInvoicePropertyChangeNewControl_17", "imc-sim-service", new Object[]{}), 3 * 1000);
                    updateItemViewFiledValue(view, "amount", oldValue, index);
                    return;
                }
            }
            // 扣除额不为0,校验
            if (!BigDecimalUtil.compareZero(deduction)) {
                // A non-discount row's new amount, plus the next row's amount for rowtype "2",
                // must reach the deduction. For a discount row after the first row, the previous
                // row's amount plus the new negative amount must reach it. Example: previous 1000,
                // discount -600 and deduction 500 give 400 < 500, so the edit is refused.
                BigDecimal newSumAmount;
                // 非折扣行
                if (!"1".equals(rowType)) {
                    newSumAmount = BigDecimal.ZERO;
                    if ("2".equals(rowType)) {
                        newSumAmount = items.get(index + 1).getBigDecimal("amount");
                    }
                    if (amount.add(newSumAmount).compareTo(deduction) < 0) {
                        updateItemViewFiledValue(view, "amount", oldValue, index);
                        view.showTipNotification(ResManager.loadKDString("差额征税明细不含税金额之和应大于等于扣除额", "CreateInvoicePropertyChangeNewControl_17", "imc-sim-service", new Object[]{}));
                        return;
                    }
                } else if (index > 0) {
                    // 折扣行：本行金额+被折扣行金额不能小于扣除额
                    newSumAmount = items.get(index - 1).getBigDecimal("amount");
                    if (newSumAmount.add(amount).compareTo(deduction) < 0) {
                        updateItemViewFiledValue(view, "amount", oldValue, index);
                        view.showTipNotification(ResManager.loadKDString("差额征税明细不含税金额之和应大于等于扣除额", "CreateInvoicePropertyChangeNewControl_17", "imc-sim-service", new Object[]{}));
                        return;
                    }
                }
            }
        }

        // 计算税额
        BigDecimal taxRateValue = new BigDecimal(taxRate);
        // Tax starts as amount × rate half-up, e.g. 100.00 × 0.13 = 13.00. The deduction style
        // then taxes only amount minus deduction and adjusts the discount row. The reduced and
        // 1.5% rules may override the result, using the isAllEle value computed above.
        BigDecimal tax = (newAmount.multiply(taxRateValue)).setScale(2, RoundingMode.HALF_UP);
        if (isCETaxStyle(view)) {
            //差额征税不含税转变折扣行值
            tax = updateDeductionTaxBHS(view, index, taxRateValue, amount);
            CreateInvoiceNewChangeZSFSControl.changeZKTaxBHS(formPlugin, view, index, taxRateValue, tax);
        }
        Object zzstsgl = viewModel.getValue("zzstsgl", index);
        if (ReducedHelper.isReduced(viewModel.getValue("taxedtype")) && ReducedHelper.isSpecialCalc(zzstsgl)) {
            tax = ReducedHelper.calcTaxWithoutTax(zzstsgl, newAmount);
        } else if (isAllEle && new BigDecimal("0.015").compareTo(taxRateValue) == 0 && ZzstsglEnum.TEN.getDescription().equals(zzstsgl)) {
            tax = ReduceOnePoint5Helper.getTaxAmountBHS(newAmount, taxRateValue, (String) viewModel.getValue("goodscode", index));
        } else if (isAllEle && new BigDecimal("0.015").compareTo(taxRateValue) == 0 && ZzstsglEnum.TWENTY.getDescription().equals(zzstsgl)) {
            tax = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(newAmount, taxRateValue);
        }
        BigDecimal taxAmount = newAmount.add(tax);

        // 以数量为基准重算单价
        if (!BigDecimalUtil.compareZero(num)) {
            // A non-zero quantity has priority: both unit prices are re-derived from the amounts
            // and that quantity.
            alterInfoFromAmountNum(index, newAmount, num, isAllEle, viewModel, taxAmount, tax, view);
            return;
        }
        BigDecimal unitPrice = (BigDecimal) viewModel.getValue("unitprice", index);
        if (!BigDecimalUtil.compareZero(unitPrice)) {
            // With no quantity but a unit price, the quantity is derived from amount / price.
            alterInfoFromAmountPrice(index, newAmount, unitPrice, isAllEle, viewModel, taxAmount, tax, view);
            return;
        }

        // 数量和单价都没有值，则只计算含税金额和税额
        updateItemViewFiledValue(view, "taxamount", taxAmount, index);
        // With neither quantity nor price, only the tax-inclusive amount and the tax are written,
        // each as its own marked init-mode write.
        updateItemViewFiledValue(view, "tax", tax, index);
    }

    /**
     * Quantity = new amount / unit price, and the tax-inclusive price follows from the
     * tax-inclusive amount and that quantity. Example: amount 600.00 at price 60 gives quantity
     * 10, and tax-inclusive 678.00 gives a tax-inclusive price of 67.80.
     */
    private static void alterInfoFromAmountPrice(int index, BigDecimal newAmount, BigDecimal unitPrice, boolean isAllEle, IDataModel viewModel, BigDecimal taxAmount, BigDecimal tax, IFormView view) {
        BigDecimal num = PriceHelper.calcPriceOrNum(newAmount, unitPrice, isAllEle);
        viewModel.beginInit();
        // 含税单价跟随变动
        BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
        viewModel.setValue("taxunitprice", taxUnitPrice, index);
        viewModel.setValue("taxamount", taxAmount, index);
        viewModel.setValue("tax", tax, index);
        viewModel.setValue("num", num, index);
        viewModel.endInit();
        updateItemView(view, index, "num", "taxunitprice", "taxamount", "tax");
    }

    /**
     * The quantity stays fixed and both unit prices are re-derived from the amounts. For example,
     * 600.00 and 678.00 over quantity 10 give 60 and 67.80.
     */
    private static void alterInfoFromAmountNum(int index, BigDecimal newAmount, BigDecimal num, boolean isAllEle, IDataModel viewModel, BigDecimal taxAmount, BigDecimal tax, IFormView view) {
        BigDecimal unitPrice = PriceHelper.calcPriceOrNum(newAmount, num, isAllEle);
        viewModel.beginInit();
        // 含税单价跟随变动
        BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
        viewModel.setValue("taxunitprice", taxUnitPrice, index);
        viewModel.setValue("taxamount", taxAmount, index);
        viewModel.setValue("tax", tax, index);
        viewModel.setValue("unitprice", unitPrice, index);
        viewModel.endInit();
        updateItemView(view, index, "unitprice", "taxunitprice", "taxamount", "tax");
    }

    /**
     * 差额征税不含税时计算税额
     *
     * @param view
     * @param index
     * @param newAmount
     * @param taxRateValue
     * @return
     */
    public static BigDecimal updateDeductionTaxBHS(IFormView view, int index, BigDecimal taxRateValue, BigDecimal newAmount) {
        // On any row except a discount row, tax is charged on amount minus the header deduction,
        // rounded half-up to two places. Amount 1000, deduction 400 and rate 0.06 give 600 × 0.06
        // = 36.00. A discount row takes its tax from getZKItemTaxAmountByDeductionBHS, which
        // receives the tax of row 0 whatever the index.
        BigDecimal tax;
        // 非折扣行
        if (!"1".equals(view.getModel().getValue("rowtype", index))) {
            BigDecimal subtract = newAmount.subtract((BigDecimal) view.getModel().getValue("deduction"));
            tax = subtract.multiply(taxRateValue).setScale(2, RoundingMode.HALF_UP);
        } else {
            // 折扣行
            tax = getZKItemTaxAmountByDeductionBHS(view, taxRateValue, (BigDecimal) view.getModel().getValue("tax", 0));
        }
        return tax;
    }

    /**
     * 不含税的折扣行税额
     *
     * @param view
     * @param taxRate
     * @return
     */
    public static BigDecimal getZKItemTaxAmountByDeductionBHS(IFormView view, BigDecimal taxRate, BigDecimal bzkItemTax) {
        // Reads the amount of row 1 whichever row is being edited; the callers pass row 0's tax as
        // bzkItemTax. The discount tax is amount × rate, but if the two taxes would sum below zero
        // it is clamped to the negated row-0 tax. Example: row 1 amount -500 at 0.06 gives -30.00;
        // with row 0 tax 20.00 the sum is -10.00, so -20.00 is returned.
        BigDecimal zkItemAmount = (BigDecimal) view.getModel().getValue("amount", 1);
        //折扣行税额 = 折扣行金额*税率
        BigDecimal zkItemTax = zkItemAmount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
        if (bzkItemTax.add(zkItemTax).compareTo(BigDecimal.ZERO) < 0) {
            zkItemTax = bzkItemTax.negate();
        }
        return zkItemTax;
    }

    /**
     * 差额征税含税时计算税额
     *
     * @param view
     * @param index
     * @param newAmount
     * @param taxRateValue
     * @return
     */
    public static BigDecimal updateDeductionTaxHS(IFormView view, int index, BigDecimal newAmount, BigDecimal taxRateValue) {
        // Tax-inclusive version. The part above the deduction is taxed as 1/(1 + rate) at fifteen
        // places × rate × (amount - deduction), rounded half-up to two places. Example: 1060 and
        // deduction 500 at 0.06 give 0.943396226415094 × 0.06 × 560 = 31.698…, so 31.70. Discount
        // rows use getZKItemTaxAmountByDeductionHS instead.
        BigDecimal tax;
        // 非折扣行
        if (!"1".equals(view.getModel().getValue("rowtype", index))) {
            BigDecimal subtract = newAmount.subtract((BigDecimal) view.getModel().getValue("deduction"));
            tax = BigDecimal.ONE.divide(BigDecimal.ONE.add(taxRateValue), 15, RoundingMode.HALF_UP)
                    .multiply(taxRateValue).multiply(subtract).setScale(2, RoundingMode.HALF_UP);
        } else {
            // 折扣行
            tax = getZKItemTaxAmountByDeductionHS(view, taxRateValue, (BigDecimal) view.getModel().getValue("tax", 0));
        }
        return tax;
    }

    /**
     * 含税的折扣行税额
     *
     * @param view
     * @param taxRate
     * @return
     */
    protected static BigDecimal getZKItemTaxAmountByDeductionHS(IFormView view, BigDecimal taxRate, BigDecimal bzkItemTax) {
        // Reads the tax-inclusive amount of row 1 and removes the tax-exclusive part, amount/(1 +
        // rate) rounded half-up to two places; the difference is the tax. Example: -106.00 at 0.06
        // gives amount -100.00 and tax -6.00.
        BigDecimal zkItemTax = (BigDecimal) view.getModel().getValue("taxamount", 1);
        //折扣行金额 = 折扣行含税金额/(1+税率)
        BigDecimal zkItemAmount = zkItemTax.divide(BigDecimal.ONE.add(taxRate), 2, BigDecimal.ROUND_HALF_UP);
        return zkItemTax.subtract(zkItemAmount);
    }

    /**
     * 是否征收方式是差额征税
     *
     * @param view
     * @return
     */
    public static boolean isCETaxStyle(IFormView view) {
        // Reads the header taxedtype and delegates to isCEZS; a null taxedtype simply fails both
        // tests.
        String taxationStyle = (String) view.getModel().getValue("taxedtype");
        boolean isCEZS = isCEZS(taxationStyle);
        return isCEZS;
    }

    /**
     * 差额征税
     *
     * @param taxationStyle
     * @return
     */
    public static boolean isCEZS(String taxationStyle) {
        // Accepts TaxedTypeEnum.deduction's value or any code that alleTaxedTypeDeduction accepts.
        // changeZsfs applies it to both old and new codes to decide whether the deduction remark
        // must be cleared.
        return TaxedTypeEnum.deduction.getValue().equals(taxationStyle) || TaxedTypeEnum.alleTaxedTypeDeduction(taxationStyle);
    }

    /**
     * 修改含税金额
     *
     * @param formPlugin
     * @param oldValue
     * @param newValue
     * @param index
     */
    public static void modifyTaxAmount(AbstractFormPlugin formPlugin, Object oldValue, Object newValue, int index) {
        // Handler for the tax-inclusive amount. Steps run in this order: rowtype rules in
        // handleZKItemByChangeTaxAmount, the next-discount-row check, zero handling,
        // negative-to-absolute conversion, the red-invoice check and the deduction checks. Last
        // comes a recalculation driven by quantity, then by tax-inclusive price, then by the
        // amount alone.
        IFormView view = formPlugin.getView();
        IDataModel viewModel = view.getModel();
        String taxRate = (String) viewModel.getValue("taxrate", index);
        BigDecimal num = (BigDecimal) viewModel.getValue("num", index);
        DynamicObjectCollection items = viewModel.getEntryEntity("items");

        BigDecimal taxAmount = (BigDecimal) newValue;
        if (!handleZKItemByChangeTaxAmount(formPlugin, view, oldValue, index, taxAmount)) {
            return;
        }
        // 被折扣行同步计算价格
        if (items.size() - 1 > index && "1".equals(items.get(index + 1).getString("rowtype"))) {
            BigDecimal itemTaxAmount = items.get(index + 1).getBigDecimal("taxamount");
            if (((BigDecimal) newValue).abs().compareTo(itemTaxAmount.abs()) < 0) {
                updateItemViewFiledValue(view, "taxamount", oldValue, index);
                view.showTipNotification(ResManager.loadKDString("修改之后被折扣行金额不能小于折扣行的金额，请检查", "CreateInvoicePropertyChangeNewControl_4", "imc-sim-service", new Object[]{}));
                return;
            }
        }

        // 为空，不进行校验
        if (BigDecimalUtil.compareZero((BigDecimal) newValue)) {
            // A zero tax-inclusive amount clears quantity, both prices, amount and tax of the row.
            viewModel.beginInit();
            viewModel.setValue("num", BigDecimal.ZERO, index);
            viewModel.setValue("unitprice", BigDecimal.ZERO, index);
            viewModel.setValue("taxunitprice", BigDecimal.ZERO, index);
            viewModel.setValue("amount", BigDecimal.ZERO, index);
            viewModel.setValue("tax", BigDecimal.ZERO, index);
            viewModel.endInit();
            updateItemView(view, index, "num", "unitprice", "taxunitprice", "amount", "tax");
            return;
        }

        BigDecimal newTaxAmount = (BigDecimal) newValue;
        Object issueType = viewModel.getValue("issuetype");
        boolean isAllEle = isAllEle(viewModel);
        String rowType = (String) view.getModel().getValue("rowtype", index);
        // 负数含税金额：仅折扣行支持，其他行转为绝对值
        if (BigDecimalUtil.lessZero((BigDecimal) newValue)) {
            // Negative handling matches modifyAmount. All-electronic types allow negatives only on
            // discount rows; other types allow them on red invoices or discount rows. Any other
            // negative is replaced by its absolute value, and the method returns at once.
            if (isAllEle) {
                if (!"1".equals(rowType)) {
                    // 折扣行放开负数
                    viewModel.setValue("taxamount", newTaxAmount.abs(), index);
                    return;
                }
            } else if (!IssueType.RED_INVOICE.getTypeCode().equals(issueType) && !"1".equals(rowType)) {
                // 其他票种非红票非折扣行，不支持负数
                viewModel.setValue("taxamount", newTaxAmount.abs(), index);
                return;
            }
        }


        // 录入红票开票时，明细金额不能大于0
        if (BigDecimalUtil.greaterZero((BigDecimal) newValue) && IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
            updateItemViewFiledValue(view, "taxamount", oldValue, index);
            view.showTipNotification(ResManager.loadKDString("红票明细金额不能大于0", "CreateInvoicePropertyChangeNewControl_15", "imc-sim-service", new Object[]{}));
            return;
        }

        if (isCETaxStyle(view)) {
            BigDecimal deduction = (BigDecimal) view.getModel().getValue("deduction");
            // 普通商品行：本行不含税金额不能小于扣除额
            BigDecimal tempDeduction;
            // For a rowtype "0" row, the entered tax-inclusive amount minus its deduction-style
            // tax must be at least the deduction in absolute value. Example: 1060.00, deduction
            // 500 and rate 0.06 give tax 31.70 and 1028.30, which passes.
            if ("0".equals(view.getModel().getValue("rowtype", index))) {
                tempDeduction = updateDeductionTaxHS(view, index, (BigDecimal) newValue, new BigDecimal(taxRate));
                BigDecimal taxAmount2Deduction = ((BigDecimal) newValue).subtract(tempDeduction);
                // 扣除额绝对值比较是否大于本行总额
                if (deduction.abs().compareTo(taxAmount2Deduction) > 0) {
                    view.showTipNotification(ResManager.loadKDString("差额征税明细不含税金额之和应大于等于扣除额", "CreateInvoicePropertyChangeNewControl_17", "imc-sim-service", new Object[]{}), 3 * 1000);
                    updateItemViewFiledValue(view, "taxamount", oldValue, index);
                    return;
                }
            }

            // deductionHS is only tested for zero, which for any rate other than -1 is the same as
            // testing the deduction itself.
            BigDecimal deductionHS = deduction.multiply(BigDecimal.ONE.add(new BigDecimal(taxRate)));
            BigDecimal newSumAmount;
            // 本行与相邻行不含税金额之和不能小于扣除额
            if (!BigDecimalUtil.compareZero(deductionHS)) {
                // A rowtype "2" row followed by a discount row adds that row's amount to its own
                // net amount. A discount row after the first row adds the previous row's amount
                // instead. In both cases the absolute sum must reach the deduction.
                if ("2".equals(rowType)) {
                    if (items.size() - 1 > index && "1".equals(items.get(index + 1).getString("rowtype"))) {
                        tempDeduction = updateDeductionTaxHS(view, index, (BigDecimal) newValue, new BigDecimal(taxRate));
                        BigDecimal taxAmount2Deduction = ((BigDecimal) newValue).subtract(tempDeduction);
                        newSumAmount = (BigDecimal) view.getModel().getValue("amount", index + 1);
                        newSumAmount = taxAmount2Deduction.add(newSumAmount).abs();
                        if (deduction.abs().compareTo(newSumAmount) > 0) {
                            updateItemViewFiledValue(view, "taxamount", oldValue, index);
                            view.showTipNotification(ResManager.loadKDString("差额征税明细不含税金额之和应大于等于扣除额", "CreateInvoicePropertyChangeNewControl_17", "imc-sim-service", new Object[]{}));
                            return;
                        }
                    }
                } else if ("1".equals(rowType) && index > 0) {
                    tempDeduction = updateDeductionTaxHS(view, index, (BigDecimal) newValue, new BigDecimal(taxRate));
                    BigDecimal taxAmount2Deduction = ((BigDecimal) newValue).subtract(tempDeduction);
                    // 前一行
                    newSumAmount = (BigDecimal) view.getModel().getValue("amount", index - 1);
                    newSumAmount = taxAmount2Deduction.add(newSumAmount).abs();
                    if (deduction.abs().compareTo(newSumAmount) > 0) {
                        updateItemViewFiledValue(view, "taxamount", oldValue, index);
                        view.showTipNotification(ResManager.loadKDString("差额征税明细不含税金额之和应大于等于扣除额", "CreateInvoicePropertyChangeNewControl_17", "imc-sim-service", new Object[]{}));
                        return;
                    }
                }
            }
        }

        BigDecimal taxRateValue = new BigDecimal(taxRate);
        // Tax is backed out of the tax-inclusive amount, e.g. 113.00 at 0.13 gives 13.00. The
        // deduction-style, reduced and 1.5% rules may then replace it, in that order.
        BigDecimal tax = calculateTaxFromTaxAmount(taxRate, newTaxAmount);
        if (isCETaxStyle(view)) {
            tax = updateDeductionTaxHS(view, index, taxAmount, taxRateValue);
            CreateInvoiceNewChangeZSFSControl.changeZKTaxHS(formPlugin, view, index, taxRateValue, tax);
        }
        Object zzstsgl = viewModel.getValue("zzstsgl", index);
        if (ReducedHelper.isReduced(viewModel.getValue("taxedtype")) && ReducedHelper.isSpecialCalc(zzstsgl)) {
            tax = ReducedHelper.calcTaxWithTax(zzstsgl, newTaxAmount);
        } else if (isAllEle && new BigDecimal("0.015").compareTo(taxRateValue) == 0 && ZzstsglEnum.TEN.getDescription().equals(zzstsgl)) {
            tax = ReduceOnePoint5Helper.getTaxAmountHS(newTaxAmount, taxRateValue, (String) viewModel.getValue("goodscode", index));
        } else if (isAllEle && new BigDecimal("0.015").compareTo(taxRateValue) == 0 && ZzstsglEnum.TWENTY.getDescription().equals(zzstsgl)) {
            tax = ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(newTaxAmount, taxRateValue);
        }
        // amount = tax-inclusive minus tax. With a quantity, both prices are re-derived. With only
        // a tax-inclusive price, the quantity is solved. Otherwise only tax and amount are
        // written.
        BigDecimal amount = taxAmount.subtract(tax);
        // 以数量为基准计算单价，金额，(其中一个有值的情况下)
        if (!BigDecimalUtil.compareZero(num)) {
            alterInfoFromTaxAmountNum(index, newTaxAmount, num, isAllEle, viewModel, amount, tax, view);
            return;
        }
        BigDecimal taxUnitPrice = (BigDecimal) viewModel.getValue("taxunitprice", index);
        if (!BigDecimalUtil.compareZero(taxUnitPrice)) {
            alterInfoFromTaxAmountTaxUnitprice(index, newTaxAmount, taxUnitPrice, isAllEle, viewModel, amount, tax, view);
            return;
        }
        viewModel.beginInit();
        viewModel.setValue("tax", tax, index);
        viewModel.setValue("amount", amount, index);
        viewModel.endInit();
        updateItemView(view, index, "tax", "amount");
    }

    /**
     * 是否是全电发票或全电纸票
     *
     * @param viewModel
     * @return
     */
    public static boolean isAllEle(IDataModel viewModel) {
        // True for all-electronic types or when AllEleAuthHelper reports iselepaper as electronic
        // paper. Several handlers above compute the same expression inline.
        Object invoiceType = viewModel.getValue("invoicetype");
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(viewModel.getValue("iselepaper"));
        return isAllEle;
    }

    /**
     * Quantity = tax-inclusive amount / tax-inclusive price, then the tax-exclusive price = amount
     * / quantity. For example, 113.00 over 56.50 gives 2, and 100.00 over 2 gives 50.
     */
    private static void alterInfoFromTaxAmountTaxUnitprice(int index, BigDecimal newTaxAmount, BigDecimal taxUnitPrice, boolean isAllEle, IDataModel viewModel, BigDecimal amount, BigDecimal tax, IFormView view) {
        BigDecimal num = PriceHelper.calcPriceOrNum(newTaxAmount, taxUnitPrice, isAllEle);
        viewModel.beginInit();
        BigDecimal unitPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
        viewModel.setValue("unitprice", unitPrice, index);
        viewModel.setValue("amount", amount, index);
        viewModel.setValue("tax", tax, index);
        viewModel.setValue("num", num, index);
        viewModel.endInit();
        updateItemView(view, index, "num", "unitprice", "amount", "tax");
    }

    /**
     * The quantity is fixed. Tax-inclusive price = tax-inclusive amount / quantity and
     * tax-exclusive price = amount / quantity, both via PriceHelper.
     */
    private static void alterInfoFromTaxAmountNum(int index, BigDecimal newTaxAmount, BigDecimal num, boolean isAllEle, IDataModel viewModel, BigDecimal amount, BigDecimal tax, IFormView view) {
        BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(newTaxAmount, num, isAllEle);
        viewModel.beginInit();
        BigDecimal unitPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
        viewModel.setValue("unitprice", unitPrice, index);
        viewModel.setValue("amount", amount, index);
        viewModel.setValue("tax", tax, index);
        viewModel.setValue("taxunitprice", taxUnitPrice, index);
        viewModel.endInit();
        updateItemView(view, index, "unitprice", "taxunitprice", "amount", "tax");
    }

    /**
     * Applies rules only to rowtype "1" and "2" rows; any other row returns true at once. On each
     * failure the tip shows the one-based row number for three seconds, the old value is restored,
     * and false is returned so the caller stops.
     */
    public static boolean handleZKItemByChangeTaxAmount(AbstractFormPlugin formPlugin, IFormView view, Object oldValue, int rowIndex, BigDecimal newTaxAmount) {
        Object rowType = view.getModel().getValue("rowtype", rowIndex);

        if ("1".equals(rowType) || "2".equals(rowType)) {
            int showRowIndex = rowIndex + 1;
            if ("1".equals(rowType)) {
                // 折扣行 金额不能为0
                if (MathUtils.isZero(newTaxAmount)) {
                    view.showTipNotification(String.format(ResManager.loadKDString("第%d行折扣行含税金额不能为0",
                            "OriginalBillPluginZKItemControl_8", "imc-sim-service",
                            new Object[]{}), showRowIndex), 3 * 1000);
                    updateItemViewFiledValue(view, "taxamount", oldValue, rowIndex);
                    return false;
                }
                // A discount row is checked against the row above it, so this path expects
                // rowIndex ≥ 1. The discount must be negative and must not exceed the previous
                // row's tax-inclusive amount. For example, previous 100.00 with a discount of
                // -120.00 sums to -20.00 and is refused.
                BigDecimal bitemTaxAmount = (BigDecimal) view.getModel().getValue("taxamount", rowIndex - 1);

                if (newTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                    view.showTipNotification(String.format(ResManager.loadKDString("第%d行折扣行含税金额不能大于0",
                            "OriginalBillPluginZKItemControl_9", "imc-sim-service",
                            new Object[]{}), showRowIndex), 3 * 1000);
                    updateItemViewFiledValue(view, "taxamount", oldValue, rowIndex);
                    return false;
                } else if (newTaxAmount.add(bitemTaxAmount).compareTo(BigDecimal.ZERO) < 0) {
                    view.showTipNotification(String.format(ResManager.loadKDString("第%d行折扣行含税金额不能超过原商品行含税金额",
                            "OriginalBillPluginZKItemControl_10", "imc-sim-service",
                            new Object[]{}), showRowIndex), 3 * 1000);
                    updateItemViewFiledValue(view, "taxamount", oldValue, rowIndex);
                    return false;
                }
            } else {
                // 正数发票商品行含税金额不能小于0
                if (newTaxAmount.compareTo(BigDecimal.ZERO) < 0
                        && IssueType.BLUE_INVOICE.getTypeCode().equals(view.getModel().getValue("issuetype"))) {
                    // Rowtype "2" rows: blue invoices refuse negatives and red invoices refuse
                    // positives. Under the deduction taxedtype a zero value is refused before the
                    // discount-row comparison is reached.
                    view.showTipNotification(String.format(ResManager.loadKDString("正数发票第%d行商品行含税金额不能小于0",
                            "OriginalBillPluginZKItemControl_11", "imc-sim-service",
                            new Object[]{}), showRowIndex), 3 * 1000);
                    updateItemViewFiledValue(view, "taxamount", oldValue, rowIndex);
                    return false;
                } else if (newTaxAmount.compareTo(BigDecimal.ZERO) > 0
                        && IssueType.RED_INVOICE.getTypeCode().equals(view.getModel().getValue("issuetype"))) {
                    // 负数发票含税金额不能大于0
                    view.showTipNotification(String.format(ResManager.loadKDString("负数发票第%d行商品行含税金额不能大于0",
                            "OriginalBillPluginZKItemControl_12", "imc-sim-service",
                            new Object[]{}), showRowIndex), 3 * 1000);
                    updateItemViewFiledValue(view, "taxamount", oldValue, rowIndex);
                    return false;
                } else if (newTaxAmount.compareTo(BigDecimal.ZERO) == 0
                        && TaxedTypeEnum.deduction.getValue().equals(view.getModel().getValue("taxedtype"))) {
                    // 差额征税不能为0
                    view.showTipNotification(String.format(ResManager.loadKDString("差额征税第%d行商品行含税金额不能为0",
                            "OriginalBillPluginZKItemControl_13", "imc-sim-service",
                            new Object[]{}), showRowIndex), 3 * 1000);
                    updateItemViewFiledValue(view, "taxamount", oldValue, rowIndex);
                    return false;
                } else if (IssueType.BLUE_INVOICE.getTypeCode().equals(view.getModel().getValue("issuetype"))) {
                    //  正数发票 商品行含税金额不能小于折扣行
                    DynamicObjectCollection items = view.getModel().getEntryEntity("items");
                    // On a blue invoice the last row has no discount row to compare with, so it
                    // passes. Otherwise a following discount row requires a non-zero amount whose
                    // sum with the discount's tax-inclusive amount is not negative; 100.00 with
                    // -120.00 is refused.
                    if (rowIndex == items.getRowCount() - 1) {
                        return true;
                    }
                    Object itemRowType = view.getModel().getValue("rowtype", rowIndex + 1);
                    if ("1".equals(itemRowType)) {
                        // 存在折扣行时 商品行含税金额不能为0
                        if (MathUtils.isZero(newTaxAmount)) {
                            view.showTipNotification(String.format(ResManager.loadKDString("第%d行商品行存在折扣行，含税金额不能为0",
                                    "OriginalBillPluginZKItemControl_14", "imc-sim-service",
                                    new Object[]{}), showRowIndex), 3 * 1000);
                            updateItemViewFiledValue(view, "taxamount", oldValue, rowIndex);
                            return false;
                        }
                        BigDecimal bitemTaxAmount = (BigDecimal) view.getModel().getValue("taxamount", rowIndex + 1);
                        if (newTaxAmount.add(bitemTaxAmount).compareTo(BigDecimal.ZERO) < 0) {
                            view.showTipNotification(String.format(ResManager.loadKDString("第%d行商品行含税金额不能小于折扣行含税金额",
                                    "OriginalBillPluginZKItemControl_15", "imc-sim-service",
                                    new Object[]{}), showRowIndex), 3 * 1000);
                            updateItemViewFiledValue(view, "taxamount", oldValue, rowIndex);
                            return false;
                        }
                    }
                }
            }
        }


        return true;
    }

    /**
     * 修改税额
     *
     * @param formPlugin
     * @param oldValue
     * @param newValue
     * @param index
     */
    public static void modifyTax(AbstractFormPlugin formPlugin, Object oldValue, Object newValue, int index) {
        // Handler for an edited tax. The tax-inclusive amount is held fixed and the amount becomes
        // tax-inclusive minus the new tax, e.g. 113.00 and tax 13.05 give 99.95.
        IDataModel viewModel = formPlugin.getView().getModel();
        BigDecimal taxAmount = (BigDecimal) viewModel.getValue("taxamount", index);
        BigDecimal amount = taxAmount.subtract((BigDecimal) newValue);

        String taxRate = (String) viewModel.getValue("taxrate", index);

        boolean isCalculatePrice = isCalculatePrice(formPlugin);
        BigDecimal maxTaxDifValue = getMaxTaxDiffer();
        // 按金额*税率重算税额，与录入税额的误差不能超过允许值
        BigDecimal calcTax = amount.multiply(new BigDecimal(taxRate)).setScale(2, RoundingMode.HALF_UP);
        // The entered tax may differ from amount × rate by at most getMaxTaxDiffer. 99.95 × 0.13 =
        // 12.9935 rounds to 12.99, so tax 13.05 differs by 0.06 and passes at the default limit.
        // Tax 13.06 gives amount 99.94, a computed tax of 12.99 and a difference of 0.07, so it is
        // refused with an error.
        BigDecimal difference = ((BigDecimal) newValue).subtract(calcTax);
        if (difference.abs().compareTo(maxTaxDifValue) > 0) {
            updateItemViewFiledValue(formPlugin.getView(), "tax", oldValue, index);
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("待开发票的金额*税率与明细税额误差超过±0.06，请重新修改!", "CreateInvoicePropertyChangeNewControl_8", "imc-sim-service", new Object[]{}));
            return;
        }
        Object invoiceType = viewModel.getValue("invoicetype");
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(viewModel.getValue("iselepaper"));

        // 修改单价
        BigDecimal num = (BigDecimal) viewModel.getValue("num", index);
        BigDecimal unitprice = (BigDecimal) viewModel.getValue("unitprice", index);
        // 有数量按数量修改单价
        if (!BigDecimalUtil.compareZero(num)) {
            BigDecimal price = num.multiply(unitprice);
            if (price.subtract(amount).abs().compareTo(new BigDecimal("0.01")) > 0) {
                if (!isCalculatePrice) {
                    updateItemViewFiledValue(formPlugin.getView(), "tax", oldValue, index);
                    formPlugin.getView().showErrorNotification(ResManager.loadKDString("待开发票的明细单价*数量与金额的误差超过0.01，请重新修改税额!", "CreateInvoicePropertyChangeNewControl_9", "imc-sim-service", new Object[]{}));
                    return;
                }
                BigDecimal newUnitPrice = PriceHelper.getValue(amount.divide(num, 20, RoundingMode.HALF_UP), isAllEle);
                updateItemViewFiledValue(formPlugin.getView(), "unitprice", newUnitPrice, index);
            }
        }


        // Only the amount (and possibly the unit price above) is written here; the tax-inclusive
        // amount stays as it was.
        updateItemViewFiledValue(formPlugin.getView(), "amount", amount, index);
    }


    /**
     * The allowed tax difference defaults to 0.06. A non-blank singleIssueTaxDiffer configuration
     * value replaces it, and that value must parse as a BigDecimal.
     */
    private static BigDecimal getMaxTaxDiffer() {
        String maxTaxDifValue = "0.06";
        String singleIssueTaxDiffer = ImcConfigUtil.getValue("singleIssueTaxDiffer", "singleIssueTaxDiffer");
        if (StringUtils.isNotBlank(singleIssueTaxDiffer)) {
            maxTaxDifValue = singleIssueTaxDiffer;
        }

        return new BigDecimal(maxTaxDifValue);
    }

    /**
     * Re-pricing is on when the page-cache taxAdjustMode is "2", but a non-blank recalculatePrice
     * configuration value takes precedence. For example, configuration "1" turns it off even when
     * the page cache says "2".
     */
    private static boolean isCalculatePrice(AbstractFormPlugin formPlugin) {
        boolean isCalculatePrice = "2".equals(formPlugin.getPageCache().get("taxAdjustMode"));
        String recalculatePrice = ImcConfigUtil.getValue("singleIssueModifyTax", "recalculatePrice");
        if (StringUtils.isNotBlank(recalculatePrice)) {
            isCalculatePrice = "2".equals(recalculatePrice);
        }
        return isCalculatePrice;
    }

    /**
     * Refreshes the given columns of one entry row, one updateView call per column. Callers use it
     * after endInit to push the values written in init mode.
     */
    public static void updateItemView(IFormView view, int index, String... columnNames) {
        for (String columnName : columnNames) {
            view.updateView(columnName, index);
        }
    }

    /**
     * Header-field version of updateItemView: one updateView call per field key.
     */
    public static void updateView(IFormView view, String... columnNames) {
        for (String columnName : columnNames) {
            view.updateView(columnName);
        }
    }

    /**
     * 修改税率,处理金额、税额、含税单价、不含税单价
     *
     * @param formPlugin
     * @param oldValue
     * @param newValue
     * @param index
     */
    public static void modifyTaxRate(AbstractFormPlugin formPlugin, Object oldValue, Object newValue, int index) {
        // The zzstsgl text must agree with the new rate. "免税" and "不征税" need the zero rate, and
        // the three 简易征收 texts need the 3%, 5% and 1.5% rates respectively. A mismatch restores
        // the old rate with a five-second tip.
        EntryGrid entry = formPlugin.getControl("items");
        IFormView view = formPlugin.getView();
        IDataModel viewModel = view.getModel();

        String zzstsgl = (String) viewModel.getValue("zzstsgl", index);
        if (StringUtils.isNotBlank(zzstsgl)) {
            if (("免税".equals(zzstsgl) || "不征税".equals(zzstsgl))
                    && !TaxRate.ZERO_PERCENT.getRateValue().equals(newValue)) {
                view.showTipNotification(String.format(ResManager.loadKDString("第%d行优惠政策内容和税率不符，请检查",
                        "CreateInvoicePropertyChangeNewControl_7", "imc-sim-service", new Object[]{}), index + 1), 5000);
                updateItemViewFiledValue(view, "taxrate", oldValue, index);
                return;
            } else if ("按3%简易征收".equals(zzstsgl) && !TaxRate.THREE_PERCENT.getRateValue().equals(newValue)) {
                updateItemViewFiledValue(view, "taxrate", oldValue, index);
                view.showTipNotification(String.format(ResManager.loadKDString("第%d行优惠政策内容和税率不符，请检查",
                        "CreateInvoicePropertyChangeNewControl_7", "imc-sim-service", new Object[]{}), index + 1), 5000);
                return;
            } else if ("按5%简易征收".equals(zzstsgl) && !TaxRate.FIVE_PERCENT.getRateValue().equals(newValue)) {
                updateItemViewFiledValue(view, "taxrate", oldValue, index);
                view.showTipNotification(String.format(ResManager.loadKDString("第%d行优惠政策内容和税率不符，请检查",
                        "CreateInvoicePropertyChangeNewControl_7", "imc-sim-service", new Object[]{}), index + 1), 5000);
                return;
            } else if ("按5%简易征收减按1.5%计征".equals(zzstsgl) && !TaxRate.ONE_POINT_FIVE_PERCENT.getRateValue().equals(newValue)) {
                updateItemViewFiledValue(view, "taxrate", oldValue, index);
                view.showTipNotification(String.format(ResManager.loadKDString("第%d行优惠政策内容和税率不符，请检查",
                        "CreateInvoicePropertyChangeNewControl_7", "imc-sim-service", new Object[]{}), index + 1), 5000);
                return;
            }
        }


        // 修改税率 分两种情况：
        Object hsbz = viewModel.getValue("hsbz");
        Object invoiceType = viewModel.getValue("invoicetype");
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(viewModel.getValue("iselepaper"));
        // 修改的税率
        String updatedTaxRate = (String) viewModel.getValue("taxrate", index);
        // The rate is read back from the row rather than taken from newValue, so the recalculation
        // uses what the row now holds.
        BigDecimal newTaxRate = new BigDecimal(updatedTaxRate);
        // With hsbz "1", the tax-inclusive amount is kept and tax and amount are recomputed from
        // it. With hsbz "0", the amount is kept and tax and tax-inclusive amount are recomputed.
        // Any other hsbz value leaves both the row and its discount row untouched.
        if ("1".equals(hsbz)) {
            // 1.含税（以含税金额为基准计算不含税单价,不含税金额）
            BigDecimal taxAmount = (BigDecimal) viewModel.getValue("taxamount", index);
            if (!BigDecimalUtil.compareZero(taxAmount)) {
                viewModel.beginInit();
                BigDecimal tax = calculateTaxFromTaxAmount(updatedTaxRate, taxAmount);
                if (isCETaxStyle(view)) {
                    tax = updateDeductionTaxHS(view, index, taxAmount, newTaxRate);
                    CreateInvoiceNewChangeZSFSControl.changeZKTaxHS(formPlugin, view, index, newTaxRate, tax);
                }
                zzstsgl = (String) viewModel.getValue("zzstsgl", index);
                if (ReducedHelper.isReduced(viewModel.getValue("taxedtype")) && ReducedHelper.isSpecialCalc(zzstsgl)) {
                    tax = ReducedHelper.calcTaxWithTax(zzstsgl, taxAmount);
                } else if (isAllEle && new BigDecimal("0.015").compareTo(newTaxRate) == 0 && ZzstsglEnum.TEN.getDescription().equals(zzstsgl)) {
                    tax = ReduceOnePoint5Helper.getTaxAmountHS(taxAmount, newTaxRate, (String) viewModel.getValue("goodscode", index));
                } else if (isAllEle && new BigDecimal("0.015").compareTo(newTaxRate) == 0 && ZzstsglEnum.TWENTY.getDescription().equals(zzstsgl)) {
                    tax = ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(taxAmount, newTaxRate);
                }
                BigDecimal amount = taxAmount.subtract(tax);

                BigDecimal num = (BigDecimal) viewModel.getValue("num", index);
                if (!BigDecimalUtil.compareZero(num)) {
                    BigDecimal unitPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);
                    viewModel.setValue("unitprice", unitPrice, index);
                }

                viewModel.setValue("amount", amount, index);
                viewModel.setValue("tax", tax, index);
                viewModel.endInit();
                updateItemView(view, index, "unitprice", "tax", "amount");
            }
            // 税率同步到折扣行中
            int itemLength = entry.getEntryData().getDataEntitys().length;
            // The new rate is copied to a following discount row with a plain setValue, so that
            // change is not suppressed by init mode.
            copyDeducatedRowValue2NextRowRelateAction(newValue, index, itemLength, "taxrate", view);
        } else if ("0".equals(hsbz)) {
            // 2. 不含税（以不含税金额为基准计算含税单价, 含税金额）
            BigDecimal amount = (BigDecimal) viewModel.getValue("amount", index);
            // The recalculation needs both a non-zero amount and a non-blank rate; the
            // discount-row copy below still runs without them.
            if (!BigDecimalUtil.compareZero(amount) && StringUtils.isNotBlank(updatedTaxRate)) {

                viewModel.beginInit();
                BigDecimal tax = amount.multiply(newTaxRate).setScale(2, RoundingMode.HALF_UP);
                if (isCETaxStyle(view)) {
                    //   差额征税不含税转变折扣行值
                    tax = updateDeductionTaxBHS(view, index, newTaxRate, amount);
                    CreateInvoiceNewChangeZSFSControl.changeZKTaxBHS(formPlugin, view, index, newTaxRate, tax);
                }
                zzstsgl = (String) viewModel.getValue("zzstsgl", index);
                if (ReducedHelper.isReduced(viewModel.getValue("taxedtype")) && ReducedHelper.isSpecialCalc(zzstsgl)) {
                    tax = ReducedHelper.calcTaxWithoutTax(zzstsgl, amount);
                } else if (isAllEle && new BigDecimal("0.015").compareTo(newTaxRate) == 0 && ZzstsglEnum.TEN.getDescription().equals(zzstsgl)) {
                    tax = ReduceOnePoint5Helper.getTaxAmountBHS(amount, newTaxRate, (String) viewModel.getValue("goodscode", index));
                } else if (isAllEle && new BigDecimal("0.015").compareTo(newTaxRate) == 0 && ZzstsglEnum.TWENTY.getDescription().equals(zzstsgl)) {
                    tax = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(amount, newTaxRate);
                }
                BigDecimal taxAmount = amount.add(tax);

                BigDecimal num = (BigDecimal) viewModel.getValue("num", index);
                if (!BigDecimalUtil.compareZero(num)) {
                    BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
                    viewModel.setValue("taxunitprice", taxUnitPrice, index);
                }

                viewModel.setValue("taxamount", taxAmount, index);
                viewModel.setValue("tax", tax, index);
                viewModel.endInit();
                updateItemView(view, index, "taxunitprice", "tax", "taxamount");
            }
            // 税率同步到折扣行中
            int itemLength = entry.getEntryData().getDataEntitys().length;
            copyDeducatedRowValue2NextRowRelateAction(newValue, index, itemLength, "taxrate", view);
        }

    }

    /**
     * 修改金额时
     * 折扣行逻辑校验
     *
     * @param formPlugin
     * @param view
     * @param rowIndex
     * @param newAmount
     * @return
     */
    public static boolean handleZKItemByChangeAmount(AbstractFormPlugin formPlugin, IFormView view, Object oldValue, int rowIndex, BigDecimal newAmount) {
        // Tax-exclusive twin of handleZKItemByChangeTaxAmount, with the same rule order and
        // messages about amounts instead of tax-inclusive amounts. Example: previous row amount
        // 100.00 and a discount of -120.00 sum to -20.00 and are refused.
        Object rowType = view.getModel().getValue("rowtype", rowIndex);

        if ("1".equals(rowType) || "2".equals(rowType)) {
            int showRowIndex = rowIndex + 1;
            if ("1".equals(rowType)) {
                // 折扣行 金额不能为0
                if (MathUtils.isZero(newAmount)) {
                    view.showTipNotification(String.format(ResManager.loadKDString("第%d行折扣行金额不能为0",
                            "OriginalBillPluginZKItemControl_0", "imc-sim-service",
                            new Object[]{}), showRowIndex), 3 * 1000);
                    updateItemViewFiledValue(view, "amount", oldValue, rowIndex);
                    return false;
                }
                BigDecimal bitemAmount = (BigDecimal) view.getModel().getValue("amount", rowIndex - 1);

                if (newAmount.compareTo(BigDecimal.ZERO) > 0) {
                    view.showTipNotification(String.format(ResManager.loadKDString("第%d行折扣行金额不能大于0",
                            "OriginalBillPluginZKItemControl_1", "imc-sim-service",
                            new Object[]{}), showRowIndex), 3 * 1000);
                    updateItemViewFiledValue(view, "amount", oldValue, rowIndex);
                    return false;
                } else if (newAmount.add(bitemAmount).compareTo(BigDecimal.ZERO) < 0) {
                    view.showTipNotification(String.format(ResManager.loadKDString("第%d行折扣金额不能超过原商品行金额",
                            "OriginalBillPluginZKItemControl_2", "imc-sim-service",
                            new Object[]{}), showRowIndex), 3 * 1000);
                    updateItemViewFiledValue(view, "amount", oldValue, rowIndex);
                    return false;
                }
            } else {
                // 正数发票商品行金额不能小于0
                if (newAmount.compareTo(BigDecimal.ZERO) < 0
                        && IssueType.BLUE_INVOICE.getTypeCode().equals(view.getModel().getValue("issuetype"))) {
                    view.showTipNotification(String.format(ResManager.loadKDString("正数发票第%d行商品行不含税金额不能小于0",
                            "OriginalBillPluginZKItemControl_3", "imc-sim-service",
                            new Object[]{}), showRowIndex), 3 * 1000);
                    updateItemViewFiledValue(view, "amount", oldValue, rowIndex);
                    return false;
                } else if (newAmount.compareTo(BigDecimal.ZERO) > 0
                        && IssueType.RED_INVOICE.getTypeCode().equals(view.getModel().getValue("issuetype"))) {
                    // 负数发票金额不能大于0
                    view.showTipNotification(String.format(ResManager.loadKDString("负数发票第%d行商品行不含税金额不能大于0",
                            "OriginalBillPluginZKItemControl_4", "imc-sim-service",
                            new Object[]{}), showRowIndex), 3 * 1000);
                    updateItemViewFiledValue(view, "amount", oldValue, rowIndex);
                    return false;
                } else if (newAmount.compareTo(BigDecimal.ZERO) == 0
                        && TaxedTypeEnum.deduction.getValue().equals(view.getModel().getValue("taxedtype"))) {
                    // 差额征税不能为0
                    view.showTipNotification(String.format(ResManager.loadKDString("差额征税第%d行商品行金额不能为0",
                            "OriginalBillPluginZKItemControl_5", "imc-sim-service",
                            new Object[]{}), showRowIndex), 3 * 1000);
                    updateItemViewFiledValue(view, "amount", oldValue, rowIndex);
                    return false;
                } else if (IssueType.BLUE_INVOICE.getTypeCode().equals(view.getModel().getValue("issuetype"))) {
                    //  正数发票 商品行金额不能小于折扣行
                    DynamicObjectCollection items = view.getModel().getEntryEntity("items");
                    // As with tax-inclusive amounts, the last row passes. A following discount row
                    // requires a non-zero amount that is not smaller than the discount.
                    if (rowIndex == items.getRowCount() - 1) {
                        return true;
                    }
                    Object itemRowType = view.getModel().getValue("rowtype", rowIndex + 1);
                    if ("1".equals(itemRowType)) {
                        // 存在折扣行时 商品行金额不能为0
                        if (MathUtils.isZero(newAmount)) {
                            view.showTipNotification(String.format(ResManager.loadKDString("第%d行商品行存在折扣行，金额不能为0",
                                    "OriginalBillPluginZKItemControl_6", "imc-sim-service",
                                    new Object[]{}), showRowIndex), 3 * 1000);
                            updateItemViewFiledValue(view, "amount", oldValue, rowIndex);
                            return false;
                        }
                        BigDecimal bitemAmount = (BigDecimal) view.getModel().getValue("amount", rowIndex + 1);
                        if (newAmount.add(bitemAmount).compareTo(BigDecimal.ZERO) < 0) {
                            view.showTipNotification(String.format(ResManager.loadKDString("第%d行商品行金额不能小于折扣金额",
                                    "OriginalBillPluginZKItemControl_7", "imc-sim-service",
                                    new Object[]{}), showRowIndex), 3 * 1000);
                            updateItemViewFiledValue(view, "amount", oldValue, rowIndex);
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Writes a header field so it is not treated as a user change. setValue runs in init mode with
     * the DOES_NOT_CHANGE marker set, the marker is removed before endInit, and the field is
     * refreshed last. Used to restore old values after a refusal.
     */
    public static void updateViewFiledValue(IFormView view, String field, Object newValue) {
        view.getModel().beginInit();
        view.getPageCache().put(DOES_NOT_CHANGE, DOES_NOT_CHANGE);
        view.getModel().setValue(field, newValue);
        view.getPageCache().remove(DOES_NOT_CHANGE);
        view.getModel().endInit();
        updateView(view, field);
    }

    /**
     * Entry-row version of updateViewFiledValue, used for every revert of a row field and for
     * marked writes of derived values.
     */
    public static void updateItemViewFiledValue(IFormView view, String field, Object newValue, int itemIndex) {
        view.getModel().beginInit();
        view.getPageCache().put(DOES_NOT_CHANGE, DOES_NOT_CHANGE);
        view.getModel().setValue(field, newValue, itemIndex);
        view.getPageCache().remove(DOES_NOT_CHANGE);
        view.getModel().endInit();
        updateItemView(view, itemIndex, field);
    }

    /**
     * 开票商品优惠政策
     *
     * @param formPlugin
     * @param newValue
     * @param index
     * @param oldValue
     */
    public static void changeZzstsgl(AbstractFormPlugin formPlugin, Object newValue, Object oldValue, int index) {
        // When taxpremark is "1", "普通零税率" is refused: zzstsglshow and zzstsgl of the row are set
        // back with plain setValue calls.
        IFormView view = formPlugin.getView();
        if ("1".equals(view.getModel().getValue("taxpremark")) && "普通零税率".equals(newValue)) {
            view.getModel().setValue("zzstsglshow", oldValue, index);
            view.getModel().setValue("zzstsgl", oldValue, index);
            return;
        }

        DynamicObjectCollection items = view.getModel().getEntryEntity("items");
        // True only when a next row exists and has rowtype "1". It is computed before the copies
        // so the rate changes below can follow the discount row too.
        boolean isZKItemRow = index + 1 < items.size() && "1".equals(items.get(index + 1).getString("rowtype"));
        copyDeducatedRowValue2NextRowRelateAction(newValue, index, items.size(), "zzstsglshow", view);
        copyDeducatedRowValue2NextRowRelateAction(newValue, index, items.size(), "zzstsgl", view);

        // Exempt texts force the rate to "0". The discount row also gets rate "0", tax "0" and a
        // tax-inclusive amount equal to its amount, so its totals carry no tax.
        if ("免税".equals(newValue) || "不征税".equals(newValue)) {
            view.getModel().setValue("taxrate", "0", index);
            if (isZKItemRow) {
                view.getModel().setValue("taxrate", "0", index + 1);
                view.getModel().setValue("tax", "0", index + 1);
                view.getModel().setValue("taxamount", view.getModel().getValue("amount", index + 1), index + 1);
            }
        } else if (getOtherPolicyContents().contains(newValue)) {
            // 其他优惠政策
            if ("按3%简易征收".equals(newValue)) {
                // 税率修改成3%
                view.getModel().setValue("taxrate", TaxRate.THREE_PERCENT.getRateValue(), index);
                if (isZKItemRow) {
                    view.getModel().setValue("taxrate", TaxRate.THREE_PERCENT.getRateValue(), index + 1);
                }
            } else if ("按5%简易征收".equals(newValue)) {
                // 税率修改成5%
                if (Objects.equals(view.getModel().getValue("taxrate", index), TaxRate.ONE_POINT_FIVE_PERCENT.getRateValue())) {
                    // If the rate already equals the 1.5% value, it is first set to zero through a
                    // marked write before the 5% rate is set.
                    updateItemViewFiledValue(view, "taxrate", TaxRate.ZERO_PERCENT.getRateValue(), index);
                }
                view.getModel().setValue("taxrate", TaxRate.FIVE_PERCENT.getRateValue(), index);
                if (isZKItemRow) {
                    view.getModel().setValue("taxrate", TaxRate.FIVE_PERCENT.getRateValue(), index + 1);
                }
            } else if ("按5%简易征收减按1.5%计征".equals(newValue) || "按3%简易征收减按1.5%计征".equals(newValue)) {
                // 已是1.5%时先重置，保证后续设置触发变更
                if (Objects.equals(view.getModel().getValue("taxrate", index), TaxRate.ONE_POINT_FIVE_PERCENT.getRateValue())) {
                    updateItemViewFiledValue(view, "taxrate", TaxRate.ZERO_PERCENT.getRateValue(), index);
                }
                // 税率修改成1.5%
                view.getModel().setValue("taxrate", TaxRate.ONE_POINT_FIVE_PERCENT.getRateValue(), index);
                // 刷新一下对应的金额
                if ("1".equals(view.getModel().getValue("hsbz"))) {
                    // The field written back depends on hsbz: taxamount for "1", amount otherwise,
                    // each with its current value.
                    BigDecimal taxAmount = (BigDecimal) view.getModel().getValue("taxamount", index);
                    view.getModel().setValue("taxamount", taxAmount, index);
                } else {
                    BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", index);
                    view.getModel().setValue("amount", amount, index);
                }
                // For the two 1.5% texts the discount row also receives the policy text itself,
                // which the 3% and 5% branches do not do.
                if (isZKItemRow) {
                    view.getModel().setValue("taxrate", TaxRate.ONE_POINT_FIVE_PERCENT.getRateValue(), index + 1);
                    // 折扣行也修改优惠政策
                    view.getModel().setValue("zzstsglshow", newValue, index + 1);
                    view.getModel().setValue("zzstsgl", newValue, index + 1);
                }
            }
        }
    }

    /**
     * Builds a new list of 17 policy texts on each call; callers only test membership. In
     * changeZzstsgl only the 3%, 5% and two 1.5% texts lead to rate changes.
     */
    private static List<Object> getOtherPolicyContents() {
        List<Object> otherPolicyContents = new ArrayList<>(10);
        otherPolicyContents.add("简易征收");
        otherPolicyContents.add("按3%简易征收");
        otherPolicyContents.add("按5%简易征收");
        otherPolicyContents.add("按5%简易征收减按1.5%计征");
        otherPolicyContents.add("稀土产品");
        otherPolicyContents.add("先征后退");
        otherPolicyContents.add("50%先征后退");
        otherPolicyContents.add("100%先征后退");
        otherPolicyContents.add("即征即退30%");
        otherPolicyContents.add("即征即退50%");
        otherPolicyContents.add("即征即退70%");
        otherPolicyContents.add("即征即退100%");
        otherPolicyContents.add("超税负3%即征即退");
        otherPolicyContents.add("超税负6%即征即退");
        otherPolicyContents.add("超税负8%即征即退");
        otherPolicyContents.add("超税负12%即征即退");
        otherPolicyContents.add("按3%简易征收减按1.5%计征");
        return otherPolicyContents;
    }

    /**
     * Copies a value to the next row only if that row exists and has rowtype "1". The plain
     * setValue means the copy is not suppressed by init mode or the marker.
     */
    private static void copyDeducatedRowValue2NextRowRelateAction(Object newValue, int index, int size, String columnKey, IFormView view) {
        IDataModel viewModel = view.getModel();
        if (size - 1 > index) {
            String rowType = (String) viewModel.getValue("rowtype", index + 1);
            if ("1".equals(rowType)) {
                viewModel.setValue(columnKey, newValue, index + 1);

            }
        }
    }

    /**
     * Same copy rule, but the write is marked and made in init mode, and then the column of the
     * discount row is refreshed. Used for goods names, codes and tax remarks.
     */
    private static void copyDeducatedRowValue2NextRow(Object newValue, int index, int size, String columnKey, IFormView view) {
        IDataModel viewModel = view.getModel();
        if (size - 1 > index) {
            String rowType = (String) viewModel.getValue("rowtype", index + 1);
            if ("1".equals(rowType)) {
                viewModel.beginInit();
                view.getPageCache().put(DOES_NOT_CHANGE, DOES_NOT_CHANGE);
                viewModel.setValue(columnKey, newValue, index + 1);
                view.getPageCache().remove(DOES_NOT_CHANGE);
                viewModel.endInit();
                updateItemView(view, index + 1, columnKey);
            }
        }
    }

    /**
     * Rebuilds the goods name with the header simplegoodsname as prefix, writes it as a marked
     * write and copies the result to a following discount row.
     */
    public static void changeGoodsName(AbstractFormPlugin formPlugin, Object oldValue, Object newValue, int index) {
        String simpleGoodsName = (String) formPlugin.getView().getModel().getValue("simplegoodsname");
        String tempSimpleGoodsName = concantSimpleGoodsName2GoodsName(simpleGoodsName, (String)newValue, index, formPlugin.getView());
        updateItemViewFiledValue(formPlugin.getView(),"goodsname", tempSimpleGoodsName, index);
        copyDeducatedRowValue2NextRow(tempSimpleGoodsName, index, formPlugin.getView().getModel().getEntryEntity("items").size(), "goodsname", formPlugin.getView());
    }
    //修改商品编码
    public static void changeGoodsCode(AbstractFormPlugin formPlugin, Object oldValue, Object newValue, int index){
        // When TaxClassCodeCheckHelper finds no entry for the code, the old code is restored
        // through a plain setValue and a five-second tip names the one-based row.
        DynamicObject taxCode = TaxClassCodeCheckHelper.geTaxCode((String)newValue);
        if (null == taxCode) {
            formPlugin.getView().getModel().setValue("goodscode", oldValue,index);
            formPlugin.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行税收分类编码有误，请检查", "CreateInvoicePropertyChangeNewControl_10", "imc-sim-service", new Object[]{}), index + 1), 5000);
            return;
        } else {
            // Rate defaults from the tax code are applied only while click_edit is blank in the
            // page cache.
            String clickEdit = formPlugin.getPageCache().get("click_edit");
            if (StringUtils.isBlank(clickEdit)) {
                String canPreferRate = TaxRate.getRateStr(new BigDecimal(taxCode.getString("taxrate")));
                String newTaxrate = (String) formPlugin.getView().getModel().getValue("taxrate",index);
                // When the code's rate equals the row's rate, the same value is written again. For
                // an all-electronic 1.5% rate with the TEN zzstsgl text, modifyTaxRate is then
                // called directly to redo the tax figures. Otherwise taxpremarkshow is set to "0"
                // and the code's rate is written.
                if (canPreferRate.equals(newTaxrate)) {
                    formPlugin.getView().getModel().setValue("taxrate", canPreferRate,index);
                    IDataModel viewModel = formPlugin.getView().getModel();
                    Object invoiceType = viewModel.getValue("invoicetype");
                    boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(viewModel.getValue("iselepaper"));
                    BigDecimal taxRateValue = new BigDecimal(canPreferRate);
                    Object zzstsgl = viewModel.getValue("zzstsgl", index);
                    if (isAllEle && new BigDecimal("0.015").compareTo(taxRateValue) == 0 && ZzstsglEnum.TEN.getDescription().equals(zzstsgl)) {
                        modifyTaxRate(formPlugin, newTaxrate, canPreferRate, index);
                    }
                } else {
                    //修改几个字段解决商品行税收分类修改时，自动获取不到默认税率，扣点的问题
                    formPlugin.getView().getModel().setValue("taxpremarkshow", "0");
                    formPlugin.getView().getModel().setValue("taxrate", canPreferRate,index);
                }
            }

            // 折扣行一同修改
            copyDeducatedRowValue2NextRow(newValue, index, formPlugin.getView().getModel().getEntryEntity("items").size(), "goodscode", formPlugin.getView());
        }
    }

    //修改税编申明
    public static void changeTaxPremark(AbstractFormPlugin formPlugin, Object oldValue, Object newValue, int index){
        // 修改
        updateItemViewFiledValue(formPlugin.getView(),"taxpremark",newValue, index);
        // After the row's taxpremark is written, the discount row receives the new value for both
        // taxpremarkshow and taxpremark.
        copyDeducatedRowValue2NextRow(newValue, index, formPlugin.getView().getModel().getEntryEntity("items").size(), "taxpremarkshow", formPlugin.getView());
        copyDeducatedRowValue2NextRow(newValue, index, formPlugin.getView().getModel().getEntryEntity("items").size(), "taxpremark", formPlugin.getView());
    }

    /**
     * A non-blank changeOriginalIssueType cache entry switches only visibility: the
     * original-invoice fields and red are shown for red, issueinv otherwise. The entry is removed
     * so the next issue-type change takes the full path.
     */
    public static void changeIssueType(AbstractFormPlugin formPlugin, Object oldValue, Object newValue) {
        // 改变原票信息的回调，只切换显示
        if (StringUtils.isNotBlank(formPlugin.getPageCache().get("changeOriginalIssueType"))) {
            boolean isShowRed = IssueType.RED_INVOICE.getTypeCode().equals(newValue);
            formPlugin.getView().setVisible(isShowRed, new String[]{"originalissuetime", "originalinvoiceno",
                    "originalinvoicetype", "originalinvoicecode"});
            formPlugin.getView().setVisible(isShowRed, new String[]{"red"});
            formPlugin.getView().setVisible(!isShowRed, new String[]{"issueinv"});
            formPlugin.getPageCache().remove("changeOriginalIssueType");
            return;
        }

        IDataModel viewModel = formPlugin.getView().getModel();
        Object invoiceType = viewModel.getValue("invoicetype");
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(viewModel.getValue("iselepaper"));
        // Red is refused for all-electronic or electronic-paper types and for special types. Each
        // refusal restores issuetype and shows its own tip.
        if (IssueType.RED_INVOICE.getTypeCode().equals(newValue)) {
            if (isAllEle) {
                updateViewFiledValue(formPlugin.getView(), "issuetype", oldValue);
                formPlugin.getView().showTipNotification(ResManager.loadKDString("数电票或者数电纸票开具红票请到红字确认单列表页操作", "CreateInvoicePropertyChangeNewControl_1", "imc-sim-service", new Object[]{}), 5000);
                return;
            } else if (InvoiceUtils.isSpecialInvoice((String) invoiceType)) {
                updateViewFiledValue(formPlugin.getView(), "issuetype", oldValue);
                formPlugin.getView().showTipNotification(ResManager.loadKDString("税控专票红冲请到红字信息表列表操作", "CreateInvoicePropertyChangeNewControl_5", "imc-sim-service", new Object[]{}));
                return;
            }
        }
        // An accepted change is not applied here. Old and new values are kept in the page cache,
        // and a confirmation dialog with callback key changeIssueTypeCallBack is opened.
        formPlugin.getView().getPageCache().put("changeIssueTypeCallBackOldIssueType", (String) oldValue);
        formPlugin.getView().getPageCache().put("changeIssueTypeCallBackNewIssueType", (String) newValue);
        ViewUtil.openNormalConfirm(formPlugin, ResManager.loadKDString("需要清空数据,是否继续操作？", "CreateInvoicePlugin_4", "imc-sim-formplugin",
                new Object[]{}), "changeIssueTypeCallBack");
    }

    /**
     * 特定业务类型变化
     *
     * @param formPlugin
     * @param oldValue
     * @param newValue
     */
    public static void changeSpecialType(AbstractFormPlugin formPlugin, Object oldValue, Object newValue) {
        // specialtype is read from the model rather than taken from newValue.
        IFormView view = formPlugin.getView();
        Object invoiceType = view.getModel().getValue("invoicetype");
        Object specialType = view.getModel().getValue("specialtype");


        if (InvoiceSpecialType.isPurchaseType((String) specialType) && !isNormalInvoice(invoiceType)) {
            updateViewFiledValue(view, "specialtype", oldValue);
            view.showTipNotification(ResManager.loadKDString("收购类发票只能开具普通发票", "CreateInvoicePropertyChangeNewControl_16", "imc-sim-service", new Object[]{}));
            return;
        }
        // cardtype is shown only for ALL_E_NORMAL with specialtype "02". setPurchaseField below
        // may show it again for purchase types.
        if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)
                && "02".equals(specialType)) {
            view.setVisible(Boolean.TRUE, new String[]{"cardtype"});
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"cardtype"});
        }
        // 收购类发票征收方式固定为"0"且不可修改
        if (InvoiceSpecialType.isPurchaseType((String) specialType)) {
            // Purchase types fix taxedtype at "0" and disable it. Other types re-enable it and
            // restore the normal captions.
            view.setEnable(Boolean.FALSE, new String[]{"taxedtype"});
            view.getModel().setValue("taxedtype", "0");
        } else {
            view.setEnable(Boolean.TRUE, new String[]{"taxedtype"});
            setNormalInvoiceCaption(view);
        }

        // Captions are set before clearSpecialFields empties the special-business entries and
        // header fields.
        setPurchaseField(formPlugin);
        // 清空字段
        clearSpecialFields(formPlugin);
    }

    /**
     * Sets the normal seller and buyer captions and labels. setPurchaseInvoiceCaption writes the
     * same resources in swapped positions.
     */
    private static void setNormalInvoiceCaption(IFormView view) {
        setCaptionByName(view, "salername", ResManager.loadKDString("销方名称", "OriginalBillPluginAddControl_1", "imc-sim-service", new Object[]{}));
        Label buyernamelaber = (Label) view.getControl("buyernamelaber");
        buyernamelaber.setText(ResManager.loadKDString("购买方", "OriginalBillPluginAddControl_5", "imc-sim-service", new Object[]{}));
        Label selleramelaber = (Label) view.getControl("selleramelaber");
        selleramelaber.setText(ResManager.loadKDString("销售方", "OriginalBillPluginAddControl_4", "imc-sim-service", new Object[]{}));

        setCaptionByName(view, "buyername", ResManager.loadKDString("购方名称", "OriginalBillPluginAddControl_0", "imc-sim-service", new Object[]{}));
        ComboEdit buyerproperty = (ComboEdit)view.getControl("buyerproperty");
        buyerproperty.setCaption(new LocaleString(ResManager.loadKDString("购方企业类型", "OriginalBillPluginAddControl_3", "imc-sim-service", new Object[]{})));
    }

    /**
     * Clears five entries and seven header fields with plain calls, outside init mode.
     */
    private static void clearSpecialFields(AbstractFormPlugin formPlugin) {
        formPlugin.getView().getModel().deleteEntryData("freights");
        formPlugin.getView().getModel().deleteEntryData("estatesales");
        formPlugin.getView().getModel().deleteEntryData("travelers");
        formPlugin.getView().getModel().deleteEntryData("vehichevesselships");
        formPlugin.getView().getModel().deleteEntryData("inpatientcharges");
        formPlugin.getView().getModel().setValue("landtaxno", null);
        formPlugin.getView().getModel().setValue("simpleaddress", null);
        formPlugin.getView().getModel().setValue("detailaddress", null);
        formPlugin.getView().getModel().setValue("buildingname", null);
        formPlugin.getView().getModel().setValue("crosscitysign", null);
        formPlugin.getView().getModel().setValue("crosscitytaxverifyno", null);
        formPlugin.getView().getModel().setValue("specialindustrynumber", null);
    }

    /**
     * For purchase types, buyertaxno's caption becomes the fixed text "证件号码:", and buyerproperty
     * is set to "1" only while a new bill is being added.
     */
    private static void setPurchaseField(AbstractFormPlugin formPlugin) {
        IFormView view = formPlugin.getView();
        Object specialType = view.getModel().getValue("specialtype");
        TextEdit control = (TextEdit) view.getControl("buyertaxno");
        if (InvoiceSpecialType.isPurchaseType((String) specialType)) {
            control.setCaption(new LocaleString("证件号码:"));
            OperationStatus status = view.getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW.equals(status)) {
                view.getModel().setValue("buyerproperty", "1");
            }
            setPurchaseInvoiceCaption(formPlugin, formPlugin.getView());
        } else {
            control.setCaption(new LocaleString(ResManager.loadKDString("纳税人识别号", "CreateInvoicePlugin_23", "imc-sim-formplugin",
                    new Object[]{})));
        }
    }

    /**
     * 设置收购类发票的字段标题
     *
     * @param view
     */
    public static void setPurchaseInvoiceCaption(AbstractFormPlugin formPlugin, IFormView view) {
        // Does nothing for non-purchase types. For purchase types, cardtype is shown on
        // all-electronic or electronic-paper invoices unless specialtype is "E24". The seller and
        // buyer captions and labels are swapped relative to setNormalInvoiceCaption.
        if (!InvoiceSpecialType.isPurchaseType((String) view.getModel().getValue("specialtype"))) {
            return;
        }
        //全电和全电纸票并且不是E24时显示证件类型
        if ((InvoiceUtils.isAllEInvoice((String) view.getModel().getValue("invoicetype")) || AllEleAuthHelper.isElePaper(view.getModel().getValue("iselepaper")))
                && (! "E24".equals((String)view.getModel().getValue("specialtype")))) {
            view.setVisible(Boolean.TRUE, new String[]{"cardtype"});
        }
        setCaptionByName(view, "salername", ResManager.loadKDString("购方名称", "OriginalBillPluginAddControl_0", "imc-sim-service", new Object[]{}));
        Label buyernamelaber = (Label) view.getControl("buyernamelaber");
        buyernamelaber.setText(ResManager.loadKDString("销售方", "OriginalBillPluginAddControl_4", "imc-sim-service", new Object[]{}));
        Label selleramelaber = (Label) view.getControl("selleramelaber");
        selleramelaber.setText(ResManager.loadKDString("购买方", "OriginalBillPluginAddControl_5", "imc-sim-service", new Object[]{}));

        setCaptionByName(view, "buyername", ResManager.loadKDString("销方名称", "OriginalBillPluginAddControl_1", "imc-sim-service", new Object[]{}));
        ComboEdit buyerproperty = (ComboEdit)view.getControl("buyerproperty");
        buyerproperty.setCaption(new LocaleString(ResManager.loadKDString("销方企业类型", "OriginalBillPluginAddControl_2", "imc-sim-service", new Object[]{})));
    }

    /**
     * Casts the control to FieldEdit, so the key must name a field control.
     */
    public static void setCaptionByName(IFormView view, String key, String str) {
        FieldEdit control = (FieldEdit) view.getControl(key);
        control.setCaption(new LocaleString(str));
    }

    /**
     * A non-blank value that does not start with "*" is rewritten as "*value*" and the method
     * returns. The rewritten value starts with "*", so if that write comes back through this
     * method it takes the path below.
     */
    public static void changeSimpleGoodsName(AbstractFormPlugin formPlugin, Object oldValue, Object newValue, int index) {
        // 如果不是空，也不是*开头，为简化商品名称补*
        if (StringUtils.isNotBlank(newValue) && !String.valueOf(newValue).startsWith("*")) {
            formPlugin.getView().getModel().setValue("simplegoodsname" ,"*" + newValue + "*");
            return;
        }

        String oldGoodsName = (String) formPlugin.getView().getModel().getValue("goodsname",index);
        // The goods name gets the new prefix. Then both the goods name and the raw simple name are
        // copied to a following discount row.
        String tempGoodsName = concantSimpleGoodsName2GoodsName((String) newValue, oldGoodsName, index, formPlugin.getView());
        updateItemViewFiledValue(formPlugin.getView(),"goodsname", tempGoodsName, index);
        copyDeducatedRowValue2NextRow(tempGoodsName, index, formPlugin.getView().getModel().getEntryEntity("items").size(), "goodsname", formPlugin.getView());
        // 折扣行同步
        copyDeducatedRowValue2NextRow(newValue, index, formPlugin.getView().getModel().getEntryEntity("items").size(), "simplegoodsname", formPlugin.getView());
    }

    /**
     * A blank goods name yields "", and a blank simple name keeps the goods name. Otherwise the
     * simple name is wrapped in '*' and replaces any existing *...* prefix. Example: "food" and
     * "*drink*cola" give "*food*cola".
     */
    private static String concantSimpleGoodsName2GoodsName(String simpleGoodsName, String oriGoodsName, int index, IFormView view) {
        if (StringUtils.isBlank(oriGoodsName)) {
            return "";
        }
        if (StringUtils.isBlank(simpleGoodsName)) {
            return oriGoodsName;
        }

        if (!simpleGoodsName.startsWith("*")) {
            simpleGoodsName = "*" + simpleGoodsName;
        }
        if (!simpleGoodsName.endsWith("*")) {
            simpleGoodsName = simpleGoodsName + "*";
        }
        String tempGoodsName = removeGoodsNameStar(oriGoodsName);
        return simpleGoodsName + tempGoodsName;
    }

    /**
     * Returns the trimmed text after the second '*', or the input unchanged when it has fewer than
     * two. Text before the first '*' is dropped too, so "x*a* b" gives "b".
     */
    private static String removeGoodsNameStar(String oriGoodsName) {
        if (StringUtils.isBlank(oriGoodsName)) {
            return oriGoodsName;
        }
        // 没有* 原值
        if (!oriGoodsName.contains("*")) {
            return oriGoodsName;
        }
        int index = oriGoodsName.indexOf('*');
        if (index == -1) {
            return oriGoodsName;
        }
        int index2 = oriGoodsName.indexOf('*', index + 1);
        if (index2 == -1) {
            return oriGoodsName;
        }
        String tempGoodsName = oriGoodsName.substring(index2 + 1);
        tempGoodsName = tempGoodsName.trim();
        return tempGoodsName;
    }

    /**
     * 修改征收方式处理
     *
     * @param formPlugin
     * @param newValue
     * @param oldValue
     * @param index
     */
    public static void changeZsfs(AbstractFormPlugin formPlugin, String newValue, Object oldValue, int index) {
        // Old and new taxedtype codes are cached first, including on paths that later revert or
        // open a confirmation.
        IFormView view = formPlugin.getView();
        DynamicObjectCollection items = view.getModel().getEntryEntity("items");
        view.getPageCache().put("changeZsfsOldValue", (String) oldValue);
        view.getPageCache().put("changeZsfsNewValue", newValue);
        switch (String.valueOf(newValue)) {
            case "02":
            case "01":
            case "2":

                // For "02", "01" and "2" the change is refused when checkDifferenceLevy finds more
                // than one goods row. On success, the deduction remark is cleared only when
                // leaving a deduction style, while the deduction value and the deductions entry
                // are always cleared.
                if (!checkDifferenceLevy(view)) {
                    updateViewFiledValue(view, "taxedtype", oldValue);
                    return;
                }

                // 清理差额征税的备注信息
                if (isCEZS(String.valueOf(oldValue)) && !isCEZS(newValue)) {
                    CreateInvoiceNewChangeZSFSControl.clearDeductionRemarkOnZsfsChange(view);
                }

                // 清理扣除额
                IDataModel viewModel = view.getModel();
                viewModel.setValue("deduction", 0);
                viewModel.deleteEntryData("deductions");
                break;
            // For "3", switching from any other code while rows exist opens a confirmation with
            // callback key "taxedtype" and returns with nothing else changed. Otherwise
            // reductiontaxtype is shown unless EnterpriseHelper.isLqptChannel accepts the seller
            // tax number, and specialtype is reset to "00".
            case "3":
                // 明细有数据时需确认清空
                if (!TaxedTypeEnum.all_e_reduced_tax.getValue().equals(oldValue) && items.size() > 0) {
                    ViewUtil.openNormalConfirm(formPlugin, ResManager.loadKDString("需要清空明细数据,确认继续操作？", "OriginalBillPluginZSFSControl_1", "imc-sim-service",
                            new Object[]{}), "taxedtype");
                    return;
                }
                // 清理差额征税的备注信息
                if (isCEZS(String.valueOf(oldValue)) && !isCEZS(newValue)) {
                    CreateInvoiceNewChangeZSFSControl.clearDeductionRemarkOnZsfsChange(view);
                }
                if (!EnterpriseHelper.isLqptChannel((String) view.getModel().getValue("salertaxno"))) {
                    view.setVisible(Boolean.TRUE, new String[]{"reductiontaxtype"});
                }
                // 重置特定业务类型
                view.getModel().setValue("specialtype", "00");
                break;
            // For "0", the confirmation is needed only when leaving the all-electronic reduced
            // code with rows present. Otherwise change2Normal clears the deduction and
            // recalculates every row.
            case "0":
                // 明细有数据时需确认清空
                if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(oldValue) && items.size() > 0) {
                    ViewUtil.openNormalConfirm(formPlugin, ResManager.loadKDString("需要清空明细数据,确认继续操作？", "OriginalBillPluginZSFSControl_1", "imc-sim-service",
                            new Object[]{}), "taxedtype");
                    return;
                }
                // 清理差额征税的备注信息
                if (isCEZS(String.valueOf(oldValue)) && !isCEZS(newValue)) {
                    CreateInvoiceNewChangeZSFSControl.clearDeductionRemarkOnZsfsChange(view);
                }
                // 征收方式设置为正常，清理扣除额并重新计算明细金额、税额
                change2Normal(formPlugin, oldValue);
                break;
            // For "1", special invoices are refused. Otherwise changeInvoiceRemarkByDeduction
            // removes the deduction remark and deletes every item row.
            case "1":

                //专票不能开减按计征
                Object invoiceType = view.getModel().getValue("invoicetype");
                if (InvoiceUtils.isSpecialInvoice(String.valueOf(invoiceType))) {
                    updateViewFiledValue(view, "taxedtype", oldValue);
                    view.showTipNotification(ResManager.loadKDString("“专票”不能“减按计征”。", "OriginalBillPluginZSFSControl_2", "imc-sim-service", new Object[]{}));
                    return;
                }
                // 清理差额征税的备注信息
                if (isCEZS(String.valueOf(oldValue)) && !isCEZS(newValue)) {
                    CreateInvoiceNewChangeZSFSControl.clearDeductionRemarkOnZsfsChange(view);
                }
                // 设置备注，清理明细
                changeInvoiceRemarkByDeduction(view);
                break;
           default:
                break;
        }
    }

    /**
     * 差额征税只能开一行明细
     */
    public static boolean checkDifferenceLevy(IFormView view) {

        // Counts only rows of type "0" and "2", so a discount row does not count. An empty entry
        // passes; two goods rows fail with a three-second tip.
        DynamicObjectCollection items = view.getModel().getEntryEntity("items");
        int rowCount = 0;
        for (DynamicObject item : items) {
            if ("2".equals(item.getString("rowtype")) || "0".equals(item.getString("rowtype"))) {
                rowCount++;
            }
        }

        if (rowCount > 1) {
            view.showTipNotification(ResManager.loadKDString("差额征税只支持一行商品明细", "CreateInvoicePropertyChangeNewControl_11", "imc-sim-service", new Object[]{}), 3 * 1000);
            return false;
        }

        return true;
    }

    /**
     * 根据扣除额改变开票备注
     *
     * @param view
     */
    public static void changeInvoiceRemarkByDeduction(IFormView view) {

        // With a non-zero deduction, the text "差额征税：<deduction>。" is removed from remark.
        // String.format uses the BigDecimal's string form, so 500.00 yields "差额征税：500.00。" and
        // must match that scale. Item rows are deleted in every case.
        Object deduction = view.getModel().getValue("deduction");
        // 修改开票备注
        if (BigDecimal.ZERO.compareTo((BigDecimal) deduction) != 0) {
            String differentialInvoiceRemark = String.format("差额征税：%s。", deduction);
            String remark = String.valueOf(view.getModel().getValue("remark"));
            // 如果备注中有差额，清理一下
            if (remark.contains(differentialInvoiceRemark)) {
                view.getModel().setValue("remark", remark.replace(differentialInvoiceRemark, ""));
            }
        }
        // 清理明细
        deleteInvoiceItem(view);
    }

    // 删除明细行数据
    public static void deleteInvoiceItem(IFormView view) {
        IDataModel viewModel = view.getModel();
        viewModel.deleteEntryData("items");
    }

    /**
     * Sets the deduction to 0 and clears deductions before the rows are recalculated, so no
     * deduction enters the recalculation. Electronic status here is "1" in iselepaper rather than
     * an AllEleAuthHelper check.
     */
    public static void change2Normal(AbstractFormPlugin formPlugin, Object oldValue) {
        IFormView view = formPlugin.getView();

        IDataModel viewModel = view.getModel();
        // 将扣除额清0
        viewModel.setValue("deduction", 0);

        // 判断是否是纸电
        Object invoiceType = view.getModel().getValue("invoicetype");
        Object iselepaper = view.getModel().getValue("iselepaper");
        boolean isAllEle = InvoiceUtils.isAllEInvoice((String) invoiceType) || "1".equals(iselepaper);
        // 清除扣除明细,重新计算明细不含税金额，含税金额，税额
        viewModel.deleteEntryData("deductions");

        DynamicObjectCollection items = view.getModel().getEntryEntity("items");
        if (items.isEmpty()) {
            return;
        }
        // 根据含税标示来
        viewModel.beginInit();
        // The loop runs in one init span and skips rows with a zero amount. Each remaining row is
        // rebuilt from its tax-inclusive or tax-exclusive side according to hsbz.
        for (int i = 0; i < items.size(); i++) {
            DynamicObject objects = items.get(i);
            // 忽略金额为0的明细
            if (MathUtils.isZero(objects.getBigDecimal("amount"))) {
                continue;
            }
            objects.getBigDecimal("num");
            BigDecimal taxRate = objects.getBigDecimal("taxrate");
            BigDecimal tax;
            if ("1".equals(viewModel.getValue("hsbz"))) {
                // Example: tax-inclusive 106.00 at 0.06 gives amount 100.00 and tax 6.00. The unit
                // price is re-derived only when both the tax-inclusive price and the quantity are
                // non-zero.
                BigDecimal taxAmount = objects.getBigDecimal("taxamount");
                //     不含税金额 = 含税金额/（1+taxRate）
                BigDecimal amount = taxAmount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
                //     税额 = 含税金额 - 不含税金额
                tax = taxAmount.subtract(amount);
                viewModel.setValue("amount", amount, i);

                if (!MathUtils.isZero(objects.getBigDecimal("taxunitprice")) && !MathUtils.isZero(objects.getBigDecimal("num"))) {
                    BigDecimal unitprice = PriceHelper.calcPriceOrNum(amount, objects.getBigDecimal("num"), isAllEle);
                    viewModel.setValue("unitprice", unitprice, i);
                }

            } else {
                // Example: amount 100.00 at 0.13 gives tax 13.00 and tax-inclusive 113.00. The
                // tax-inclusive price is re-derived only when both the unit price and the quantity
                // are non-zero.
                BigDecimal amount = objects.getBigDecimal("amount");
                //    税额 = 不含税金额 * taxRate
                tax = amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
                //    含税金额 = 不含税金额 + 税额
                BigDecimal taxAmount = objects.getBigDecimal("amount").add(tax);

                viewModel.setValue("taxamount", taxAmount, i);

                if (!MathUtils.isZero(objects.getBigDecimal("unitprice")) && !MathUtils.isZero(objects.getBigDecimal("num"))) {
                    BigDecimal taxunitprice = PriceHelper.calcPriceOrNum(taxAmount, objects.getBigDecimal("num"), isAllEle);
                    viewModel.setValue("taxunitprice", taxunitprice, i);
                }

            }
            viewModel.setValue("tax", tax, i);
        }
        viewModel.endInit();
        // Refreshes the whole items entry instead of single columns, since any row may have
        // changed.
        view.updateView("items");
    }

    /**
     * 凭证类型修改
     *
     * @param formPlugin
     * @param changeData
     */
    public static void editEvidenceType(AbstractFormPlugin formPlugin, ChangeData changeData) {
        // Clears the row's evidence fields as marked init-mode writes and refreshes them.
        // deductionamount is then zeroed with a plain setValue after the marker is removed, so
        // that last change is not suppressed.
        IFormView view = formPlugin.getView();
        view.getPageCache().put(DOES_NOT_CHANGE, DOES_NOT_CHANGE);
        view.getModel().beginInit();
        view.getModel().setValue("etaxinvoiceno", null, changeData.getRowIndex());
        view.getModel().setValue("deductioninvoicecode", null, changeData.getRowIndex());
        view.getModel().setValue("deductioninvoiceno", null, changeData.getRowIndex());
        view.getModel().setValue("evidenceno", null, changeData.getRowIndex());
        view.getModel().setValue("invoicedate", null, changeData.getRowIndex());
        view.getModel().setValue("evidenceamount", BigDecimal.ZERO, changeData.getRowIndex());
        view.getModel().setValue("deductionedamount", BigDecimal.ZERO, changeData.getRowIndex());
        view.getModel().setValue("deductionremark", null, changeData.getRowIndex());
        view.getModel().endInit();
        view.getPageCache().remove(DOES_NOT_CHANGE);
        updateItemView(view, changeData.getRowIndex(), "etaxinvoiceno", "deductioninvoicecode",
                "deductioninvoiceno", "evidenceno", "invoicedate", "evidenceamount", "deductionamount", "deductionedamount", "deductionremark");
        view.getModel().setValue("deductionamount",BigDecimal.ZERO,changeData.getRowIndex());
    }


    /**
     * 本次扣除金额
     *
     * @param formPlugin
     * @param rowIndex
     * @param changeData
     */
    public static void editItemDeductionAmount(AbstractFormPlugin formPlugin, int rowIndex, ChangeData changeData) {
        // Each refusal restores deductionamount from changeData's old value. The bounds on row
        // evidence amount and original amount are skipped when those amounts are zero.
        IFormView view = formPlugin.getView();
        BigDecimal oriAmount = (BigDecimal) view.getModel().getValue("orievidenceamount", rowIndex);
        BigDecimal rowEvidenceAmount = (BigDecimal) view.getModel().getValue("evidenceamount", rowIndex);
        BigDecimal rowDeductionAmount = (BigDecimal) view.getModel().getValue("deductionamount", rowIndex);
        BigDecimal value = (BigDecimal) changeData.getNewValue();
        //不能大于当前行的凭证金额
        if (rowEvidenceAmount.compareTo(BigDecimal.ZERO) != 0 && rowDeductionAmount.compareTo(rowEvidenceAmount) > 0) {
            view.showTipNotification(ResManager.loadKDString("本次扣除金额不能大于凭证金额。", "InvoiceOriginalAllEDeductionPlugin_0", "imc-sim-formplugin", new Object[]{}));
            view.getModel().setValue("deductionamount", changeData.getOldValue(), changeData.getRowIndex());
            return;
        }
        //本次扣除金额不能大于发票金额
        if (oriAmount.compareTo(BigDecimal.ZERO) != 0 && value.compareTo(oriAmount) > 0) {
            view.showTipNotification(ResManager.loadKDString("本次扣除金额不能大于发票金额。", "InvoiceOriginalAllEDeductionPlugin_1", "imc-sim-formplugin", new Object[]{}));
            view.getModel().setValue("deductionamount", changeData.getOldValue(), changeData.getRowIndex());
            return;
        }
        //动态计算扣除额
        BigDecimal sumDeduction = calaDeductionAmount(view);

        // The summed deduction (rows of 300 and 250 give 550) must not exceed a non-zero
        // invoiceamount. On success it becomes the header deduction.
        BigDecimal invoiceamount = (BigDecimal) view.getModel().getValue("invoiceamount");

        // 总扣除金额不能大于发票金额
        if (invoiceamount.compareTo(BigDecimal.ZERO) != 0 && sumDeduction.compareTo(invoiceamount) > 0) {
            view.showTipNotification(ResManager.loadKDString("总计扣除金额不能大于发票金额。", "InvoiceOriginalAllEDeductionPlugin_2", "imc-sim-formplugin", new Object[]{}));
            view.getModel().setValue("deductionamount", changeData.getOldValue(), changeData.getRowIndex());
            return;
        }
        view.getModel().setValue("deduction", sumDeduction);
    }

    /**
     * When isFromArIssueBill accepts systemsource, the header deduction is returned as it is.
     * Otherwise the deductionamount values of all deductions rows are summed from zero, so an
     * empty entry gives 0.
     */
    public static BigDecimal calaDeductionAmount(IFormView view) {
        // 来源于应收开票单时直接取扣除额
        if (CallbackHelperUtil.isFromArIssueBill((String) view.getModel().getValue("systemsource"))) {
            return (BigDecimal) view.getModel().getValue("deduction");
        }
        // 汇总扣除明细的本次扣除金额
        DynamicObjectCollection deductionItems = view.getModel().getEntryEntity("deductions");
        BigDecimal sumDeduction = deductionItems.stream().map(deductionItem -> deductionItem.getBigDecimal("deductionamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return sumDeduction;
    }


    /**
     * 凭证金额
     *
     * @param formPlugin
     * @param rowIndex
     * @param changeData
     */
    public static void editEvidenceAmount(AbstractFormPlugin formPlugin, int rowIndex, ChangeData changeData) {
        // The evidence amount must not exceed a non-zero original amount or fall below a non-zero
        // row deduction amount. Refusals restore the old value, and an accepted value is not
        // written again here.
        IFormView view = formPlugin.getView();
        BigDecimal oriAmount = (BigDecimal) view.getModel().getValue("orievidenceamount", rowIndex);
        BigDecimal rowDeductionAmount = (BigDecimal) view.getModel().getValue("deductionamount", rowIndex);
        BigDecimal value = (BigDecimal) changeData.getNewValue();
        //不能大于原始凭证金额
        if (oriAmount.compareTo(BigDecimal.ZERO) != 0 && value.compareTo(oriAmount) > 0) {
            view.showTipNotification(ResManager.loadKDString("凭证金额不能大于发票金额。", "InvoiceOriginalAllEDeductionPlugin_3", "imc-sim-formplugin", new Object[]{}));
            view.getModel().setValue("evidenceamount", changeData.getOldValue(), changeData.getRowIndex());
            return;
        }
        // 凭证金额不能小于本次扣除的金额
        if (rowDeductionAmount.compareTo(BigDecimal.ZERO) != 0 && rowDeductionAmount.compareTo(value) > 0) {
            view.showTipNotification(ResManager.loadKDString("凭证金额不能小于本次扣除金额。", "InvoiceOriginalAllEDeductionPlugin_4", "imc-sim-formplugin", new Object[]{}));
            view.getModel().setValue("evidenceamount", changeData.getOldValue(), changeData.getRowIndex());
            return;
        }
    }
}
