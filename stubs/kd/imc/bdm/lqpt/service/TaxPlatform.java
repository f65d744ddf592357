// Replacement for the tax platform: an in-process register of issued invoices that answers queries from it.
package kd.imc.bdm.lqpt.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * Invoices are registered with the platform's field names: fpdm (code, "" for all-electronic), fphm
 * (number), fplx, kprq ("yyyy-MM-dd HH:mm:ss"), xsfnsrsbh, xsfmc, gmfnsrsbh, gmfmc, hjje (amount),
 * hjse (tax), jshj (total), hwxx (item rows: xmmc, ggxh, dw, je, se), fpzt (invoice status) and yt
 * (usage status). Answers carry errcode, description and data.
 */
public final class TaxPlatform {
    /** Usage-status answer for an invoice the platform does not hold. */
    public static final String NOT_FOUND = "694002";
    /** Inspection return codes: found and consistent, not found, found with other date or total. */
    public static final String CHECK_FOUND = "01";
    public static final String CHECK_NOT_FOUND = "02";
    public static final String CHECK_MISMATCH = "03";

    private static final Map<String, JSONObject> INVOICES = new LinkedHashMap<>();

    private TaxPlatform() {
    }

    private static String key(String code, String number) {
        return (code == null ? "" : code.trim()) + "#" + number;
    }

    /** Registers an issued invoice (a copy) under its code and number, replacing one with the same code and number. */
    public static synchronized void register(JSONObject invoice) {
        INVOICES.put(key(invoice.getString("fpdm"), invoice.getString("fphm")), (JSONObject) invoice.clone());
    }

    /** The registered invoice with this code and number (any code when the code is blank), or null. */
    public static synchronized JSONObject find(String code, String number) {
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        if (code != null && !code.trim().isEmpty()) {
            return INVOICES.get(key(code, number));
        }
        for (JSONObject invoice : INVOICES.values()) {
            if (number.equals(invoice.getString("fphm"))) {
                return invoice;
            }
        }
        return null;
    }

    public static synchronized void clear() {
        INVOICES.clear();
    }

    /**
     * Inspection of an invoice by number, issue date (kprq, "yyyyMMdd") and total (kpje). data is the
     * JSON text of {returncode, returnmsg, cyjgxx}; cyjgxx, the Base64 of the gzipped invoice JSON, is
     * only there when the invoice is found with that date and total.
     */
    public static JSONObject check(JSONObject request) {
        JSONObject invoice = find(null, request.getString("fphm"));
        JSONObject result = new JSONObject();
        if (invoice == null) {
            result.put("returncode", CHECK_NOT_FOUND);
            result.put("returnmsg", "查无此票");
        } else if (!sameDate(invoice, request.getString("kprq")) || !sameTotal(invoice, request.getBigDecimal("kpje"))) {
            result.put("returncode", CHECK_MISMATCH);
            result.put("returnmsg", "开票日期或金额与发票信息不一致");
        } else {
            result.put("returncode", CHECK_FOUND);
            result.put("returnmsg", "查验成功");
            result.put("cyjgxx", gzipBase64(invoice.toJSONString()));
        }
        return answer(ErrorType.SUCCESS.getCode(), "成功", result.toJSONString());
    }

    private static boolean sameDate(JSONObject invoice, String day) {
        if (day == null || day.isEmpty()) {
            return true;
        }
        String issued = invoice.getString("kprq");
        return issued != null && issued.length() >= 10 && issued.substring(0, 10).replace("-", "").equals(day);
    }

    private static boolean sameTotal(JSONObject invoice, BigDecimal total) {
        if (total == null) {
            return true;
        }
        BigDecimal registered = invoice.getBigDecimal("jshj");
        return registered != null && registered.compareTo(total) == 0;
    }

    /** Usage and status of an invoice by code (fpdm) and number (fphm); an unknown invoice gets NOT_FOUND. */
    public static JSONObject queryStatus(JSONObject request) {
        JSONObject invoice = find(request.getString("fpdm"), request.getString("fphm"));
        if (invoice == null) {
            return answer(NOT_FOUND, "查无此票", null);
        }
        JSONObject data = new JSONObject();
        for (String field : new String[] {"fpdm", "fphm", "fplx", "kprq", "fpzt", "yt"}) {
            data.put(field, invoice.get(field));
        }
        return answer(ErrorType.SUCCESS.getCode(), "成功", data);
    }

    private static JSONObject answer(String errcode, String description, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", errcode);
        answer.put("description", description);
        answer.put("data", data);
        return answer;
    }

    private static String gzipBase64(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
