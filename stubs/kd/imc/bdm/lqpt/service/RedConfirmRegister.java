// Replacement for the tax platform's red-confirm bills: an in-process register of applied bills, their confirmations and the red invoices issued on them.
package kd.imc.bdm.lqpt.service;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * A bill is kept with the platform's field names: uuid, hzfpxxqrdbh (its 20-digit number), lrfsf (who
 * entered it: "0" seller, "1" buyer), xsfnsrsbh, xsfmc, gmfnsrsbh, gmfmc, the blue invoice (lzfpdm,
 * lzfphm, lzkprq, lzhjje, lzhjse, lzfppzDm, lzfpTdyslxDm, sfzzfpbz), the amount and tax reddened
 * (hzcxje, hzcxse, negative), chyyDm (red reason), hzqrxxztDm (status), lrrq (entry time), qrrq
 * (confirmation time), ykjhzfpbz ("Y" once a red invoice was issued on it), hzfphm and hzkprq (that
 * red invoice), hzqrxxmxList (the lines) and, for applications through the combined channel, lsh (the
 * applicant's serial) and batchNo. Status codes: 01 no confirmation needed, 02 entered by the seller
 * and waiting for the buyer, 03 entered by the buyer and waiting for the seller, 04 confirmed by both,
 * 05/06 void as refused by the buyer/seller, 08 void as revoked, 09 void as revoked after confirmation.
 */
public final class RedConfirmRegister {
    public static final String NO_NEED_CONFIRM = "01";
    public static final String WAIT_BUYER = "02";
    public static final String WAIT_SELLER = "03";
    public static final String CONFIRMED = "04";
    public static final String BUYER_REFUSED = "05";
    public static final String SELLER_REFUSED = "06";
    public static final String REVOKED = "08";
    public static final String REVOKED_AFTER_CONFIRM = "09";
    private static final Set<String> VOID = new HashSet<>(Arrays.asList("05", "06", "07", "08", "09", "10"));

    private static final Map<String, JSONObject> BILLS = new LinkedHashMap<>();

    private RedConfirmRegister() {
    }

    static synchronized void clear() {
        BILLS.clear();
    }

    /** The bill with this number, or null. */
    public static synchronized JSONObject findByNumber(String number) {
        if (number == null) {
            return null;
        }
        for (JSONObject bill : BILLS.values()) {
            if (number.equals(bill.getString("hzfpxxqrdbh"))) {
                return bill;
            }
        }
        return null;
    }

    /** The bill with this platform id, else the one with this number, or null. */
    public static synchronized JSONObject find(String uuid, String number) {
        if (uuid != null && BILLS.containsKey(uuid)) {
            return BILLS.get(uuid);
        }
        return findByNumber(number);
    }

    /** The bill applied with this batch number or applicant serial (combined channel), or null. */
    public static synchronized JSONObject findByBatch(String batchNo, String serial) {
        for (JSONObject bill : BILLS.values()) {
            if ((batchNo != null && batchNo.equals(bill.getString("batchNo")))
                    || (serial != null && !serial.isEmpty() && serial.equals(bill.getString("lsh")))) {
                return bill;
            }
        }
        return null;
    }

    /** Whether a red invoice may be issued on the bill: no confirmation needed or confirmed by both. */
    static boolean canIssue(JSONObject bill) {
        String status = bill.getString("hzqrxxztDm");
        return NO_NEED_CONFIRM.equals(status) || CONFIRMED.equals(status);
    }

    static synchronized void markUsed(String number, String redInvoiceNo, String issueTime) {
        JSONObject bill = findByNumber(number);
        if (bill != null) {
            bill.put("ykjhzfpbz", "Y");
            bill.put("hzfphm", redInvoiceNo);
            bill.put("hzkprq", issueTime);
        }
    }

    /**
     * Applies for a red-confirm bill under the tax number nsrsbh (the seller's or the buyer's). The amount
     * reddened (|hzcxje|) may not exceed the blue invoice's amount (hjje of the invoice registered on the
     * platform, else the lzhjje given; unchecked when neither is known) less what live bills on the same
     * blue number redden already. The seller entering it
     * gets status 02 (the buyer confirms) for a special invoice (lzfppzDm "01", or a special type) with
     * a buyer tax number, else 01 (no confirmation needed); the buyer entering it gets 03. An
     * application with an applicant serial (lsh) applied before answers the bill applied then. Answers
     * data {uuid, hzfpxxqrdbh, hzqrxxztDm, lrrq, batchNo}.
     */
    public static synchronized JSONObject apply(JSONObject request) {
        String serial = request.getString("lsh");
        if (serial != null && !serial.isEmpty()) {
            JSONObject earlier = findByBatch(null, serial);
            if (earlier != null) {
                return TaxPlatform.answer(ErrorType.SUCCESS.getCode(), "成功", head(earlier));
            }
        }
        String taxNo = request.getString("nsrsbh");
        String seller = request.getString("xsfnsrsbh");
        String buyer = request.getString("gmfnsrsbh");
        boolean bySeller = taxNo != null && taxNo.equals(seller);
        if (!bySeller && (taxNo == null || !taxNo.equals(buyer))) {
            return TaxPlatform.answer(ErrorType.FAIL.getCode(), "录入方纳税人识别号[" + taxNo + "]与购销方不一致", null);
        }
        JSONObject blue = TaxPlatform.find(request.getString("lzfpdm"), request.getString("lzfphm"));
        BigDecimal reddened = abs(request.getBigDecimal("hzcxje"));
        BigDecimal blueAmount = blue != null ? abs(blue.getBigDecimal("hjje"))
                : request.getBigDecimal("lzhjje") == null ? null : request.getBigDecimal("lzhjje").abs();
        BigDecimal used = BigDecimal.ZERO;
        for (JSONObject bill : BILLS.values()) {
            if (String.valueOf(request.getString("lzfphm")).equals(bill.getString("lzfphm")) && !VOID.contains(bill.getString("hzqrxxztDm"))) {
                used = used.add(abs(bill.getBigDecimal("hzcxje")));
            }
        }
        if (blueAmount != null && reddened.add(used).compareTo(blueAmount) > 0) {
            return TaxPlatform.answer(ErrorType.FAIL.getCode(), String.format("红冲金额%s超出蓝字发票可红冲金额%s",
                    reddened.toPlainString(), blueAmount.subtract(used).toPlainString()), null);
        }
        JSONObject bill = (JSONObject) request.clone();
        bill.remove("nsrsbh");
        bill.put("uuid", UUID.randomUUID().toString().replace("-", ""));
        bill.put("hzfpxxqrdbh", new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%012d", TaxPlatform.nextSeq()));
        bill.put("lrfsf", bySeller ? "0" : "1");
        boolean buyerHasTaxNo = buyer != null && !buyer.trim().isEmpty();
        bill.put("hzqrxxztDm", bySeller ? (buyerHasTaxNo && isSpecial(request, blue) ? WAIT_BUYER : NO_NEED_CONFIRM) : WAIT_SELLER);
        bill.put("lrrq", TaxPlatform.now());
        bill.put("ykjhzfpbz", "N");
        if (blue != null) {
            bill.putIfAbsent("lzkprq", blue.getString("kprq"));
            bill.putIfAbsent("lzhjje", blue.getBigDecimal("hjje"));
            bill.putIfAbsent("lzhjse", blue.getBigDecimal("hjse"));
        }
        bill.put("batchNo", "RB" + String.format("%018d", TaxPlatform.nextSeq()));
        if (bill.getJSONArray("hzqrxxmxList") == null) {
            bill.put("hzqrxxmxList", new JSONArray());
        }
        BILLS.put(bill.getString("uuid"), bill);
        return TaxPlatform.answer(ErrorType.SUCCESS.getCode(), "成功", head(bill));
    }

    /**
     * Confirms (qrlx "Y"), refuses ("N") or revokes ("C") the bill (uuid or hzfpxxqrdbh) under the tax
     * number nsrsbh. Status 02 is confirmed or refused by the buyer (04 / 05), status 03 by the seller
     * (04 / 06); the party that entered it revokes a bill not yet used (08, 09 after confirmation).
     * Answers data {uuid, hzfpxxqrdbh, hzqrxxztDm, qrrq}.
     */
    public static synchronized JSONObject confirm(JSONObject request) {
        JSONObject bill = find(request.getString("uuid"), request.getString("hzfpxxqrdbh"));
        if (bill == null) {
            return TaxPlatform.answer(ErrorType.FAIL.getCode(), "红字确认单[" + request.getString("hzfpxxqrdbh") + "]不存在", null);
        }
        String taxNo = request.getString("nsrsbh");
        String type = request.getString("qrlx");
        String status = bill.getString("hzqrxxztDm");
        String next = null;
        if ("C".equals(type)) {
            String enteredBy = "0".equals(bill.getString("lrfsf")) ? bill.getString("xsfnsrsbh") : bill.getString("gmfnsrsbh");
            if (String.valueOf(taxNo).equals(enteredBy) && !"Y".equals(bill.getString("ykjhzfpbz"))) {
                next = CONFIRMED.equals(status) ? REVOKED_AFTER_CONFIRM
                        : (NO_NEED_CONFIRM.equals(status) || WAIT_BUYER.equals(status) || WAIT_SELLER.equals(status)) ? REVOKED : null;
            }
        } else if (WAIT_BUYER.equals(status) && String.valueOf(taxNo).equals(bill.getString("gmfnsrsbh"))) {
            next = "Y".equals(type) ? CONFIRMED : "N".equals(type) ? BUYER_REFUSED : null;
        } else if (WAIT_SELLER.equals(status) && String.valueOf(taxNo).equals(bill.getString("xsfnsrsbh"))) {
            next = "Y".equals(type) ? CONFIRMED : "N".equals(type) ? SELLER_REFUSED : null;
        }
        if (next == null) {
            return TaxPlatform.answer(ErrorType.FAIL.getCode(), String.format("红字确认单[%s]当前状态[%s]不允许纳税人[%s]执行该操作",
                    bill.getString("hzfpxxqrdbh"), status, taxNo), null);
        }
        bill.put("hzqrxxztDm", next);
        bill.put("qrrq", TaxPlatform.now());
        JSONObject data = new JSONObject();
        data.put("uuid", bill.getString("uuid"));
        data.put("hzfpxxqrdbh", bill.getString("hzfpxxqrdbh"));
        data.put("hzqrxxztDm", next);
        data.put("qrrq", bill.getString("qrrq"));
        return TaxPlatform.answer(ErrorType.SUCCESS.getCode(), "成功", data);
    }

    /**
     * The heads of the bills the tax number nsrsbh takes part in (yhjslx "0" as seller, "1" as buyer,
     * else either), narrowed by the given number (hzfpxxqrdbh), status (hzqrxxztDm), blue invoice (lzfpdm,
     * lzfphm), the other party (xsfnsrsbh, gmfnsrsbh) and entry time from lrrqq to lrrqz (Date or
     * "yyyy-MM-dd[ HH:mm:ss]" text), oldest first, paged by pageNumber (from 1) and pageSize (all when
     * not positive). Answers data {list, total}; a head is the whole bill without its lines, with
     * hzqrdmxsl (the number of lines).
     */
    public static synchronized JSONObject query(JSONObject request) {
        String taxNo = request.getString("nsrsbh");
        String role = request.getString("yhjslx");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject bill : BILLS.values()) {
            boolean asSeller = taxNo == null || taxNo.equals(bill.getString("xsfnsrsbh"));
            boolean asBuyer = taxNo == null || taxNo.equals(bill.getString("gmfnsrsbh"));
            if (!("0".equals(role) ? asSeller : "1".equals(role) ? asBuyer : asSeller || asBuyer)) {
                continue;
            }
            if (matches(request, bill, "hzfpxxqrdbh") && matches(request, bill, "hzqrxxztDm") && matches(request, bill, "lzfpdm")
                    && matches(request, bill, "lzfphm") && matches(request, bill, "xsfnsrsbh") && matches(request, bill, "gmfnsrsbh")
                    && within(bill.getString("lrrq"), request.get("lrrqq"), request.get("lrrqz"))) {
                found.add(head(bill));
            }
        }
        int size = request.getIntValue("pageSize");
        int page = Math.max(request.getIntValue("pageNumber"), 1);
        JSONArray list = new JSONArray();
        int from = size > 0 ? (page - 1) * size : 0;
        int to = size > 0 ? Math.min(found.size(), from + size) : found.size();
        for (int i = from; i < to; i++) {
            list.add(found.get(i));
        }
        JSONObject data = new JSONObject();
        data.put("list", list);
        data.put("total", found.size());
        return TaxPlatform.answer(ErrorType.SUCCESS.getCode(), "成功", data);
    }

    /** The whole bill (uuid, else hzqrdbh / hzfpxxqrdbh) with its lines; an unknown bill gives an error. */
    public static synchronized JSONObject detail(JSONObject request) {
        String number = request.getString("hzqrdbh") != null ? request.getString("hzqrdbh") : request.getString("hzfpxxqrdbh");
        JSONObject bill = find(request.getString("uuid"), number);
        if (bill == null) {
            return TaxPlatform.answer(ErrorType.FAIL.getCode(), "红字确认单[" + number + "]不存在", null);
        }
        return TaxPlatform.answer(ErrorType.SUCCESS.getCode(), "成功", bill.clone());
    }

    /** Whether the blue invoice is a special invoice: kind "01", or a special type code (004, 028, 08xdp). */
    private static boolean isSpecial(JSONObject request, JSONObject blue) {
        if ("01".equals(request.getString("lzfppzDm"))) {
            return true;
        }
        for (String type : new String[] {request.getString("lzfplx"), blue == null ? null : blue.getString("fplx")}) {
            if ("004".equals(type) || "028".equals(type) || "08xdp".equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject head(JSONObject bill) {
        JSONObject head = (JSONObject) bill.clone();
        JSONArray lines = bill.getJSONArray("hzqrxxmxList");
        head.remove("hzqrxxmxList");
        head.put("hzqrdmxsl", lines == null ? 0 : lines.size());
        return head;
    }

    private static boolean matches(JSONObject request, JSONObject bill, String field) {
        String wanted = request.getString(field);
        return wanted == null || wanted.trim().isEmpty() || wanted.equals(bill.getString(field));
    }

    private static boolean within(String time, Object from, Object to) {
        String start = dateText(from);
        String end = dateText(to);
        return (start == null || time.compareTo(start) >= 0) && (end == null || time.compareTo(end) <= 0);
    }

    private static String dateText(Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat(TaxPlatform.DATE_TIME).format((Date) value);
        }
        if (value instanceof Number) {
            return new SimpleDateFormat(TaxPlatform.DATE_TIME).format(new Date(((Number) value).longValue()));
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        String text = value.toString().trim();
        return text.length() == 10 ? text + " 00:00:00" : text;
    }

    private static BigDecimal abs(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.abs();
    }
}
