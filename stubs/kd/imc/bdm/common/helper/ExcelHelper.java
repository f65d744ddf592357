// Replacement for the sibling base-data module's ExcelHelper: tax rates read from imported spreadsheets.
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.imc.bdm.common.util.TaxRateUtil;

public class ExcelHelper {

    /** The VAT rates an invoice line may carry, in the stored form. */
    public static final List<String> LEGAL_TAX_RATES = Arrays.asList("0", "0.015", "0.03", "0.04", "0.05", "0.06",
            "0.09", "0.1", "0.11", "0.13", "0.16", "0.17");

    /**
     * Whether the imported rate ("13%", "0.13", "13", "免税" ...) is one of the legal VAT rates
     * (LEGAL_TAX_RATES); blank text is not.
     */
    public static boolean isNormalTaxRate(String taxRate) {
        if (taxRate == null || taxRate.trim().isEmpty()) {
            return false;
        }
        String rate = TaxRateUtil.okTaxRate(taxRate);
        if (rate == null || TaxRateUtil.toRate(rate) == null) {
            return false;
        }
        return LEGAL_TAX_RATES.contains(TaxRateUtil.toRate(rate).stripTrailingZeros().toPlainString())
                || BigDecimal.ZERO.compareTo(TaxRateUtil.toRate(rate)) == 0;
    }

    /** The imported rate in the stored form ("13%" gives "0.13"); a stored rate stays as it is. */
    public static String getDBTaxRate(String taxRate) {
        return TaxRateUtil.okTaxRate(taxRate);
    }
}
