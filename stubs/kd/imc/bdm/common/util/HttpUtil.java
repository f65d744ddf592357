// Replacement for the sibling base-data module's HttpUtil: plain HTTP GET with java.net.
package kd.imc.bdm.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtil {

    private HttpUtil() {
    }

    /**
     * GETs the address with the query parameters added and the headers set; returns the reply text (of an
     * error reply too) read in the charset (UTF-8 when null).
     */
    public static String doGet(String url, Map<String, String> header, Map<String, String> params, String charset)
            throws IOException {
        Charset cs = charset == null || charset.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charset);
        StringBuilder address = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            char sep = url.contains("?") ? '&' : '?';
            for (Map.Entry<String, String> e : params.entrySet()) {
                address.append(sep).append(URLEncoder.encode(e.getKey(), cs.name())).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), cs.name()));
                sep = '&';
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address.toString()).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        if (header != null) {
            for (Map.Entry<String, String> e : header.entrySet()) {
                connection.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0;) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), cs);
        } finally {
            connection.disconnect();
        }
    }
}
