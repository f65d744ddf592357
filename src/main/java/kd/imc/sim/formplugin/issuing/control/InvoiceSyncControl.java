/*
 * Synchronizes issued invoices from tax equipment and remote services into sim_vatinvoice records
 * and related follow-up processing. codeSync chooses a route from the equipment type, queries one
 * invoice, and passes the JSON reply to bwSingleResponse,
 * InvoiceSyncResponseControl.singleResponse or singleResponse. Those handlers either refresh a
 * stored invoice found by code and number (or by an order number) or build a new one, then save it
 * and call afterSaveInvoice, which queues background write-back and push tasks. transRpaObj,
 * transRpaVehicleObj and fillSpecialFields turn DTO responses into invoice objects, and
 * afterCommonBatchSync does the save and follow-up steps for a whole batch. The helpers addNum,
 * subNum and multNum treat a null amount string as zero, and the trans* helpers translate status
 * and type codes, throwing on unknown types.
 */
package kd.imc.sim.formplugin.issuing.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MD5;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceItemDTO;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceResponseDTO;
import kd.imc.sim.common.dto.allele.AllVehicleBillResponseDTO;
import kd.imc.sim.common.dto.allele.UsedCarFullInvoiceResponseDTO;
import kd.imc.sim.common.dto.allele.VehicleInvoiceResponseDTO;
import kd.imc.sim.common.dto.syncinvoice.SyncQueryInvoiceDTO;
import kd.imc.sim.common.enums.SeatClassTypeEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BwServerInvoiceHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.writeback.InvalidInvoiceWriteBackHelper;
import kd.imc.sim.common.helper.issueinvoice.writeback.IssuedInvoiceWriteBackHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.service.ImcPushInvoiceToIsmcService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.utils.DeviceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Has no instance state; every method is static and the only non-constant field is the logger.
 */
public class InvoiceSyncControl {
    public static final String PAGE_CACHE_SYNC_PROGRESS = "pageCacheSyncProgress";
    public static final String PAGE_CACHE_SYNC_MSG = "pageCacheSyncMsg";
    private static final Log LOGGER = LogFactory.getLog(InvoiceSyncControl.class);

