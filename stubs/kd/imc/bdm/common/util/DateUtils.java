// Replacement for the base-data module's date utilities.
package kd.imc.bdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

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

    /** The patterns stringToDate(String) tries, in order. */
    private static final String[] PATTERNS = {YYYY_MM_DD_HH_MM_SS, "yyyy-MM-dd HH:mm", YYYY_MM_DD, "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd"};

    /**
     * The date of the text in the first pattern that fits its beginning: "yyyy-MM-dd HH:mm:ss",
     * "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss",
     * "yyyyMMdd" ("2024-05-10 15:47:02.0" gives 15:47:02 of that day, "20240510" midnight); blank text
     * or text no pattern fits gives null.
     */
    public static Date stringToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                // the next pattern
            }
        }
        return null;
    }

    /**
     * The date of a date text as the tax platform writes it: "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
     * "yyyy-MM-dd", the same with "/", or the digit forms "yyyyMMddHHmmss" and "yyyyMMdd"; null or
     * blank gives null, other text throws IllegalArgumentException.
     */
    public static Date handleDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim().replace('/', '-').replace('T', ' ');
        if (t.matches("\\d{14}")) {
            return stringToDate(t, "yyyyMMddHHmmss");
        }
        if (t.matches("\\d{8}")) {
            return stringToDate(t, "yyyyMMdd");
        }
        if (t.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}(\\.\\d+)?")) {
            return stringToDate(t.replaceAll("\\.\\d+$", ""), YYYY_MM_DD_HH_MM_SS);
        }
        if (t.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}")) {
            return stringToDate(t, "yyyy-MM-dd HH:mm");
        }
        return stringToDate(t, YYYY_MM_DD);
    }

    public static Date addMinute(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    public static Date addHour(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /** The date moved by whole months (31 January + 1 month gives the last day of February). */
    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /** Midnight (00:00:00.000) of the date's day; null gives null. */
    public static Date getDayStart(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The date cut to its day (midnight); null gives null. */
    public static Date trunc(Date date) {
        return getDayStart(date);
    }

    /** The first day of the date's month, at the date's time of day; null gives null. */
    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * The whole days from start to end (end - start, rounded down; 31 days and 5 hours give 31, an end
     * before the start a negative count).
     */
    public static int timeDifferenceDay(Date start, Date end) {
        return (int) Math.floorDiv(end.getTime() - start.getTime(), DAY_MILLIS);
    }
}
