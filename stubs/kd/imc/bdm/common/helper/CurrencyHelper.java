// Replacement for the base-data module's currency helper: source currencies and exchange-rate conversion.
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class CurrencyHelper {
    /** The local currency's number. */
    public static final String LOCAL_CURRENCY = "CNY";
    /** Indirect quotation: local amount = source amount / rate (any other quotation is direct). */
    public static final String INDIRECT_QUOTATION = "1";

    /** Whether the bill's source currency (a bd_currency row) is set and is not the local currency. */
    public static boolean isFrom(Object currency) {
        if (!(currency instanceof DynamicObject)) {
            return false;
        }
        return !LOCAL_CURRENCY.equals(((DynamicObject) currency).getString("number"));
    }

    /**
     * The local amount of a source amount at the exchange rate, to two places half up: amount × rate,
     * or amount ÷ rate for the indirect quotation. For example 100 at rate 7.1 gives 710.00.
     */
    public static BigDecimal calToAmount(String quotation, BigDecimal exchangeRate, BigDecimal amount) {
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        if (INDIRECT_QUOTATION.equals(quotation)) {
            return amount.divide(exchangeRate, 2, RoundingMode.HALF_UP);
        }
        return amount.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP);
    }
}