    /**
     * Returns a localized message for the caller to show rather than a status flag: success, a
     * rejected invoice type, a request failure, an unsupported equipment type, or unknown
     * equipment. Each supported equipment type has its own request format and reply handler.
     */
    public static String codeSync(String devno, String terminalNo, String invoicecode, String invoiceno, String invoicetype, long orgId) {

        // The seller tax number for the organisation is part of the equipment lookup key together
        // with the device and terminal numbers.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        DynamicObject equipment = EquipmentUtil.getCommonEquipment(devno, saleInfo.getSaleTaxNo(), terminalNo);
        // When no equipment matches, control falls through to the final "device does not exist"
        // message.
        if (equipment != null) {
            String equipmentType = equipment.getString("equipmenttype");
            // Type "8" equipment needs a concrete invoice type; "-1" is rejected here because
            // setRequestParam passes the type to transType, whose default branch throws
            // MsgException for any unmapped code such as "-1".
            if ("8".equals(equipmentType)) {
                if ("-1".equals(invoicetype)) {
                    return ResManager.loadKDString("“百望服务器设备”应选择具体的“发票类型”。", "InvoiceSyncControl_0", "imc-sim-service",
                            new Object[0]);
                } else {
                    //查询发票
                    JSONObject invoiceJson = setRequestParam(devno, terminalNo, invoicecode, invoiceno, invoicetype, saleInfo);

                    //请求关键数据，取得响应结果
                    MsgResponse msgResponse = BwServerInvoiceHelper.getInvoice(invoiceJson);
                    // Only a reply whose error code equals ErrorType.SUCCESS is parsed; a null
                    // reply and an error reply both log a message and then return different
                    // failure texts.
                    if (msgResponse != null && ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                        // The reply data is a JSON array, so one query can yield several invoices,
                        // and bwSingleResponse saves each one.
                        JSONArray invoiceArr = JSONObject.parseArray(msgResponse.getRespData());
                        return bwSingleResponse(invoicetype, invoiceArr, orgId);
                    } else if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("发票同步失败, 返回描述:[%s]", msgResponse == null ? "请求失败" : msgResponse.getErrorMsg()));
                    }
                    // The null check has to come before msgResponse.getErrorMsg() is read for the
                    // formatted failure text below.
                    if (msgResponse == null) {
                        return ResManager.loadKDString("发票同步失败：请求失败。", "InvoiceSyncControl_1",
                                "imc-sim-service", new Object[0]);
                    }
                    // Failure text carries the remote error message, e.g. an error message "X"
                    // yields the formatted "发票同步失败：X。".
                    return String.format(ResManager.loadKDString("发票同步失败：%1$s。", "InvoiceSyncControl_2",
                            "imc-sim-service", new Object[0]), msgResponse.getErrorMsg());
                }
            } else if (EquipmentType.isLyServer(equipmentType)) {
                // Same "-1" rejection as the type "8" branch, for the same reason: transType
                // cannot map "-1".
                if ("-1".equals(invoicetype)) {
                    return ResManager.loadKDString("“联云托管设备”应选择具体的“发票类型”。", "InvoiceSyncControl_3", "imc-sim-service", new Object[0]);
                } else {
                    //查询发票
                    JSONObject invoiceJson = setRequestParam(devno, terminalNo, invoicecode, invoiceno, invoicetype, saleInfo);
                    //请求关键数据，取得响应结果
                    MsgResponse msgResponse = LyServerInvoiceHelper.getInvoice(invoiceJson);
                    // Unlike the type "8" branch, failures are checked first and nothing is
                    // logged; the successful array goes to
                    // InvoiceSyncResponseControl.singleResponse.
                    if (msgResponse == null) {
                        return ResManager.loadKDString("发票同步失败：请求失败。", "InvoiceSyncControl_1",
                                "imc-sim-service", new Object[0]);
                    }
                    if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                        return String.format(ResManager.loadKDString("发票同步失败：%1$s。", "InvoiceSyncControl_2",
                                "imc-sim-service", new Object[0]), msgResponse.getErrorMsg());
                    }
                    JSONArray invoiceArr = JSONObject.parseArray(msgResponse.getRespData());
                    return InvoiceSyncResponseControl.singleResponse(invoiceArr, orgId);
                }

            } else if (EquipmentHelper.isComponentDevice(equipmentType)) {
                // Component devices take a different request shape: an operation code under czlx,
                // the terminal number under hxbzdh (empty string when absent, never null), and the
                // invoice type, code and number nested under sjd.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("czlx", "5");
                jsonObject.put("hxbzdh", StringUtils.isEmpty(terminalNo) ? "" : terminalNo);
                JSONObject dataObject = new JSONObject();
                dataObject.put("kpzl", invoicetype);
                dataObject.put("fpdm", invoicecode);
                dataObject.put("fphm", invoiceno);
                jsonObject.put("sjd", dataObject);
                // The request goes to a URL resolved per device number, and the reply is handled
                // by singleResponse with the requested code and number, which it uses for its
                // first database lookup.
                JSONObject responseJson = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(devno), JSONObject.toJSONString(jsonObject));
                return singleResponse(devno, invoicecode, invoiceno, responseJson, orgId);
            } else {
                // Any other equipment type gets a message naming its display text from
                // EquipmentType.EQUIPMENT_MAP and the device number.
                return String.format(ResManager.loadKDString("设备类型“%1$s”设备编号“%2$s”暂不支持发票同步。", "InvoiceSyncControl_4",
                        "imc-sim-service", new Object[0]), EquipmentType.EQUIPMENT_MAP.get(equipmentType), devno);
            }
        }
        return String.format(ResManager.loadKDString("设备编号“%1$s”不存在，同步发票失败。", "InvoiceSyncControl_5",
                "imc-sim-service", new Object[0]), devno);
    }

    /**
     * Builds the query body shared by the type "8" and hosted-server branches; the invoice type is
     * converted by transType first, so an unknown type throws before any request is sent.
     */
    private static JSONObject setRequestParam(String devno, String terminalNo, String invoicecode, String invoiceno,
                                              String invoicetype, SaleInfo saleInfo) {
        JSONObject invoiceJson = new JSONObject();
        invoiceJson.put("terminalno", terminalNo);
        invoiceJson.put("invoicetype", transType(invoicetype));
        invoiceJson.put("invoicecode", invoicecode);
        invoiceJson.put("invoiceno", invoiceno);
        invoiceJson.put("salertaxno", saleInfo.getSaleTaxNo());
        invoiceJson.put("jqbh", devno);
        return invoiceJson;
    }

    /**
     * Handles each element of the reply array independently: find a stored invoice, else build one
     * with transBwObj, then save and queue follow-up work. The success message is returned even
     * when the array is null or empty, while an exception from any step stops the loop and
     * propagates to the caller.
     */
    public static String bwSingleResponse(String invoiceType, JSONArray invoiceArr, long orgId){
        if (invoiceArr != null) {
            for (int i = 0; i < invoiceArr.size(); i++) {
                JSONObject resultObj = invoiceArr.getJSONObject(i);
                if (resultObj != null) {
                    // The first lookup matches the invoice code and number taken from the reply
                    // element (fpdm and fphm).
                    QFilter filter = new QFilter("invoicecode", "=", resultObj.getString("fpdm"));
                    filter.and("invoiceno", "=", resultObj.getString("fphm"));
                    DynamicObject vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                            PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter.toArray());
                    boolean invoiceExist = false;
                    if (vatObj != null) {
                        invoiceExist = true;
                    } else if (!StringUtils.isEmpty(resultObj.getString("ddh"))) {
                        QFilter filter2 = new QFilter("thirdserialno", "=", resultObj.getString("ddh"));
                        vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter2.toArray());
                        if (vatObj != null) invoiceExist = true;
                    }
                    // A stored invoice is refreshed in place by invoiceExistBw; otherwise a new
                    // object is built and given the fields transBwObj does not set.
                    if (invoiceExist) {
                        invoiceExistBw(resultObj, vatObj);
                    } else {
                        vatObj = transBwObj(invoiceType, resultObj);
                        // New records get a bill number of the form "300_" + batch number +
                        // "_0001".
                        vatObj.set("billno", "300_" + UUID.getBatchNumber() + "_0001");
                        // The issue source is derived from the device number carried in the reply
                        // element, not from the device that was queried.
                        vatObj.set("issuesource", DeviceUtil.getDevType(resultObj.getString("jqbh")));
                        vatObj.set("jqbh", resultObj.getString("jqbh"));
                        vatObj.set("orgid", orgId);
                        vatObj.set("ofdstatus", "0");
                        // Discount information is updated only for newly built invoices.
                        IssueInvoiceService.updateDiscountInfo(vatObj);
                    }
                    // Both paths end with issue status ok and a refreshed base invoice type before
                    // saving, so the saved record always carries both.
                    vatObj.set("issuestatus", IssueStatusEnum.ok.getCode());
                    IssueInvoiceService.updateBaseInvoiceType(vatObj);
                    DynamicObject saveObj = ImcSaveServiceHelper.save(vatObj);
                    // Only new records are added to the wide table; stored ones are handled
                    // through the write-back branch of afterSaveInvoice.
                    if (!invoiceExist) {
                        WideInvoiceSevice.addInvoiceToWide(saveObj);
                    }
                    afterSaveInvoice(invoiceExist, vatObj);
                }
            }
        }
        return ResManager.loadKDString("发票同步成功", "InvoiceSyncControl_6",
                "imc-sim-service", new Object[0]);
    }

    /**
     * Processes a component device reply for one invoice. Only errcode "7011" is treated as
     * carrying invoice data; any other code returns a failure message containing the reply's
     * description. A "7011" reply with no sjd object still returns the success message without
     * saving anything.
     */
    public static String singleResponse(String devno, String invoicecode, String invoiceno, JSONObject responseJson, long orgId) {
        String errCode = responseJson.getString("errcode");
        String description = responseJson.getString("description");
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("单张发票同步响应状态：" + errCode + "," + description);
        }
        if ("7011".equals(errCode) ) {
            JSONObject resultObj = responseJson.getJSONObject("sjd");
            if (resultObj != null) {
                // The first lookup uses the code and number the caller requested, not values read
                // from the reply.
                QFilter filter = new QFilter("invoicecode", "=", invoicecode);
                filter.and("invoiceno", "=", invoiceno);
                DynamicObject vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter.toArray());
                boolean invoiceExist = false;
                if (vatObj == null) {
                    // The ddh value is logged before the fallback check, so it appears in the log
                    // even when it is empty.
                    LOGGER.info("发票税盘同步，单张同步，" + resultObj.getString("ddh"));
                    if (!StringUtils.isEmpty(resultObj.getString("ddh"))) {
                        // The fallback matches ddh against orderno, whereas bwSingleResponse
                        // matches it against thirdserialno.
                        QFilter filter2 = new QFilter("orderno", "=", resultObj.getString("ddh"));
                        vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter2.toArray());
                        if (vatObj != null) invoiceExist = true;
                    }
                } else {
                    invoiceExist = true;
                }
                if (invoiceExist) {
                    invoiceExist(resultObj, vatObj);
                } else {
                    // New invoices are built by transObj and then get a bill number, device
                    // fields, organisation and ofdstatus "0"; illegal items are filtered again
                    // before discount information is updated.
                    vatObj = transObj(resultObj);
                    vatObj.set("billno", "300_" + UUID.getBatchNumber() + "_0001");
                    vatObj.set("issuesource", DeviceUtil.getDevType(devno));
                    vatObj.set("jqbh", devno);
                    vatObj.set("orgid", orgId);
                    vatObj.set("ofdstatus", "0");
                    InvoiceUtils.filterOneInvoiceIllegalItems(vatObj);
                    IssueInvoiceService.updateDiscountInfo(vatObj);
                }
                // Runs on both paths and before the save, so an original invoice code recovered
                // from the remark of a red invoice is stored with the record.
                updateOriginInvoiceCodeByRemark(vatObj);
                vatObj.set("issuestatus", IssueStatusEnum.ok.getCode());
                IssueInvoiceService.updateBaseInvoiceType(vatObj);
                // The saved object returned by the helper goes to the wide table, while
                // afterSaveInvoice receives the object that was passed to save.
                DynamicObject savedObj = ImcSaveServiceHelper.save(vatObj);
                if (!invoiceExist) {
                    WideInvoiceSevice.addInvoiceToWide(savedObj);
                }
                DynamicObject finalVatObj = vatObj;
                afterSaveInvoice(invoiceExist, finalVatObj);
            }
            return ResManager.loadKDString("发票同步成功", "InvoiceSyncControl_6",
                    "imc-sim-service", new Object[0]);
        }
        return String.format(ResManager.loadKDString("发票同步失败：%1$s。", "InvoiceSyncControl_7",
                "imc-sim-service", new Object[0]), description);
    }

    /**
     * Queues exactly one background task: for a new invoice it pushes it through
     * ImcPushInvoiceToIsmcService and then calls invokeRimSaveInvoice; for a stored invoice it
     * writes amounts back to the origin bill, calls invokeRimSaveInvoice and then runs the sync
     * callback. The caller does not wait for either task.
     */
    public static void afterSaveInvoice(boolean invoiceExist, DynamicObject finalVatObj) {
        if (!invoiceExist) {
            //推送发票到ISMC
            ThreadPools.executeOnceIncludeRequestContext("invoice_query_handleHyperLinkClick", () -> {
                ImcPushInvoiceToIsmcService.componentInvoicePushToISMCRequest(finalVatObj, true);
                IssueInvoiceService.invokeRimSaveInvoice(finalVatObj);
            });
        } else {
            // The caller's request context is captured here and installed again inside the task
            // with copyAndSet before any write-back work runs.
            RequestContext requestContext = RequestContext.get();
            ThreadPools.executeOnceIncludeRequestContext("exists_invoice_write_back_single", () -> {
                RequestContext.copyAndSet(requestContext);
                IssuedInvoiceWriteBackHelper.writeBackIssueAmount2OriginBill(finalVatObj);
                IssueInvoiceService.invokeRimSaveInvoice(finalVatObj);
                IssueInvoiceService.syncInvoiceCallback(finalVatObj);
            });
        }
    }

    /**
     * Refreshes a stored invoice from a component reply. A zfbz of anything other than "0",
     * including null, marks it voided ("6"); a "0" resets only a blank or "7" status to "0" and
     * keeps any other status.
     */
    public static void invoiceExist(JSONObject resultObj, DynamicObject vatObj) {
        String zfbz = resultObj.getString("zfbz");
        if (!"0".equals(zfbz)) {
            vatObj.set("invoicestatus", "6");
        } else {
            if (StringUtils.isBlank(vatObj.getString("invoicestatus"))
                    || "7".equals(vatObj.getString("invoicestatus"))) {
                vatObj.set("invoicestatus", "0");
            }
        }
        // Bill status and file URL are filled only when blank, so values already on the record win
        // over the reply.
        if (StringUtils.isBlank(vatObj.getString("billstatus"))) {
            vatObj.set("billstatus", BillHelper.getBillStatusByTableName("sim_invoice_valid_list", "2"));
        }
        if (StringUtils.isBlank(vatObj.getString("fileurl"))) {
            vatObj.set("fileurl", resultObj.get("ofd_url"));
        }
        // The sign of hjbhsje decides red versus blue: "-100.00" gives RED_INVOICE and "100.00" or
        // "0" gives BLUE_INVOICE; a blank value leaves issuetype unchanged.
        String hjbhsje = resultObj.getString("hjbhsje");
        if (StringUtils.isNotBlank(hjbhsje)) {
            BigDecimal bhsje = new BigDecimal(hjbhsje);
            if (bhsje.compareTo(BigDecimal.ZERO) < 0) {
                vatObj.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
            } else {
                vatObj.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
            }
        }
        // Code, number, issue time, buyer address and bank, and remark are always overwritten from
        // the reply, even with nulls.
        vatObj.set("invoicecode", resultObj.get("fpdm"));
        vatObj.set("invoiceno", resultObj.get("fphm"));
        vatObj.set("issuetime", DateUtils.stringToDate(resultObj.getString("kprq"), "yyyy-MM-dd HH:mm:ss"));
        vatObj.set("buyeraddr", resultObj.get("ghf_dzdh"));
        vatObj.set("buyerbank", resultObj.get("ghf_yhzh"));
        vatObj.set("remark", resultObj.get("bz"));
        // An invoice with no organisation takes the organisation of the current request context.
        if (vatObj.get("orgid") == null) {
            LOGGER.info(String.format("发票税盘同步，更新组织：%d", RequestContext.get().getOrgId()));
            vatObj.set("orgid", RequestContext.get().getOrgId());
        }
        // The skm field is filled from the reply key "secret" and is also written to the info log.
        vatObj.set("skm", resultObj.get("secret"));
        vatObj.set("checkcode", resultObj.get("jym"));
        LOGGER.info(String.format("发票税盘同步，密码区：%s", resultObj.get("secret")));
        // The result field is cleared on every refresh.
        vatObj.set("result", "");
    }

    /**
     * Refreshes a stored invoice from a reply of the type "8" branch. Unlike invoiceExist, the
     * status is always overwritten through castInvoiceStatus, so an fpzt outside "00" to "04"
     * aborts the refresh with KDBizException. The reply keys differ (hjje, ghdwdzdh, skm), and a
     * blank bill number is generated at the end.
     */
    public static void invoiceExistBw(JSONObject resultObj, DynamicObject vatObj) {
        String fpzt = resultObj.getString("fpzt");
        String invoiceStatus = castInvoiceStatus(fpzt);
        vatObj.set("invoicestatus", invoiceStatus);
        String hjje = resultObj.getString("hjje");
        if (StringUtils.isNotBlank(hjje)) {
            BigDecimal bhsje = new BigDecimal(hjje);
            if (bhsje.compareTo(BigDecimal.ZERO) < 0) {
                vatObj.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
            } else {
                vatObj.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
            }
        }
        vatObj.set("invoicecode", resultObj.get("fpdm"));
        vatObj.set("invoiceno", resultObj.get("fphm"));
        vatObj.set("issuetime", DateUtils.stringToDate(resultObj.getString("kprq"), "yyyy-MM-dd HH:mm:ss"));
        vatObj.set("buyeraddr", resultObj.get("ghdwdzdh"));
        vatObj.set("buyerbank", resultObj.get("ghdwyhzh"));
        vatObj.set("remark", resultObj.get("bz"));
        if (vatObj.get("orgid") == null) {
            LOGGER.info(String.format("发票税盘同步，更新组织：%d", RequestContext.get().getOrgId()));
            vatObj.set("orgid", RequestContext.get().getOrgId());
        }
        vatObj.set("skm", resultObj.get("skm"));
        vatObj.set("checkcode", resultObj.get("jym"));
        LOGGER.info(String.format("发票税盘同步，密码区：%s", resultObj.get("skm")));
        vatObj.set("result", "");

        if (StringUtils.isBlank(vatObj.getString("billno"))){
            vatObj.set("billno","300_"+ UUID.getBatchNumber()+"_0001");
        }
    }

    /**
     * Maps "00" and "01" to "0" and "02", "03" and "04" to "6"; any other value, null included,
     * throws KDBizException instead of guessing a status.
     */
    private static String castInvoiceStatus(String fpzt) {
        if ("00".equals(fpzt) || "01".equals(fpzt)) {
            // 正常
            return "0";
        }
        if ("02".equals(fpzt) || "03".equals(fpzt) || "04".equals(fpzt)) {
            // 作废
            return "6";
        }
        throw new KDBizException(ResManager.loadKDString("未知发票状态，无法转换。",
                "InvoiceSyncControl_8", "imc-sim-service", new Object[0]));
    }

    /**
     * Builds a new, unsaved sim_vatinvoice from a component reply. Header fields come straight
     * from reply keys, amounts are combined with addNum, and items are copied with summary rows
     * skipped. A voided reply without items returns before item handling; a non-voided one without
     * items throws MsgException. The result still needs bill number, device and organisation
     * fields from the caller.
     */
    public static DynamicObject transObj(JSONObject resultObj) {
        DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectCollection items = invoiceObj.getDynamicObjectCollection("items");
        invoiceObj.set("buyertype", "2");//采集的数据一定是B端的
        invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoiceObj.set("invoicecode", resultObj.get("fpdm"));
        invoiceObj.set("invoiceno", resultObj.get("fphm"));
        // The reply's kpzl goes through transType, so an unmapped type throws MsgException and no
        // object is returned.
        invoiceObj.set("invoicetype", transType(resultObj.getString("kpzl")));
        invoiceObj.set("originalinvoicecode", resultObj.get("yfpdm"));
        invoiceObj.set("originalinvoiceno", resultObj.get("yfphm"));
        invoiceObj.set("issuetime", DateUtils.handleDate(resultObj.getString("kprq")));
        invoiceObj.set("invoiceamount", resultObj.get("hjbhsje"));
        invoiceObj.set("totaltax", resultObj.get("kphjse"));
        // Total is amount plus tax, with null read as zero: hjbhsje "100.00" and kphjse "13.00"
        // give 113.00.
        invoiceObj.set("totalamount", addNum(resultObj.getString("hjbhsje"), resultObj.getString("kphjse")));
        // The remaining red amount and tax start as the raw totals; setBlueInvoiceRemainRedAmount
        // runs again on the object before it is returned.
        invoiceObj.set("remainredamount", resultObj.getString("hjbhsje"));
        invoiceObj.set("canredtaxamount", resultObj.getString("kphjse"));
        invoiceObj.set("salername", resultObj.get("xhf_mc"));
        invoiceObj.set("salertaxno", resultObj.get("xhf_nsrsbh"));
        invoiceObj.set("saleraddr", resultObj.get("xhf_dzdh"));
        invoiceObj.set("salerbank", resultObj.get("xhf_yhzh"));
        invoiceObj.set("buyername", resultObj.get("ghf_mc"));
        invoiceObj.set("buyertaxno", resultObj.get("ghf_nsrsbh"));
        invoiceObj.set("buyeraddr", resultObj.get("ghf_dzdh"));
        invoiceObj.set("buyerbank", resultObj.get("ghf_yhzh"));
        invoiceObj.set("fileurl", resultObj.get("ofd_url"));
        // String.valueOf turns a missing bz into the text "null" rather than a null remark.
        invoiceObj.set("remark", String.valueOf(resultObj.get("bz")));
        invoiceObj.set("drawer", resultObj.get("kpy"));
        invoiceObj.set("payee", resultObj.get("sky"));
        invoiceObj.set("reviewer", resultObj.get("fhr"));
        invoiceObj.set("createtime", new Date());
        invoiceObj.set("skm", resultObj.get("secret"));
        invoiceObj.set("checkcode", resultObj.get("jym"));
        invoiceObj.set("billstatus", BillHelper.getBillStatusByTableName("sim_invoice_valid_list", "2"));
        //0表示正常，1表示作废
        String zfbz = resultObj.getString("zfbz");
        if ("0".equals(zfbz)) {
            invoiceObj.set("invoicestatus", "0");
        } else {
            invoiceObj.set("invoicestatus", "6");   /*已作废状态*/
        }
        // A blank ddh is replaced by a random UUID so the order number is never empty.
        String ddh = StringUtils.isBlank(resultObj.getString("ddh")) ? UUID.randomUUID() : resultObj.getString("ddh");
        invoiceObj.set("orderno", ddh);
        // The sign of the stored invoiceamount picks RED_INVOICE for negatives and BLUE_INVOICE
        // otherwise.
        if (invoiceObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
            invoiceObj.set("issuetype", IssueType.RED_INVOICE.getTypeCode());//0表示蓝票、1表示红字、-1表示负数蓝票
        } else {
            invoiceObj.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());//0表示蓝票、1表示红字、-1表示负数蓝票
        }
        invoiceObj.set("taxedtype", "0");
        invoiceObj.set("hsbz", "0");//不含税

        JSONArray itemArray = resultObj.getJSONArray("items");
        // A voided invoice may arrive without items; it is returned here, so specialtype,
        // inventorymark and the item filtering below are not set for it.
        if (null == itemArray && "1".equals(zfbz)) {
            return invoiceObj;
        }
        if (itemArray == null) {
            throw new MsgException(ResManager.loadKDString("发票明细不存在",
                    "InvoiceSyncControl_9", "imc-sim-service", new Object[0]));
        }
        int normalRowCount = 0;
        for (int i = 0; i < itemArray.size(); i++) {
            JSONObject itemObj = itemArray.getJSONObject(i);
            String goodsName = String.valueOf(itemObj.get("xmmc"));
            // Rows whose name contains "合计" are treated as summary rows and dropped; only kept
            // rows count toward normalRowCount.
            if (StringUtils.isEmpty(goodsName) || !goodsName.contains("合计")) {
                DynamicObject itemDynamic = items.addNew();
                itemDynamic.set("specification", itemObj.get("ggxh"));//规格型号
                itemDynamic.set("rowtype", itemObj.get("xmlx"));
                normalRowCount += 1;
                itemDynamic.set("goodsname", itemObj.get("xmmc"));
                itemDynamic.set("unit", itemObj.get("xmdw"));
                itemDynamic.set("taxrate", itemObj.get("sl"));
                itemDynamic.set("amount", itemObj.get("xmje"));
                itemDynamic.set("tax", itemObj.get("se"));
                BigDecimal hsje = addNum(itemObj.getString("xmje"), itemObj.getString("se"));
                itemDynamic.set("taxamount", hsje);
                itemDynamic.set("unitprice", itemObj.get("xmdj"));
                itemDynamic.set("taxflag", "0");
                String xmsl = itemObj.getString("xmsl");
                // Quantity and tax-inclusive unit price are set only when xmsl is non-empty and
                // not the string "0"; otherwise both fields stay unset.
                if (!Strings.isNullOrEmpty(xmsl) && !"0".equals(xmsl)) {
                    itemDynamic.set("num", xmsl);
                    itemDynamic.set("taxunitprice", PriceHelper.calcPriceOrNum(hsje, new BigDecimal(xmsl), false));  // 含税单价
                }
                // Tax code details are read from a nested taxcode object on each item.
                itemDynamic.set("zerotaxmark", itemObj.getJSONObject("taxcode").get("lslbs"));
                itemDynamic.set("goodscode", itemObj.getJSONObject("taxcode").get("ssflbm"));
                itemDynamic.set("taxpremark", itemObj.getJSONObject("taxcode").get("ssyhzc"));
                itemDynamic.set("zzstsgl", itemObj.getJSONObject("taxcode").get("ssyhzcnr"));
                // Sequence follows the item's position in the reply plus one, so a skipped summary
                // row leaves a gap: items at indexes 0 and 2 get seq 1 and 3.
                itemDynamic.set("seq", i + 1);
            }
        }
        // tspz "2" maps to specialtype "02", "11" to "11", and any other value to "00".
        if ("2".equals(resultObj.get("tspz"))) {
            invoiceObj.set("specialtype", "02");
        } else if ("11".equals(resultObj.get("tspz"))) {
            invoiceObj.set("specialtype", "11");
        } else {
            invoiceObj.set("specialtype", "00");
        }
        // More than eight kept rows sets inventorymark "1": nine rows give "1", eight give "0".
        if (normalRowCount > 8) {
            invoiceObj.set("inventorymark", "1");
        } else {
            invoiceObj.set("inventorymark", "0");
        }

        //非电子票且纸票未配置需要PDF时，设置为OFD文件类型
        if (!InvoiceUtils.isEtcInvoice(invoiceObj.getString("invoicetype")) &&
                !"1".equals(CacheHelper.get("paperNeedPdf"))) {
            invoiceObj.set("ofdstatus", "3");
        }
        // Illegal items are filtered after all rows are added, and the blue-invoice remaining red
        // amount is recalculated last, so it sees the final items and issue type.
        InvoiceUtils.filterOneInvoiceIllegalItems(invoiceObj);
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoiceObj);
        return invoiceObj;
    }

    /**
     * Builds a new, unsaved sim_vatinvoice from a reply of the type "8" branch. Organisation comes
     * from the request context and the invoice type from the caller's parameter, not from the
     * reply. Status comes from fpzt, while the final issue type comes from the sign of the amount.
     * Every item row is kept, with no summary filtering.
     */
    public static DynamicObject transBwObj(String invoiceType, JSONObject resultObj) {
        DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectCollection items = invoiceObj.getDynamicObjectCollection("items");
        invoiceObj.set("buyertype", "2");//采集的数据一定是B端的
        LOGGER.info("发票百望服务器同步，新增发票，组织：" + RequestContext.get().getOrgId());
        invoiceObj.set("orderno", UUID.randomUUID());
        invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoiceObj.set("orgid", RequestContext.get().getOrgId());
        invoiceObj.set("invoicecode", resultObj.get("fpdm"));
        invoiceObj.set("invoiceno", resultObj.get("fphm"));
        invoiceObj.set("invoicetype", transType(invoiceType));
        invoiceObj.set("originalinvoicecode", resultObj.get("yfpdm"));
        invoiceObj.set("originalinvoiceno", resultObj.get("yfphm"));
        invoiceObj.set("issuetime", DateUtils.stringToDate(resultObj.getString("kprq"), "yyyy-MM-dd HH:mm:ss"));
        invoiceObj.set("invoiceamount", resultObj.get("hjje"));
        invoiceObj.set("totaltax", resultObj.get("hjse"));
        invoiceObj.set("totalamount", addNum(resultObj.getString("hjje"), resultObj.getString("hjse")));
        // Remaining red amount is hjje minus ykfsje: "100" and "30" give 70.
        invoiceObj.set("remainredamount", subNum(resultObj.getString("hjje"), resultObj.getString("ykfsje")));
        // Remaining red tax is hjse minus ykfsje times zhsl: "13", "30" and "0.13" give 13 - 3.9 =
        // 9.1; any null operand counts as zero.
        invoiceObj.set("canredtaxamount", subNum(resultObj.getString("hjse"), multNum(resultObj.getString("ykfsje"), resultObj.getString("zhsl")).toString()));
        invoiceObj.set("salername", resultObj.get("xhdwmc"));
        invoiceObj.set("salertaxno", resultObj.get("xhdwsbh"));
        invoiceObj.set("saleraddr", resultObj.get("xhdwdzdh"));
        invoiceObj.set("salerbank", resultObj.get("xhdwyhzh"));
        invoiceObj.set("buyername", resultObj.get("ghdwmc"));
        invoiceObj.set("buyertaxno", resultObj.get("ghdwsbh"));
        invoiceObj.set("buyeraddr", resultObj.get("ghdwdzdh"));
        invoiceObj.set("buyerbank", resultObj.get("ghdwyhzh"));
        invoiceObj.set("remark", String.valueOf(resultObj.get("bz")));
        invoiceObj.set("drawer", resultObj.get("kpr"));
        invoiceObj.set("payee", resultObj.get("skr"));
        invoiceObj.set("reviewer", resultObj.get("fhr"));
        invoiceObj.set("createtime", new Date());
        invoiceObj.set("skm", resultObj.get("skm"));
        invoiceObj.set("checkcode", resultObj.get("jym"));
        invoiceObj.set("billstatus", BillHelper.getBillStatusByTableName("sim_invoice_valid_list", "2"));

        // fpzt "02", "03" and "04" mark the invoice voided; the IssueTypeEnum values set here are
        // replaced below by the amount-sign rule.
        String fpzt = resultObj.getString("fpzt");
        Boolean zfFlag = Boolean.FALSE;
        if ("00".equals(fpzt)) {
            invoiceObj.set("issuetype", IssueTypeEnum.blue);
        } else if ("01".equals(fpzt)) {
            invoiceObj.set("issuetype", IssueTypeEnum.red);
        } else if ("02".equals(fpzt)) {
            zfFlag = Boolean.TRUE;
        } else if ("03".equals(fpzt)) {
            invoiceObj.set("issuetype", IssueTypeEnum.blue);
            zfFlag = Boolean.TRUE;
        } else if ("04".equals(fpzt)) {
            invoiceObj.set("issuetype", IssueTypeEnum.red);
            zfFlag = Boolean.TRUE;
        }
        //0表示正常，1表示作废
        String zfbz = resultObj.getString("zfbz");
        // Void date and voider are copied whatever fpzt says.
        invoiceObj.set("invaliddate", DateUtils.stringToDate(resultObj.getString("zfrq"), "yyyy-MM-dd HH:mm:ss"));
        invoiceObj.set("invalider", resultObj.getString("zfr"));
        if (zfFlag) {
            invoiceObj.set("invoicestatus", "6");   /*已作废状态*/
        } else {
            invoiceObj.set("invoicestatus", "0");
        }
        // The random UUID set earlier is replaced by 16 hex characters (positions 8 to 23) of an
        // MD5 digest of a fresh UUID.next() value.
        String ddh = MD5.md5Hex(UUID.next()).substring(8, 24);//同步时，生成随机单据号，防止重复
        invoiceObj.set("orderno", ddh);
        if (invoiceObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
            invoiceObj.set("issuetype", IssueType.RED_INVOICE.getTypeCode());//0表示蓝票、1表示红字、-1表示负数蓝票
        } else {
            invoiceObj.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());//0表示蓝票、1表示红字、-1表示负数蓝票
        }
        // Taxed type is taken from the reply's zsfs, where transObj always uses "0".
        invoiceObj.set("taxedtype", resultObj.getString("zsfs"));
        invoiceObj.set("hsbz", "0");//不含税

        JSONArray itemArray = resultObj.getJSONArray("items");
        // The early return for a missing item list is decided by zfbz, even though the status
        // above is decided by fpzt.
        if (null == itemArray && "1".equals(zfbz)) {
            return invoiceObj;
        }
        if (itemArray == null) {
            throw new MsgException(ResManager.loadKDString("发票明细不存在",
                    "InvoiceSyncControl_9", "imc-sim-service", new Object[0]));
        }
        int normalRowCount = 0;
        // Every row is added and counted, so normalRowCount equals the number of reply items.
        for (int i = 0; i < itemArray.size(); i++) {
            JSONObject itemObj = itemArray.getJSONObject(i);
            DynamicObject itemDynamic = items.addNew();
            itemDynamic.set("specification", itemObj.get("ggxh"));//规格型号
            itemDynamic.set("rowtype", itemObj.get("fphxz"));
            normalRowCount++;
            itemDynamic.set("goodsname", itemObj.get("spmc"));
            itemDynamic.set("unit", itemObj.get("dw"));
            itemDynamic.set("taxrate", itemObj.get("sl"));
            itemDynamic.set("amount", itemObj.get("je"));
            itemDynamic.set("tax", itemObj.get("se"));
            BigDecimal hsje = addNum(itemObj.getString("je"), itemObj.getString("se"));
            itemDynamic.set("taxamount", hsje);
            itemDynamic.set("unitprice", itemObj.get("dj"));
            // Tax flag comes from each item's hsbz, while the header hsbz is fixed at "0".
            itemDynamic.set("taxflag", itemObj.get("hsbz"));
            String xmsl = itemObj.getString("spsl");
            if (!Strings.isNullOrEmpty(xmsl) && !"0".equals(xmsl)) {
                itemDynamic.set("num", xmsl);
                itemDynamic.set("taxunitprice", PriceHelper.calcPriceOrNum(hsje, new BigDecimal(xmsl), false));  // 含税单价
            }
            // Tax details are flat item keys here, not a nested taxcode object as in transObj.
            itemDynamic.set("zerotaxmark", itemObj.getString("lslbs"));
            itemDynamic.set("goodscode", itemObj.getString("spbm"));
            itemDynamic.set("taxpremark", itemObj.getString("yhzcbs"));
            itemDynamic.set("zzstsgl", itemObj.getString("zzstsgl"));
            itemDynamic.set("seq", i + 1);
        }
        if ("2".equals(resultObj.get("tspz"))) {
            invoiceObj.set("specialtype", "02");
        } else if ("11".equals(resultObj.get("tspz"))) {
            invoiceObj.set("specialtype", "11");
        } else {
            invoiceObj.set("specialtype", "00");
        }
        if (normalRowCount > 8) {
            invoiceObj.set("inventorymark", "1");
        } else {
            invoiceObj.set("inventorymark", "0");
        }

        //非电子票且纸票未配置需要PDF时，设置为OFD文件类型
        if (!InvoiceUtils.isEtcInvoice(invoiceObj.getString("invoicetype")) &&
                !"1".equals(CacheHelper.get("paperNeedPdf"))) {
            invoiceObj.set("ofdstatus", "3");
        }
        InvoiceUtils.filterOneInvoiceIllegalItems(invoiceObj);
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoiceObj);
        return invoiceObj;
    }

    /**
     * Builds a new, unsaved sim_vatinvoice from an AllEleFullInvoiceResponseDTO using getters
     * instead of JSON keys. Organisation comes from the orgId parameter. An empty item list still
     * returns a usable header with inventorymark "0" and ofdstatus "3". When items exist, summary
     * rows are dropped, tax rates normalised, discount row types assigned, illegal items filtered
     * and remaining red amounts recalculated.
     */
    public static DynamicObject transRpaObj(Long orgId, AllEleFullInvoiceResponseDTO requestBody) {
        DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectCollection items = invoiceObj.getDynamicObjectCollection("items");
        invoiceObj.set("buyertype", "2");//采集的数据一定是B端的
        // The log line prints the request context's organisation, which can differ from the orgId
        // stored below.
        LOGGER.info("发票百望服务器同步，新增发票，组织：" + RequestContext.get().getOrgId());
        invoiceObj.set("orderno", UUID.randomUUID());
        invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoiceObj.set("orgid", orgId);
        invoiceObj.set("invoicecode", StringUtils.trimToEmpty(requestBody.getInvoiceCode()));
        invoiceObj.set("invoiceno", requestBody.getInvoiceNo());
        invoiceObj.set("alletaxinvoiceno", requestBody.getEtaxInvoiceNo());
        // Invoice type "72" is stored as ALL_E_NORMAL with specialtype "E08"; other types go
        // through getTypeCodeByBase, and the business type picks specialtype, with "00" when it is
        // blank.
        if ("72".equals(requestBody.getInvoiceType())) {
            invoiceObj.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
            invoiceObj.set("specialtype", "E08");
        } else {
            // An empty or null type is stored as-is rather than converted.
            invoiceObj.set("invoicetype", StringUtils.isEmpty(requestBody.getInvoiceType()) ? requestBody.getInvoiceType() : InvoiceType.getTypeCodeByBase(requestBody.getInvoiceType()));
            if (StringUtils.isBlank(requestBody.getBusinessType())) {
                invoiceObj.set("specialtype", "00");
            } else {
                invoiceObj.set("specialtype", convertSpecialType(requestBody.getBusinessType()));
            }
        }

        invoiceObj.set("issuetime", DateUtils.handleDate(requestBody.getInvoiceDate()));
        // An empty amount defaults to "0" so the sign check below always reads a number.
        invoiceObj.set("invoiceamount", StringUtils.isEmpty(requestBody.getInvoiceAmount()) ? "0" : requestBody.getInvoiceAmount());
        invoiceObj.set("totaltax", requestBody.getTotalTaxAmount());
        invoiceObj.set("totalamount", requestBody.getTotalAmount());
        invoiceObj.set("salername", requestBody.getSalerName());
        invoiceObj.set("salertaxno", requestBody.getSalerTaxNo());
        invoiceObj.set("saleraddr", requestBody.getSalerAddressPhone());
        invoiceObj.set("salerbank", requestBody.getSalerAccount());
        invoiceObj.set("buyername", requestBody.getBuyerName());
        invoiceObj.set("buyertaxno", requestBody.getBuyerTaxNo());
        invoiceObj.set("buyeraddr", requestBody.getBuyerAddressPhone());
        invoiceObj.set("buyerbank", requestBody.getBuyerAccount());
        // The remark is stored only when its text form has at most 230 characters; a longer remark
        // leaves the field unset, and a null remark ("null", 4 characters) is stored as null.
        if (String.valueOf(requestBody.getRemark()).length() <= 230) {
            invoiceObj.set("remark", requestBody.getRemark());
        }
        invoiceObj.set("drawer", requestBody.getDrawer());
        invoiceObj.set("payee", requestBody.getPayee());
        invoiceObj.set("reviewer", requestBody.getReviewer());
        invoiceObj.set("createtime", new Date());
        invoiceObj.set("skm", requestBody.getPassword());
        invoiceObj.set("checkcode", requestBody.getCheckCode());
        invoiceObj.set("billstatus", BillHelper.getBillStatusByTableName("sim_invoice_valid_list", "2"));

        // 0=正常 1=开票 2=作废 3=红冲 4=负数 5=部分红冲 6=负数部分红冲(审核5，6为中间状态程序直接忽略) 7=失败 8=已红冲
        String invoiceStatus = requestBody.getInvoiceStatus();
        // Status goes through transInvoiceStatus, so a null status throws NullPointerException
        // from the String switch.
        invoiceObj.set("invoicestatus", transInvoiceStatus(invoiceStatus));
        // As in transBwObj, the UUID order number set at the top is replaced by a 16-character MD5
        // slice.
        invoiceObj.set("orderno", MD5.md5Hex(UUID.next()).substring(8, 24));

        String issueType = IssueType.BLUE_INVOICE.getTypeCode();//0表示蓝票、1表示红字、-1表示负数蓝票
        if (invoiceObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
            issueType = IssueType.RED_INVOICE.getTypeCode();//0表示蓝票、1表示红字、-1表示负数蓝票
        }
        invoiceObj.set("issuetype", issueType);
        invoiceObj.set("hsbz", "0");//不含税

        List<AllEleFullInvoiceItemDTO> itemArray = requestBody.getItems();
        // With no items the discount, filtering and remaining-amount steps are skipped entirely.
        if (itemArray == null || itemArray.isEmpty()) {
            invoiceObj.set("inventorymark", "0");
            invoiceObj.set("ofdstatus", "3");
            LOGGER.info("RPA获取发票明细不存在：{}", JSON.toJSONString(requestBody));
        } else {
            int itemCount = 0;
            for (int i = 0; i < itemArray.size(); i++) {
                AllEleFullInvoiceItemDTO itemObj = itemArray.get(i);
                String goodsName = itemObj.getGoodsName();
                // Same summary-row rule as transObj: names containing "合计" are skipped and not
                // counted.
                if (StringUtils.isEmpty(goodsName) || !goodsName.contains("合计")) {
                    DynamicObject itemDynamic = items.addNew();

                    itemDynamic.set("goodsname", goodsName);
                    // 计量单位
                    itemDynamic.set("unit", itemObj.getUnit());
                    // 税率
                    if (StringUtils.isNotEmpty(itemObj.getTaxRate())) {
                        // Trailing zeros are dropped before conversion, so "13.00" becomes "13"
                        // and "0.060" becomes "0.06" before TaxRateUtil.convertTaxRate.
                        String taxRateTemp = new BigDecimal(itemObj.getTaxRate()).stripTrailingZeros().toPlainString();
                        itemDynamic.set("taxrate", TaxRateUtil.convertTaxRate(taxRateTemp));
                    }
                    // 金额
                    itemDynamic.set("amount", itemObj.getDetailAmount());
                    // 税额
                    itemDynamic.set("tax", itemObj.getTaxAmount());
                    // 数量
                    itemDynamic.set("num", itemObj.getNum());
                    BigDecimal hsje = addNum(itemObj.getDetailAmount(), itemObj.getTaxAmount());
                    // 价税合计
                    itemDynamic.set("taxamount", hsje);
                    // 不含税单价
                    itemDynamic.set("unitprice", itemObj.getUnitPrice());
                    itemDynamic.set("taxflag", "0");
                    // 商品编码
                    itemDynamic.set("goodscode", itemObj.getGoodsCode());
                    // 零税率标识
                    itemDynamic.set("zerotaxmark", itemObj.getZerotaxrateFlag());
                    // 规格型号
                    itemDynamic.set("specification", itemObj.getSpecModel());

                    // Vehicle plate and dates are filled only for type "72"; any exception while
                    // setting them is caught, so the item keeps its other fields and the loop
                    // continues.
                    try {
                        // 车牌号码
                        if ("72".equals(requestBody.getInvoiceType())) {
                            itemDynamic.set("vehplate", itemObj.getVehPlate());
                            if (StringUtils.isNotBlank(itemObj.getStartDate())) {
                                // 开始时间
                                itemDynamic.set("startdate", DateUtils.stringToDate(itemObj.getStartDate(), "yyyy-MM-dd"));
                            }
                            if (StringUtils.isNotBlank(itemObj.getEndDate())) {
                                // 结束时间
                                itemDynamic.set("enddate", DateUtils.stringToDate(itemObj.getEndDate(), "yyyy-MM-dd"));
                            }
                        }
                    } catch (Exception e) {

                    }

                    // Sequence here is the zero-based reply index, so with a skipped summary row
                    // at index 1 the kept rows get 0 and 2.
                    itemDynamic.set("seq", i);

                    itemCount += 1;
                }

            }
            // Same threshold as the other converters: nine or more kept rows set inventorymark
            // "1".
            if (itemCount > 8) {
                invoiceObj.set("inventorymark", "1");
            } else {
                invoiceObj.set("inventorymark", "0");
            }

            //非电子票且纸票未配置需要PDF时，设置为OFD文件类型
            if (!InvoiceUtils.isEtcInvoice(invoiceObj.getString("invoicetype")) &&
                    !"1".equals(CacheHelper.get("paperNeedPdf"))) {
                invoiceObj.set("ofdstatus", "3");
            }

            // Row types are assigned before illegal-item filtering, so the filter sees the row
            // types.
            setDiscountType(invoiceObj);

            InvoiceUtils.filterOneInvoiceIllegalItems(invoiceObj);

            IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoiceObj);
        }

        return invoiceObj;
    }

    /**
     * Assigns row types after the items are built: every row starts as "0", and on a blue invoice
     * each negative-amount row becomes "1" while the row just before it becomes "2". On a red
     * invoice every row stays "0".
     */
    private static void setDiscountType(DynamicObject invoiceObj) {
        DynamicObjectCollection items = invoiceObj.getDynamicObjectCollection("items");
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        String issueType = invoiceObj.getString("issuetype");

        for (int i = 0; i < items.size(); i++) {
            DynamicObject itemObj = items.get(i);
            itemObj.set("rowtype", "0");
            BigDecimal amount = itemObj.getBigDecimal("amount");
            // For amounts [100, -10, 50] on a blue invoice the row types end as ["2", "1", "0"]; a
            // negative first row has no previous row, so only it changes.
            if (StringUtils.equals(issueType, IssueType.BLUE_INVOICE.getTypeCode()) && amount.compareTo(BigDecimal.ZERO) < 0) {
                itemObj.set("rowtype", "1");
                int index = i - 1;
                if (index >= 0) {
                    items.get(index).set("rowtype", "2");
                }

            }
        }

    }

    /**
     * Maps the response status to the stored invoicestatus: "2" gives "6", "3" and "8" give "3",
     * "7" gives "2", and everything else, including "5" and "6", gives "0". A null input throws
     * NullPointerException because the switch dereferences the string.
     */
    public static String transInvoiceStatus(String invoiceStatus) {
        switch (invoiceStatus) {
            case "2":
                return "6";
            case "3":
            case "8":
                return "3";
            case "7":
                return "2";
            default:
                return "0";
        }
    }

    /**
     * Null operands count as zero: ("100.00", null) gives 100.00 and ("100", "13") gives 113; a
     * non-numeric string throws NumberFormatException from the BigDecimal constructor.
     */
    public static BigDecimal addNum(String num1, String num2) {
        if (null == num1) {
            num1 = "0";
        }
        if (null == num2) {
            num2 = "0";
        }
        return new BigDecimal(num1).add(new BigDecimal(num2));
    }

    /**
     * Same null-as-zero rule: ("100", "30") gives 70 and (null, "30") gives -30.
     */
    public static BigDecimal subNum(String num1, String num2) {
        if (null == num1) {
            num1 = "0";
        }
        if (null == num2) {
            num2 = "0";
        }
        return new BigDecimal(num1).subtract(new BigDecimal(num2));
    }

    /**
     * Same null-as-zero rule, so any null operand makes the product zero: ("30", "0.13") gives
     * 3.90 and ("30", null) gives 0.
     */
    public static BigDecimal multNum(String num1, String num2) {
        if (null == num1) {
            num1 = "0";
        }
        if (null == num2) {
            num2 = "0";
        }
        return new BigDecimal(num1).multiply(new BigDecimal(num2));
    }

    /**
     * Maps the short type codes "0", "2", "12", "41", "51" and "61" to InvoiceType type codes; any
     * other code throws MsgException, and null throws NullPointerException from the String switch.
     */
    public static String transType(String type) {
        switch (type) {
            case "0":
                // 专用纸质发票
                return InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode();
            case "2":
                return InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode();
            case "12":
                return InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode();
            case "41":
                return InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode();
            case "51":
                return InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode();
            case "61":
                return InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode();
            default:
                throw new MsgException(String.format(ResManager.loadKDString("同步“发票”返回未知的发票类型“%1$s”。", "InvoiceSyncControl_10",
                        "imc-sim-service", new Object[0]), type));
        }
    }

    // 全电票的类型比较特殊，单独写一个方法
    public static String transAllEleType(String type) {
        // Same short codes as transType, plus "08xdp" and "10xdp", but returns each type's base
        // code instead of its type code.
        switch (type) {
            case "08xdp":
                return InvoiceType.ALL_E_SPECIAL.getBaseCode();
            case "10xdp":
                return InvoiceType.ALL_E_NORMAL.getBaseCode();
            case "0":
                // 专用纸质发票
                return InvoiceType.PAPER_SPECIAL_INVOICE.getBaseCode();
            case "2":
                return InvoiceType.PAPER_NOMAL_INVOICE.getBaseCode();
            case "12":
                return InvoiceType.PAPER_VEHICLE_INVOICE.getBaseCode();
            case "41":
                return InvoiceType.PAPER_VOLUME_INVOICE.getBaseCode();
            case "51":
                return InvoiceType.ELECTRICAL_NORMAL_INVOICE.getBaseCode();
            case "61":
                return InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getBaseCode();
            default:
                throw new MsgException(String.format(ResManager.loadKDString("同步“发票”返回未知的发票类型“%1$s”。", "InvoiceSyncControl_10",
                        "imc-sim-service", new Object[0]), type));
        }
    }

    // 全电票的类型比较特殊，单独写一个方法
    public static String transAllEleTypeFromTypeCode(String type) {
        // Takes three-digit type codes and returns each type's getTypeCodeHx value; "08xdp" and
        // "10xdp" are returned unchanged, and unknown codes throw MsgException.
        switch (type) {
            case "08xdp":
                return type;
            case "10xdp":
                return type;
            case "004":
                // 专用纸质发票
                return InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCodeHx();
            case "007":
                return InvoiceType.PAPER_NOMAL_INVOICE.getTypeCodeHx();
            case "006":
                return InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCodeHx();
            case "025":
                return InvoiceType.PAPER_VOLUME_INVOICE.getTypeCodeHx();
            case "026":
                return InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCodeHx();
            case "028":
                return InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCodeHx();
            default:
                throw new MsgException(String.format(ResManager.loadKDString("同步“发票”返回未知的发票类型“%1$s”。", "InvoiceSyncControl_10",
                        "imc-sim-service", new Object[0]), type));
        }
    }

    //当硬件同步到红冲发票时 需要从备注中取出 原发票代码 原发票号码并更新
    public static void updateOriginInvoiceCodeByRemark(DynamicObject invoiceObj) {
        // Acts only on a red invoice that has a remark but no original invoice code, and parses
        // the original code and number out of the remark. Any parsing exception is caught and
        // logged, leaving the fields unchanged.
        if (IssueType.RED_INVOICE.getTypeCode().equals(invoiceObj.getString("issuetype")) &&
                StringUtils.isEmpty(invoiceObj.getString("originalinvoicecode"))
                && !StringUtils.isEmpty(invoiceObj.getString("remark"))) {
            String remark = invoiceObj.getString("remark");
            LOGGER.info(String.format("updateOriginInvoiceCodeByRemark %s", remark));
            try {
                // The code begins nine characters after the last "对应正数发票代码:" marker and ends at
                // the first "号码"; the number is the eight characters after the first "号码:". For
                // "对应正数发票代码:044001900111号码:12345678" this gives "044001900111" and "12345678".
                String originalInvoiceCode = remark.substring(remark.lastIndexOf("对应正数发票代码:") + 9, remark.indexOf("号码")).trim();
                String originalInvoiceNo = remark.substring(remark.indexOf("号码:") + 3, remark.indexOf("号码") + 11);
                // Both parts must be all digits before they are stored; otherwise only an error is
                // logged.
                if (StringUtils.isNumeric(originalInvoiceCode) && StringUtils.isNumeric(originalInvoiceNo)) {
                    invoiceObj.set("originalinvoicecode", originalInvoiceCode);
                    invoiceObj.set("originalinvoiceno", originalInvoiceNo);
                } else {
                    LOGGER.error("匹配出来不是数字...");
                }
            } catch (Exception e) {
                LOGGER.error("同步红票备注异常", e);
            }
        }
    }


    /**
     * Persists a whole sync batch: new invoices are saved in one call and added to the wide table,
     * stored invoices are updated in one call, and the background work runs afterwards. Each new
     * invoice gets its own push task, and all stored invoices share one write-back task that
     * handles them in list order.
     */
    public static void afterCommonBatchSync(List<DynamicObject> newInvoiceList, List<DynamicObject> updateList) {
        //保存到发票库--发票最新同步信息
        DynamicObject[] savedInvoice = ImcSaveServiceHelper.save(newInvoiceList);
        for (DynamicObject dynamicObject : savedInvoice) {
            // 保存宽表
            WideInvoiceSevice.addInvoiceToWide(dynamicObject);
        }
        //更新已存在的发票
        ImcSaveServiceHelper.update(updateList);

        // The push tasks receive the objects from newInvoiceList, not the saved objects returned
        // above.
        for (DynamicObject dynamicObject : newInvoiceList) {
            //推送发票到ISMC
            ThreadPools.executeOnceIncludeRequestContext("invoice_query_handleHyperLinkClick", () -> ImcPushInvoiceToIsmcService.componentInvoicePushToISMCRequest(dynamicObject, true));
        }
        //已存发票回写到原单据useAmount
        ThreadPools.executeOnceIncludeRequestContext("exists_invoice_write_back", () -> {
            // For each stored invoice the steps run in order: write back the issued amount, call
            // invokeRimSaveInvoice, then the sync callback.
            for (DynamicObject invoice : updateList) {
                IssuedInvoiceWriteBackHelper.writeBackIssueAmount2OriginBill(invoice);
                IssueInvoiceService.invokeRimSaveInvoice(invoice);
                IssueInvoiceService.syncInvoiceCallback(invoice);
                // A paper invoice with status "6" and abolishwritebackstatus "2" also gets the
                // invalidation write-back to its origin bill and is updated a second time.
                if (InvoiceUtils.isPaperInvoice(invoice.getString("invoicetype")) && "6".equals(invoice.getString("invoicestatus")) && "2".equals(invoice.getString("abolishwritebackstatus"))) {
                    InvalidInvoiceWriteBackHelper.writeBack2OriginBillByInvalid(invoice);
                    ImcSaveServiceHelper.update(invoice);
                }
            }
        });
    }

    /**
     * @deprecated 请使用带requestBody参数的重载方法
     */
    @Deprecated
    public static DynamicObject fillSpecialFields(DynamicObject invoice, AllEleFullInvoiceResponseDTO responseDTO, boolean isNeedSave) {
        // Passes a null request body, so the purchase-invoice buyer and seller swap never runs
        // through this overload.
        return fillSpecialFields(invoice, responseDTO, isNeedSave, null);
    }

    /**
     * 填充发票特殊行业信息
     */
    public static DynamicObject fillSpecialFields(DynamicObject invoice, AllEleFullInvoiceResponseDTO responseDTO, boolean isNeedSave, SyncQueryInvoiceDTO requestBody) {
        // An invoice that already has a specialtype other than blank or "00" keeps it; only the
        // purchase buyer and seller swap may apply before returning unsaved.
        if (StringUtils.isNotBlank(invoice.getString("specialtype")) && !"00".equals(invoice.getString("specialtype"))) {
            // 转换采购发票购销方信息
            if (InvoiceSpecialType.isPurchaseType(invoice.getString("specialtype")) && null != requestBody) {
                convertPurchaseInvoiceBuyerSalerInfo(invoice, requestBody);
            }
            return invoice;
        }

        // 根据业务类型转换特殊票种
        String specialType = convertSpecialType(responseDTO.getBusinessType());
        // When the business type converts to "00" the invoice is returned untouched.
        if ("00".equals(specialType)) {
            return invoice;
        }
        invoice.set("specialtype", specialType);

        // 转换采购发票购销方信息
        if (InvoiceSpecialType.isPurchaseType(invoice.getString("specialtype")) && null != requestBody) {
            convertPurchaseInvoiceBuyerSalerInfo(invoice, requestBody);
        }

        BillBuildInfoVo buildInfo = responseDTO.getBuildInfo();

        // 建筑信息
        if ("E03".equals(specialType) && null != buildInfo && StringUtils.isNotBlank(buildInfo.getBuildingName())) {
            // Building details are copied only for "E03" with a non-blank building name, and this
            // branch returns without saving even when isNeedSave is true.
            invoice.set("landtaxno", buildInfo.getLandTaxNo());
            invoice.set("crosscitysign", buildInfo.getCrossCitySign());
            invoice.set("simpleaddress", buildInfo.getSimpleAddress());
            invoice.set("buildingname", buildInfo.getBuildingName());

            // 无需获取明细行
            return invoice;
        }

        List<BillFreightItemVo> baseFreightItems = responseDTO.getFreightList();
        // 货运
        if ("E04".equals(specialType) && null != baseFreightItems) {
            DynamicObjectCollection freightItems = invoice.getDynamicObjectCollection("freights");
            // An empty freight list leaves the existing freight rows in place; a non-empty one
            // replaces them all.
            if (baseFreightItems.size() > 0) {
                freightItems.clear();
                for (BillFreightItemVo baseFreightItem : baseFreightItems) {
                    DynamicObject newFreightItem = freightItems.addNew();
                    DynamicObjectUtil.bean2DynamicObject(baseFreightItem, newFreightItem);
                }
            }

            // With isNeedSave the saved object from ImcSaveServiceHelper is returned instead of
            // the argument; a null list skips this branch, so nothing is saved.
            if (isNeedSave) {
                return ImcSaveServiceHelper.save(invoice);
            }
        }

        List<BillEstateSaleItemVo> estateLeaseItems = responseDTO.getEstateLeaseInfoList();
        // 不动产租赁
        if ("E06".equals(specialType) && null != estateLeaseItems) {
            DynamicObjectCollection estateItems = invoice.getDynamicObjectCollection("estatesales");
            // Same replace-only-when-non-empty rule as the freight rows, for the estatesales rows
            // of type "E06".
            if (estateLeaseItems.size() > 0) {
                estateItems.clear();
                for (BillEstateSaleItemVo estateLeaseItem : estateLeaseItems) {
                    DynamicObject newLeaseItem = estateItems.addNew();
                    DynamicObjectUtil.bean2DynamicObject(estateLeaseItem, newLeaseItem);
                }
            }

            if (isNeedSave) {
                return ImcSaveServiceHelper.save(invoice);
            }
        }

        List<BillTravlerInfoVo> travelerList = responseDTO.getTravelerList();
        //旅客
        if ("E09".equals(specialType) && null != travelerList) {
            DynamicObjectCollection travelerItems = invoice.getDynamicObjectCollection("travelers");
            // Same rule for type "E09" travellers; each new row also has its seat class code
            // replaced by a display name.
            if (travelerList.size() > 0) {
                travelerItems.clear();
                for (BillTravlerInfoVo billTravlerInfoVo : travelerList) {
                    DynamicObject newTravelerItem = travelerItems.addNew();
                    DynamicObjectUtil.bean2DynamicObject(billTravlerInfoVo, newTravelerItem);
                    // Codes "1" to "10" map to the SeatClassTypeEnum names in the comments below;
                    // the comparisons are independent, so at most one matches.
                    String seatClass = newTravelerItem.getString("travelerseatclass");
                    String seatName = null;
                    if ("1".equals(seatClass)) {
                        // 飞机商务舱
                        seatName = SeatClassTypeEnum.FLIGHT_BUS_CLASS.getName();
                    }
                    if ("2".equals(seatClass)) {
                        // 飞机一等舱
                        seatName = SeatClassTypeEnum.FLIGHT_FIRST_CLASS.getName();
                    }
                    if ("3".equals(seatClass)) {
                        // 飞机经济舱
                        seatName = SeatClassTypeEnum.FLIGHT_ECONOMY_CLASS.getName();
                    }
                    if ("4".equals(seatClass)) {
                        // 火车一等座
                        seatName = SeatClassTypeEnum.TRAIN_ONE_CLASS.getName();
                    }
                    if ("5".equals(seatClass)) {
                        // 火车二等座
                        seatName = SeatClassTypeEnum.TRAIN_TWO_CLASS.getName();
                    }
                    if ("6".equals(seatClass)) {
                        // 火车软卧
                        seatName = SeatClassTypeEnum.TRAIN_SOFT_CLASS.getName();
                    }
                    if ("7".equals(seatClass)) {
                        // 火车硬卧
                        seatName = SeatClassTypeEnum.TRAIN_HARD_CLASS.getName();
                    }
                    if ("8".equals(seatClass)) {
                        // 船舱一等座
                        seatName = SeatClassTypeEnum.SHIP_ONE_CLASS.getName();
                    }
                    if ("9".equals(seatClass)) {
                        // 船舱二等座
                        seatName = SeatClassTypeEnum.SHIP_TWO_CLASS.getName();
                    }
                    if ("10".equals(seatClass)) {
                        // 船舱三等座
                        seatName = SeatClassTypeEnum.SHIP_THREE_CLASS.getName();
                    }
                    // A code outside "1" to "10", including an empty one, leaves seatName null and
                    // clears the seat class field.
                    newTravelerItem.set("travelerseatclass", seatName);
                }
            }
            if (isNeedSave) {
                return ImcSaveServiceHelper.save(invoice);
            }
        }

        // Reached when no branch saved: the specialtype is set but nothing has been persisted.
        return invoice;
    }

    /**
     * 转换采购发票的购销方信息
     */
    private static void convertPurchaseInvoiceBuyerSalerInfo(DynamicObject invoice, SyncQueryInvoiceDTO requestBody) {
        // Repeats the caller's checks so the method has no effect when called without a request
        // body or on a non-purchase type.
        if (null == requestBody) {
            return;
        }
        if (!InvoiceSpecialType.isPurchaseType(invoice.getString("specialtype"))) {
            return;
        }
        String buyerTaxNo = invoice.getString("buyertaxno");

        // When the buyer tax number differs from the request's tax number, all six buyer and
        // seller fields are swapped: buyer X and seller Y with request tax number Y end as buyer Y
        // and seller X.
        if (!Objects.equals(buyerTaxNo, requestBody.getTaxNo())) {
            String buyerName = invoice.getString("buyername");
            String buyerAddr = invoice.getString("buyeraddr");
            String buyerBank = invoice.getString("buyerbank");
            String buyerBankAcc = invoice.getString("buyerbankacc");
            String buyerTelPhone = invoice.getString("buyertelno");

            invoice.set("buyername", invoice.getString("salername"));
            invoice.set("buyertaxno", invoice.getString("salertaxno"));
            invoice.set("buyeraddr", invoice.getString("saleraddr"));
            invoice.set("buyertelno", invoice.getString("salertelno"));
            invoice.set("buyerbank", invoice.getString("salerbank"));
            invoice.set("buyerbankacc", invoice.getString("salerbankacc"));

            invoice.set("salername", buyerName);
            invoice.set("salertaxno", buyerTaxNo);
            invoice.set("saleraddr", buyerAddr);
            invoice.set("salertelno", buyerTelPhone);
            invoice.set("salerbank", buyerBank);
            invoice.set("salerbankacc", buyerBankAcc);
        }
    }

    /**
     * Looks the business type up through InvoiceSpecialTypeEnum.getCodeByLqCode; fillSpecialFields
     * treats a result of "00" as no special type.
     */
    private static String convertSpecialType(String businessType) {
        return InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByLqCode(businessType);
    }

    /**
     * Builds an unsaved sim_vatinvoice_vehicles object from either a used-car or a motor-vehicle
     * DTO. Fields are copied with DynamicObjectUtil.bean2DynamicObject, the status is translated
     * with transInvoiceStatus, and a decimal tax rate is converted with TaxRate.getRateStr. The
     * orgId and body parameters are not read.
     */
    public static DynamicObject transRpaVehicleObj(Long orgId, AllVehicleBillResponseDTO responseDTO, SyncQueryInvoiceDTO body) {
        // 二手车发票
        if ((Object) responseDTO instanceof UsedCarFullInvoiceResponseDTO) {
            // The instanceof check goes through Object so the DTO types can be compared; a
            // used-car response takes this branch and returns from it.
            UsedCarFullInvoiceResponseDTO usedCarResponse = (UsedCarFullInvoiceResponseDTO) (Object) responseDTO;
            DynamicObject usedCarInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
            String invoiceStatus = usedCarResponse.getInvoiceStatus();
            usedCarInvoice.set("invoicestatus", transInvoiceStatus(invoiceStatus));
            DynamicObjectUtil.bean2DynamicObject(usedCarResponse, usedCarInvoice);
            // Auction details set issuer name, tax number and nature "08"; market details run
            // afterwards, so when both are present the market values and "07" are the ones kept.
            if (StringUtils.isNotBlank(usedCarResponse.getAuctionName())) {
                usedCarInvoice.set("issuename",usedCarResponse.getAuctionName());
                usedCarInvoice.set("issuetaxno",usedCarResponse.getAuctionTaxpayerId());
                usedCarInvoice.set("usedcarenterprisenature","08");
            }
            if (StringUtils.isNotBlank(usedCarResponse.getMarketName())) {
                usedCarInvoice.set("issuename",usedCarResponse.getMarketName());
                usedCarInvoice.set("issuetaxno",usedCarResponse.getMarketTaxpayerId());
                usedCarInvoice.set("usedcarenterprisenature","07");
            }
            if (StringUtils.isNotBlank(usedCarResponse.getTaxRate())) {
                // The tax rate string must parse as a BigDecimal, e.g. "0.03", or the constructor
                // throws NumberFormatException.
                BigDecimal taxRateDecimalValue = new BigDecimal(usedCarResponse.getTaxRate());
                String rateStr = TaxRate.getRateStr(taxRateDecimalValue);
                usedCarInvoice.set("taxrate",rateStr);
            }

            // 机动车经营模式
            String businessType = usedCarResponse.getBusinessType();
            // Business type "51" sets issueway "0" and "52" sets "1"; any other value leaves
            // issueway unset.
            if ("51".equals(businessType)) {//自营
                usedCarInvoice.set("issueway","0");
            }
            if ("52".equals(businessType)) {//拍卖
                usedCarInvoice.set("issueway","1");
            }

            return usedCarInvoice;
        }
        // 机动车发票
        VehicleInvoiceResponseDTO vehicleResponse = (VehicleInvoiceResponseDTO) (Object) responseDTO;
        // Any response that is not a used-car DTO is treated as a VehicleInvoiceResponseDTO, and
        // another subtype would fail that cast with ClassCastException.
        DynamicObject vehicleInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
        DynamicObjectUtil.bean2DynamicObject(vehicleResponse, vehicleInvoice);
        String invoiceStatus = vehicleResponse.getInvoiceStatus();
        vehicleInvoice.set("invoicestatus", transInvoiceStatus(invoiceStatus));
        if (StringUtils.isNotBlank(vehicleResponse.getTaxRate())) {
            BigDecimal taxRateDecimalValue = new BigDecimal(vehicleResponse.getTaxRate());
            String rateStr = TaxRate.getRateStr(taxRateDecimalValue);
            vehicleInvoice.set("taxrate",rateStr);
        }
        return vehicleInvoice;
    }
}
