// Replacement for the sibling base-data module's TaxRateUtil: tax rates entered as text turned into the stored form.
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

import kd.imc.bdm.common.constant.TaxRate;

public class TaxRateUtil {

    /**
     * The stored form of a rate given as text ("taxrate" of an invoice line, see TaxRate#getRateStr):
     * "13%" and "13" give "0.13", "0.130" gives "0.13", "0.00", "0%", "免税", "不征税" and "***" give "0".
     * Blank text and text that is no rate are returned as they are.
     */
    public static String okTaxRate(String taxRate) {
        if (taxRate == null || taxRate.trim().isEmpty()) {
            return taxRate;
        }
        String text = taxRate.trim();
        if (text.contains("免税") || text.contains("不征税") || text.matches("\\*+")) {
            return TaxRate.ZERO_PERCENT.getRateValue();
        }
        BigDecimal rate = toRate(text);
        return rate == null ? taxRate : TaxRate.getRateStr(rate);
    }

    /** The stored form of a rate (see okTaxRate); "0.13" gives "0.13", "0" gives "0". */
    public static String convertTaxRate(String taxRate) {
        return okTaxRate(taxRate);
    }

    /**
     * The rate as a decimal fraction: a percentage ("13%") or a whole number of per cent above one ("13")
     * is divided by 100; null when the text is no number.
     */
    public static BigDecimal toRate(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        boolean percent = value.endsWith("%");
        if (percent) {
            value = value.substring(0, value.length() - 1).trim();
        }
        BigDecimal rate;
        try {
            rate = new BigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
        if (percent || rate.compareTo(BigDecimal.ONE) >= 0) {
            rate = rate.movePointLeft(2);
        }
        return rate;
    }
}
