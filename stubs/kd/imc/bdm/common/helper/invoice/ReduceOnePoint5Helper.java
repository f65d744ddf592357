// Replacement for the base-data module's all-electronic "reduced to 1.5%" tax arithmetic.
package kd.imc.bdm.common.helper.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ReduceOnePoint5Helper {
    private static final BigDecimal FIVE_PERCENT = new BigDecimal("0.05");
    private static final BigDecimal THREE_PERCENT = new BigDecimal("0.03");

    /** Levied at 5% reduced to the rate, from the amount without tax: amount × rate, two places half up. */
    public static BigDecimal getTaxAmountBHS(BigDecimal amount, BigDecimal taxRate, String revenueCode) {
        return amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Levied at 5% reduced to the rate, from the amount with tax: amount ÷ 1.05 × rate, two places half
     * up (1050 at 0.015 gives 15.00).
     */
    public static BigDecimal getTaxAmountHS(BigDecimal taxInclusiveAmount, BigDecimal taxRate, String revenueCode) {
        return taxInclusiveAmount.multiply(taxRate).divide(BigDecimal.ONE.add(FIVE_PERCENT), 2, RoundingMode.HALF_UP);
    }

    /** Levied at 3% reduced to the rate, from the amount without tax: amount × rate, two places half up. */
    public static BigDecimal getTaxAmountBHSForReducedThreePercent(BigDecimal amount, BigDecimal taxRate) {
        return amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Levied at 3% reduced to the rate, from the amount with tax: amount ÷ 1.03 × rate, two places half
     * up (1030 at 0.015 gives 15.00).
     */
    public static BigDecimal getTaxAmountHSForReducedThreePercent(BigDecimal taxInclusiveAmount, BigDecimal taxRate) {
        return taxInclusiveAmount.multiply(taxRate).divide(BigDecimal.ONE.add(THREE_PERCENT), 2, RoundingMode.HALF_UP);
    }
}
