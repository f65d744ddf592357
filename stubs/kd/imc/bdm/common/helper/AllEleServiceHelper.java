// Replacement for the base-data module's client of the all-electronic tax platform: hands each call to the tax-platform replacement.
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.lqpt.service.RedConfirmRegister;
import kd.imc.bdm.lqpt.service.TaxPlatform;

/**
 * A call names its interface by request_path (or, on the combined channel, combinePatch; see
 * AllEleInterfaceTypeEnum). Requests and answers travel as JSON: the request DTO's properties in,
 * the answer's data converted to the caller's class. Enterprises issuing through the tax bureau's
 * web service (not the tax platform's direct or combined channel) need their account logged in.
 */
public class AllEleServiceHelper {
    /** The form that logs an electronic tax bureau account in; its close callback id is the form id. */
    public static final String LOGIN_FORM = "bdm_tax_login";
    /** The answer code of a call whose account is not logged in. */
    public static final String NOT_LOGGED_IN = "9010";

    /** Posts the call under the tax number. */
    public static <T> AllEleResponseDTO<T> doPost(String taxNo, AllEleRequestDTO request, Class<T> dataClass) {
        return call(taxNo, request, dataClass, null);
    }

    /** Sends the call under the tax number with query parameters (e.g. serialNo). */
    public static <T> AllEleResponseDTO<T> doGet(String taxNo, AllEleRequestDTO request, Class<T> dataClass,
            Map<String, String> queryParam) {
        return call(taxNo, request, dataClass, queryParam);
    }

    /** Whether the tax number's account is logged in on the tax bureau (a blank account: any of its accounts). */
    public static boolean checkLogin(String taxNo, String account) {
        return !needsLogin(taxNo) || TaxPlatform.isLoggedIn(taxNo, account);
    }

