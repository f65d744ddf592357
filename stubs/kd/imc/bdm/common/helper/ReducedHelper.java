// Replacement for the base-data module's reduced-levy tax arithmetic.
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class ReducedHelper {
    /** The reduced-levy policy: levied at the 5% simple rate, reduced to 1.5%. */
    public static final String FIVE_REDUCED_ONE_POINT_FIVE = "按5%简易征收减按1.5%计征";
    private static final BigDecimal LEVY_RATE = new BigDecimal("0.05");
    private static final BigDecimal REDUCED_RATE = new BigDecimal("0.015");

    /** The taxing type "reduced levy" of tax-device invoices. */
    public static final String TAXED_TYPE_REDUCED = "1";
    /** The taxing type "reduced levy" of all-electronic invoices. */
    public static final String TAXED_TYPE_ALL_E_REDUCED = "3";

    /** Whether the invoice's taxing type ("taxedtype") is a reduced levy: "1" (tax device) or "3" (all-electronic). */
    public static boolean isReduced(Object taxedType) {
        if (taxedType == null) {
            return false;
        }
        String type = taxedType.toString().trim();
        return TAXED_TYPE_REDUCED.equals(type) || TAXED_TYPE_ALL_E_REDUCED.equals(type);
    }

    /** The policy content a goods item must carry to be issued under a reduced levy. */
    public static final String SIMPLE_LEVY = "简易征收";

    /**
     * Whether a goods item's policy content ("privilegetype") does not allow a reduced levy: blank, or
     * without the simple levy ("简易征收") in it.
     */
    public static boolean isPrivilegeTypeNotReduced(Object privilegeType) {
        return privilegeType == null || !privilegeType.toString().contains(SIMPLE_LEVY);
    }

    /** Whether the policy's tax is computed by the reduced-levy rule. */
    public static boolean isSpecialCalc(Object policy) {
        return policy != null && FIVE_REDUCED_ONE_POINT_FIVE.equals(policy.toString());
    }

    /** The tax of an amount without tax: amount × 1.5%, to two places half up (1000 gives 15.00). */
    public static BigDecimal calcTaxWithoutTax(Object policy, BigDecimal amount) {
        return amount.multiply(REDUCED_RATE).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The tax of an amount with tax: the amount without tax is amount ÷ 1.05 and the tax 1.5% of that,
     * to two places half up (1050 gives 15.00).
     */
    public static BigDecimal calcTaxWithTax(Object policy, BigDecimal taxInclusiveAmount) {
        return taxInclusiveAmount.multiply(REDUCED_RATE)
                .divide(BigDecimal.ONE.add(LEVY_RATE), 2, RoundingMode.HALF_UP);
    }

    /**
     * Whether a tax classification code ("er_taxclasscode") allows a reduced levy: its policy content
     * (the first of "privilegetype", "policycontants", "zzstsgl" it carries) has the simple levy in it.
     */
    public static boolean isTaxRateCodeisReduced(DynamicObject taxRateCode) {
        if (taxRateCode == null) {
            return false;
        }
        for (String field : new String[] {"privilegetype", "policycontants", "zzstsgl"}) {
            if (taxRateCode.containsProperty(field) && !taxRateCode.getString(field).trim().isEmpty()) {
                return !isPrivilegeTypeNotReduced(taxRateCode.getString(field));
            }
        }
        return false;
    }
}
