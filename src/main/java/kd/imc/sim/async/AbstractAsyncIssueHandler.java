/*
 * Picks a handler for polling asynchronous invoice issuance by channel, and supplies the shared
 * steps those handlers use: reloading a pending record, deciding whether polling should go on,
 * counting queries and recording failure. Pending records sit in sim_async_issue_invoice and are
 * matched to invoices by orderno. Vehicle and used-car invoices live in sim_vatinvoice_vehicles
 * and all others in sim_vatinvoice, so every lookup branches on invoice type first. On the failure
 * path, handleLqptInvoiceFailed turns an invoice into a JSON payload and updates its red confirm
 * bill, then handleTGInvoiceFailed marks the invoice failed through updateInvoiceStatus and
 * deletes the pending rows.
 */
package kd.imc.sim.async;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.CallBackLogTypeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.IssueInvoiceFailHelper;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 抽象异步开票相关的
 */
public abstract class AbstractAsyncIssueHandler implements IAsyncIssueHandler {

    /**
     * Shared logger for subclasses; LqCombineRedConfirmQueryImpl declares its own logger that
     * hides this one.
     */
    protected static final Log LOGGER = LogFactory.getLog(AbstractAsyncIssueHandler.class);

    /**
     * The literal is on the left of each equals call, so a null channel does not throw and falls
     * through to the default TgAsyncIssueHandlerImpl, as does any unrecognised value.
     */
    public static IAsyncIssueHandler getAsyncIssueHandler(String issueChannel) {
        // "rpa" and "lq_combine" both map to the same RPA handler.
        if ("rpa".equals(issueChannel) || "lq_combine".equals(issueChannel)) {
            return new RpaAsyncIssueHandlerImpl();
        } else if ("lqpt".equals(issueChannel)) {
            return new LqAsyncIssueHandlerImpl();
        } else if ("leqi_redconfirm_query".equals(issueChannel)) {
            return new LqCombineRedConfirmQueryImpl();
        } else {
            return new TgAsyncIssueHandlerImpl();
        }
    }

