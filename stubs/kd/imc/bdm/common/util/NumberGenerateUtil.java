// Replacement for the sibling base-data module's NumberGenerateUtil: task and batch numbers made of a prefix, a time stamp and random digits.
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

public class NumberGenerateUtil {

    /**
     * A new number: the prefix, the current time as yyyyMMddHHmmss and randomLength random digits,
     * e.g. ("FP", 8) gives "FP20260302100000" + "48213907".
     */
    public static String generateByPrefixWithRandom(String prefix, int randomLength) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) {
            sb.append(prefix);
        }
        sb.append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < randomLength; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