    /**
     * Whether the call described by params ("salertaxno", "account", "request_path" ...) must wait for
     * a login: the account is not logged in. The login form then opens (modal) with params as custom
     * parameters and a close callback "bdm_tax_login" to the plug-in, and true is returned.
     */
    public static boolean isNeedLogin(AbstractFormPlugin plugin, Map<String, Object> params) {
        Object taxNo = params.get("salertaxno");
        Object account = params.get("account");
        if (taxNo == null || checkLogin(taxNo.toString(), account == null ? null : account.toString())) {
            return false;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(LOGIN_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(new HashMap<>(params));
        parameter.setCloseCallBack(new CloseCallBack(plugin, LOGIN_FORM));
        plugin.getView().showForm(parameter);
        return true;
    }

    private static boolean needsLogin(String taxNo) {
        return !EnterpriseHelper.isLqptOrLqptCombineChannel(taxNo);
    }

    private static <T> AllEleResponseDTO<T> call(String taxNo, AllEleRequestDTO request, Class<T> dataClass,
            Map<String, String> queryParam) {
        JSONObject json = (JSONObject) JSON.toJSON(request);
        if (queryParam != null) {
            json.putAll(queryParam);
        }
        AllEleInterfaceTypeEnum type = interfaceOf(request);
        JSONObject answer;
        if (type == null) {
            answer = TaxPlatform.answer(ErrorType.FAIL.getCode(), "不支持的接口：" + request.getRequest_path(), null);
        } else if (needsLogin(taxNo) && !TaxPlatform.isLoggedIn(taxNo, request.getAccount())) {
            answer = TaxPlatform.answer(NOT_LOGGED_IN, String.format("税号%s的电子税局账号%s未登录", taxNo,
                    request.getAccount() == null ? "" : request.getAccount()), null);
        } else {
            answer = dispatch(type, taxNo, json);
        }
        AllEleResponseDTO<T> response = new AllEleResponseDTO<>();
        response.setErrcode(answer.getString("errcode"));
        response.setDescription(answer.getString("description"));
        Object data = answer.get("data");
        if (data instanceof JSONObject && dataClass != null) {
            response.setData(((JSONObject) data).toJavaObject(dataClass));
        }
        return response;
    }

    private static AllEleInterfaceTypeEnum interfaceOf(AllEleRequestDTO request) {
        for (AllEleInterfaceTypeEnum type : AllEleInterfaceTypeEnum.values()) {
            if (type.getRequestPath().equals(request.getRequest_path()) || type.getCombinePath().equals(request.getCombinePatch())
                    || type.getCombinePath().equals(request.getRequest_path())) {
                return type;
            }
        }
        return null;
    }

    private static JSONObject dispatch(AllEleInterfaceTypeEnum type, String taxNo, JSONObject request) {
        switch (type.name()) {
            case "QUERY_CREDIT_QUOTA":
                return TaxPlatform.creditQuota(taxNo);
            case "RED_CONFIRM_BILL_APPLY":
                return applyRedConfirm(taxNo, request);
            case "RED_CONFIRM_RESULT_QUERY":
                return redConfirmAnswer(RedConfirmRegister.findByBatch(request.getString("batchNo"), request.getString("orderNo")),
                        "未查询到红字确认单录入结果");
            case "RED_CONFIRM_BILL_UPDATE":
                return confirmRedConfirm(taxNo, request);
            case "ASYNC_ISSUE_INVOICE_QUERY":
                JSONObject held = TaxPlatform.heldIssue(serial(request));
                return held != null ? held : invoiceAnswer(taxNo, firstFound(TaxPlatform.issueResult(serial(request)), request));
            case "QUERY_INVOICE_BY_ORDERNO":
                return orderStatusAnswer(taxNo, request);
            case "ISSUE_INVOICE_QUERY":
                return issuedQueryAnswer(request);
            case "DOWN_FILE":
                return downFileAnswer(taxNo, request);
            case "ISSUE_INVOICE":
                return issue(taxNo, request);
            default:
                return TaxPlatform.answer(ErrorType.FAIL.getCode(), "不支持的接口：" + type.getRequestPath(), null);
        }
    }

    private static String serial(JSONObject request) {
        String serial = request.getString("serialNo");
        return serial == null || serial.isEmpty() ? request.getString("batchNo") : serial;
    }

    /** The invoice found: the given one, else by the request's order number, else by its invoice number. */
    private static JSONObject firstFound(JSONObject found, JSONObject request) {
        if (found != null) {
            return found;
        }
        JSONObject byOrder = TaxPlatform.findByOrderNo(request.getString("orderNo"));
        if (byOrder != null) {
            return byOrder;
        }
        String number = request.getString("invoiceNo");
        return number == null ? null : TaxPlatform.find(request.getString("invoiceCode"), number);
    }

    /**
     * The layout file of an issued invoice (by order number or invoice number): the invoice answer with
     * "url" the file type asked for (fileType 1 ofd, 2 pdf, 3 xml; ofd when not given), downloaded into
     * the attachment file service ("lqpt/invoice/<number>.<type>", holding the invoice as registered).
     */
    private static JSONObject downFileAnswer(String taxNo, JSONObject request) {
        JSONObject invoice = firstFound(null, request);
        JSONObject answer = invoiceAnswer(taxNo, invoice);
        JSONObject data = answer.getJSONObject("data");
        if (data != null) {
            Integer fileType = request.getInteger("fileType");
            String type = fileType == null || fileType == 1 ? "ofd" : fileType == 2 ? "pdf" : "xml";
            String path = "lqpt/invoice/" + invoice.getString("fphm") + "." + type;
            java.io.File file = new java.io.File(kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getRoot(), path);
            try {
                java.nio.file.Files.createDirectories(file.getParentFile().toPath());
                java.nio.file.Files.write(file.toPath(), "pdf".equals(type) ? pdf(invoice)
                        : invoice.toJSONString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                return TaxPlatform.answer(ErrorType.FAIL.getCode(), "文件下载失败：" + e.getMessage(), null);
            }
            data.put("url", path);
        }
        return answer;
    }

    /** The invoice as a one-page PDF: one line a field (text beyond ASCII written as \\u escapes). */
    public static byte[] pdf(JSONObject invoice) throws java.io.IOException {
        try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument()) {
            org.apache.pdfbox.pdmodel.PDPage page = new org.apache.pdfbox.pdmodel.PDPage();
            doc.addPage(page);
            try (org.apache.pdfbox.pdmodel.PDPageContentStream text = new org.apache.pdfbox.pdmodel.PDPageContentStream(doc, page)) {
                text.beginText();
                text.setFont(new org.apache.pdfbox.pdmodel.font.PDType1Font(
                        org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName.HELVETICA), 9);
                text.setLeading(12);
                text.newLineAtOffset(40, 750);
                for (java.util.Map.Entry<String, Object> field : invoice.entrySet()) {
                    text.showText(field.getKey() + ": " + com.alibaba.fastjson.JSON.toJSONString(field.getValue(),
                            com.alibaba.fastjson.serializer.SerializerFeature.BrowserCompatible));
                    text.newLine();
                }
                text.endText();
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** The order status of an order issued on the platform, and of an order the platform never issued (nothing to wait for). */
    public static final int ORDER_ISSUED = 2;
    public static final int ORDER_NOT_ISSUED = 6;

    /** The invoice issued under the request's order (orderNo, else serialNo), or null. */
    private static JSONObject findByOrder(JSONObject request) {
        JSONObject found = firstFound(null, request);
        String serial = request.getString("serialNo");
        if (found == null && serial != null && !serial.isEmpty()) {
            found = TaxPlatform.findByOrderNo(serial);
        }
        return found;
    }

    /**
     * The state of an order (query by order number): the issued invoice with status ORDER_ISSUED, or,
     * for an order the platform holds no invoice of, only status ORDER_NOT_ISSUED.
     */
    private static JSONObject orderStatusAnswer(String taxNo, JSONObject request) {
        JSONObject invoice = findByOrder(request);
        if (invoice == null) {
            JSONObject data = new JSONObject();
            data.put("status", ORDER_NOT_ISSUED);
            return TaxPlatform.answer(ErrorType.SUCCESS.getCode(), "成功", data);
        }
        JSONObject answer = invoiceAnswer(taxNo, invoice);
        answer.getJSONObject("data").put("status", ORDER_ISSUED);
        return answer;
    }

    /**
     * Whether an order may be reset (issued again or dropped): resetFlag is true when the platform holds
     * no invoice of the order (it issues at once, so nothing is pending), false with the invoice's code
     * and number when it was issued.
     */
    private static JSONObject issuedQueryAnswer(JSONObject request) {
        JSONObject invoice = findByOrder(request);
        JSONObject data = new JSONObject();
        data.put("resetFlag", invoice == null);
        if (invoice != null) {
            data.put("invoiceCode", invoice.getString("fpdm"));
            data.put("invoiceNo", invoice.getString("fphm"));
        }
        return TaxPlatform.answer(ErrorType.SUCCESS.getCode(), "成功", data);
    }

    /**
     * An issued invoice as the platform answers it: invoiceCode, invoiceNo (and etaxInvoiceNo),
     * invoiceDate, govSerialNo, drawer, the file addresses and, when the seller has a credit quota, its
     * totalVolume and availableVolume.
     */
    private static JSONObject invoiceAnswer(String taxNo, JSONObject invoice) {
        if (invoice == null) {
            return TaxPlatform.answer(ErrorType.FAIL.getCode(), "未查询到开票结果", null);
        }
        JSONObject data = new JSONObject();
        String number = invoice.getString("fphm");
        data.put("invoiceCode", invoice.getString("fpdm"));
        data.put("invoiceNo", number);
        data.put("etaxInvoiceNo", number);
        data.put("invoiceDate", invoice.getString("kprq"));
        data.put("govSerialNo", invoice.getString("serialno"));
        data.put("drawer", invoice.getString("kpr"));
        data.put("ofdUrl", "lqpt://invoice/" + number + ".ofd");
        data.put("pdfUrl", "lqpt://invoice/" + number + ".pdf");
        data.put("xmlUrl", "lqpt://invoice/" + number + ".xml");
        JSONObject quota = TaxPlatform.creditQuota(taxNo).getJSONObject("data");
        if (quota != null) {
            data.putAll(quota);
        }
        return TaxPlatform.answer(ErrorType.SUCCESS.getCode(), "成功", data);
    }

    private static JSONObject issue(String taxNo, JSONObject request) {
        JSONObject invoice = new JSONObject();
        invoice.put("lsh", request.getString("orderNo"));
        invoice.put("fplx", request.getString("invoiceType"));
        invoice.put("xsfnsrsbh", text(request, "salerTaxNo", taxNo));
        invoice.put("xsfmc", request.getString("salerName"));
        invoice.put("gmfnsrsbh", request.getString("buyerTaxNo"));
        invoice.put("gmfmc", request.getString("buyerName"));
        invoice.put("hjje", request.getBigDecimal("invoiceAmount"));
        invoice.put("hjse", request.getBigDecimal("totalTax"));
        invoice.put("jshj", request.getBigDecimal("totalAmount"));
        invoice.put("kpr", request.getString("drawer"));
        invoice.put("hzfpxxqrdbh", request.getString("redConfirmBillNo"));
        JSONArray lines = new JSONArray();
        JSONArray items = request.getJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject line = new JSONObject();
                line.put("xmmc", item.getString("goodsName"));
                line.put("ggxh", item.getString("specification"));
                line.put("dw", item.getString("unit"));
                line.put("je", item.getBigDecimal("amount"));
                line.put("se", item.getBigDecimal("tax"));
                lines.add(line);
            }
        }
        invoice.put("hwxx", lines);
        JSONObject answer = TaxPlatform.issueAllE(invoice);
        if (!ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"))) {
            return answer;
        }
        return invoiceAnswer(taxNo, TaxPlatform.issueResult(answer.getJSONObject("data").getString("serialno")));
    }

    /**
     * A red-confirm application (the issue request's fields): a query only (justQuery) answers the bill
     * applied under the request's order number or bill number (success without data when there is
     * none); otherwise the bill is applied for under the tax number.
     */
    private static JSONObject applyRedConfirm(String taxNo, JSONObject request) {
        if (request.getBooleanValue("justQuery")) {
            JSONObject bill = RedConfirmRegister.findByBatch(null, request.getString("orderNo"));
            if (bill == null) {
                bill = RedConfirmRegister.findByNumber(request.getString("redConfirmBillNo"));
            }
            return bill == null ? TaxPlatform.answer(ErrorType.SUCCESS.getCode(), "未查询到红字确认单", null)
                    : redConfirmAnswer(bill, "");
        }
        JSONObject bill = new JSONObject();
        bill.put("nsrsbh", taxNo);
        bill.put("lsh", text(request, "orderNo", request.getString("billNo")));
        bill.put("xsfnsrsbh", request.getString("salerTaxNo"));
        bill.put("xsfmc", request.getString("salerName"));
        bill.put("gmfnsrsbh", request.getString("buyerTaxNo"));
        bill.put("gmfmc", request.getString("buyerName"));
        bill.put("lzfpdm", request.getString("originalInvoiceCode"));
        bill.put("lzfphm", text(request, "originalEtaxInvoiceNo", request.getString("originalInvoiceNo")));
        bill.put("lzkprq", request.getString("originalIssueTime"));
        bill.put("lzhjje", request.getBigDecimal("originalInvoiceAmount"));
        bill.put("lzhjse", request.getBigDecimal("originalTotalTax"));
        bill.put("lzfplx", request.getString("originalInvoiceType"));
        bill.put("lzfpTdyslxDm", request.getString("specialType"));
        bill.put("hzcxje", negative(request.getBigDecimal("invoiceAmount")));
        bill.put("hzcxse", negative(request.getBigDecimal("totalTax")));
        bill.put("chyyDm", request.getString("redReason"));
        JSONArray lines = new JSONArray();
        JSONArray items = request.getJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject line = new JSONObject();
                line.put("xh", item.getInteger("seq") == null ? i + 1 : item.getInteger("seq"));
                line.put("lzmxxh", item.getInteger("originalSeq"));
                line.put("sphfwssflhbbm", item.getString("goodsCode"));
                line.put("hwhyslwfwmc", item.getString("goodsName"));
                line.put("ggxh", item.getString("specification"));
                line.put("dw", item.getString("unit"));
                line.put("fpspdj", item.getBigDecimal("unitPrice"));
                line.put("fpspsl", item.getBigDecimal("num"));
                line.put("je", item.getBigDecimal("amount"));
                line.put("sl1", item.getBigDecimal("taxRate"));
                line.put("se", item.getBigDecimal("tax"));
                lines.add(line);
            }
        }
        bill.put("hzqrxxmxList", lines);
        JSONObject answer = RedConfirmRegister.apply(bill);
        if (!ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"))) {
            return answer;
        }
        return redConfirmAnswer(RedConfirmRegister.find(answer.getJSONObject("data").getString("uuid"), null), "");
    }

    /** A red-confirm bill as the platform answers it: redConfirmBillNo, govRedConfirmBillUuid, redConfirmBillStatus, redConfirmEnterDate, confirmDate, batchNo. */
    private static JSONObject redConfirmAnswer(JSONObject bill, String notFound) {
        if (bill == null) {
            return TaxPlatform.answer(ErrorType.FAIL.getCode(), notFound, null);
        }
        JSONObject data = new JSONObject();
        data.put("redConfirmBillNo", bill.getString("hzfpxxqrdbh"));
        data.put("govRedConfirmBillUuid", bill.getString("uuid"));
        data.put("redConfirmBillStatus", bill.getString("hzqrxxztDm"));
        data.put("redConfirmEnterDate", bill.getString("lrrq"));
        data.put("confirmDate", bill.getString("qrrq"));
        data.put("batchNo", bill.getString("batchNo"));
        return TaxPlatform.answer(ErrorType.SUCCESS.getCode(), "成功", data);
    }

    private static JSONObject confirmRedConfirm(String taxNo, JSONObject request) {
        JSONObject confirm = new JSONObject();
        confirm.put("nsrsbh", taxNo);
        confirm.put("uuid", request.getString("govRedConfirmBillUuid"));
        confirm.put("hzfpxxqrdbh", request.getString("redConfirmBillNo"));
        confirm.put("qrlx", text(request, "confirmationType", request.getString("confirmType")));
        JSONObject answer = RedConfirmRegister.confirm(confirm);
        if (!ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"))) {
            return answer;
        }
        return redConfirmAnswer(RedConfirmRegister.find(answer.getJSONObject("data").getString("uuid"), null), "");
    }

    private static String text(JSONObject json, String key, String otherwise) {
        String value = json.getString(key);
        return value == null || value.trim().isEmpty() ? otherwise : value;
    }

    private static BigDecimal negative(BigDecimal value) {
        return value == null ? null : value.abs().negate();
    }
}
