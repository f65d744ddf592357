/*
 * Builds JSON email notifications for red confirmation bills and publishes them in one batch to
 * MAIL_QUEUE. Both sendEmailImm overloads go through buildMessage, which returns null for a bill
 * that must be skipped, and then through publish, which sends nothing for an empty list. The count
 * returned is the number of messages handed to the queue, not the number of mails delivered.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 红字确认单邮件通知：红字确认单录入税局成功后，给购方的红票邮箱（buyerredemail）发送邮件，
 * 邮件消息交给消息队列 imc.sim.redconfirm_mail 发送
 */
public class RedConfirmBillMailHelper {

    private static final Log LOGGER = LogFactory.getLog(RedConfirmBillMailHelper.class);

    public static final String MAIL_QUEUE = "imc.sim.redconfirm_mail";

    private RedConfirmBillMailHelper() {
    }

    /**
     * 按红字确认单id立即发送邮件
     *
     * @param redConfirmIds 红字确认单id
     * @return 发出的邮件数
     */
    public static int sendEmailImm(List<Object> redConfirmIds) {
        // A null or empty id list returns 0 without loading anything.
        if (CollectionUtils.isEmpty(redConfirmIds)) {
            return 0;
        }
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load(redConfirmIds.toArray(),
                EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"));
        List<String> messages = new ArrayList<>(redConfirms.length);
        for (DynamicObject redConfirm : redConfirms) {
            String message = buildMessage(redConfirm);
            // Skipped bills are not counted: for three ids where one bill has no buyer email, two
            // messages are published and 2 is returned.
            if (message != null) {
                messages.add(message);
            }
        }
        return publish(messages);
    }

    /**
     * 立即发送一张红字确认单的邮件。未录入成功（没有确认单编号）或没有购方红票邮箱时不发送。
     *
     * @param redConfirm 红字确认单
     * @return 发出的邮件数
     */
    public static int sendEmailImm(DynamicObject redConfirm) {
        if (redConfirm == null) {
            return 0;
        }
        String message = buildMessage(redConfirm);
        if (message == null) {
            return 0;
        }
        List<String> messages = new ArrayList<>(1);
        messages.add(message);
        return publish(messages);
    }

    private static int publish(List<String> messages) {
        // Nothing is published for an empty batch, so callers with only skipped bills cause no
        // queue call.
        if (messages.isEmpty()) {
            return 0;
        }
        // All messages go out in one publish call.
        MqPublishUtils.publish("imc", MAIL_QUEUE, messages);
        LOGGER.info(String.format("红字确认单邮件通知，邮件数[%d]", messages.size()));
        return messages.size();
    }

    private static String buildMessage(DynamicObject redConfirm) {
        String number = redConfirm.getString("number");
        String email = redConfirm.getString("buyerredemail");
        // A message is built only when uploadstatus is "1" and both the confirmation number and
        // the buyer's red invoice email are non-blank; otherwise null tells the callers to skip
        // the bill.
        if (!"1".equals(redConfirm.getString("uploadstatus")) || StringUtils.isBlank(number) || StringUtils.isBlank(email)) {
            return null;
        }
        String confirmStatus = redConfirm.getString("confirmstatus");
        String subject = String.format(ResManager.loadKDString("红字确认单%s通知", "RedConfirmBillMailHelper_0", "imc-sim-formplugin"), number);
        // The original invoice is shown as code-number when a code exists, for example code "C"
        // and number "N" give "C-N", and as the number alone otherwise; amounts use toPlainString
        // so no exponent notation reaches the mail text.
        String content = String.format(ResManager.loadKDString("%1$s对原发票%2$s开具的红字确认单%3$s已录入，红冲金额%4$s，税额%5$s，当前状态：%6$s。",
                        "RedConfirmBillMailHelper_1", "imc-sim-formplugin"),
                redConfirm.getString("salername"),
                StringUtils.isBlank(redConfirm.getString("originalinvoicecode")) ? redConfirm.getString("originalinvoiceno")
                        : redConfirm.getString("originalinvoicecode") + "-" + redConfirm.getString("originalinvoiceno"),
                number,
                redConfirm.getBigDecimal("invoiceamount").toPlainString(),
                redConfirm.getBigDecimal("totaltax").toPlainString(),
                RedConfirmStatusEnum.getBillCodeByDesc(confirmStatus));
        // The 72-hour reminder is appended only when the status equals the buyer-confirm code.
        if (RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode().equals(confirmStatus)) {
            content = content + ResManager.loadKDString("请在72小时内登录电子税务局确认。", "RedConfirmBillMailHelper_2", "imc-sim-formplugin");
        }
        // The ordered JSONObject keeps the keys in the order they are put, so the published text
        // always lists channel, to, subject and content first.
        JSONObject message = new JSONObject(true);
        message.put("channel", "email");
        message.put("to", email);
        message.put("subject", subject);
        message.put("content", content);
        message.put("redconfirmid", redConfirm.getPkValue());
        message.put("number", number);
        message.put("buyername", redConfirm.getString("buyername"));
        message.put("salername", redConfirm.getString("salername"));
        return message.toJSONString();
    }
}
