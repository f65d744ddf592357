// Replacement for the tax platform: an in-process register of issued invoices, uploads, logins and credit quotas that answers queries from it.
package kd.imc.bdm.lqpt.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * Invoices are registered with the platform's field names: fpdm (code, "" for all-electronic), fphm
 * (number), fplx, kprq ("yyyy-MM-dd HH:mm:ss"), xsfnsrsbh, xsfmc, gmfnsrsbh, gmfmc, hjje (amount),
 * hjse (tax), jshj (total), hwxx (item rows: xmmc, ggxh, dw, je, se), fpzt (invoice status) and yt
 * (usage status), and where known lsh (the issuer's serial number), serialno (the platform's serial of
 * the issue) and hzfpxxqrdbh (the red-confirm bill a red invoice was issued on). Answers carry errcode,
 * description and data. Red-confirm bills are kept by {@link RedConfirmRegister}.
 */
public final class TaxPlatform {
    /** Usage-status answer for an invoice the platform does not hold. */
    public static final String NOT_FOUND = "694002";
    /** Inspection return codes: found and consistent, not found, found with other date or total. */
    public static final String CHECK_FOUND = "01";
    public static final String CHECK_NOT_FOUND = "02";
    public static final String CHECK_MISMATCH = "03";

    /** Upload answers: the upload is being processed, the red-confirm bill was used, the number is taken. */
    public static final String UPLOAD_PROCESSING = "01";
    public static final String UPLOAD_RED_CONFIRM_USED = "02";
    public static final String UPLOAD_NUMBER_TAKEN = "03";
    /** The description of an upload whose red-confirm bill was used already. */
    public static final String RED_CONFIRM_USED_MSG = "红字确认单已使用，不可开具。请先申请新的红字确认单。";
    static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private static final Map<String, JSONObject> INVOICES = new LinkedHashMap<>();
    /** Logged-in electronic tax bureau accounts, as taxNo#account. */
    private static final Set<String> LOGINS = new HashSet<>();
    /** Credit quota (total, with tax) per seller tax number. */
    private static final Map<String, BigDecimal> QUOTAS = new HashMap<>();
    /** Issue results of all-electronic issues by the platform's serial number. */
    private static final Map<String, JSONObject> ISSUE_RESULTS = new LinkedHashMap<>();
    /** Answers for serial numbers the platform took but has not issued (still issuing, or failed). */
    private static final Map<String, JSONObject> HELD_ISSUES = new LinkedHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();

