// Replacement for the base-data module's pattern checks.
package kd.imc.bdm.common.util;

import java.util.regex.Pattern;

public class RegexUtil {
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern INTEGER = Pattern.compile("^-?\\d+$");
    private static final Pattern INTEGER_LARGE_ZERO = Pattern.compile("^0*[1-9]\\d*$");
    private static final Pattern FLOAT_LARGE_ZERO = Pattern.compile("^(\\d+(\\.\\d+)?|\\.\\d+)$");
    /** A paper or electronic tax-device invoice code: 10 or 12 digits. */
    private static final Pattern INVOICE_CODE = Pattern.compile("^(\\d{10}|\\d{12})$");
    /** A tax-device invoice number (8 digits) or an all-electronic number (20 digits). */
    private static final Pattern INVOICE_NO = Pattern.compile("^(\\d{8}|\\d{20})$");

    /** A taxpayer identification number: 15, 17, 18 or 20 digits and capital letters. */
    private static final Pattern NSRSBH = Pattern.compile("^([0-9A-Z]{15}|[0-9A-Z]{17,18}|[0-9A-Z]{20})$");
    /**
     * A buyer number on an all-electronic invoice: any 15 to 20 digits and letters (taxpayer numbers
     * and natural persons' identity numbers, whose check letter may be small).
     */
    private static final Pattern NSRSBH_ALL_E = Pattern.compile("^[0-9A-Za-z]{15,20}$");
    /** Digits only. */
    private static final Pattern NUMBER = Pattern.compile("^\\d+$");

    private static boolean matches(Pattern pattern, String text) {
        return text != null && pattern.matcher(text.trim()).matches();
    }

    public static boolean isEmail(String text) {
        return matches(EMAIL, text);
    }

    /** Whether the text is a whole number (a sign allowed). */
    public static boolean isInteger(String text) {
        return matches(INTEGER, text);
    }

    /** Whether the text is a whole number above zero. */
    public static boolean isIntegerLargeZero(String text) {
        return matches(INTEGER_LARGE_ZERO, text);
    }

    /** Whether the text is a number (whole or with decimals) above zero. */
    public static boolean isFloatLargeZero(String text) {
        return matches(FLOAT_LARGE_ZERO, text) && new java.math.BigDecimal(text.trim()).signum() > 0;
    }

    public static boolean isInvoiceCode(String text) {
        return matches(INVOICE_CODE, text);
    }

    public static boolean isInvoiceNo(String text) {
        return matches(INVOICE_NO, text);
    }

    /** Whether the text is a taxpayer identification number (see NSRSBH). */
    public static boolean isNsrsbh(String text) {
        return matches(NSRSBH, text);
    }

    /** Whether the text is a taxpayer number; allElectronic also accepts the wider all-electronic form (see NSRSBH_ALL_E). */
    public static boolean isNsrsbh(String text, boolean allElectronic) {
        return allElectronic ? matches(NSRSBH_ALL_E, text) : isNsrsbh(text);
    }

    /** Whether the text is made of digits only (a tax classification code and the like). */
    public static boolean isNumber(String text) {
        return matches(NUMBER, text);
    }

    /** A red-info table number: 16 digits. */
    private static final Pattern RED_INFO_CODE = Pattern.compile("^\\d{16}$");
    /** An all-electronic invoice number: 20 digits. */
    private static final Pattern ALL_E_INVOICE_NO = Pattern.compile("^\\d{20}$");

    /** Whether the text is a red-info table number (16 digits). */
    public static boolean isRedInfoCode(String text) {
        return matches(RED_INFO_CODE, text);
    }

    /** Whether the text is an all-electronic invoice number (20 digits). */
    public static boolean isAllEInvoiceNo(String text) {
        return matches(ALL_E_INVOICE_NO, text);
    }
}
