// Replacement for the base-data module's decimal utilities.
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

public class BigDecimalUtil {
    public static final BigDecimal ZERO = BigDecimal.ZERO;

    /** The sum; a null operand counts as zero. */
    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        return nz(a).add(nz(b));
    }

    /** The difference a - b; a null operand counts as zero. */
    public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
        return nz(a).subtract(nz(b));
    }

    /** The exact product; a null operand counts as zero. */
    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return nz(a).multiply(nz(b));
    }

    /**
     * Whether a and b differ by more than the tolerance: |a - b| > tolerance (nulls count as zero);
     * 0.07 against 0 with 0.06 gives true, 0.06 gives false.
     */
    public static boolean compare(BigDecimal a, BigDecimal b, BigDecimal tolerance) {
        return nz(a).subtract(nz(b)).abs().compareTo(nz(tolerance)) > 0;
    }

    /** A decimal of a JSON value (number or numeric text); null, blank or non-numeric gives zero. */
    public static BigDecimal getJsonBigDecimalVal(Object value) {
        return transDecimal(value);
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
    /** A decimal of any number or numeric text; null, empty or non-numeric text gives zero. */
    public static BigDecimal transDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** The absolute value; null gives zero. */
    public static BigDecimal abs(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.abs();
    }

    /** Whether the value is null or equal to zero (at any scale). */
    public static boolean compareZero(BigDecimal value) {
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    /** Whether the value is above zero; null gives false. */
    public static boolean greaterZero(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) > 0;
    }

    /** Whether the value is below zero; null gives false. */
    public static boolean lessZero(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) < 0;
    }

    /** Whether the text is a plain decimal number such as "12", "-3.5" or "0.13"; null or blank gives false. */
    public static boolean isNumber(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
