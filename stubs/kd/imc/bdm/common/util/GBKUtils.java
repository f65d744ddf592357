// Replacement for the base-data module's GBK text utilities (lengths in GBK bytes).
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class GBKUtils {
    private static final Charset GBK = Charset.forName("GBK");

    /** Whether every character can be written in GBK; null or empty text gives true. */
    public static boolean checkValidGbk(String text) {
        if (text == null || text.isEmpty()) {
            return true;
        }
        CharsetEncoder encoder = GBK.newEncoder();
        return encoder.canEncode(text);
    }

    /** The length of the text in GBK bytes (two for a Chinese character); null gives 0. */
    public static int getGBKLength(String text) {
        if (text == null) {
            return 0;
        }
        return text.getBytes(GBK).length;
    }

    /** The longest start of the text that takes at most maxBytes GBK bytes; a character is never split. */
    public static String cutGBKString(String text, int maxBytes) {
        if (text == null || getGBKLength(text) <= maxBytes) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        int length = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            int chLength = ch.getBytes(GBK).length;
            if (length + chLength > maxBytes) {
                break;
            }
            out.append(ch);
            length += chLength;
            i += Character.charCount(cp);
        }
        return out.toString();
    }
}
