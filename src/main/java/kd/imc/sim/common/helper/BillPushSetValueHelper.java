/*
 * Normalizes pushed bill detail rows. It turns the tax rate into a decimal fraction, derives the
 * missing side of tax-inclusive and tax-exclusive amounts and prices, clears fields a discount row
 * must not carry, and seeds the remaining amounts. setDetailTaxRate must run before setDetailHS or
 * setDetailBHS, which parse the rate as a fraction and add one to it, so a rate left as "13" would
 * scale prices by 14. Tax is computed only when none was supplied, through calcTax, which chooses
 * its method by taxation style, policy and rate text.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 开票申请单推送时明细的取值处理：税率、含税/不含税金额和单价、折扣行、差额征税税额、剩余可开金额。
 * index 为提示中的行号（从1开始）。
 */
public class BillPushSetValueHelper {

    private BillPushSetValueHelper() {
    }

    /**
     * 折扣行处理：抹掉折扣行不该有的数量、单价、规格型号、单位和折扣信息；税收分类编码、商品编码为空时
     * 取上一行（被折扣的正常商品行）的。i 为明细在 bill.getBillDetail() 中的下标。
     */
    public static void clearAndFillDiscountData(BillVo bill, BillDetailVo detail, int i) {
        // These fields are cleared unconditionally, so even a discount line in the first row,
        // which has nothing to copy from, ends up without them.
        detail.setQuantity(null);
        detail.setPrice(null);
        detail.setSpecification(null);
        detail.setUnits(null);
        detail.setDiscountAmount(BigDecimal.ZERO);
        detail.setDiscountTaxAmount(BigDecimal.ZERO);
        detail.setDiscountRate("");
        // A row at index 0 has no preceding row; this check also keeps get(i - 1) from reading
        // index -1.
        if (i <= 0) {
            return;
        }
        BillDetailVo normalDetail = bill.getBillDetail().get(i - 1);
        // Codes are copied only when the preceding row's line property is 2; otherwise blank codes
        // stay blank, and codes already on the row are always kept.
        if (normalDetail.getLineProperty() != 2) {
            return;
        }
        if (StringUtils.isBlank(detail.getRevenueCode())) {
            detail.setRevenueCode(normalDetail.getRevenueCode());
        }
        if (StringUtils.isBlank(detail.getGoodsCode())) {
            detail.setGoodsCode(normalDetail.getGoodsCode());
        }
    }

