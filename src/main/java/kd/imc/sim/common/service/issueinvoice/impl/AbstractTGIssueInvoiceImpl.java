/*
 * Copies a device's successful issue result from a JSON object onto an in-memory invoice entity.
 * Each listed result field is copied only when it is non-blank, so an empty value never overwrites
 * what the invoice already holds. The issue time string is then parsed strictly into a date.
 * Nothing is saved here; persisting the invoice is left to the caller.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 税控设备（TG）开票：设备返回的开票结果回写发票
 */
public abstract class AbstractTGIssueInvoiceImpl {

    /**
     * 设备开票结果中的字段与发票字段一一对应，值为空时不覆盖
     */
    private static final String[] RESULT_FIELDS = {"invoicecode", "invoiceno", "checkcode", "skm", "fileurl",
        "snapshoturl", "ofdstatus", "jqbh"};

    /**
     * 设备开票成功的结果（invoicecode、invoiceno、issuetime "yyyy-MM-dd HH:mm:ss"、checkcode、skm、fileurl、
     * snapshoturl、ofdstatus、jqbh）写到发票上；开票日期格式不对时抛出 KDBizException。只改内存中的发票，不保存。
     */
    public static void warpIssueSuccess(DynamicObject invoice, JSONObject result) {
        for (String field : RESULT_FIELDS) {
            String value = result.getString(field);
            if (StringUtils.isNotBlank(value)) {
                invoice.set(field, value);
            }
        }
        String issueTime = result.getString("issuetime");
        if (StringUtils.isNotBlank(issueTime)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Non-lenient parsing rejects out-of-range parts, such as a month of 13 or day 30 in
            // February, instead of rolling them into the next month, so such text ends in the
            // KDBizException below.
            format.setLenient(false);
            try {
                // The text is trimmed first, because a leading space would otherwise make the
                // parse fail.
                invoice.set("issuetime", format.parse(issueTime.trim()));
            } catch (ParseException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("开票日期%s格式有误，应为yyyy-MM-dd HH:mm:ss。",
                        "AbstractTGIssueInvoiceImpl_0", "imc-sim-service"), issueTime));
            }
        }
    }
}
