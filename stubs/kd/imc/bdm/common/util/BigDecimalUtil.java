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
}
