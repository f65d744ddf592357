/*
 * Turns a scanned receipt-code URL into a JSON object of its query parameters.
 * dealSplitScanInfoMethod takes the query out of the URL, splits it into pairs and percent-decodes
 * each one. It then passes the ddh value through decodeBase64Text, which keeps the scanned text
 * unless the decoded bytes read as printable UTF-8.
 */
package kd.imc.sim.common.service;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 扫码开票的二维码（小票码）内容解析服务
 */
public class SimGetBillDataService {

    private static final Log logger = LogFactory.getLog(SimGetBillDataService.class);

    /**
     * 解析小票码地址 "前缀?businessScene=5&billSource=billCenter&sysSource=X&ddh=Y" 的查询参数，
     * 以 JSON 文本返回各参数；ddh 是订单内容 UTF-8 字节的 Base64 编码（标准或 URL 安全字母表），
     * 在此还原为原文，不能还原时保留原值。地址中没有查询参数时返回 null。
     * 例如 "https://h/x?sysSource=Opera&ddh=MjJYWDEy" 得 {"sysSource":"Opera","ddh":"22XX12"}。
     *
     * @param scanInfo 小票码地址
     * @return 参数 JSON 文本
     */
    public String dealSplitScanInfoMethod(String scanInfo) {
        if (StringUtils.isBlank(scanInfo)) {
            return null;
        }
        int idx = scanInfo.indexOf('?');
        // No '?', or a '?' as the last character, means there is no query and the method returns
        // null.
        if (idx < 0 || idx == scanInfo.length() - 1) {
            logger.error("dealSplitScanInfoMethod, 小票码内容不含查询参数:{}", scanInfo);
            return null;
        }
        String query = scanInfo.substring(idx + 1);
        // Anything after '#' is a fragment and is dropped.
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        // An ordered JSONObject keeps the keys in URL order. A repeated key keeps its last value.
        JSONObject jsonObject = new JSONObject(true);
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A pair without '=' becomes a key with an empty value.
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            jsonObject.put(urlDecode(key), urlDecode(value));
        }
        String ddh = jsonObject.getString("ddh");
        if (StringUtils.isNotEmpty(ddh)) {
            jsonObject.put("ddh", decodeBase64Text(ddh));
        }
        logger.info("dealSplitScanInfoMethod, 解析结果:{}", jsonObject);
        return jsonObject.toJSONString();
    }

    private String urlDecode(String value) {
        try {
            // '+' stays a Base64 character here, so only percent escapes are decoded.
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    private String decodeBase64Text(String value) {
        byte[] bytes;
        try {
            // '-' or '_' can appear only in the URL-safe alphabet, so either one selects that
            // decoder; invalid input falls back to the original text.
            if (value.indexOf('-') >= 0 || value.indexOf('_') >= 0) {
                bytes = Base64.getUrlDecoder().decode(value);
            } else {
                bytes = Base64.getDecoder().decode(value);
            }
        } catch (IllegalArgumentException e) {
            return value;
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        // Bytes that are not UTF-8 text (an encrypted code) decode to replacement characters;
        // such a code is kept as it was scanned.
        if (text.indexOf('\uFFFD') >= 0 || text.isEmpty()) {
            return value;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Any control character other than newline, carriage return or tab means the bytes
            // were not text, so the scanned value is kept.
            if (Character.isISOControl(c) && c != '\n' && c != '\r' && c != '\t') {
                return value;
            }
        }
        return text;
    }
}
