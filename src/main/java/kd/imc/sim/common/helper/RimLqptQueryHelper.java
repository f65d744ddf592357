/*
 * Sends two kinds of requests to the platform through the bdm lqpt services: an invoice usage and
 * status query, and a full e-invoice check. The check's result arrives as Base64 gzip text and is
 * decoded into an invoice object. Exceptions are logged instead of thrown: the status query falls
 * back to a new empty response, and the check reports the FAIL code.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.model.request.check.CheckRequest;
import kd.imc.bdm.lqpt.model.request.collect.InvoiceStatusQuerySimRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckInvoiceResponse;
import kd.imc.bdm.lqpt.model.response.check.CheckResponse;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQueryResponse;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQuerySimResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.bdm.lqpt.service.check.CheckApiService;
import kd.imc.sim.common.utils.ZipUtil;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 归集能力查询类
 */
public class RimLqptQueryHelper {
    private static final Log LOGGER = LogFactory.getLog(RimLqptQueryHelper.class);

    /**
     * 无查验能力的返回码
     */
    public static final ImmutableSet<String> NO_CHECK_ABILITY_CODE = new ImmutableSet.Builder<String>().add("694049").add("694033").add("694032").build();

    /**
     * 归集能力查询用途和状态查询
     *
     * @param taxNo       纳税人识别号
     * @param invoiceType 发票类型
     * @param invoiceCode 发票代码
     * @param invoiceNo   发票号码
     * @param issueTime   开票时间
     */
    public InvoiceStatusQueryResponse invoiceAccountingQuery(String taxNo, String invoiceType, String invoiceCode, String invoiceNo, Date issueTime) {
        try {
            // This calls the Date-first overload. The two overloads differ only in argument order,
            // so swapping arguments silently picks the other one.
            LqptResponse response = invoiceAccountingQuery(issueTime, taxNo, invoiceType, invoiceCode, invoiceNo);
            if (ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
                InvoiceStatusQuerySimResponse data = (InvoiceStatusQuerySimResponse) response.getData();
                // 转换为原返回类型
                InvoiceStatusQueryResponse result = new InvoiceStatusQueryResponse();
                // Copies same-named properties from the sim response into the older response type.
                // A non-success code or any exception leads to a new empty
                // InvoiceStatusQueryResponse below.
                PropertyUtils.copyProperties(result, data);
                return result;
            }
        } catch (Exception e) {
            LOGGER.error("归集能力发票用途状态查询失败", e);
        }
        return new InvoiceStatusQueryResponse();
    }


    /**
     * 归集能力发票用途及状态查询
     *
     * @param issueTime   开票时间
     * @param taxNo       纳税人识别号
     * @param invoiceType 发票类型 详见InvoiceType
     * @param invoiceCode 发票代码
     * @param invoiceNo   发票号码
     */
    public LqptResponse invoiceAccountingQuery(Date issueTime, String taxNo, String invoiceType, String invoiceCode, String invoiceNo) {
        try {
            InvoiceStatusQuerySimRequest request = new InvoiceStatusQuerySimRequest();
            request.setNsrsbh(taxNo);
            request.setFpdm(invoiceCode);
            request.setFphm(invoiceNo);
            request.setFplx(InvoiceType.getRimLqptCodeByTypeCode(invoiceType));
            // The invoice type is converted to the platform's code, and the issue date is sent as
            // eight digits without separators (yyyyMMdd). Any exception yields a fresh
            // LqptResponse instead of propagating.
            request.setKprq(DateUtils.format(issueTime, "yyyyMMdd"));

            LqptService service = new LqptService();
            return service.send(request);
        } catch (Exception e) {
            LOGGER.error("归集能力发票用途状态查询失败", e);
            return new LqptResponse();
        }
    }


    /**
     * 全量电子发票查验
     *
     * @param invoiceObject 发票数据
     */
    public LqptResponse allEInvoiceInspection(DynamicObject invoiceObject) {
        CheckRequest checkRequest = new CheckRequest();
        checkRequest.setNsrsbh(invoiceObject.getString("salertaxno"));
        checkRequest.setFplx(InvoiceType.getRimLqptCodeByTypeCode(invoiceObject.getString("invoicetype")));
        checkRequest.setFphm(invoiceObject.getString("invoiceno"));
        checkRequest.setKprq(DateUtils.format(invoiceObject.getDate("issuetime"), "yyyyMMdd"));
        // The total amount is rounded HALF_UP to 2 places, so 12.345 is sent as 12.35.
        checkRequest.setKpje(invoiceObject.getBigDecimal("totalamount").setScale(2, RoundingMode.HALF_UP));
        return this.allEInvoiceInspection(checkRequest);
    }

    /**
     * 全量电子发票查验
     *
     * @param request 请求参数
     */
    public LqptResponse allEInvoiceInspection(CheckRequest request) {
        LqptResponse response = new LqptResponse();
        // Preset to failure, so an exception before the remote code is read still reports failure.
        // An exception after that also resets the code to failure.
        response.setErrcode(ErrorType.FAIL.getCode());
        try {
            // The request bean is turned into JSON by fastjson. The reply's errcode and
            // description are copied as they arrive, and its data string is parsed into
            // CheckResponse.
            JSONObject responseJson = new CheckApiService().send((JSONObject) JSONObject.toJSON(request));
            response.setErrcode(responseJson.getString("errcode"));
            response.setDescription(responseJson.getString("description"));
            response.setData(JSONObject.parseObject(responseJson.getString("data"), CheckResponse.class));

            if (ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
                CheckResponse checkResponse = (CheckResponse) response.getData();
                // Only on success, the check result field is Base64-decoded, gunzipped as UTF-8
                // text and parsed into the invoice attached to checkResponse.
                String invoiceStr = ZipUtil.gunzipStr(Base64.getDecoder().decode(checkResponse.getCyjgxx()), StandardCharsets.UTF_8.name());
                LOGGER.info(String.format("查验成功，发票数据 : [%s]", invoiceStr));
                checkResponse.setInvoice(JSONObject.parseObject(invoiceStr, CheckInvoiceResponse.class));
            }
        } catch (Exception e) {
            // A failure here, including a decode or parse error after a successful reply, sets the
            // FAIL code but leaves the description and data already copied from the reply.
            LOGGER.info("查验能力查询失败" + e.getMessage(), e);
            response.setErrcode(ErrorType.FAIL.getCode());
        }
        return response;
    }

}
