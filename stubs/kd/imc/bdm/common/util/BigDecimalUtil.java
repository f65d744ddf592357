// Replacement for the base-data module's decimal utilities.
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

public class BigDecimalUtil {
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
