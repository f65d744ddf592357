// Replacement for the base-data module's date utilities.
package kd.imc.bdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    /** The date as "yyyy-MM-dd"; null gives null. */
    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    /** The date in the pattern; null gives null. */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The date the whole text gives in the pattern; null or blank text gives null. Text that does not
     * fit the pattern throws IllegalArgumentException.
     */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("date '" + text + "' does not fit " + pattern, e);
        }
    }
}
