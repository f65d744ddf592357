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
}
