// Replacement for the separately shipped tax devices and device servers (component service, BW and LY servers, host mode): stock and next numbers per device, the invoices issued on them.
package kd.imc.device;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.enums.IssueStatusEnum;

/**
 * Each device (by equipment number) holds, per invoice type code ("004", "007", "026", ...), a queue of
 * number rolls: an invoice code, the next number and how many numbers are left. Issuing an order takes the
 * next number of the type's first roll that still has numbers; the result is kept by order number and
 * answers later result queries. Stock answers carry remainder (numbers left over all rolls of the type),
 * invoice_code and invoice_num (the next code and number, blank when none is left). The device also keeps
 * the content of each invoice issued on it (see {@link #content}): the order's invoice as it was handed in
 * for issuing, or the invoice a script puts on the device ({@link #hold}).
 */
public final class TaxDevices {
    private static final Map<String, Device> DEVICES = new LinkedHashMap<>();
    private static final Map<String, JSONObject> RESULTS = new LinkedHashMap<>();
    private static final Map<String, JSONObject> CONTENTS = new HashMap<>();

    /** The invoice fields a device keeps of an issued invoice (sim_vatinvoice names), its items' fields and the decimal ones. */
    private static final List<String> HEAD = Arrays.asList("salername", "salertaxno", "saleraddr", "salerbank", "buyername",
            "buyertaxno", "buyeraddr", "buyerbank", "invoiceamount", "totaltax", "totalamount", "remark", "drawer", "payee",
            "reviewer", "specialtype", "issuetype", "taxedtype", "originalinvoicecode", "originalinvoiceno");
    private static final List<String> ITEM = Arrays.asList("rowtype", "goodsname", "goodscode", "specification", "unit", "num",
            "unitprice", "amount", "taxrate", "tax", "taxamount", "taxpremark", "zzstsgl", "zerotaxmark");
    private static final List<String> DECIMALS = Arrays.asList("invoiceamount", "totaltax", "totalamount", "num", "unitprice",
            "amount", "tax", "taxamount");

    static {
        kd.bos.stub.Launcher.onRun(TaxDevices::clear);
    }

    private TaxDevices() {
    }

    private static final class Roll {
        private final String code;
        private long next;
        private long left;
        private final int width;

        Roll(String code, String startNo, long count) {
            this.code = code == null ? "" : code;
            this.next = Long.parseLong(startNo);
            this.left = count;
            this.width = startNo.length();
        }

        String nextNo() {
            return String.format("%0" + width + "d", next);
        }
    }

    private static final class Device {
        private final String taxNo;
        private final Map<String, Deque<Roll>> rolls = new HashMap<>();

        Device(String taxNo) {
            this.taxNo = taxNo;
        }

        Roll current(String invoiceType) {
            Deque<Roll> queue = rolls.get(invoiceType);
            if (queue == null) {
                return null;
            }
            while (!queue.isEmpty() && queue.peekFirst().left <= 0) {
                queue.pollFirst();
            }
            return queue.peekFirst();
        }

        long remainder(String invoiceType) {
            Deque<Roll> queue = rolls.get(invoiceType);
            long sum = 0;
            if (queue != null) {
                for (Roll roll : queue) {
                    sum += Math.max(roll.left, 0);
                }
            }
            return sum;
        }
    }

    /**
     * Puts a roll of count numbers from startNo (its width is kept, e.g. "00000101") with the invoice code
     * into the device's stock of the invoice type; the device is created for the tax number on first use.
     */
    public static synchronized void addRoll(String equipmentNo, String taxNo, String invoiceType, String invoiceCode,
            String startNo, long count) {
        Device device = DEVICES.computeIfAbsent(equipmentNo, k -> new Device(taxNo));
        device.rolls.computeIfAbsent(invoiceType, k -> new ArrayDeque<>()).addLast(new Roll(invoiceCode, startNo, count));
    }

    /** Whether the device is known. */
    public static synchronized boolean exists(String equipmentNo) {
        return DEVICES.containsKey(equipmentNo);
    }

    /** The tax number the device belongs to, or null for an unknown device. */
    public static synchronized String taxNo(String equipmentNo) {
        Device device = DEVICES.get(equipmentNo);
        return device == null ? null : device.taxNo;
    }

    /**
     * The stock of one invoice type: {remainder, invoice_code, invoice_num}, or null for an unknown device.
     */
    public static synchronized JSONObject stock(String equipmentNo, String invoiceType) {
        Device device = DEVICES.get(equipmentNo);
        if (device == null) {
            return null;
        }
        JSONObject stock = new JSONObject();
        Roll roll = device.current(invoiceType);
        stock.put("remainder", String.valueOf(device.remainder(invoiceType)));
        stock.put("invoice_code", roll == null ? "" : roll.code);
        stock.put("invoice_num", roll == null ? "" : roll.nextNo());
        return stock;
    }

