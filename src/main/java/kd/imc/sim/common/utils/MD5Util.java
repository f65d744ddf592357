/*
 * Computes the MD5 digest of a string's UTF-8 bytes and renders it as lowercase hex through a
 * nibble lookup table. SignatureUtils builds its request signatures on this.
 */
package kd.imc.sim.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要工具
 */
public class MD5Util {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private MD5Util() {
    }

    /**
     * 文本按 UTF-8 编码后的 MD5 摘要，32 位小写十六进制；null 按空串处理。
     * 例如 "abc" 得 900150983cd24fb0d6963f7d28e17f72。
     */
    public static String md5Hex(String value) {
        byte[] data = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this checked exception is wrapped instead
            // of being passed to callers.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The high nibble is written first. The mask drops the sign bits that the shift copies
            // in for negative bytes: 0xF0 (-16) shifted by 4 is -1, masked to 15 gives 'f', and
            // the low nibble 0 gives '0', so the pair is "f0".
            out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}
