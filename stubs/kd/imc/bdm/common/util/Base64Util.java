// Replacement for the base-data module's Base64 utility.
package kd.imc.bdm.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Util {
    /** The standard Base64 text of the bytes (with padding); null gives null. */
    public static String encode(byte[] bytes) {
        return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
    }

    /** The bytes of standard Base64 text; null gives null. */
    public static byte[] decode(String text) {
        return text == null ? null : Base64.getDecoder().decode(text.getBytes(StandardCharsets.US_ASCII));
    }
}
