/*
 * Polls the outcome of invoices that were sent for asynchronous issuing and settles each one
 * according to the remote reply. handlerInvoice walks a batch, while handlerOneInvoice takes a
 * per-order distributed lock, asks the base class whether the record still needs polling, then
 * queries the remote service by serial number, by POST for the lq_combine channel and by GET
 * otherwise. A success copies the returned numbers, dates and file links onto the invoice, caches
 * credit quota figures, deletes the async record and hands off to the issue-success flow. Certain
 * error codes keep the order pending and count a retry, and any other error is stored on the
 * invoice as a failure. Retry updates go into one shared list that is saved once at the end.
 */
package kd.imc.sim.async;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.constant.RpaErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueResponseDTO;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.common.service.IssueInvoiceService;

import org.apache.commons.lang3.StringUtils;

/**
 * rpa开票异步查询实现类
 *
 */
public class RpaAsyncIssueHandlerImpl extends AbstractAsyncIssueHandler{

    @Override
    public void handlerInvoice(List<DynamicObject> asyncInvoices) {
        // Only the still-pending branch passes this list on, through addUpdateCount, so it holds
        // just the records whose polling continues.
        List<DynamicObject> updateList = new ArrayList<>(asyncInvoices.size());
        for (DynamicObject asyncInvoice : asyncInvoices) {
            handlerOneInvoice(updateList, asyncInvoice);
        }
        // 更新开票次数
        if (!CollectionUtils.isEmpty(updateList)) {
            ImcSaveServiceHelper.save(updateList);
        }
    }

