// Replacement for the sibling base-data module's CallbackMcloudUtil: issued invoices of the scan channel handed back to the mobile cloud.
package kd.imc.bdm.common.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Invoices a buyer asked for by scanning a code carry the system source SCAN_SYSTEM_SOURCE; once issued they
 * go back to the buyer through the mobile cloud's queue MCLOUD_QUEUE as JSON {orderno, invoicecode,
 * invoiceno, issuetime, totalamount, buyername, buyeremail, fileurl, pdffileurl}.
 */
public class CallbackMcloudUtil {
    public static final String SCAN_SYSTEM_SOURCE = "SCAN";
    public static final String MCLOUD_QUEUE = "imc.bdm.mcloud_invoice";

    private CallbackMcloudUtil() {
    }

    /** Whether the invoice was asked for through the scan channel (systemsource SCAN_SYSTEM_SOURCE). */
    public static boolean isScanInvoice(DynamicObject invoice) {
        return invoice != null && SCAN_SYSTEM_SOURCE.equalsIgnoreCase(invoice.getString("systemsource").trim());
    }

    /** Hands an issued (issuestatus "0") scan invoice to the mobile cloud; others are left. */
    public static void dealInvoice2Mcloud(DynamicObject invoice) {
        if (!isScanInvoice(invoice) || !"0".equals(invoice.getString("issuestatus"))) {
            return;
        }
        JSONObject message = new JSONObject(true);
        for (String field : new String[] {"orderno", "invoicecode", "invoiceno", "issuetime", "totalamount", "buyername",
            "buyeremail", "fileurl", "pdffileurl"}) {
            message.put(field, invoice.get(field));
        }
        MqPublishUtils.publish("imc", MCLOUD_QUEUE, message.toJSONString());
    }
}
