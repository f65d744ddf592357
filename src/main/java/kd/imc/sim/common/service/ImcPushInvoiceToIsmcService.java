/*
 * Sends issued invoices to a message queue as one JSON message each. Any invoice that is null, or
 * whose issuestatus is not the ok code, is skipped. The message holds the entity name, id, seller
 * tax number, invoice code and number, plus the whole invoice as a map, and is published under the
 * "imc" application. After that the invoice is optionally marked and saved as pushed. Publishing
 * happens before the status update, so a failing save still leaves the message sent.
 */
package kd.imc.sim.common.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.MqPublishUtils;

/**
 * 税控设备开具（或同步到）的发票推送到税务云（ISMC）：发票（含明细）作为消息发到队列 {@link #ISMC_QUEUE}，
 * 推送后发票的上传状态 uploadismcstatus 置为已推送（1）
 */
public class ImcPushInvoiceToIsmcService {

    private static final Log LOGGER = LogFactory.getLog(ImcPushInvoiceToIsmcService.class);

    public static final String ISMC_QUEUE = "imc.sim.ismc_invoice_push";

    /**
     * 上传状态：0 未推送，1 已推送
     */
    public static final String UPLOAD_NOT = "0";

    public static final String UPLOAD_DONE = "1";

    private ImcPushInvoiceToIsmcService() {
    }

    /**
     * 推送一张开票成功的发票；未开票成功的发票不推送。
     *
     * @param invoice      发票（sim_vatinvoice）
     * @param updateStatus 为 true 时推送后把 uploadismcstatus 置为 1 并更新到发票（发票须已保存）
     */
    public static void componentInvoicePushToISMCRequest(DynamicObject invoice, boolean updateStatus) {
        if (invoice == null || !IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
            return;
        }
        // The true argument makes fastjson keep insertion order, so keys appear in the order they
        // are put below.
        JSONObject message = new JSONObject(true);
        message.put("entity", invoice.getDataEntityType().getName());
        message.put("id", invoice.getPkValue());
        message.put("salertaxno", invoice.getString("salertaxno"));
        message.put("invoicecode", invoice.getString("invoicecode"));
        message.put("invoiceno", invoice.getString("invoiceno"));
        message.put("invoice", DynamicObjectUtil.dynamicObjectToMap(invoice, true));
        MqPublishUtils.publish("imc", ISMC_QUEUE, message.toJSONString());
        // The guard means the log text is only formatted when info logging is on.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("发票推送税务云，发票代码[%s]，发票号码[%s]", invoice.getString("invoicecode"),
                    invoice.getString("invoiceno")));
        }
        // An id of 0 means the invoice has no stored primary key yet, so the status is neither set
        // nor saved even when updateStatus is true.
        if (updateStatus && invoice.getLong("id") != 0L) {
            invoice.set("uploadismcstatus", UPLOAD_DONE);
            SaveServiceHelper.update(new DynamicObject[] {invoice});
        }
    }
}
