/*
 * Produces open-interface request signatures. The three-argument sign creates a fresh nonce and
 * millisecond timestamp and delegates to the five-argument sign. That method sorts all parameters,
 * joins the non-empty ones, appends the secret and hashes the text with MD5Util. A receiver
 * recomputes the signature with the received nonce and timestamp and compares.
 */
package kd.imc.sim.common.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 开放接口签名：appKey、nonce、timestamp 与业务参数一起按参数名排序签名
 */
public class SignatureUtils {

    private SignatureUtils() {
    }

    /**
     * 生成签名参数。业务参数与 appKey、nonce（随机串）、timestamp（毫秒）按参数名升序拼成
     * "k1=v1&k2=v2"，空值参数不参与，末尾拼接 "&secret=密钥"，取 MD5 大写十六进制作为 sign。
     *
     * @param appKey 应用标识
     * @param secret 应用密钥
     * @param data   业务参数，可为空
     * @return appKey、nonce、timestamp（Long）、sign
     */
    public static Map<String, Object> sign(String appKey, String secret, Map<String, Object> data) {
        // A random UUID without hyphens gives a 32-character hex nonce.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        long timestamp = System.currentTimeMillis();
        String sign = sign(appKey, secret, data, nonce, timestamp);
        Map<String, Object> result = new HashMap<>(8);
        result.put("appKey", appKey);
        result.put("nonce", nonce);
        result.put("timestamp", timestamp);
        result.put("sign", sign);
        return result;
    }

    /**
     * 按给定的 nonce 与 timestamp 计算签名，接收方可据此校验请求。
     */
    public static String sign(String appKey, String secret, Map<String, Object> data, String nonce, long timestamp) {
        // TreeMap orders keys by case-sensitive String order, so for data {"b":1} the text starts
        // "appKey=...&b=1&nonce=...&timestamp=...".
        Map<String, Object> sorted = new TreeMap<>();
        if (data != null) {
            sorted.putAll(data);
        }
        // These puts come after data, so same-named entries in data are replaced by the signing
        // values.
        sorted.put("appKey", appKey);
        sorted.put("nonce", nonce);
        sorted.put("timestamp", timestamp);
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            Object value = entry.getValue();
            // Null or empty-string values are left out together with their key, e.g.
            // {"a":"","b":1} contributes only "b=1".
            if (value == null || value.toString().isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=').append(value);
        }
        // The timestamp is never null, so the builder always has content and the secret is always
        // joined with a leading "&".
        builder.append("&secret=").append(secret);
        // The lowercase hex from MD5Util is upper-cased with a locale-independent rule.
        return MD5Util.md5Hex(builder.toString()).toUpperCase(Locale.ROOT);
    }
}
