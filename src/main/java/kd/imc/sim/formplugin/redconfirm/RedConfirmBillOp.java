package kd.imc.sim.formplugin.redconfirm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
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
            switch (e.getOperationKey()) {
                case "btn_submit":
                    RedConfirmBillHelper.submit(redConfirm);
                    break;
                case "confirm":
                    RedConfirmBillHelper.redConfirmBillConfirmMethod(redConfirm, account);
                    ImcSaveServiceHelper.update(redConfirm);
                    break;
                case "refuse":
                    AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> response = RedConfirmBillHelper.requestConfirm(
                            RedConfirmBillHelper.getConfirmTaxNo(redConfirm), "N", redConfirm, account);
                    if (response.getSuccess()) {
                        redConfirm.set("confirmstatus", response.getData().getRedConfirmBillStatus());
                        redConfirm.set("failreason", "");
                    } else {
                        RedConfirmBillHelper.setFailReason(redConfirm, response.getDescription());
                    }
                    ImcSaveServiceHelper.update(redConfirm);
                    break;
                case "issue":
                    ImcSaveServiceHelper.save(RedConfirmBillHelper.createWaitInvoice(redConfirm));
                    break;
                default:
                    break;
            }
        }
    }
}
