/*
 * Runs the red confirmation bill operations inside the operation transaction. Each selected bill
 * is dispatched by operation key to RedConfirmBillHelper, and the bill is saved where the
 * operation changed it. A bill's failure is written into the operation result through addError
 * rather than thrown, so the loop still goes on to the remaining bills.
 */
package kd.imc.sim.formplugin.redconfirm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRefuseResponseDTO;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 红字确认单操作：提交（btn_submit）、确认（confirm）、拒绝（refuse）、生成待开红票（issue）
 */
public class RedConfirmBillOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject redConfirm : e.getDataEntities()) {
            // The account comes from the operation option where the caller sets one, else from the bill.
            String account = getOption().getVariableValue("account", redConfirm.getString("account"));
            // Operation keys other than the four below reach default and leave the bill untouched.
            switch (e.getOperationKey()) {
                case "btn_submit":
                    ApiResult result = RedConfirmBillHelper.submit(redConfirm);
                    // A null result counts as success; only an explicit failure is reported
                    // against the bill.
                    if (result != null && !result.getSuccess()) {
                        addError(redConfirm, result.getMessage());
                    }
                    break;
                case "confirm":
                    RedConfirmBillHelper.redConfirmBillConfirmMethod(redConfirm, account);
                    // The bill is saved before failreason is checked, so whatever the helper
                    // wrote, success or failure reason, is kept either way; an empty failreason
                    // means the confirm went through.
                    ImcSaveServiceHelper.update(redConfirm);
                    if (!redConfirm.getString("failreason").isEmpty()) {
                        addError(redConfirm, redConfirm.getString("failreason"));
                    }
                    break;
                case "refuse":
                    // The refusal goes through requestConfirm with the flag "N" and the tax number
                    // chosen by getConfirmTaxNo.
                    AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> response = RedConfirmBillHelper.requestConfirm(
                            RedConfirmBillHelper.getConfirmTaxNo(redConfirm), "N", redConfirm, account);
                    if (response.getSuccess()) {
                        redConfirm.set("confirmstatus", response.getData().getRedConfirmBillStatus());
                        // Clearing failreason on success stops a reason from an earlier failed
                        // attempt from staying on the bill.
                        redConfirm.set("failreason", "");
                    } else {
                        RedConfirmBillHelper.setFailReason(redConfirm, response.getDescription());
                        addError(redConfirm, response.getDescription());
                    }
                    // The save covers both branches, so a failure reason set by setFailReason is
                    // persisted too.
                    ImcSaveServiceHelper.update(redConfirm);
                    break;
                case "issue":
                    // Only the new pending invoice built from the bill is saved; the bill itself
                    // is not updated here.
                    ImcSaveServiceHelper.save(RedConfirmBillHelper.createWaitInvoice(redConfirm));
                    break;
                default:
                    break;
            }
        }
    }

    private void addError(DynamicObject redConfirm, String message) {
        // Carries the bill's primary key, so each message in the operation result is tied to its
        // own bill.
        getOperationResult().addErrorInfo(new ValidationErrorInfo("", redConfirm.getPkValue(), 0, 0,
                ErrorType.FAIL.getCode(), "", message, ErrorLevel.Error));
    }
}
