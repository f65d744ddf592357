/*
 * Adds one validator to the save operation that checks each bill in turn. The checks are the
 * source-system amount check when the edit page cached its flag, the red info check for red bills
 * that are neither fully electronic nor electronic paper, the red confirmation bill check, and the
 * red reason checks. Errors are attached to the bill being checked, so a failing bill does not
 * stop the others from being validated.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;

/**
 * 原始单据保存：保存前的来源金额、红字信息、红字确认单和待冲蓝票校验
 */
public class OriginalBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // A KDBizException thrown by any check ends the remaining checks for this bill
                    // only, and its message becomes that bill's error.
                    try {
                        // 打开来源单据时缓存了原金额
                        if (StringUtils.isNotBlank(CacheHelper.get(bill.getString("billno") + "needCheckTotalAmount"))) {
                            // Runs only when the cache holds the flag that
                            // InvoiceOriginalFormPlugin stores under the bill number plus
                            // needCheckTotalAmount.
                            OriginalBillFormEditUtil.systemSourceSaveDataCheck(bill);
                        }
                        // 非数电红字单据校验红字信息表
                        if ("-1".equals(bill.getString("billproperties")) && !InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
                                && !AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))) {
                            OriginalBillFormEditUtil.checkBillRedInfoDO(bill);
                        }
                        OriginalBillFormEditUtil.checkBillRedConfirmBillDO(bill);
                        // Checks this single bill as a one-element array, and every message in the
                        // returned list is added, not just the first.
                        for (String errMsg : OriginalBillFormEditUtil.checkNormalRedReasonInfo(new DynamicObject[] {bill}, true, true).getErrMsgList()) {
                            addErrorMessage(dataEntity, errMsg);
                        }
                    } catch (KDBizException ex) {
                        addErrorMessage(dataEntity, ex.getMessage());
                    }
                }
            }
        });
    }
}
