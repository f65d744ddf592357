// Replacement for the base-data module's reduced-levy tax arithmetic.
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ReducedHelper {
    /** The reduced-levy policy: levied at the 5% simple rate, reduced to 1.5%. */
    public static final String FIVE_REDUCED_ONE_POINT_FIVE = "按5%简易征收减按1.5%计征";
    private static final BigDecimal LEVY_RATE = new BigDecimal("0.05");
    private static final BigDecimal REDUCED_RATE = new BigDecimal("0.015");

    /** Whether the policy's tax is computed by the reduced-levy rule. */
    public static boolean isSpecialCalc(String policy) {
        return FIVE_REDUCED_ONE_POINT_FIVE.equals(policy);
    }

    /** The tax of an amount without tax: amount × 1.5%, to two places half up (1000 gives 15.00). */
    public static BigDecimal calcTaxWithoutTax(String policy, BigDecimal amount) {
        return amount.multiply(REDUCED_RATE).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The tax of an amount with tax: the amount without tax is amount ÷ 1.05 and the tax 1.5% of that,
     * to two places half up (1050 gives 15.00).
     */
    public static BigDecimal calcTaxWithTax(String policy, BigDecimal taxInclusiveAmount) {
        return taxInclusiveAmount.multiply(REDUCED_RATE)
                .divide(BigDecimal.ONE.add(LEVY_RATE), 2, RoundingMode.HALF_UP);
    }
}
