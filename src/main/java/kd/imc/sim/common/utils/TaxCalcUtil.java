package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 税额计算
 */
public class TaxCalcUtil {

    private TaxCalcUtil() {
    }

    /**
     * 按税率计算税额，保留2位小数，见 {@link #calTax(BigDecimal, BigDecimal, String, boolean, int)}
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, String taxRate, boolean isIncludeTax) {
        return calTax(amount, deduction, taxRate, isIncludeTax, 2);
    }

    /**
     * 按税率计算税额，扣除额先从金额中减去，结果四舍五入到 scale 位。
     * 含税金额：税额 = (金额 - 扣除额) / (1 + 税率) * 税率，例如 113、0、"0.13" 得 13.00；
     * 不含税金额：税额 = (金额 - 扣除额) * 税率，例如 100、0、"0.13" 得 13.00。
     *
     * @param amount       金额
     * @param deduction    扣除额，null 按 0
     * @param taxRate      税率，如 "0.13"
     * @param isIncludeTax 金额是否含税
     * @param scale        保留小数位
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, String taxRate, boolean isIncludeTax, int scale) {
        BigDecimal rate = new BigDecimal(taxRate);
        BigDecimal base = amount.subtract(deduction == null ? BigDecimal.ZERO : deduction);
        if (isIncludeTax) {
            return base.multiply(rate).divide(BigDecimal.ONE.add(rate), scale, RoundingMode.HALF_UP);
        }
        return base.multiply(rate).setScale(scale, RoundingMode.HALF_UP);
    }
}