    /**
     * 检查发票是否还需要异步开票查询
     */
    public DynamicObject checkInvoiceIssue(DynamicObject asyncInvoice) {
        // 1. 读取最新异步开票数据
        asyncInvoice = BusinessDataServiceHelper.loadSingle("sim_async_issue_invoice",
            PropertieUtil.getAllPropertiesSplitByComma("sim_async_issue_invoice"),
            new QFilter("id", "=", asyncInvoice.getPkValue()).toArray());
        // A null return tells the caller the record has gone since it was scheduled, so there is
        // nothing left to poll.
        if (asyncInvoice == null) {
            return null;
        }

        // 2. 查询发票状态
        // 校验发票类型，机动车和二手车在不同的发票子表中。
        DynamicObject invoice;
        // Only the listed fields are loaded, so callers of this method must not read other invoice
        // properties from the result.
        if (InvoiceUtils.isAllEVehicleInv(asyncInvoice.getString("invoicetype")) || InvoiceUtils.isUsedCarInvoice(asyncInvoice.getString("invoicetype"))) {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                    String.join(",", "salertaxno", "orderno", "result", "govuuid", "invoiceamount", "invoiceno", "invoicetype"
                            , "specialtype", "issuetime", "issuestatus", "account", "infocode"),
                    new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
        } else {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    String.join(",", "salertaxno", "orderno", "result", "govuuid", "invoiceamount", "invoiceno",
                            "invoicetype", "specialtype", "issuetime", "issuestatus", "salername", "infocode","account","totalamount"),
                    new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
        }
        // A missing invoice, or one already in the ok or failed state, ends polling: every async
        // row with this orderno is deleted, not only this id, and null is returned. Any other
        // status returns the invoice so the caller can query it again.
        if (invoice == null || IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))
                || IssueStatusEnum.failed.getCode().equals(invoice.getString("issuestatus"))) {
            DeleteServiceHelper.delete("sim_async_issue_invoice",
                new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
            return null;
        }
        return invoice;
    }

    /**
     * 累加查询次数
     */
    protected void addUpdateCount(DynamicObject asyncInvoice, List<DynamicObject> updateList) {
        // A null record is ignored; the caller owns updateList and must save it, for example
        // querycount 2 becomes 3 only once that list is persisted.
        if (asyncInvoice != null) {
            asyncInvoice.set("querycount", asyncInvoice.getInt("querycount") + 1);
            updateList.add(asyncInvoice);
        }
    }

    /**
     * 统一处理开票失败相关逻辑
     */
    public void handleTGInvoiceFailed(JSONObject jsonObject) {
        // 1.1 更新发票状态为开票失败
        updateInvoiceStatus(jsonObject, IssueStatusEnum.failed.getCode(), false);
        // 1.2 删除异步开票数据
        DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("orderno", "=", jsonObject.getString("orderno")).toArray());
    }

    /**
     * 更新发票状态
     */
    protected void updateInvoiceStatus(JSONObject jsonObject, String issueStatus, boolean isClear) {
        // 校验发票类型，机动车和二手车在不同的发票子表中。
        DynamicObject invoice;
        // The same invoicetype value later decides which callback branch runs after saving.
        String invoicetype = jsonObject.getString("invoicetype");
        if (InvoiceUtils.isAllEVehicleInv(invoicetype) || InvoiceUtils.isUsedCarInvoice(invoicetype)) {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles"),
                    new QFilter("orderno", "=", jsonObject.getString("orderno")).toArray());
        } else {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"),
                    new QFilter("orderno", "=", jsonObject.getString("orderno")).toArray());
        }

        // With no invoice to update, only the pending row is cleaned up and no failure record or
        // callback is produced.
        if (invoice == null) {
            DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("orderno", "=", jsonObject.getString("orderno")).toArray());
            return;
        }
        invoice.set("issuestatus", issueStatus);
        // isClear wipes the code, number and issue time so the invoice no longer looks issued.
        if (isClear) {
            invoice.set("invoicecode", "");
            invoice.set("invoiceno", "");
            invoice.set("issuetime", null);
        }
        // 错误信息按GBK截取160字节
        String errormsg = GBKUtils.cutGBKString(jsonObject.getString("errormsg"), 160);
        invoice.set("result", errormsg);
        // requiresNew commits the status in its own transaction, independent of the caller's. On a
        // save error it rolls back and rethrows, so the failure record and callbacks below are
        // skipped.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                ImcSaveServiceHelper.save(invoice);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }

        // Only the failed status triggers the failure record and callback; other statuses stop
        // after the save.
        if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
            // 开票失败记录及回调
            if (InvoiceUtils.isAllEVehicleInv(invoicetype) || InvoiceUtils.isUsedCarInvoice(invoicetype)) {
                // The saved invoice is reloaded in full so fields such as systemsource are present
                // for the callback.
                invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice_vehicles");
                String ifpack = ImcConfigUtil.getValue(CacheKeyEnum.SIM_ERROR_CALLBACK);
                // A config value of "0" turns off the vehicle error callback; the non-vehicle
                // branch does not read this setting.
                if ("0".equals(ifpack)) {
                    return;
                }
                String systemSource = invoice.getString("systemsource");
                CallbackHelperUtil.sendVehicleCallbackMessage(invoice, systemSource, OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode(), CallBackLogTypeEnum.invoiceError.getValue());
            } else {
                // The failure record gets the uncut errormsg and errcode, while the saved result
                // field holds the 160-byte GBK cut.
                IssueInvoiceFailHelper.createFailAutoIssueRecord(invoice, jsonObject.getString("errormsg"), jsonObject.getString("errcode"));
                invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
                CallbackHelperUtil.sendErrorCallbackMessage(jsonObject.getString("errormsg"), invoice, OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
            }
        }
    }

    /**
     * 处理乐企异步失败，并回写单据状态
     */
    protected void handleLqptInvoiceFailed(DynamicObject invoice, String errcode) {
        // The payload carries exactly the keys updateInvoiceStatus and handleTGInvoiceFailed read;
        // errormsg is taken from the invoice's current result text.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("orderno", invoice.getString("orderno"));
        jsonObject.put("errormsg", invoice.getString("result"));
        jsonObject.put("errcode", errcode);
        jsonObject.put("invoicetype", invoice.getString("invoicetype"));
        // The red confirm bill is marked failed before the invoice failure is recorded and its
        // pending rows deleted.
        updateRedConfirmBillStatus(invoice, IssueStatusEnum.failed.getCode());
        handleTGInvoiceFailed(jsonObject);
    }

    /**
     * 更新确认单状态
     */
    protected void updateRedConfirmBillStatus(DynamicObject invoice, String status) {
        IssueInvoiceService.updateRedConfirmBillStatus(invoice, status);
    }
}
