/*
 * Delivers an issued invoice to its buyer through a message queue. sendSmsOrEmail takes the
 * channels from the strategy flags and from the buyer's email and phone, and builds one JSON
 * string per channel with buildMessage. It publishes the batch to PUSH_QUEUE and only then marks
 * the invoice pushed and saves it. Example: a strategy with pushemail on, pushsms off and both
 * contacts filled sends one email message and returns 1.
 */
package kd.imc.sim.common.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.util.MqPublishUtils;

/**
 * 开票后给购方推送发票：邮件发到购方邮箱（buyeremail），短信发到购方手机（buyerphone），
 * 推送消息交给消息队列 imc.sim.invoice_push 发送
 */
public class InvoiceMailTimingHelper {

    private static final Log LOGGER = LogFactory.getLog(InvoiceMailTimingHelper.class);

    public static final String PUSH_QUEUE = "imc.sim.invoice_push";

    private InvoiceMailTimingHelper() {
    }

    /**
     * 按推送策略给购方发邮件、短信。策略（批量推送设置）的 pushemail、pushsms 为是否发邮件、短信，没有匹配的策略时
     * 有邮箱就发邮件、有手机就发短信。每个渠道一条消息：{channel: email|sms, to, orderno, invoicecode, invoiceno,
     * buyername, salername, totalamount, fileurl}。发出消息后发票的推送状态置为已推送并保存；没有可发的渠道时不改。
     *
     * @return 发出的消息条数
     */
    public static int sendSmsOrEmail(DynamicObject invoice, DynamicObject pushStrategy) {
        // With no strategy both channels are allowed; with one, each flag alone decides its
        // channel.
        boolean mail = pushStrategy == null || pushStrategy.getBoolean("pushemail");
        boolean sms = pushStrategy == null || pushStrategy.getBoolean("pushsms");
        List<String> messages = new ArrayList<>(2);
        String email = invoice.getString("buyeremail");
        if (mail && StringUtils.isNotBlank(email)) {
            messages.add(buildMessage(invoice, "email", email));
        }
        String phone = invoice.getString("buyerphone");
        if (sms && StringUtils.isNotBlank(phone)) {
            messages.add(buildMessage(invoice, "sms", phone));
        }
        // With no usable channel nothing is published, the push status stays as it was and nothing
        // is saved.
        if (messages.isEmpty()) {
            return 0;
        }
        MqPublishUtils.publish("imc", PUSH_QUEUE, messages);
        // The status is set and saved only after publish returns, so if publishing throws, the
        // invoice is not marked as pushed.
        invoice.set("pushstatus", PushStatusEnum.ok.getCode());
        SaveServiceHelper.save(new DynamicObject[] {invoice});
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("发票推送，流水号[%s]，消息数[%d]", invoice.getString("orderno"), messages.size()));
        }
        return messages.size();
    }

    private static String buildMessage(DynamicObject invoice, String channel, String to) {
        // The ordered JSONObject keeps insertion order, so keys appear in the message text in the
        // order they are put.
        JSONObject message = new JSONObject(true);
        message.put("channel", channel);
        message.put("to", to);
        message.put("orderno", invoice.getString("orderno"));
        message.put("invoicecode", invoice.getString("invoicecode"));
        message.put("invoiceno", invoice.getString("invoiceno"));
        message.put("buyername", invoice.getString("buyername"));
        message.put("salername", invoice.getString("salername"));
        // totalamount is put as a BigDecimal, so it is written as a JSON number, not a string.
        message.put("totalamount", invoice.getBigDecimal("totalamount"));
        message.put("fileurl", invoice.getString("fileurl"));
        return message.toJSONString();
    }
}
