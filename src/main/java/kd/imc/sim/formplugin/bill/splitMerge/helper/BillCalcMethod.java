/*
 * Static arithmetic for merged bills. calcBillTax recomputes a row's two-decimal tax and nudges it
 * a cent at a time toward the six-decimal expected tax. calcPrice re-derives unit prices from the
 * remaining amount and quantity. getDeduction chooses between the row's and the header's
 * deduction, and getTaxDeviation measures a row's tax rounding difference. The tax formula itself
 * always comes from TaxCalcUtil.calTax. Because remaining amounts on items include tax, the
 * pre-tax amount is found by subtracting the remaining tax.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 合并单据的金额计算：税额、单价、扣除额及尾差
 * <p>合并后单据明细的剩余可开金额（remainvalidamount）为含税金额，剩余可开税额为 remainvalidtax。</p>
 */
public class BillCalcMethod {

    private static final BigDecimal ONE_CENT = new BigDecimal("0.01");

    private BillCalcMethod() {
    }

    /**
     * 重新计算明细税额（保留2位）
     *
     * @param taxAmount  金额：isIncludeTax 为 1 时为含税金额，否则为不含税金额
     * @param tax        原税额，税率为空时原样返回
     * @param deduction  扣除额
     * @param taxRate    税率
     * @param isIncludeTax 金额是否含税，1 含税
     * @param singleDiff 单行允许的尾差
     * @return 重新计算后的税额
     */
    public static BigDecimal calcBillTax(BigDecimal taxAmount, BigDecimal tax, BigDecimal deduction, String taxRate,
                                         int isIncludeTax, BigDecimal singleDiff) {
        // A blank rate or null amount returns the given tax unchanged, which may itself be null.
        if (StringUtils.isBlank(taxRate) || taxAmount == null) {
            return tax;
        }
        boolean includeTax = isIncludeTax == 1;
        BigDecimal newTax = TaxCalcUtil.calTax(taxAmount, deduction, taxRate, includeTax, 2);
        // 按重算后的不含税金额校验单行尾差，超出时按分逐步逼近
        for (int i = 0; i < 100; i++) {
            // On tax-inclusive input, each adjustment to the tax shifts the derived pre-tax
            // amount, so the expected tax is recomputed every round.
            BigDecimal amount = includeTax ? taxAmount.subtract(newTax) : taxAmount;
            BigDecimal expectTax = TaxCalcUtil.calTax(amount, deduction, taxRate, false, 6);
            BigDecimal diff = newTax.subtract(expectTax);
            // A null singleDiff falls back to InvoiceConstant.DIFFF_06.
            if (diff.abs().compareTo(singleDiff == null ? InvoiceConstant.DIFFF_06 : singleDiff) <= 0) {
                break;
            }
            // The tax moves one cent against the difference: down when it exceeds the expected
            // tax, up otherwise. After 100 rounds the current value is returned even if it is
            // still outside the tolerance.
            newTax = diff.signum() > 0 ? newTax.subtract(ONE_CENT) : newTax.add(ONE_CENT);
        }
        return newTax;
    }

    /**
     * 按剩余可开数量重算单价：数量为空或0时不处理；
     * 数量*单价与金额相差超过0.01，或单价长度超出（税控16位、数电25位）时，按金额/数量重算
     *
     * @param item     合并后单据明细
     * @param isAllEle 是否数电票（含数电纸票）
     */
    public static void calcPrice(DynamicObject item, boolean isAllEle) {
        BigDecimal num = item.getBigDecimal("remainvalidnum");
        if (MathUtils.isNullOrZero(num)) {
            return;
        }
        // The limit counts every character of the plain string after trailing zeros are stripped,
        // including the decimal point and any minus sign.
        int priceMaxLength = isAllEle ? 25 : 16;
        BigDecimal taxAmount = item.getBigDecimal("remainvalidamount");
        // The pre-tax amount checks unitprice, and the tax-inclusive remainvalidamount checks
        // taxunitprice. Each price is tested on its own, so one may be recomputed while the other
        // is kept.
        BigDecimal amount = taxAmount.subtract(item.getBigDecimal("remainvalidtax"));

        BigDecimal unitPrice = item.getBigDecimal("unitprice");
        if (unitPrice == null || BigDecimalUtil.compare(BigDecimalUtil.multiply(num, unitPrice), amount, InvoiceConstant.DIFF_01)
                || unitPrice.stripTrailingZeros().toPlainString().length() > priceMaxLength) {
            item.set("unitprice", PriceHelper.calcPriceOrNum(amount, num, isAllEle));
        }
        BigDecimal taxUnitPrice = item.getBigDecimal("taxunitprice");
        if (taxUnitPrice == null || BigDecimalUtil.compare(BigDecimalUtil.multiply(num, taxUnitPrice), taxAmount, InvoiceConstant.DIFF_01)
                || taxUnitPrice.stripTrailingZeros().toPlainString().length() > priceMaxLength) {
            item.set("taxunitprice", PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle));
        }
    }

    /**
     * 明细的扣除额：明细自身有扣除额时取明细的，否则差额征税单据（只有一行商品）取单据表头的扣除额
     */
    public static BigDecimal getDeduction(DynamicObject bill, DynamicObject item) {
        BigDecimal itemDeduction = item.getBigDecimal("itemdeduction");
        if (!MathUtils.isNullOrZero(itemDeduction)) {
            return itemDeduction;
        }
        BigDecimal deduction = bill.getBigDecimal("deduction");
        if (MathUtils.isNullOrZero(deduction)) {
            return BigDecimal.ZERO;
        }
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        // Discount rows of rowtype 1 are not counted. The header deduction applies when at most
        // one goods row exists, including none. With two or more goods rows and no item deduction,
        // the result is zero.
        long goodsRows = items.stream().filter(row -> !"1".equals(row.getString("rowtype"))).count();
        return goodsRows <= 1 ? deduction : BigDecimal.ZERO;
    }

    /**
     * 明细的税额尾差：税额 - 按（含税金额-税额）重算的税额，保留6位；折扣行不考虑扣除额
     *
     * @param bill      单据
     * @param item      明细
     * @param taxAmount 含税金额
     * @param tax       税额
     */
    public static BigDecimal getTaxDeviation(DynamicObject bill, DynamicObject item, BigDecimal taxAmount, BigDecimal tax) {
        String taxRate = item.getString("taxrate");
        if (StringUtils.isBlank(taxRate)) {
            // A blank rate is treated as 0, so the deviation is still computed instead of being
            // skipped.
            taxRate = "0";
        }
        BigDecimal deduction = "1".equals(item.getString("rowtype")) ? BigDecimal.ZERO : getDeduction(bill, item);
        // Example: taxAmount 113 and tax 13 give a pre-tax amount of 100. If calTax returns 12.995
        // for it, the deviation is 13 - 12.995 = 0.005000.
        BigDecimal calcTax = TaxCalcUtil.calTax(taxAmount.subtract(tax), deduction, taxRate, false, 6);
        return tax.subtract(calcTax).setScale(6, RoundingMode.HALF_UP);
    }
}
