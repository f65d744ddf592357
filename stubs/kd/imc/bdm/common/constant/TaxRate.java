// Replacement for the sibling base-data module's tax rates: the rate as the invoice line stores it ("taxrate" text).
package kd.imc.bdm.common.constant;

import java.math.BigDecimal;

public enum TaxRate {
    ZERO_PERCENT("0"),
    ONE_POINT_FIVE_PERCENT("0.015"),
    THREE_PERCENT("0.03"),
    FIVE_PERCENT("0.05");

    /** The rate as stored: a plain decimal without trailing zeros, "0" for zero. */
    private final String rateValue;

    TaxRate(String rateValue) {
        this.rateValue = rateValue;
    }

    public String getRateValue() {
        return rateValue;
    }

    /**
     * The stored text of a rate: the plain decimal without trailing zeros (0.130 gives "0.13",
     * 0.00 gives "0"); null gives null.
     */
    public static String getRateStr(BigDecimal rate) {
        if (rate == null) {
            return null;
        }
        if (rate.signum() == 0) {
            return ZERO_PERCENT.rateValue;
        }
        return rate.stripTrailingZeros().toPlainString();
    }
}
