/*
 * Polls the upload result of red confirm bills sent through the combined 乐企 channel, where each
 * pending record's orderno holds a red confirm bill id. handlerInvoice re-runs the submit
 * operation on the bills behind a batch of pending records. The two query methods post a result
 * query built from the pending record and the bill, then applyQueryResponse writes the outcome
 * onto the bill and either deletes the pending record or counts the attempt and keeps it. The two
 * methods differ only in whether that write runs in its own new transaction. An exception while
 * applying is caught and turned into a FAIL response rather than propagated.
 */
package kd.imc.sim.async;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * 乐企红字确认单上传结果查询
 */
public class LqCombineRedConfirmQueryImpl extends AbstractAsyncIssueHandler {

    private static final Log LOGGER = LogFactory.getLog(LqCombineRedConfirmQueryImpl.class);

    @Override
    public void handlerInvoice(List<DynamicObject> asyncInvoiceList) {
        // Each orderno must parse as a long or the stream throws NumberFormatException; repeated
        // ids collapse in the set.
        Set<Long> redConfirmPks = asyncInvoiceList.stream()
                .map(o -> Long.parseLong(o.getString("orderno")))
                .collect(Collectors.toSet());
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load(
                "sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                new QFilter("id", "in", redConfirmPks).toArray()
        );
        // All loaded bills go through btn_submit in one call, and the operation result is not
        // examined here.
        OperationServiceHelper.executeOperate("btn_submit", "sim_red_confirm_bill", redConfirms, null);
    }

