/*
 * Round-trips strings through gzip in memory. gzipStr encodes with the named charset and
 * compresses; gunzipStr decompresses and decodes. Both wrap IOException in UncheckedIOException,
 * and the same charset has to be used in both directions to get the text back.
 */
package kd.imc.sim.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * 字符串的 gzip 压缩与解压
 */
public class ZipUtil {

    private ZipUtil() {
    }

    /**
     * 按字符集编码后 gzip 压缩
     */
    public static byte[] gzipStr(String str, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Try-with-resources closes the gzip stream, which writes the gzip trailer, before
        // toByteArray runs. Reading the buffer inside the try would return incomplete data.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            // An unknown charset name raises UnsupportedEncodingException, which is an
            // IOException, so it is also wrapped below.
            gzip.write(str.getBytes(charset));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * gzip 解压后按字符集解码
     */
    public static String gunzipStr(byte[] bytes, String charset) {
        // Input that is not gzip data already fails in the stream constructor. That constructor
        // sits in the resource header, so its IOException is caught and wrapped too.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(IOUtils.toByteArray(gzip), charset);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