    /**
     * Returns true when the order is settled: success, a final error, or checkInvoiceIssue giving
     * null. Returns false when it should be polled again, when the lock is busy, or when an
     * exception was caught. handlerInvoice ignores this value.
     */
    public boolean handlerOneInvoice(List<DynamicObject> updateList, DynamicObject asyncInvoice){
        String orderNo = (String) asyncInvoice.getString("orderno");
        // The lock key is the class name plus the order number, so only one worker handles a given
        // order at a time; tryLock does not wait, and a busy lock falls through to return false.
        try (DLock dLock = DLock.create(RpaAsyncIssueHandlerImpl.class.getName() + orderNo);) {
            if (dLock.tryLock()) {
                DynamicObject invoice = checkInvoiceIssue(asyncInvoice);
                // A null from checkInvoiceIssue means there is nothing to poll, and the order is
                // reported as done.
                if (invoice == null) {
                    return true;
                }
                try {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("流水号:[%s]异步查询开票结果", asyncInvoice.getString("govorderno")));
                    }
                    AllEleRequestDTO request = new AllEleRequestDTO();
                    request.setRequest_path(AllEleInterfaceTypeEnum.ASYNC_ISSUE_INVOICE_QUERY.getRequestPath());
                    Map<String, String> queryParam = new HashMap<>(4);
                    // queryParam is only sent on the GET branch; the lq_combine POST carries the
                    // same serial as the batch number instead.
                    queryParam.put("serialNo", asyncInvoice.getString("govorderno"));
                    request.setAccount(invoice.getString("account"));
                    request.setHistorySync(true);
                    AllEleResponseDTO<AllEleIssueResponseDTO> response = null;
                    if("lq_combine".equals(asyncInvoice.getString("issuechannel"))){
                        request.setBatchNo(asyncInvoice.getString("govorderno"));
                        request.setOrderNo(asyncInvoice.getString("orderno"));
                        response = AllEleServiceHelper.doPost(asyncInvoice.getString("salertaxno"), request, AllEleIssueResponseDTO.class);
                    }else {
                        response = AllEleServiceHelper.doGet(asyncInvoice.getString("salertaxno"), request, AllEleIssueResponseDTO.class, queryParam);
                    }


                    // On success the handler reloads and updates the invoice itself, so the
                    // invoice loaded above is not used on this path.
                    if (response.getSuccess()) {
                        handlerRpaIssueSuccess(response, asyncInvoice);
                        return true;
                    }
                    // 以下错误码时继续查询
                    if("1304".equals(response.getErrcode()) || "1011".equals(response.getErrcode()) || "rpa9999".equals(response.getErrcode())) {
                        addUpdateCount(asyncInvoice, updateList);
                        updateIssueingMessage(response, asyncInvoice);
                        return false;
                    }

                    // For known RPA codes the remote description is replaced by the mapped message
                    // before it is stored.
                    if (RpaErrorType.containError(response.getErrcode())) {
                        response.setDescription(RpaErrorType.getMessageByCode(response.getErrcode()));
                    }
                    // A final error keeps up to 255 GBK bytes of the description, while an
                    // in-progress message keeps up to 100.
                    invoice.set("result", GBKUtils.cutGBKString(response.getDescription(), 255));
                    handleLqptInvoiceFailed(invoice, response.getErrcode());

                    return true;
                } catch (Exception e) {
                    LOGGER.error(String.format("流水号:[%s]异步查询开票更新失败", asyncInvoice.getString("govorderno")), e);
                }
                return false;
            }
        } catch (Exception ex) {
            LOGGER.error("判断发票是否开具成功异常", ex);
        }
        return false;
    }

    /**
     * 开票中的描述更新
     */
    private void updateIssueingMessage(AllEleResponseDTO<AllEleIssueResponseDTO> response, DynamicObject asyncInvoice) {
        // Vehicle and used-car invoice types live in a separate entity, and only the result field
        // is loaded because nothing else is written here.
        DynamicObject invoice = null;
        if (InvoiceUtils.isAllEVehicleInv(asyncInvoice.getString("invoicetype"))
                || InvoiceUtils.isUsedCarInvoice(asyncInvoice.getString("invoicetype"))) {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles", "result",
                    new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
        } else {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "result",
                    new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
        }
        // With no invoice for this order number, the async record is deleted so the order is not
        // polled again.
        if(invoice == null){
            DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
            return;
        }
        invoice.set("result", GBKUtils.cutGBKString(response.getDescription(), 100));
        ImcSaveServiceHelper.update(invoice);
    }

    /**
     * 处理异步查询rpa开票结果成功
     */
    private void handlerRpaIssueSuccess(AllEleResponseDTO<AllEleIssueResponseDTO> response, DynamicObject asyncInvoice) {
        DynamicObject invoice = null;
        if (InvoiceUtils.isAllEVehicleInv(asyncInvoice.getString("invoicetype"))
                || InvoiceUtils.isUsedCarInvoice(asyncInvoice.getString("invoicetype"))) {
            // All properties are loaded because the whole record is updated and then passed to the
            // success handlers.
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles", true),
                    new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
        } else {
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
        }
        if(invoice == null){
            DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("orderno", "=", asyncInvoice.getString("orderno")).toArray());
            return;
        }
        AllEleIssueResponseDTO responseData = response.getData();
        // These fields form the response payload that the success handlers receive through
        // MsgResponse.
        JSONObject responseJson = new JSONObject();
        responseJson.put("invoicecode", responseData.getInvoiceCode());
        responseJson.put("invoiceno", responseData.getInvoiceNo());
        responseJson.put("issuetime", responseData.getInvoiceDate());
        responseJson.put("alletaxinvoiceno", responseData.getEtaxInvoiceNo());
        responseJson.put("fileurl", responseData.getOfdUrl());

        invoice.set("govorderno", responseData.getGovSerialNo());
        invoice.set("alletaxinvoiceno", responseData.getEtaxInvoiceNo());
        // The drawer is only overwritten when the reply carries a non-blank value.
        if (StringUtils.isNotBlank(responseData.getDrawer())) {
            invoice.set("drawer", responseData.getDrawer());
        }
        invoice.set("invoiceno", responseData.getInvoiceNo());
        invoice.set("issuetime", DateUtils.handleDate(responseData.getInvoiceDate()));
        // Paper vehicle and paper used-car invoices get no file links and no file record. For the
        // others the record is tagged virtual or rpa from response.isVirtual().
        if (!InvoiceUtils.isAllEPaperVehicleInvoice(asyncInvoice.getString("invoicetype"))
                && !InvoiceUtils.isAllEPapperUsedCarInvoice(asyncInvoice.getString("invoicetype"))) {
            invoice.set("fileurl", responseData.getOfdUrl());
            invoice.set("xmlfileurl", responseData.getXmlUrl());
            invoice.set("pdffileurl", responseData.getPdfUrl());
            invoice.set("snapshoturl", responseData.getSnapshotUrl());
            AllEleInvoiceFileHelper.addFileRecord(invoice,response.isVirtual()?"virtual":"rpa");
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("发票号码:[%s]更新授信额度", invoice.getString("invoiceno")));
        }
        if (StringUtils.isNotBlank(responseData.getAvailableVolume())) {
            // Quotas are cached per seller tax number with a lifetime of 14400. A non-numeric
            // volume makes new BigDecimal throw, which the outer catch logs, so the order stays
            // pending.
            CacheHelper.put("creditQuota_" + invoice.getString("salertaxno"), CreditQuotaHelper.getNumberFormat(new BigDecimal(responseData.getAvailableVolume())), 14400);
        }
        if (StringUtils.isNotBlank(responseData.getTotalVolume())) {
            CacheHelper.put("totalCreditQuota_" + invoice.getString("salertaxno"), CreditQuotaHelper.getNumberFormat(new BigDecimal(responseData.getTotalVolume())), 14400);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("发票号码:[%s]更新授信额度结束", invoice.getString("invoiceno")));
        }
        // The async record is removed before the success handlers run, keyed by the invoice's own
        // order number.
        DeleteServiceHelper.delete("sim_async_issue_invoice", new QFilter("orderno", "=", invoice.getString("orderno")).toArray());

        // 封装返回发票信息
        MsgResponse msgResponse = new MsgResponse();
        msgResponse.setErrorCode(ErrorType.SUCCESS.getCode());
        msgResponse.setRespData(responseJson.toJSONString());
        // Vehicle and used-car invoices go to the vehicle response handler with a wrapped message;
        // all others go to the general issue-success handler.
        if (InvoiceUtils.isAllEVehicleInv(asyncInvoice.getString("invoicetype"))
                || InvoiceUtils.isUsedCarInvoice(asyncInvoice.getString("invoicetype"))) {
            IssueInvoiceService.handleVehicleInvoiceIssueResponse(IssueInvoiceService.wrapMsgResponse(msgResponse), invoice);
        } else {
            IssueInvoiceService.handlerIssueSuccess(invoice, msgResponse);
        }
    }

}
