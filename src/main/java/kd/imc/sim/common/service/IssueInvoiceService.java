package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;

/**
 * 开票结果处理：开票成功后回写发票（号码、日期、校验码、版式文件等）、开票状态、蓝票可红冲金额和红字确认单的开票状态，
 * 并删除异步开票记录；以及开票前的买卖方反转等通用处理
 */
public class IssueInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceService.class);

    private static final String VAT_INVOICE = "sim_vatinvoice";

    private static final String VEHICLE_INVOICE = "sim_vatinvoice_vehicles";

    private static final String ASYNC_INVOICE = "sim_async_issue_invoice";

    private static final String RED_CONFIRM_BILL = "sim_red_confirm_bill";

    /**
     * 发票状态：0正常，3全额红冲，6作废
     */
    private static final String INVOICE_STATUS_NORMAL = "0";

    private static final String INVOICE_STATUS_RED = "3";

    /**
     * 进项下载的发票（buyertype 9）
     */
    private static final String BUYER_TYPE_INCOME_DOWNLOAD = "9";

    /**
     * 开票结果中回写到发票上的文本字段，值为空时不覆盖
     */
    private static final String[] RESULT_FIELDS = {"invoicecode", "invoiceno", "alletaxinvoiceno", "checkcode", "skm",
        "fileurl", "pdffileurl", "xmlfileurl", "snapshoturl", "ofdstatus", "jqbh", "govorderno", "drawer"};

    private IssueInvoiceService() {
    }

    /**
     * 删除同一发票代码、号码的进项下载发票（buyertype 9），开票成功的销项发票以开具结果为准
     */
    public static void deleteIncomeDownloadInvoice(String invoiceCode, String invoiceNo) {
        if (StringUtils.isBlank(invoiceNo)) {
            return;
        }
        QFilter filter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo)
                .and("buyertype", "=", BUYER_TYPE_INCOME_DOWNLOAD);
        DeleteServiceHelper.delete(VAT_INVOICE, filter.toArray());
    }

    /**
     * 开票成功：respData（开票结果JSON）中的发票代码、号码、开票日期、校验码、密码区、版式文件地址等回写到发票，
     * 开票状态置为成功，蓝票初始化可红冲金额，红票扣减原蓝票可红冲金额并更新红字确认单的开票状态，
     * 保存发票后删除该流水号的异步开票记录。
     */
    public static void handlerIssueSuccess(DynamicObject invoice, MsgResponse response) {
        JSONObject result = parseRespData(response);
        fillIssueResult(invoice, result);
        issueSuccess(invoice);
    }

    /**
     * 开票结果包装为 {errcode, description, data}，data 为 respData 的JSON对象（不是JSON时为原文本）
     */
    public static JSONObject wrapMsgResponse(MsgResponse response) {
        JSONObject wrapped = new JSONObject();
        wrapped.put("errcode", response.getErrorCode());
        wrapped.put("description", response.getErrorMsg());
        String respData = response.getRespData();
        Object data = respData;
        if (StringUtils.isNotBlank(respData)) {
            try {
                data = JSON.parse(respData);
            } catch (RuntimeException e) {
                data = respData;
            }
        }
        wrapped.put("data", data);
        return wrapped;
    }

    /**
     * 机动车、二手车发票（sim_vatinvoice_vehicles）的开票结果：errcode 为成功时回写 data 中的开票结果并置为开票成功，
     * 否则置为开票失败，失败原因为 description（按GBK截取255字节），并删除异步开票记录。
     */
    public static void handleVehicleInvoiceIssueResponse(JSONObject wrappedResponse, DynamicObject invoice) {
        if (ErrorType.SUCCESS.getCode().equals(wrappedResponse.getString("errcode"))) {
            Object data = wrappedResponse.get("data");
            fillIssueResult(invoice, data instanceof JSONObject ? (JSONObject) data : new JSONObject());
            issueSuccess(invoice);
            return;
        }
        invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
        invoice.set("result", GBKUtils.cutGBKString(wrappedResponse.getString("description"), 255));
        SaveServiceHelper.save(new DynamicObject[] {invoice});
        deleteAsyncInvoice(invoice.getString("orderno"));
    }

    /**
     * 乐企开票成功：发票上已有号码和开票日期，置为开票成功并完成蓝红票的后续处理
     */
    public static void lqInvoiceSuccess(DynamicObject invoice) {
        issueSuccess(invoice);
    }

    /**
     * 数电红票按红字确认单（发票的 infocode 为确认单编号）开具时，回写确认单的开票状态：开票成功时记下红票号码和开票日期，
     * 其他状态清空。非红票或没有确认单编号时不处理。
     */
    public static void updateRedConfirmBillStatus(DynamicObject invoice, String issueStatus) {
        String infoCode = invoice.getString("infocode");
        if (StringUtils.isBlank(infoCode) || !isRedInvoice(invoice)) {
            return;
        }
        DynamicObject[] redConfirmBills = BusinessDataServiceHelper.load(RED_CONFIRM_BILL, "number,issuestatus,invoiceno,issuetime",
                new QFilter("number", "=", infoCode).toArray());
        if (redConfirmBills.length == 0) {
            return;
        }
        boolean ok = IssueStatusEnum.ok.getCode().equals(issueStatus);
        for (DynamicObject redConfirmBill : redConfirmBills) {
            redConfirmBill.set("issuestatus", issueStatus);
            redConfirmBill.set("invoiceno", ok ? invoice.getString("invoiceno") : "");
            redConfirmBill.set("issuetime", ok ? invoice.getDate("issuetime") : null);
        }
        SaveServiceHelper.save(redConfirmBills);
    }

    /**
     * 收购发票（特殊票种 02、E24）由购买方开具，开票前把购方和销方的名称、税号、地址电话、开户行及账号互换；
     * 其他发票不变。
     */
    public static void reverseBuyerSellerByPurchase(DynamicObject invoice) {
        if (!InvoiceSpecialType.isPurchaseType(invoice.getString("specialtype"))) {
            return;
        }
        swap(invoice, "buyername", "salername");
        swap(invoice, "buyertaxno", "salertaxno");
        swap(invoice, "buyeraddr", "saleraddr");
        swap(invoice, "buyerbank", "salerbank");
    }

    /**
     * 蓝票的可红冲金额初始化：发票可红冲金额（remainredamount）为不含税金额，可红冲税额（canredtaxamount）为税额，
     * 每行明细的可红冲金额、税额（itemremainredamount、itemremainredtax）为该行金额、税额。红票（金额为负）不处理。
     */
    public static void setBlueInvoiceRemainRedAmount(DynamicObject invoice) {
        if (isRedInvoice(invoice)) {
            return;
        }
        invoice.set("remainredamount", invoice.getBigDecimal("invoiceamount"));
        invoice.set("canredtaxamount", invoice.getBigDecimal("totaltax"));
        if (!invoice.containsProperty("items")) {
            return;
        }
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            item.set("itemremainredamount", item.getBigDecimal("amount"));
            item.set("itemremainredtax", item.getBigDecimal("tax"));
        }
    }

    private static void issueSuccess(DynamicObject invoice) {
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoice.set("result", "");
        if (StringUtils.isBlank(invoice.getString("invoicestatus"))) {
            invoice.set("invoicestatus", INVOICE_STATUS_NORMAL);
        }
        if (isRedInvoice(invoice)) {
            reduceBlueInvoiceRemainRedAmount(invoice);
            updateRedConfirmBillStatus(invoice, IssueStatusEnum.ok.getCode());
        } else {
            setBlueInvoiceRemainRedAmount(invoice);
        }
        SaveServiceHelper.save(new DynamicObject[] {invoice});
        deleteAsyncInvoice(invoice.getString("orderno"));
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("开票成功，流水号[%s]，发票代码[%s]，发票号码[%s]", invoice.getString("orderno"),
                    invoice.getString("invoicecode"), invoice.getString("invoiceno")));
        }
    }

    /**
     * 红票开具成功后扣减原蓝票（按原发票代码、号码）的可红冲金额、税额；红票明细有原蓝票行号（originseq）时同时扣减该行的
     * 可红冲金额、税额。蓝票可红冲金额扣减到0时蓝票状态置为全额红冲。
     */
    private static void reduceBlueInvoiceRemainRedAmount(DynamicObject redInvoice) {
        String originalNo = redInvoice.getString("originalinvoiceno");
        if (StringUtils.isBlank(originalNo)) {
            return;
        }
        String entity = redInvoice.getDataEntityType().getName();
        DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle(entity, "",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(redInvoice.getString("originalinvoicecode"), originalNo)
                        .and("issuestatus", "=", IssueStatusEnum.ok.getCode()).toArray());
        if (blueInvoice == null) {
            return;
        }
        BigDecimal remainAmount = blueInvoice.getBigDecimal("remainredamount").add(redInvoice.getBigDecimal("invoiceamount"));
        BigDecimal remainTax = blueInvoice.getBigDecimal("canredtaxamount").add(redInvoice.getBigDecimal("totaltax"));
        blueInvoice.set("remainredamount", remainAmount.signum() < 0 ? BigDecimal.ZERO : remainAmount);
        blueInvoice.set("canredtaxamount", remainTax.signum() < 0 ? BigDecimal.ZERO : remainTax);
        if (remainAmount.signum() <= 0) {
            blueInvoice.set("invoicestatus", INVOICE_STATUS_RED);
        }
        if (redInvoice.containsProperty("items") && blueInvoice.containsProperty("items")) {
            DynamicObjectCollection blueItems = blueInvoice.getDynamicObjectCollection("items");
            for (DynamicObject redItem : redInvoice.getDynamicObjectCollection("items")) {
                int originSeq = redItem.getInt("originseq");
                if (originSeq <= 0) {
                    continue;
                }
                for (DynamicObject blueItem : blueItems) {
                    if (blueItem.getInt("seq") == originSeq) {
                        blueItem.set("itemremainredamount", blueItem.getBigDecimal("itemremainredamount").add(redItem.getBigDecimal("amount")));
                        blueItem.set("itemremainredtax", blueItem.getBigDecimal("itemremainredtax").add(redItem.getBigDecimal("tax")));
                    }
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {blueInvoice});
    }

    private static void fillIssueResult(DynamicObject invoice, JSONObject result) {
        for (String field : RESULT_FIELDS) {
            String value = result.getString(field);
            if (StringUtils.isNotBlank(value)) {
                invoice.set(field, value);
            }
        }
        Date issueTime = toDate(result.get("issuetime"));
        if (issueTime != null) {
            invoice.set("issuetime", issueTime);
        }
    }

    private static JSONObject parseRespData(MsgResponse response) {
        if (response == null || StringUtils.isBlank(response.getRespData())) {
            return new JSONObject();
        }
        Object data = JSON.parse(response.getRespData());
        return data instanceof JSONObject ? (JSONObject) data : new JSONObject();
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value == null || StringUtils.isBlank(value.toString())) {
            return null;
        }
        String text = value.toString().trim();
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss", "yyyy-MM-dd", "yyyyMMdd"}) {
            if (text.length() != pattern.length()) {
                continue;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                LOGGER.info(String.format("开票日期[%s]不是%s格式", text, pattern));
            }
        }
        return null;
    }

    private static boolean isRedInvoice(DynamicObject invoice) {
        return invoice.getBigDecimal("invoiceamount").signum() < 0;
    }

    private static void swap(DynamicObject invoice, String first, String second) {
        Object value = invoice.get(first);
        invoice.set(first, invoice.get(second));
        invoice.set(second, value);
    }

    private static void deleteAsyncInvoice(String orderNo) {
        if (StringUtils.isNotBlank(orderNo)) {
            DeleteServiceHelper.delete(ASYNC_INVOICE, new QFilter("orderno", "=", orderNo).toArray());
        }
    }
}