    /**
     * 红字确认单上传结果查询接口
     * @param asyncInvoice 乐企红字确认单查询数据
     * @param redConfirmBill 确认单数据
     * @return 查询结果
     */
    public AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> queryRedConfirmUploadResult(
            DynamicObject asyncInvoice,
            DynamicObject redConfirmBill) {
        // The batch number comes from the pending record's govorderno and the order number from
        // the bill itself.
        AllEleRequestDTO request = new AllEleRequestDTO();
        request.setBatchNo(asyncInvoice.getString("govorderno"));
        request.setOrderNo(redConfirmBill.getString("orderno"));
        request.setCombinePatch(AllEleInterfaceTypeEnum.RED_CONFIRM_RESULT_QUERY.getCombinePath());
        String taxNo = asyncInvoice.getString("salertaxno");
        AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response =
                AllEleServiceHelper.doPost(taxNo, request, AllEleRedConfirmBillUploadResponseDTO.class);
        // The remote call sits outside this transaction, so an exception from doPost propagates.
        // An exception while applying the response rolls back the bill save and record delete or
        // update, and the response is rewritten to FAIL with the exception message.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                applyQueryResponse(asyncInvoice, redConfirmBill, response);
            } catch (Exception e) {
                tx.markRollback();
                response.setErrcode(ErrorType.FAIL.getCode());
                response.setDescription(e.getMessage());
                LOGGER.error("queryRedConfirmUploadResultError" + e.getMessage(), e);
            }
        }
        return response;
    }

    /**
     * Runs in the caller's transaction with no rollback marked, so writes made before an exception
     * stay pending in that transaction while the response is still reported as FAIL.
     */
    public AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> queryRedConfirmUploadResultNoTx(
            DynamicObject asyncInvoice,
            DynamicObject redConfirmBill) {
        AllEleRequestDTO request = new AllEleRequestDTO();
        request.setBatchNo(asyncInvoice.getString("govorderno"));
        request.setOrderNo(redConfirmBill.getString("orderno"));
        request.setCombinePatch(AllEleInterfaceTypeEnum.RED_CONFIRM_RESULT_QUERY.getCombinePath());
        String taxNo = asyncInvoice.getString("salertaxno");
        AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response =
                AllEleServiceHelper.doPost(taxNo, request, AllEleRedConfirmBillUploadResponseDTO.class);
        try {
            applyQueryResponse(asyncInvoice, redConfirmBill, response);
        } catch (Exception e) {
            response.setErrcode(ErrorType.FAIL.getCode());
            response.setDescription(e.getMessage());
            LOGGER.error("queryRedConfirmUploadResultError" + e.getMessage(), e);
        }
        return response;
    }

    private void applyQueryResponse(DynamicObject asyncInvoice, DynamicObject redConfirmBill,
                                    AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response) {
        if (response.getSuccess()) {
            AllEleRedConfirmBillUploadResponseDTO uploadResponse = response.getData();
            // uploadstatus "1" marks success; the entry date is parsed with the pattern shown and
            // any earlier fail reason is cleared.
            redConfirmBill.set("uploadstatus", "1");
            redConfirmBill.set("uploaddate", DateUtils.stringToDate(uploadResponse.getRedConfirmEnterDate(), "yyyy-MM-dd HH:mm:ss"));
            redConfirmBill.set("govuuid", uploadResponse.getGovRedConfirmBillUuid());
            redConfirmBill.set("number", uploadResponse.getRedConfirmBillNo());
            redConfirmBill.set("confirmstatus", uploadResponse.getRedConfirmBillStatus());
            redConfirmBill.set("failreason", "");
            // 上传成功，同时删除异步开票记录
            DeleteServiceHelper.delete("sim_async_issue_invoice",
                    new QFilter("id", "=", asyncInvoice.getLong("id")).toArray());
        } else {
            // 仍在上传中，累加查询次数，保留异步记录继续查询
            if (isUploading(response)) {
                // Still uploading: the count is saved at once through update and the record kept
                // for the next poll, for example querycount 4 becomes 5.
                asyncInvoice.set("querycount", asyncInvoice.getInt("querycount") + 1);
                ImcSaveServiceHelper.update(asyncInvoice);
                // Both non-success branches set uploadstatus "2", but only the final-failure
                // branch also clears govuuid.
                redConfirmBill.set("uploadstatus", "2");
                // 失败原因截取前80个字符记录
                String failReason = response.getDescription();
                if (StringUtils.isNotBlank(failReason)) {
                    // A 120-character description keeps its first 80; a blank one leaves the
                    // bill's previous fail reason in place.
                    failReason = failReason.length() > 80 ? failReason.substring(0, 80) : failReason;
                    redConfirmBill.set("failreason", failReason);
                }
            } else {
                // Any other error code is final: the bill records the failure and the pending
                // record is deleted so polling stops.
                redConfirmBill.set("uploadstatus", "2");
                redConfirmBill.set("govuuid", "");
                // 失败原因截取前80个字符记录
                String failReason = response.getDescription();
                if (StringUtils.isNotBlank(failReason)) {
                    failReason = failReason.length() > 80 ? failReason.substring(0, 80) : failReason;
                    redConfirmBill.set("failreason", failReason);
                }
                // 删除异步开票记录
                DeleteServiceHelper.delete("sim_async_issue_invoice",
                        new QFilter("id", "=", asyncInvoice.getLong("id")).toArray());
            }
        }
        // The bill is saved in all three branches, after the pending record has been deleted or
        // updated.
        ImcSaveServiceHelper.save(redConfirmBill);
    }

    /**
     * 根据错误码判断确认单是否仍在上传中
     * @param response 返回结果
     */
    public boolean isUploading(AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response) {
        // Only these three error codes count as still uploading; a null errcode returns false.
        if ("1304".equals(response.getErrcode()) || "1011".equals(response.getErrcode()) || "rpa9999".equals(response.getErrcode())) {
            return true;
        }
        return false;
    }


    /**
     * 获取查询失败的错误码
     * @return 查询失败的错误码
     */
    public Set<String> queryFailErrorCode() {
        // The value is split on commas without trimming, so "a, b" yields "a" and " b"; a blank
        // value gives an empty mutable set.
        String errorCodeStr = ImcConfigUtil.getValue("queryRedConfirmUploadResult", "queryFailErrorCode");
        if (StringUtils.isBlank(errorCodeStr)) {
            return new HashSet<>();
        }
        return new HashSet<>(Arrays.asList(errorCodeStr.split(",")));
    }

    /**
     * 获取需等待重试的错误码
     * @return 需等待重试的错误码
     */
    public Set<String> queryWaitErrorCode() {
        // Parsed like queryFailErrorCode but from the waitErrorCode key.
        String errorCodeStr = ImcConfigUtil.getValue("queryRedConfirmUploadResult", "waitErrorCode");
        if (StringUtils.isBlank(errorCodeStr)) {
            return new HashSet<>();
        }
        return new HashSet<>(Arrays.asList(errorCodeStr.split(",")));
    }
}