    static {
        // Each script run starts with an empty platform, as a fresh process would.
        kd.bos.stub.Launcher.onRun(TaxPlatform::clear);
    }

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
        LOGINS.clear();
        QUOTAS.clear();
        ISSUE_RESULTS.clear();
        HELD_ISSUES.clear();
        RedConfirmRegister.clear();
    }

    /** The registered invoice issued under the issuer's serial number (lsh), or null. */
    public static synchronized JSONObject findByOrderNo(String orderNo) {
        if (orderNo == null || orderNo.trim().isEmpty()) {
            return null;
        }
        for (JSONObject invoice : INVOICES.values()) {
            if (orderNo.equals(invoice.getString("lsh"))) {
                return (JSONObject) invoice.clone();
            }
        }
        return null;
    }

    /** Logs the tax number's electronic tax bureau account in. */
    public static synchronized void login(String taxNo, String account) {
        LOGINS.add(taxNo + "#" + account);
    }

    /** Whether the tax number's account is logged in (a blank account: any account of the tax number). */
    public static synchronized boolean isLoggedIn(String taxNo, String account) {
        if (account == null || account.trim().isEmpty()) {
            for (String login : LOGINS) {
                if (login.startsWith(taxNo + "#")) {
                    return true;
                }
            }
            return false;
        }
        return LOGINS.contains(taxNo + "#" + account.trim());
    }

    /** Grants the seller a credit quota (total amount with tax it may issue). */
    public static synchronized void setCreditQuota(String taxNo, BigDecimal total) {
        QUOTAS.put(taxNo, total);
    }

    /**
     * The seller's credit quota: data {totalVolume, availableVolume} as plain texts, the available part
     * being the total less the totals with tax (jshj) of the invoices registered for the seller (red
     * invoices give back). A seller without quota gets an error.
     */
    public static synchronized JSONObject creditQuota(String taxNo) {
        BigDecimal total = QUOTAS.get(taxNo);
        if (total == null) {
            return answer(ErrorType.FAIL.getCode(), "税号" + taxNo + "未核定授信额度", null);
        }
        BigDecimal used = BigDecimal.ZERO;
        for (JSONObject invoice : INVOICES.values()) {
            if (taxNo.equals(invoice.getString("xsfnsrsbh")) && invoice.getBigDecimal("jshj") != null) {
                used = used.add(invoice.getBigDecimal("jshj"));
            }
        }
        JSONObject data = new JSONObject();
        data.put("totalVolume", total.toPlainString());
        data.put("availableVolume", total.subtract(used).max(BigDecimal.ZERO).toPlainString());
        return answer(ErrorType.SUCCESS.getCode(), "成功", data);
    }

    /**
     * Takes an invoice issued with a pre-assigned number (the direct platform channel) and answers the
     * upload: the invoice in the register's field names, with lsh its serial number. A blank number is
     * refused; a number registered for another serial number gives UPLOAD_NUMBER_TAKEN ("...在数据库中已存在");
     * a red invoice on a red-confirm bill (hzfpxxqrdbh) needs the bill to exist, to be confirmed (01 or
     * 04) and unused, else UPLOAD_RED_CONFIRM_USED. Accepted invoices are registered (fpzt "0") and
     * their red-confirm bill marked used; data then holds fphm and kprq. Uploading the same serial
     * again answers as the first time. An upload whose serial the platform holds (holdIssue, e.g.
     * UPLOAD_PROCESSING) gets the held answer.
     */
    public static synchronized JSONObject upload(JSONObject invoice) {
        JSONObject held = heldIssue(invoice.getString("lsh"));
        if (held != null) {
            return held;
        }
        String number = invoice.getString("fphm");
        if (number == null || number.trim().isEmpty()) {
            return answer(ErrorType.FAIL.getCode(), "发票号码不能为空", null);
        }
        JSONObject registered = find(invoice.getString("fpdm"), number);
        String serial = invoice.getString("lsh");
        if (registered != null) {
            if (serial != null && serial.equals(registered.getString("lsh"))) {
                return answer(ErrorType.SUCCESS.getCode(), "成功", uploadData(registered));
            }
            return answer(UPLOAD_NUMBER_TAKEN, "发票号码[" + number + "]在数据库中已存在", null);
        }
        String redConfirmNo = invoice.getString("hzfpxxqrdbh");
        BigDecimal total = invoice.getBigDecimal("jshj");
        if (redConfirmNo != null && !redConfirmNo.trim().isEmpty() && total != null && total.signum() < 0) {
            JSONObject bill = RedConfirmRegister.findByNumber(redConfirmNo);
            if (bill == null) {
                return answer(ErrorType.FAIL.getCode(), "红字确认单[" + redConfirmNo + "]不存在", null);
            }
            if ("Y".equals(bill.getString("ykjhzfpbz"))) {
                return answer(UPLOAD_RED_CONFIRM_USED, RED_CONFIRM_USED_MSG, null);
            }
            if (!RedConfirmRegister.canIssue(bill)) {
                return answer(ErrorType.FAIL.getCode(), "红字确认单[" + redConfirmNo + "]当前状态不允许开具红字发票", null);
            }
        }
        JSONObject accepted = (JSONObject) invoice.clone();
        if (accepted.getString("kprq") == null || accepted.getString("kprq").isEmpty()) {
            accepted.put("kprq", now());
        }
        accepted.putIfAbsent("fpzt", "0");
        register(accepted);
        if (redConfirmNo != null && !redConfirmNo.trim().isEmpty() && total != null && total.signum() < 0) {
            RedConfirmRegister.markUsed(redConfirmNo, number, accepted.getString("kprq"));
        }
        return answer(ErrorType.SUCCESS.getCode(), "成功", uploadData(accepted));
    }

    private static JSONObject uploadData(JSONObject invoice) {
        JSONObject data = new JSONObject();
        data.put("fphm", invoice.getString("fphm"));
        data.put("kprq", invoice.getString("kprq"));
        return data;
    }

    /**
     * Issues an all-electronic invoice (fields in the register's names; fpdm is ""): the platform
     * assigns the 20-digit number (two-digit year, region, "2", serial), the issue time and its serial
     * number, registers the invoice and keeps the result for the serial-number query. A red invoice on
     * a red-confirm bill follows the upload rules for it. Answers data {fphm, kprq, serialno}. An
     * invoice that carries a serialno (the serial handed out when the issue was taken) keeps it.
     */
    public static synchronized JSONObject issueAllE(JSONObject invoice) {
        JSONObject toIssue = (JSONObject) invoice.clone();
        toIssue.put("fpdm", "");
        toIssue.put("fphm", allENumber(toIssue.getString("xsfnsrsbh")));
        toIssue.put("kprq", now());
        JSONObject answer = upload(toIssue);
        if (!ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"))) {
            return answer;
        }
        String serial = invoice.getString("serialno");
        if (serial == null || serial.trim().isEmpty()) {
            serial = "SN" + String.format("%018d", SEQ.incrementAndGet());
        }
        HELD_ISSUES.remove(serial);
        JSONObject registered = find("", toIssue.getString("fphm"));
        registered.put("serialno", serial);
        JSONObject data = uploadData(registered);
        data.put("serialno", serial);
        ISSUE_RESULTS.put(serial, registered);
        return answer(ErrorType.SUCCESS.getCode(), "成功", data);
    }

    /**
     * Takes an issue under the serial number without issuing it: result queries of the serial answer
     * errcode and description (e.g. "1304" while it is worked on, else the reason it failed) until it is
     * issued with that serialno.
     */
    public static synchronized void holdIssue(String serialNo, String errcode, String description) {
        HELD_ISSUES.put(serialNo, answer(errcode, description, null));
    }

    /** The answer for a serial number taken but not issued (holdIssue), or null. */
    public static synchronized JSONObject heldIssue(String serialNo) {
        JSONObject held = serialNo == null ? null : HELD_ISSUES.get(serialNo);
        return held == null ? null : (JSONObject) held.clone();
    }

    /** The invoice issued under the platform's serial number (issueAllE), or null. */
    public static synchronized JSONObject issueResult(String serialNo) {
        JSONObject result = serialNo == null ? null : ISSUE_RESULTS.get(serialNo);
        return result == null ? null : (JSONObject) result.clone();
    }

    private static String allENumber(String taxNo) {
        String year = new SimpleDateFormat("yy").format(new Date());
        String region = taxNo != null && taxNo.length() >= 4 && taxNo.substring(2, 4).matches("\\d{2}") ? taxNo.substring(2, 4) : "00";
        String number;
        do {
            number = year + region + "2" + String.format("%015d", SEQ.incrementAndGet());
        } while (find("", number) != null);
        return number;
    }

    static String now() {
        return new SimpleDateFormat(DATE_TIME).format(new Date());
    }

    static long nextSeq() {
        return SEQ.incrementAndGet();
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

    /** A platform answer: errcode, description and data. */
    public static JSONObject answer(String errcode, String description, Object data) {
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