    /**
     * 税率转为小数：带 % 的或大于等于1的按百分数换算，如 "13%"、"13" 得 "0.13"；其他原样保留。
     * 不是数字时抛出 MsgException。
     */
    public static void setDetailTaxRate(BillVo bill, BillDetailVo detail, int index) {
        // A null tax rate fails here with NullPointerException before any parsing. Surrounding
        // spaces are ignored.
        String taxRate = detail.getTaxRate().trim();
        boolean isPercent = taxRate.endsWith("%");
        BigDecimal value;
        try {
            // The % sign is cut off and the rest is trimmed again, so "13 %" parses as 13.
            value = new BigDecimal(isPercent ? taxRate.substring(0, taxRate.length() - 1).trim() : taxRate);
        } catch (NumberFormatException e) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据编号%1$s第%2$s行“明细税率”%3$s不合法。", "BillPushSetValueHelper_0", "imc-sim-service"),
                    bill.getBillNo(), index, detail.getTaxRate()));
        }
        // Worked cases: "13%" gives 13/100 = 0.13, "13" also gives 0.13, "1" gives 0.01 and "1.5%"
        // gives 0.015, while "0.13" stays as typed. Dividing by 100 always terminates, so divide
        // needs no rounding mode.
        if (isPercent || value.compareTo(BigDecimal.ONE) >= 0) {
            BigDecimal rate = value.divide(new BigDecimal("100")).stripTrailingZeros();
            // stripTrailingZeros can leave a negative scale, as when 1000 gives 1E+1; resetting
            // the scale to 0 stores "10".
            detail.setTaxRate((rate.scale() < 0 ? rate.setScale(0) : rate).toPlainString());
        }
    }

    /**
     * 含税单据：传入的金额、单价是含税的。含税金额取金额，税额未传时按征税方式计算，
     * 不含税金额 = 含税金额 - 税额；含税单价取单价，不含税单价按不含税金额 / 数量重算。
     */
    public static void setDetailHS(BillVo bill, BillDetailVo detail, int index) {
        // The tax-inclusive total is copied first because the amount field is overwritten below,
        // and calcTax reads the inclusive amount.
        detail.setIncludeTaxAmount(detail.getAmount());
        // A supplied nonzero tax is kept as it is; only null or zero triggers calculation.
        if (MathUtils.isNullOrZero(detail.getTaxAmount())) {
            detail.setTaxAmount(calcTax(bill, detail, true));
        }
        detail.setAmount(detail.getIncludeTaxAmount().subtract(detail.getTaxAmount()));
        if (StringUtils.isBlank(detail.getPrice())) {
            return;
        }
        detail.setIncludeTaxPrice(detail.getPrice());
        BigDecimal rate = new BigDecimal(detail.getTaxRate());
        try {
            BigDecimal price;
            // With no usable quantity, the price comes from the inclusive price alone: 113 / (1 +
            // 0.13) = 100 at scale 20 before PriceHelper shapes it. Otherwise the new exclusive
            // amount is divided by the quantity.
            if (isNullOrZeroQuantity(detail)) {
                price = PriceHelper.getValue(new BigDecimal(detail.getPrice()).divide(BigDecimal.ONE.add(rate), 20, RoundingMode.HALF_UP), isAllEle(bill));
            } else {
                price = PriceHelper.calcPriceOrNum(detail.getAmount(), new BigDecimal(detail.getQuantity()), isAllEle(bill));
            }
            detail.setPrice(price.toPlainString());
        } catch (KDBizException e) {
            throw priceException(bill, index, e);
        }
    }

    /**
     * 不含税单据：传入的金额、单价是不含税的。税额未传时按征税方式计算，含税金额 = 金额 + 税额；
     * 含税单价按含税金额 / 数量计算。
     */
    public static void setDetailBHS(BillVo bill, BillDetailVo detail, int index) {
        if (MathUtils.isNullOrZero(detail.getTaxAmount())) {
            detail.setTaxAmount(calcTax(bill, detail, false));
        }
        detail.setIncludeTaxAmount(detail.getAmount().add(detail.getTaxAmount()));
        if (StringUtils.isBlank(detail.getPrice())) {
            return;
        }
        BigDecimal rate = new BigDecimal(detail.getTaxRate());
        try {
            BigDecimal taxPrice;
            // With a zero or blank quantity, the inclusive price = price * (1 + rate), for example
            // 100 * 1.13 = 113. Otherwise the inclusive amount is divided by the quantity.
            if (isNullOrZeroQuantity(detail)) {
                taxPrice = PriceHelper.getValue(new BigDecimal(detail.getPrice()).multiply(BigDecimal.ONE.add(rate)), isAllEle(bill));
            } else {
                taxPrice = PriceHelper.calcPriceOrNum(detail.getIncludeTaxAmount(), new BigDecimal(detail.getQuantity()), isAllEle(bill));
            }
            detail.setIncludeTaxPrice(taxPrice.toPlainString());
        } catch (KDBizException e) {
            throw priceException(bill, index, e);
        }
    }

    /**
     * 剩余可开金额、税额、数量赋初值；金额由调用方给（含税单据为含税金额，否则为不含税金额）
     */
    public static void setRemainAmount(BillDetailVo detail, BigDecimal amount) {
        // Call this after the tax amount is final, since the remaining tax copies it. A blank
        // quantity seeds zero, and a non-numeric one throws NumberFormatException.
        detail.setRemainValidAmount(amount);
        detail.setRemainValidTax(detail.getTaxAmount());
        detail.setRemainValidNum(StringUtils.isBlank(detail.getQuantity()) ? BigDecimal.ZERO : new BigDecimal(detail.getQuantity()));
    }

    /**
     * 明细的扣除额：差额征税的扣除额在单据上，扣在正常商品行；折扣行不扣除
     */
    public static BigDecimal getDeduction(BillVo bill, BillDetailVo detail) {
        // Rows with line property 1 get zero, and so does any row when the bill has no deduction.
        // Every other row receives the whole bill deduction, not a share of it.
        if (detail.getLineProperty() == 1 || bill.getDeduction() == null) {
            return BigDecimal.ZERO;
        }
        return bill.getDeduction();
    }

    /**
     * 差额征税按含税金额算税额：(含税金额 - 扣除额) / (1 + 税率) * 税率，保留2位
     */
    public static BigDecimal getCETaxHS(BillDetailVo detail, BigDecimal deduction, BigDecimal taxRate) {
        // Reads the inclusive amount, so setIncludeTaxAmount must already have run.
        return TaxCalcUtil.calTax(detail.getIncludeTaxAmount(), deduction, taxRate.toPlainString(), true, 2);
    }

    /**
     * 差额征税按不含税金额算税额：(金额 - 扣除额) * 税率，保留2位
     */
    public static BigDecimal getCETaxBHS(BillDetailVo detail, BigDecimal deduction, BigDecimal taxRate) {
        return TaxCalcUtil.calTax(detail.getAmount(), deduction, taxRate.toPlainString(), false, 2);
    }

    /**
     * 按征税方式算税额，与税额校验用的算法一致：差额征税、减按征收、数电减按1.5%计征，其余按税率。
     * isIncludeTax 时由含税金额算，否则由不含税金额算。
     */
    private static BigDecimal calcTax(BillVo bill, BillDetailVo detail, boolean isIncludeTax) {
        String taxationStyle = bill.getTaxationStyle();
        String policy = detail.getPrivilegeContent();
        BigDecimal taxRate = new BigDecimal(detail.getTaxRate());
        // Branch order matters: both deduction styles are checked first, so a deduction bill never
        // reaches the reduced-rate branches.
        if (TaxedTypeEnum.deduction.getValue().equals(taxationStyle) || TaxedTypeEnum.all_e_deduction.getValue().equals(taxationStyle)) {
            BigDecimal deduction = getDeduction(bill, detail);
            return isIncludeTax ? getCETaxHS(detail, deduction, taxRate) : getCETaxBHS(detail, deduction, taxRate);
        }
        // Reduced collection applies only when ReducedHelper recognizes the policy; other policies
        // fall through to the later checks.
        if (TaxedTypeEnum.subtract.getValue().equals(taxationStyle) && ReducedHelper.isSpecialCalc(policy)) {
            return isIncludeTax ? ReducedHelper.calcTaxWithTax(policy, detail.getIncludeTaxAmount())
                    : ReducedHelper.calcTaxWithoutTax(policy, detail.getAmount());
        }
        // The rate text must equal "0.015" exactly. setDetailTaxRate produces that from "1.5%" or
        // "1.5", but a rate kept as "0.0150" would not match.
        boolean isAllEReduced = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && "0.015".equals(detail.getTaxRate());
        if (isAllEReduced && ZzstsglEnum.TEN.getDescription().equals(policy)) {
            return isIncludeTax ? ReduceOnePoint5Helper.getTaxAmountHS(detail.getIncludeTaxAmount(), taxRate, detail.getRevenueCode())
                    : ReduceOnePoint5Helper.getTaxAmountBHS(detail.getAmount(), taxRate, detail.getRevenueCode());
        }
        if (isAllEReduced && ZzstsglEnum.TWENTY.getDescription().equals(policy)) {
            return isIncludeTax ? ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(detail.getIncludeTaxAmount(), taxRate)
                    : ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(detail.getAmount(), taxRate);
        }
        return TaxCalcUtil.calTax(isIncludeTax ? detail.getIncludeTaxAmount() : detail.getAmount(), BigDecimal.ZERO,
                detail.getTaxRate(), isIncludeTax, 2);
    }

    private static boolean isAllEle(BillVo bill) {
        // E-paper is marked by the text "1"; any other value, null included, is not e-paper.
        return InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
    }

    private static boolean isNullOrZeroQuantity(BillDetailVo detail) {
        // Treats "0" and "0.00" as zero through signum; a non-numeric quantity throws
        // NumberFormatException.
        return StringUtils.isBlank(detail.getQuantity()) || new BigDecimal(detail.getQuantity()).signum() == 0;
    }

    private static MsgException priceException(BillVo bill, int index, KDBizException e) {
        // The message joins the bill number, the 1-based row and the original error text.
        return new MsgException(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString(
                "单据编号%1$s第%2$s行%3$s", "BillValidaterHelper_97", "imc-sim-service"), bill.getBillNo(), index, e.getMessage()));
    }
}
