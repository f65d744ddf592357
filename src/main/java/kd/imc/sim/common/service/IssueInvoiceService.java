/*
 * Records the outcome of an invoice issue and prepares invoices around it. The success paths
 * (handlerIssueSuccess, handleVehicleInvoiceIssueResponse with a success errcode, and
 * lqInvoiceSuccess) first copy the result fields onto the invoice, then share issueSuccess.
 * issueSuccess marks the invoice issued, sets up or uses up remaining red-credit amounts, saves
 * the invoice and deletes the pending async record by orderno. Throughout, a negative
 * invoiceamount means a red invoice. When a red invoice succeeds, its original blue invoice is
 * reduced and its red confirmation bill is updated. The other public helpers each act on a single
 * invoice and are called on their own.
 */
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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;

/**
 * 开票结果处理：开票成功后回写发票（号码、日期、校验码、版式文件等）、开票状态、蓝票可红冲金额和红字确认单的开票状态，
 * 并删除异步开票记录；以及开票前的买卖方反转等通用处理
 */
public class IssueInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceService.class);

    /**
     * Entity names: the two invoice tables, the pending async-issue records deleted by orderno,
     * and red confirmation bills matched by number.
     */
    private static final String VAT_INVOICE = "sim_vatinvoice";

    private static final String VEHICLE_INVOICE = "sim_vatinvoice_vehicles";

    private static final String ASYNC_INVOICE = "sim_async_issue_invoice";

    private static final String RED_CONFIRM_BILL = "sim_red_confirm_bill";

    /**
     * 发票状态：0正常，3全额红冲，6作废
     */
    private static final String INVOICE_STATUS_NORMAL = "0";

    /**
     * Set on a blue invoice by reduceBlueInvoiceRemainRedAmount once its remaining amount falls to
     * zero or below.
     */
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

    /**
     * 明细行性质：0 普通行，1 折扣行，2 被折扣行
     */
    private static final String ROW_NORMAL = "0";

    private static final String ROW_DISCOUNT = "1";

    private static final String ROW_DISCOUNTED = "2";

    /**
     * 基础资料发票类型
     */
    private static final String BASE_INVOICE_TYPE = "bd_invoicetype";

    private static final String ENTERPRISE = "bdm_enterprise_baseinfo";

    /**
     * 收票（RIM）保存发票的服务
     */
    private static final String RIM_SAVE_SERVICE = "RimInvoiceSaveService";

    /**
     * Only static members; not instantiated.
     */
    private IssueInvoiceService() {
    }

    /**
     * 删除同一发票代码、号码的进项下载发票（buyertype 9），开票成功的销项发票以开具结果为准
     */
    public static void deleteIncomeDownloadInvoice(String invoiceCode, String invoiceNo) {
        if (StringUtils.isBlank(invoiceNo)) {
            return;
        }
        // The buyertype condition limits the delete to downloaded income rows, so other rows with
        // the same code and number are kept.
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
        // A null response, blank respData or a non-object JSON value gives an empty object, so no
        // fields are copied but the invoice is still marked issued; malformed JSON text throws
        // from fastjson before anything changes.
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
        // Starts as the raw text, so blank respData is passed through unchanged and a parse
        // failure falls back to it; a JSON array such as "[1,2]" stays an array rather than an
        // object.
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
        // Only an exact match with the success code counts; any other errcode, including a missing
        // one, takes the failure branch.
        if (ErrorType.SUCCESS.getCode().equals(wrappedResponse.getString("errcode"))) {
            Object data = wrappedResponse.get("data");
            // Text, array or null data copies nothing, yet the invoice is still marked issued.
            fillIssueResult(invoice, data instanceof JSONObject ? (JSONObject) data : new JSONObject());
            issueSuccess(invoice);
            return;
        }
        invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
        // The reason is cut to at most 255 GBK bytes.
        invoice.set("result", GBKUtils.cutGBKString(wrappedResponse.getString("description"), 255));
        SaveServiceHelper.save(new DynamicObject[] {invoice});
        // The async record is deleted on failure as well, after the failed status is saved.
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
        // Several bills can share the number; every one found is updated and saved together.
        if (redConfirmBills.length == 0) {
            return;
        }
        boolean ok = IssueStatusEnum.ok.getCode().equals(issueStatus);
        for (DynamicObject redConfirmBill : redConfirmBills) {
            redConfirmBill.set("issuestatus", issueStatus);
            // Any status other than ok clears the red invoice number to an empty string and the
            // issue time to null.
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
        // Each swap exchanges two values, so a second call on the same invoice swaps them back.
        swap(invoice, "buyername", "salername");
        swap(invoice, "buyertaxno", "salertaxno");
        swap(invoice, "buyeraddr", "saleraddr");
        swap(invoice, "buyerbank", "salerbank");
    }

    /**
     * 蓝票的可红冲金额初始化：发票可红冲金额（remainredamount）为不含税金额，可红冲税额（canredtaxamount）为税额，
     * 每行明细的可红冲金额、税额、数量（itemremainredamount、itemremainredtax、itemremainrednum）为该行金额、税额、数量。
     * 红票（金额为负）不处理。
     */
    public static void setBlueInvoiceRemainRedAmount(DynamicObject invoice) {
        if (isRedInvoice(invoice)) {
            return;
        }
        // Copied at full value; each later red invoice adds its negative amount to these in
        // reduceBlueInvoiceRemainRedAmount.
        invoice.set("remainredamount", invoice.getBigDecimal("invoiceamount"));
        invoice.set("canredtaxamount", invoice.getBigDecimal("totaltax"));
        // Without an items property only the header values are set.
        if (!invoice.containsProperty("items")) {
            return;
        }
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            item.set("itemremainredamount", item.getBigDecimal("amount"));
            item.set("itemremainredtax", item.getBigDecimal("tax"));
            item.set("itemremainrednum", item.getBigDecimal("num"));
        }
    }

    /**
     * 折扣信息：蓝票上没有行性质的负数金额行为折扣行（1），其上一行为被折扣行（2），其他空行性质为普通行（0）；
     * 被折扣行的可红冲金额、税额按折扣后计（加上折扣行的金额、税额），折扣行的可红冲金额、税额为0。
     */
    public static void updateDiscountInfo(DynamicObject invoice) {
        if (invoice == null || !invoice.containsProperty("items")) {
            return;
        }
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // Only a blue invoice can gain discount rows; on a red invoice, rows with a blank rowtype
        // all become ordinary rows.
        boolean blue = !isRedInvoice(invoice);
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // Rows that already have a rowtype keep it, but the row before a new discount row is
            // overwritten to discounted.
            if (StringUtils.isBlank(item.getString("rowtype"))) {
                // The first row can never be a discount row. For blue rows [100, -10, 50] with
                // blank types: row 0 is set to 0, then changed to 2 when row 1 becomes 1, and row
                // 2 is set to 0.
                boolean discount = blue && i > 0 && item.getBigDecimal("amount").signum() < 0;
                item.set("rowtype", discount ? ROW_DISCOUNT : ROW_NORMAL);
                if (discount) {
                    items.get(i - 1).set("rowtype", ROW_DISCOUNTED);
                }
            }
        }
        // Only an adjacent pair (discounted row directly followed by discount row) is adjusted.
        // For example, amount 100 and tax 13 with a discount of -10 and -1.3 leaves 90 and 11.7 on
        // the discounted row and 0 and 0 on the discount row. A later
        // setBlueInvoiceRemainRedAmount call would reset these to the full amounts.
        for (int i = 1; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            DynamicObject discounted = items.get(i - 1);
            if (ROW_DISCOUNT.equals(item.getString("rowtype")) && ROW_DISCOUNTED.equals(discounted.getString("rowtype"))) {
                discounted.set("itemremainredamount", discounted.getBigDecimal("amount").add(item.getBigDecimal("amount")));
                discounted.set("itemremainredtax", discounted.getBigDecimal("tax").add(item.getBigDecimal("tax")));
                item.set("itemremainredamount", BigDecimal.ZERO);
                item.set("itemremainredtax", BigDecimal.ZERO);
            }
        }
    }

    /**
     * 基础资料发票类型（bd_invoicetype，编码为发票类型的基础代码，如 32 数电普票）写到发票的 baseinvoicetype；
     * 发票类型未知或基础资料中没有该类型时不变
     */
    public static void updateBaseInvoiceType(DynamicObject invoice) {
        if (invoice == null) {
            return;
        }
        // A blank code means the invoice type has no base code, and the invoice is left unchanged.
        String baseCode = InvoiceType.getRimLqptCodeByTypeCode(invoice.getString("invoicetype"));
        if (StringUtils.isBlank(baseCode)) {
            return;
        }
        DynamicObject baseType = BusinessDataServiceHelper.loadSingleFromCache(BASE_INVOICE_TYPE,
                new QFilter("number", "=", baseCode).toArray());
        if (baseType != null) {
            invoice.set("baseinvoicetype", baseType);
        }
    }

    /**
     * 税务组织（taxorg）：销方税号对应企业的组织；没有销方税号或企业没有组织时不变
     */
    public static void updateTaxOrg(DynamicObject invoice) {
        if (invoice == null) {
            return;
        }
        Long taxOrgId = RedInfoHelper.getTaxOrgId(invoice.getString("salertaxno"));
        // A null or zero id both mean no organisation was found.
        if (taxOrgId != null && taxOrgId != 0L) {
            invoice.set("taxorg", taxOrgId);
        }
    }

    /**
     * 开具成功的发票推送到收票（RIM）：购方也是本系统的企业（bdm_enterprise_baseinfo 有该税号）时，
     * 调用收票服务 rim/RimInvoiceSaveService.saveInvoice，参数为发票的 JSON（含明细）。
     * 未开具成功、购方不是本系统企业时不推送；收票服务不可用或保存失败只记日志，不影响开票结果。
     */
    public static void invokeRimSaveInvoice(DynamicObject invoice) {
        // Only an invoice already marked issued is pushed.
        if (invoice == null || !IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
            return;
        }
        String buyerTaxNo = invoice.getString("buyertaxno");
        // The buyer tax number is trimmed before the lookup.
        if (StringUtils.isBlank(buyerTaxNo) || !QueryServiceHelper.exists(ENTERPRISE,
                new QFilter("number", "=", buyerTaxNo.trim()).toArray())) {
            return;
        }
        try {
            DispatchServiceHelper.invokeBizService("imc", "rim", RIM_SAVE_SERVICE, "saveInvoice",
                    JSON.toJSONString(DynamicObjectUtil.dynamicObjectToMap(invoice, true)));
        } catch (RuntimeException e) {
            LOGGER.error(String.format("发票[%s]推送收票失败：%s", invoice.getString("invoiceno"), e.getMessage()), e);
        }
    }

    /**
     * 同步到的已开发票回调来源系统（systemsource），业务类型为开票（INVOICE_OPEN）；来源系统为空时不回调
     */
    public static void syncInvoiceCallback(DynamicObject invoice) {
        if (invoice == null || StringUtils.isBlank(invoice.getString("systemsource"))) {
            return;
        }
        // systemsource is the callback target, and INVOICE_OPEN is the business type.
        CallbackHelperUtil.sendCallbackMessage(invoice, invoice.getString("systemsource"),
                OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
    }

    /**
     * Shared final step for every success path; the red-credit work happens before this invoice is
     * saved.
     */
    private static void issueSuccess(DynamicObject invoice) {
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoice.set("result", "");
        // An existing status is kept; only a blank one becomes normal.
        if (StringUtils.isBlank(invoice.getString("invoicestatus"))) {
            invoice.set("invoicestatus", INVOICE_STATUS_NORMAL);
        }
        if (isRedInvoice(invoice)) {
            // The blue invoice is saved separately inside this call, before this invoice is saved.
            reduceBlueInvoiceRemainRedAmount(invoice);
            updateRedConfirmBillStatus(invoice, IssueStatusEnum.ok.getCode());
        } else {
            setBlueInvoiceRemainRedAmount(invoice);
        }
        SaveServiceHelper.save(new DynamicObject[] {invoice});
        // Runs only after a successful save; if the save throws, the async record is kept.
        deleteAsyncInvoice(invoice.getString("orderno"));
        // The guard skips the string formatting when info logging is off.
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
        // The blue invoice is looked up in the red invoice's own entity, so a vehicle red invoice
        // finds a vehicle blue invoice.
        String entity = redInvoice.getDataEntityType().getName();
        DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle(entity, "",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(redInvoice.getString("originalinvoicecode"), originalNo)
                        .and("issuestatus", "=", IssueStatusEnum.ok.getCode()).toArray());
        if (blueInvoice == null) {
            return;
        }
        // The red amounts are negative, so adding them reduces the remaining amount. With 100
        // remaining, a -30 red invoice leaves 70; a -120 one gives -20, which is stored as 0.
        BigDecimal remainAmount = blueInvoice.getBigDecimal("remainredamount").add(redInvoice.getBigDecimal("invoiceamount"));
        BigDecimal remainTax = blueInvoice.getBigDecimal("canredtaxamount").add(redInvoice.getBigDecimal("totaltax"));
        blueInvoice.set("remainredamount", remainAmount.signum() < 0 ? BigDecimal.ZERO : remainAmount);
        blueInvoice.set("canredtaxamount", remainTax.signum() < 0 ? BigDecimal.ZERO : remainTax);
        // Tested on the unclamped amount, so an exact zero also marks the blue invoice fully red.
        if (remainAmount.signum() <= 0) {
            blueInvoice.set("invoicestatus", INVOICE_STATUS_RED);
        }
        if (redInvoice.containsProperty("items") && blueInvoice.containsProperty("items")) {
            DynamicObjectCollection blueItems = blueInvoice.getDynamicObjectCollection("items");
            for (DynamicObject redItem : redInvoice.getDynamicObjectCollection("items")) {
                int originSeq = redItem.getInt("originseq");
                // Red lines without an original line number change only the header totals.
                if (originSeq <= 0) {
                    continue;
                }
                for (DynamicObject blueItem : blueItems) {
                    // Lines are matched by seq. Line values are not clamped at zero, unlike the
                    // header.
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
            // Blank values are skipped, so a partial result keeps what the invoice already holds.
            if (StringUtils.isNotBlank(value)) {
                invoice.set(field, value);
            }
        }
        // An issue time that cannot be read leaves the existing issuetime as it is.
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
            // A number is read as epoch milliseconds.
            return new Date(((Number) value).longValue());
        }
        if (value == null || StringUtils.isBlank(value.toString())) {
            return null;
        }
        String text = value.toString().trim();
        // The pattern is chosen by text length (19, 14, 10 or 8 characters), so at most one
        // pattern is tried. Non-lenient parsing rejects out-of-range fields such as month 13, and
        // the text then gives null.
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
        // Zero or positive counts as blue.
        return invoice.getBigDecimal("invoiceamount").signum() < 0;
    }

    private static void swap(DynamicObject invoice, String first, String second) {
        Object value = invoice.get(first);
        invoice.set(first, invoice.get(second));
        invoice.set(second, value);
    }

    private static void deleteAsyncInvoice(String orderNo) {
        // A blank orderno deletes nothing.
        if (StringUtils.isNotBlank(orderNo)) {
            DeleteServiceHelper.delete(ASYNC_INVOICE, new QFilter("orderno", "=", orderNo).toArray());
        }
    }
}
