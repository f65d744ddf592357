/*
 * Sends HTTP POST requests and returns the response body as a UTF-8 string. Each public post
 * overload turns its input into a byte payload and a content type, then hands both to doPost.
 * doPost opens the connection, sets timeouts and headers, writes the payload and reads the stream
 * that matches the status code. No mutable state is shared, and each call opens and disconnects
 * its own connection.
 */
package kd.imc.sim.billcenter.util;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 账单中心调用前置系统接口的 HTTP 工具
 */
public class HttpRequestUtil {

    private static final Log logger = LogFactory.getLog(HttpRequestUtil.class);

    /** JSON 请求体 */
    private static final String JSON_CONTENT_TYPE = "application/json;charset=UTF-8";

    /** 表单请求体 */
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * Connect timeout in milliseconds (15 s), the limit for setting up the connection.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;

    /**
     * Read timeout in milliseconds (60 s), the limit for waiting on response data after
     * connecting.
     */
    private static final int READ_TIMEOUT = 60 * 1000;

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private HttpRequestUtil() {
    }

    /**
     * 以 JSON 文本为请求体发起 POST，返回响应内容
     *
     * @param body      JSON 文本，null 时发送空请求体
     * @param url       请求地址
     * @param headerMap 请求头，可为空
     * @return 响应内容
     */
    public static String post(String body, String url, Map<String, String> headerMap) throws IOException {
        // A null body becomes a zero-length payload, but the JSON Content-Type is still sent.
        byte[] payload = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        return doPost(url, headerMap, JSON_CONTENT_TYPE, payload);
    }

    /**
     * 以 JSON 对象为请求体发起 POST，返回响应内容
     *
     * @param body      JSON 对象
     * @param url       请求地址
     * @param headerMap 请求头，可为空
     * @return 响应内容
     */
    public static String post(JSONObject body, String url, Map<String, String> headerMap) throws IOException {
        // A null JSONObject is passed on as a null string, so it also sends an empty body rather
        // than the text null.
        return post(body == null ? null : body.toJSONString(), url, headerMap);
    }

    /**
     * 按内容类型发送参数：表单类型（application/x-www-form-urlencoded）时参数按 UTF-8 编码为
     * "k1=v1&k2=v2"，其他类型时参数以 JSON 发送
     *
     * @param bodyParams  请求参数
     * @param url         请求地址
     * @param headerMap   请求头，可为空
     * @param contentType 内容类型
     * @return 响应内容
     */
    public static String post(Map<String, ?> bodyParams, String url, Map<String, String> headerMap, String contentType) throws IOException {
        // A null or empty contentType falls back to JSON.
        String type = contentType == null || contentType.isEmpty() ? JSON_CONTENT_TYPE : contentType;
        byte[] payload;
        // The check is a case-insensitive prefix match, so a value such as the form type followed
        // by ;charset=UTF-8 is still encoded as a form.
        if (type.toLowerCase().startsWith(FORM_CONTENT_TYPE)) {
            StringBuilder builder = new StringBuilder();
            if (bodyParams != null) {
                for (Map.Entry<String, ?> entry : bodyParams.entrySet()) {
                    // An ampersand goes only between pairs. For example, {a:"1 2", b:null} gives
                    // a=1+2&b=, because URLEncoder turns the space into + and a null value becomes
                    // empty.
                    if (builder.length() > 0) {
                        builder.append('&');
                    }
                    Object value = entry.getValue();
                    builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(value == null ? "" : URLEncoder.encode(value.toString(), "UTF-8"));
                }
            }
            payload = builder.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            // Null params send an empty body, not {}.
            payload = bodyParams == null ? new byte[0] : new JSONObject(new LinkedHashMap<String, Object>(bodyParams)).toJSONString()
                    .getBytes(StandardCharsets.UTF_8);
        }
        // The chosen type goes out unchanged as the Content-Type header.
        return doPost(url, headerMap, type, payload);
    }

    /**
     * 发送 POST 请求；响应为错误状态时返回错误内容，连接失败时抛出 IOException
     */
    private static String doPost(String url, Map<String, String> headerMap, String contentType, byte[] payload) throws IOException {
        logger.info("HttpRequestUtil, post, url:{}", url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // The caller's headers are applied afterwards, so a Content-Type or Accept-Charset in
            // headerMap replaces these values.
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            if (headerMap != null) {
                for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // The output stream is closed before the response is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
                out.flush();
            }
            int status = connection.getResponseCode();
            logger.info("HttpRequestUtil, post, status:{}", status);
            // A status of 400 or above reads the error stream, so the caller receives the error
            // body as a return value instead of an exception.
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                // The error stream can be null when the server sends no body, and then an empty
                // string is returned.
                if (in == null) {
                    return "";
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, n);
                }
                // The bytes are decoded as UTF-8 whatever charset the response declares.
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // disconnect runs in finally, so it also happens when writing or reading throws.
            connection.disconnect();
        }
    }
}