    /**
     * Issues the order on the device with the next number of the invoice type and keeps the result: orderno,
     * jqbh, invoicetype, invoicecode, invoiceno, issuetime ("yyyy-MM-dd HH:mm:ss"), checkcode (20 digits),
     * skm (cipher text), fileurl, snapshoturl, ofdstatus, issuestatus (IssueStatusEnum.ok) and errormsg "".
     * An unknown device or a type without numbers left gives an IssueStatusEnum.failed result with the reason in
     * errormsg. Issuing an order again returns its kept result (an order only accepted so far is issued now).
     */
    public static synchronized JSONObject issue(String equipmentNo, String orderNo, String invoiceType) {
        JSONObject kept = RESULTS.get(orderNo);
        if (kept != null && !IssueStatusEnum.underway.getCode().equals(kept.getString("issuestatus"))) {
            return (JSONObject) kept.clone();
        }
        JSONObject result = new JSONObject();
        result.put("orderno", orderNo);
        result.put("jqbh", equipmentNo);
        result.put("invoicetype", invoiceType);
        Device device = DEVICES.get(equipmentNo);
        Roll roll = device == null ? null : device.current(invoiceType);
        if (roll == null) {
            result.put("issuestatus", IssueStatusEnum.failed.getCode());
            result.put("errormsg", device == null ? "开票失败：设备" + equipmentNo + "不存在" : "开票失败：发票库存不足");
            result.put("invoicecode", "");
            result.put("invoiceno", "");
        } else {
            String invoiceNo = roll.nextNo();
            roll.next++;
            roll.left--;
            issued(result, device.taxNo, roll.code, invoiceNo, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            JSONObject order = order(orderNo);
            if (order != null) {
                CONTENTS.put(orderNo, content(order));
            }
        }
        RESULTS.put(orderNo, result);
        return (JSONObject) result.clone();
    }

    /** Fills the result of an invoice issued on the device with this code, number and time. */
    private static void issued(JSONObject result, String taxNo, String code, String invoiceNo, String issueTime) {
        String invoiceType = result.getString("invoicetype");
        result.put("issuestatus", IssueStatusEnum.ok.getCode());
        result.put("errormsg", "");
        result.put("invoicecode", code);
        result.put("invoiceno", invoiceNo);
        result.put("issuetime", issueTime);
        result.put("checkcode", checkCode(code, invoiceNo));
        result.put("skm", cipher(taxNo, code, invoiceNo));
        boolean electronic = "026".equals(invoiceType) || "028".equals(invoiceType);
        result.put("ofdstatus", electronic ? "1" : "0");
        result.put("fileurl", electronic ? "device://" + result.getString("jqbh") + "/" + code + "_" + invoiceNo + ".ofd" : "");
        result.put("snapshoturl", "");
    }

    /**
     * Puts an invoice issued on the device outside this system onto it (the device is created for the
     * invoice's salertaxno on first use): orderno (else code and number), invoicetype, invoicecode,
     * invoiceno, issuetime and the content fields (sim_vatinvoice names, items under "items"). It answers
     * queries as an invoice the device issued; the device's number rolls are not touched.
     */
    public static synchronized JSONObject hold(String equipmentNo, JSONObject invoice) {
        Device device = DEVICES.computeIfAbsent(equipmentNo, k -> new Device(invoice.getString("salertaxno")));
        String orderNo = invoice.getString("orderno");
        if (orderNo == null || orderNo.isEmpty()) {
            orderNo = invoice.getString("invoicecode") + invoice.getString("invoiceno");
        }
        JSONObject result = new JSONObject();
        result.put("orderno", orderNo);
        result.put("jqbh", equipmentNo);
        result.put("invoicetype", invoice.getString("invoicetype"));
        issued(result, device.taxNo, invoice.getString("invoicecode"), invoice.getString("invoiceno"), invoice.getString("issuetime"));
        RESULTS.put(orderNo, result);
        CONTENTS.put(orderNo, content(invoice));
        return (JSONObject) result.clone();
    }

    /**
     * What the device keeps of the invoice issued for the order: the HEAD fields (text "" and decimals 0
     * when not given) and "items" with the ITEM fields; null when the order was not issued on a device.
     */
    public static synchronized JSONObject content(String orderNo) {
        JSONObject content = CONTENTS.get(orderNo);
        return content == null ? null : (JSONObject) JSON.parse(content.toJSONString());
    }

    /** The invoice of the order as handed in for issuing (the stored sim_vatinvoice with this orderno), or null. */
    private static JSONObject order(String orderNo) {
        for (DynamicObject row : kd.bos.stub.Store.rows("sim_vatinvoice")) {
            if (orderNo.equals(row.getString("orderno"))) {
                return (JSONObject) JSON.toJSON(kd.bos.stub.Launcher.plain(row));
            }
        }
        return null;
    }

    private static JSONObject content(JSONObject invoice) {
        JSONObject content = fields(invoice, HEAD);
        JSONArray items = new JSONArray();
        JSONArray given = invoice.getJSONArray("items");
        for (int i = 0; given != null && i < given.size(); i++) {
            items.add(fields(given.getJSONObject(i), ITEM));
        }
        content.put("items", items);
        return content;
    }

    private static JSONObject fields(JSONObject source, List<String> names) {
        JSONObject fields = new JSONObject(true);
        for (String name : names) {
            if (DECIMALS.contains(name)) {
                BigDecimal value = source.getBigDecimal(name);
                fields.put(name, value == null ? BigDecimal.ZERO : value);
            } else {
                String value = source.getString(name);
                fields.put(name, value == null ? "" : value);
            }
        }
        return fields;
    }

    /**
     * Copies the content's fields into a device answer under the device's own names: pairs
     * "theirs=ours" separated by commas.
     */
    public static void copy(JSONObject content, JSONObject answer, String names) {
        for (String pair : names.split(",")) {
            String[] theirsOurs = pair.split("=");
            answer.put(theirsOurs[0], content.get(theirsOurs[1]));
        }
    }

    /**
     * Takes the order for the device without issuing it yet: its result is IssueStatusEnum.underway (orderno,
     * jqbh, invoicetype, issuestatus, errormsg "") until {@link #issue} issues it.
     */
    public static synchronized JSONObject accept(String equipmentNo, String orderNo, String invoiceType) {
        JSONObject kept = RESULTS.get(orderNo);
        if (kept != null) {
            return (JSONObject) kept.clone();
        }
        JSONObject result = new JSONObject();
        result.put("orderno", orderNo);
        result.put("jqbh", equipmentNo);
        result.put("invoicetype", invoiceType);
        result.put("issuestatus", IssueStatusEnum.underway.getCode());
        result.put("errormsg", "");
        RESULTS.put(orderNo, result);
        return (JSONObject) result.clone();
    }

    /** The kept result of the order, or null when the order was never issued on a device. */
    public static synchronized JSONObject result(String orderNo) {
        JSONObject result = RESULTS.get(orderNo);
        return result == null ? null : (JSONObject) result.clone();
    }

    /** The kept results of the orders, in the given order; orders without a result are left out. */
    public static synchronized JSONArray results(Collection<String> orderNos) {
        JSONArray array = new JSONArray();
        for (String orderNo : orderNos) {
            JSONObject result = RESULTS.get(orderNo);
            if (result != null) {
                array.add(result.clone());
            }
        }
        return array;
    }

    /** The kept issued result with this invoice code and number, or null. */
    public static synchronized JSONObject findInvoice(String invoiceCode, String invoiceNo) {
        for (JSONObject result : RESULTS.values()) {
            if (IssueStatusEnum.ok.getCode().equals(result.getString("issuestatus")) && String.valueOf(invoiceNo).equals(result.getString("invoiceno"))
                    && (invoiceCode == null || invoiceCode.isEmpty() || invoiceCode.equals(result.getString("invoicecode")))) {
                return (JSONObject) result.clone();
            }
        }
        return null;
    }

    public static synchronized void clear() {
        DEVICES.clear();
        RESULTS.clear();
        CONTENTS.clear();
    }

    private static String checkCode(String code, String number) {
        CRC32 first = new CRC32();
        first.update((code + "#" + number).getBytes());
        CRC32 second = new CRC32();
        second.update((number + "#" + code).getBytes());
        String digits = String.format("%010d%010d", first.getValue() % 10000000000L, second.getValue() % 10000000000L);
        return digits.substring(0, 20);
    }

    private static String cipher(String taxNo, String code, String number) {
        CRC32 crc = new CRC32();
        crc.update((taxNo + code + number).getBytes());
        String hex = Long.toHexString(crc.getValue());
        StringBuilder out = new StringBuilder();
        String symbols = "<>+-*/";
        for (int i = 0; i < 84; i++) {
            char c = hex.charAt(i % hex.length());
            out.append(i % 3 == 0 ? symbols.charAt((c + i) % symbols.length()) : Character.forDigit((c + i) % 10, 10));
        }
        return out.toString();
    }
}
