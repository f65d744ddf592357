/*
 * Creates a red confirm bill from a scan-renew record and an invoice, saves and submits it, and
 * records the outcome on the renew record. It can also mark a stored renew record as failed. In
 * submitRedConfirm, a null return means success and a non-null ApiResult carries the failure.
 * Fields on renewRecord are only set in memory, so saving it is left to the caller.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.dto.RedConfirmBillHandleRequest;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

public class QrRenewHelper {

    private static final Log LOGGER = LogFactory.getLog(QrRenewHelper.class);

    public static ApiResult submitRedConfirm(DynamicObject renewRecord, DynamicObject invoice) {
        DynamicObject redConfirm;
        try {
            // Failures while building the bill are logged and returned as an "ERROR" result before
            // anything is saved.
            redConfirm = RedConfirmBillHelper.formatRedConfirm("", renewRecord.getString("redorderno"),
                    RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode(), invoice, null);
            redConfirm.set("status", BillStatusEnum.AUDIT_SUCCESS.getCode());
            redConfirm.set("source", "1");
        } catch (Exception e) {
            LOGGER.error("QrRenewHelper formatRedConfirm error", e);
            return ApiResult.fail(e.getMessage(), "ERROR");
        }
        OperationResult saveRet = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill",
                new DynamicObject[]{redConfirm}, null);
        if (!saveRet.isSuccess()) {
            return ApiResult.fail(OperationConstant.getErrorMsg(saveRet), "ERROR");
        }
        // Exactly one bill is saved, so its id is the first success pk.
        Object confirmId = saveRet.getSuccessPkIds().get(0);
        renewRecord.set("redconfirmid", confirmId);

        // 加载已保存的最新数据再提交
        redConfirm = BusinessDataServiceHelper.loadSingle(confirmId, "sim_red_confirm_bill");
        ApiResult submitRet = RedConfirmBillHelper.submit(redConfirm);
        // A non-null result from submit means failure: the record gets status "3" and a reason cut
        // to 200 characters.
        if (submitRet != null) {
            String message = submitRet.getMessage();
            if (message != null && message.length() > 200) message = message.substring(0, 200);
            renewRecord.set("status", "3");
            renewRecord.set("reason", message);
            return submitRet;
        }
        // The number comes from the reloaded bill, since it is read after the save.
        renewRecord.set("redcofirmnumber", redConfirm.getString("number"));
        // Bills whose confirmstatus counts as quick red are queued for issuing as an "issue"
        // request.
        if (RedConfirmStatusEnum.isQuickRedByNumber(redConfirm.getString("confirmstatus"))) {
            RedConfirmBillHandleRequest rcReq =
                    new RedConfirmBillHandleRequest("issue", new Object[]{redConfirm.getPkValue()}, "", redConfirm.getString("account"));
            IssueInvoiceMqHelper.submitRedConfirm2MQ(rcReq);
        }
        return null;
    }

    /**
     * 根据主键设置失败并保存
     */
    public static void setFailAndSave(Object renewRecordPk, String reason) {
        // All Throwables are caught and logged, so callers never see an exception. A record that
        // does not exist is silently ignored.
        try {
            DynamicObject rec = BusinessDataServiceHelper.loadSingle(renewRecordPk, "sim_scan_renew_record");
            if (rec != null) {
                String msg = reason;
                if (msg != null && msg.length() > 200) msg = msg.substring(0, 200);
                rec.set("status", "3");
                rec.set("reason", msg);
                ImcSaveServiceHelper.update(rec);
            }
        } catch (Throwable e) {
            LOGGER.error("QrRenewHelper setFailAndSave error, pk=" + renewRecordPk, e);
        }
    }
}
