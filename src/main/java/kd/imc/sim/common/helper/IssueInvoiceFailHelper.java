/*
 * Keeps one failure record per invoice order number. createFailAutoIssueRecord loads the record
 * matching orderno or creates a new one. It then overwrites the invoice snapshot and the latest
 * error, adds one to the failure count and saves the record at once.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.GBKUtils;

/**
 * 开票失败记录（sim_issue_fail_record）：每个发票流水号一行，记下最近一次失败的错误码、原因和失败次数，
 * 供开票失败的查询和重开使用
 */
public class IssueInvoiceFailHelper {

    public static final String ENTITY = "sim_issue_fail_record";

    private IssueInvoiceFailHelper() {
    }

    /**
     * 记录发票开票失败。同一流水号已有记录时更新错误信息并累加失败次数，否则新增；错误信息按GBK截取255字节。
     */
    public static DynamicObject createFailAutoIssueRecord(DynamicObject invoice, String errorMsg, String errorCode) {
        String orderNo = invoice.getString("orderno");
        // loadSingle returns only the listed properties, so any field set below must appear in
        // this list, failcount included.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(ENTITY,
                "orderno,invoiceid,billno,salertaxno,salername,buyername,invoicetype,totalamount,org,errorcode,errormsg,failcount,createtime,modifytime",
                new QFilter("orderno", "=", orderNo).toArray());
        Date now = new Date();
        // A new record starts failcount at 0 so the increment below makes the first failure 1; a
        // third failure for the same order leaves 3.
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            record.set("orderno", orderNo);
            record.set("createtime", now);
            record.set("failcount", 0);
        }
        record.set("invoiceid", invoice.getPkValue());
        record.set("billno", invoice.getString("billno"));
        record.set("salertaxno", invoice.getString("salertaxno"));
        record.set("salername", invoice.getString("salername"));
        record.set("buyername", invoice.getString("buyername"));
        record.set("invoicetype", invoice.getString("invoicetype"));
        record.set("totalamount", invoice.getBigDecimal("totalamount"));
        // The record's org comes from the invoice's orgid field.
        record.set("org", invoice.get("orgid"));
        record.set("errorcode", errorCode);
        // The message is cut to 255 bytes counted in GBK, where a Chinese character takes two
        // bytes, so about 127 of them fit.
        record.set("errormsg", GBKUtils.cutGBKString(errorMsg, 255));
        record.set("failcount", record.getInt("failcount") + 1);
        // createtime keeps the first failure's time, while modifytime moves to the latest failure.
        record.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }
}
