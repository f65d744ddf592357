/*
 * Queues invoices for asynchronous issuing by publishing their order numbers to a queue, and sends
 * red confirmation requests as JSON to their own queue. Both invoice paths filter through submit,
 * which drops null invoices, invoices that are already issued and invoices without an order
 * number. Only the plain invoice path also marks the remaining invoices as submitted and saves
 * them in one batch. That save runs before publishing, so a queued order number points to an
 * invoice already stored as submitted.
 */
package kd.imc.sim.common.helper.issueinvoice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.sim.common.dto.RedConfirmBillHandleRequest;

/**
 * 提交开票消息：发票置为“已提交”后，把发票流水号发到开票队列，由开票服务异步开具
 */
public class IssueInvoiceMqHelper {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceMqHelper.class);

    /**
     * 开票队列（消息为发票流水号）
     */
    public static final String ISSUE_QUEUE = "imc.sim.sim_queue";

    /**
     * 机动车发票开票队列（消息为发票流水号）
     */
    public static final String VEHICLE_ISSUE_QUEUE = "imc.sim.vehicle_queue";

    /**
     * 红字确认单处理队列（消息为 RedConfirmBillHandleRequest 的 JSON）
     */
    public static final String RED_CONFIRM_QUEUE = "imc.sim.redconfirm_queue";

    /**
     * 提交开票所需的发票字段
     */
    public static final String submitMqField = String.join(",", "id", "billno", "orderno", "orgid", "invoicetype",
            "issuestatus", "invoicestatus", "issuebillstatus", "jqbh", "terminalno", "issuesource", "account",
            "salertaxno", "buyertype");

    private IssueInvoiceMqHelper() {
    }

    /**
     * 提交发票开具：已开具成功的发票不再提交；其余发票带上设备、账号等提交信息置为“已提交”并保存，
     * 再按流水号逐张发送开票消息
     *
     * @param invoices 发票
     */
    public static void submitInvoice2MQ(DynamicObject[] invoices) {
        // The entity name is used only to reload a stored copy in toSubmitted, and true makes
        // submit mark and save the invoices.
        List<String> orderNos = submit(invoices, "sim_vatinvoice", true);
        // When nothing is publishable, for example when every invoice is already issued or lacks
        // an order number, no message is sent.
        if (orderNos.isEmpty()) {
            return;
        }
        LOGGER.info(String.format("提交开票消息：%s", orderNos));
        // All collected order numbers are passed to the issuing queue in a single publish call.
        MqPublishUtils.publish("imc", ISSUE_QUEUE, orderNos);
    }

    /**
     * 提交机动车发票开具（调用方已置为“已提交”并保存），按流水号发送开票消息
     *
     * @param vehicleInvoices 机动车发票
     */
    public static void submitVehicleInvoice2MQ(DynamicObject[] vehicleInvoices) {
        // With saveStatus false, submit only collects order numbers and never writes the invoices,
        // so their status stays as the caller left it.
        List<String> orderNos = submit(vehicleInvoices, null, false);
        if (orderNos.isEmpty()) {
            return;
        }
        LOGGER.info(String.format("提交机动车发票开票消息：%s", orderNos));
        MqPublishUtils.publish("imc", VEHICLE_ISSUE_QUEUE, orderNos);
    }

    /**
     * 提交红字确认单处理（如按红字确认单开具红字发票），请求以 JSON 发到红字确认单处理队列
     *
     * @param request 处理请求
     */
    public static void submitRedConfirm2MQ(RedConfirmBillHandleRequest request) {
        // A request without ids is dropped silently, and nothing reaches the red confirmation
        // queue.
        if (request == null || request.getIds() == null || request.getIds().length == 0) {
            return;
        }
        // The whole request is serialized so the consumer can rebuild every field from the
        // message.
        String message = JSON.toJSONString(request);
        LOGGER.info(String.format("提交红字确认单处理消息：%s", message));
        MqPublishUtils.publish("imc", RED_CONFIRM_QUEUE, message);
    }

    /**
     * Keeps the input order. It skips null invoices, invoices whose issuestatus equals the ok code
     * and invoices with a blank orderno, and logs the last case. When saveStatus is true, each
     * kept invoice is turned into a submitted copy, and all copies are saved in one batch after
     * the loop.
     */
    private static List<String> submit(DynamicObject[] invoices, String entityName, boolean saveStatus) {
        // A null array yields an empty list, which both callers treat as nothing to publish.
        List<String> orderNos = new ArrayList<>(invoices == null ? 0 : invoices.length);
        if (invoices == null) {
            return orderNos;
        }
        List<DynamicObject> updates = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            if (invoice == null || IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
                continue;
            }
            String orderNo = invoice.getString("orderno");
            if (StringUtils.isBlank(orderNo)) {
                LOGGER.info(String.format("发票%s无流水号，不能提交开票", invoice.getPkValue()));
                continue;
            }
            if (saveStatus) {
                updates.add(toSubmitted(invoice, entityName));
            }
            orderNos.add(orderNo);
        }
        if (!updates.isEmpty()) {
            // If this batch update throws, nothing is published, because callers publish only
            // after submit returns.
            ImcSaveServiceHelper.update(updates);
        }
        return orderNos;
    }

    /**
     * 已保存的发票在库中数据上更新提交信息，未保存的发票直接保存
     */
    private static DynamicObject toSubmitted(DynamicObject invoice, String entityName) {
        // The status is set on the incoming object first, so the object returned when no stored
        // copy exists already carries the submitted status.
        invoice.set("issuestatus", IssueStatusEnum.submit.getCode());
        // A null primary key means the invoice was never saved, so the invoice is saved as given.
        // Otherwise the stored copy is taken from the cache by its key.
        DynamicObject stored = invoice.getPkValue() == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(invoice.getPkValue(), entityName);
        if (stored == null) {
            return invoice;
        }
        // Every listed field the incoming invoice has, including the issuestatus just set, is
        // copied onto the stored copy. The id is skipped so the stored key stays intact.
        for (String field : submitMqField.split(",")) {
            if (!"id".equals(field) && invoice.containsProperty(field)) {
                stored.set(field, invoice.get(field));
            }
        }
        return stored;
    }
}
