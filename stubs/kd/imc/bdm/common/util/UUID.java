// Replacement for the base-data module's number generator: unique serial and batch numbers.
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class UUID {
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** A new number such as "20260302100000123" + a four-digit counter; no two calls give the same number. */
    public static String getBatchNumber() {
        int seq = SEQ.getAndIncrement() % 10000;
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%04d", seq);
    }

    /** A new random serial number: 32 lower-case hex digits (a random UUID without dashes). */
    public static String next() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** A new random serial number, the same form as {@link #next()}. */
    public static String randomUUID() {
        return next();
    }
}
