// Replacement for the base-data module's callback utilities: where a bill came from, and the issue-result callbacks to the source system.
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Callbacks tell the source system of an invoice (its "systemsource") the issue result; they go to the
 * platform's queue "imc.bdm.callback" as JSON {businesstype, logtype, systemsource, orderno, billno,
 * invoicecode, invoiceno, issuestatus, totalamount, errmsg}. Invoices without a source system get none.
 */
public class CallbackHelperUtil {
    /** The system source of bills pushed from the receivables module's issue bills. */
    public static final String AR_ISSUE_BILL = "AR_ISSUE";
    public static final String CALLBACK_QUEUE = "imc.bdm.callback";
    /** The log type of a callback that reports an issue failure. */
    public static final String LOG_TYPE_ERROR = "2";

    /** Whether the system source is the receivables issue bill. */
    public static boolean isFromArIssueBill(String systemSource) {
        return AR_ISSUE_BILL.equals(systemSource);
    }

    /**
     * Whether the bill was pushed from the finance modules (system source of the receivables "AR_..." or
     * payables "AP_..." module).
     */
    public static boolean isSystemSourceFi(String systemSource) {
        if (systemSource == null) {
            return false;
        }
        String source = systemSource.trim().toUpperCase();
        return source.startsWith("AR_") || source.startsWith("AP_");
    }

    /** Tells the invoice's source system that issuing failed, with the reason. */
    public static void sendErrorCallbackMessage(String errorMsg, DynamicObject invoice, String businessType) {
        if (invoice == null) {
            return;
        }
        send(invoice, invoice.getString("systemsource"), businessType, LOG_TYPE_ERROR, errorMsg);
    }

    /** The log type of a callback that reports an issued invoice. */
    public static final String LOG_TYPE_SUCCESS = "1";

    /**
     * Tells the source system the invoice's issue result: log type LOG_TYPE_SUCCESS for an issued invoice
     * (issuestatus "0"), LOG_TYPE_ERROR with its "result" as the message otherwise.
     */
    public static void sendCallbackMessage(DynamicObject invoice, String systemSource, String businessType) {
        if (invoice == null) {
            return;
        }
        boolean issued = kd.imc.bdm.common.enums.IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"));
        send(invoice, systemSource, businessType, issued ? LOG_TYPE_SUCCESS : LOG_TYPE_ERROR,
                issued ? "" : invoice.getString("result"));
    }

    /** Tells the source system the issue result of a vehicle or used-car invoice (its "result" as the message). */
    public static void sendVehicleCallbackMessage(DynamicObject invoice, String systemSource, String businessType, String logType) {
        if (invoice == null) {
            return;
        }
        send(invoice, systemSource, businessType, logType, invoice.getString("result"));
    }

    private static void send(DynamicObject invoice, String systemSource, String businessType, String logType, String errorMsg) {
        if (systemSource == null || systemSource.trim().isEmpty()) {
            return;
        }
        JSONObject message = new JSONObject(true);
        message.put("businesstype", businessType);
        message.put("logtype", logType);
        message.put("systemsource", systemSource);
        message.put("orderno", invoice.getString("orderno"));
        message.put("billno", invoice.getString("billno"));
        message.put("invoicecode", invoice.getString("invoicecode"));
        message.put("invoiceno", invoice.getString("invoiceno"));
        message.put("issuestatus", invoice.getString("issuestatus"));
        BigDecimal total = invoice.getBigDecimal("totalamount");
        message.put("totalamount", total);
        message.put("errmsg", errorMsg == null ? "" : errorMsg);
        MqPublishUtils.publish("imc", CALLBACK_QUEUE, message.toJSONString());
    }
}
