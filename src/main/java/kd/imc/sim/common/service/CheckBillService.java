/*
 * Validates one BillVo, held from construction, through methods that each return this. The calls
 * therefore chain in any order, e.g. checkBillNO().checkTotalAmount(). The first failing check
 * throws a MsgException with an API error code and a localized message naming the bill number, and
 * later checks in the chain never run. The buyer-type check uses the buyer error code; the others
 * use the bill error code.
 */
package kd.imc.sim.common.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * 开票申请单的基本信息校验，可链式调用，不通过时抛出 MsgException
 */
public class CheckBillService {

    // 数字、英文、下划线、连接线
    private static final String BILL_NO_REG = "^[0-9a-zA-Z_\\-]+$";

    private final BillVo bill;

    public CheckBillService(BillVo bill) {
        this.bill = bill;
    }

    /**
     * 单据编号必填，只能包含数字、英文、下划线和连接线
     */
    public CheckBillService checkBillNO() {
        // The blank check runs first, so the pattern match below never sees null.
        if (StringUtils.isBlank(bill.getBillNo())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    ResManager.loadKDString("“单据编号”不能为空。", "CheckBillService_0", "imc-sim-service"));
        }
        // matches requires the whole number to fit: "SO-2024_01" passes, while "SO 01" with a
        // space, or any Chinese character, fails.
        if (!bill.getBillNo().matches(BILL_NO_REG)) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据编号%s不合法，只能包含数字、字母、下划线及连接线。", "CheckBillService_1", "imc-sim-service"), bill.getBillNo()));
        }
        return this;
    }

    /**
     * 发票类型传入时须是已有的发票类型；校验特殊业务字段（开票流程）时发票类型必填
     */
    public CheckBillService checkInvoiceType(BillCheckProcessDto process) {
        String invoiceType = bill.getInvoiceType();
        if (StringUtils.isBlank(invoiceType)) {
            // A blank type passes unless a process is given and asks for all-electronic special
            // fields; with a null process it always passes.
            if (process != null && process.isCheckAllESpecialFields()) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString(
                        "单据编号%s的“发票类型”不能为空。", "CheckBillService_2", "imc-sim-service"), bill.getBillNo()));
            }
            return this;
        }
        // A type counts as known only when InvoiceType.getDescription returns non-blank text for
        // it.
        if (StringUtils.isBlank(InvoiceType.getDescription(invoiceType))) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据编号%1$s的“发票类型”%2$s不正确。", "CheckBillService_3", "imc-sim-service"), bill.getBillNo(), invoiceType));
        }
        return this;
    }

    /**
     * 合计金额必填
     */
    public CheckBillService checkTotalAmount() {
        if (bill.getTotalAmount() == null) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据编号%s的“合计金额”不能为空。", "CheckBillService_4", "imc-sim-service"), bill.getBillNo()));
        }
        return this;
    }

    /**
     * 购方类型只能是 0、1、2
     */
    public CheckBillService checkBuyerProperty() {
        int buyerProperty = bill.getBuyerProperty();
        // Any int outside 0 to 2, e.g. 3 or -1, is rejected with the buyer error code rather than
        // the bill one.
        if (buyerProperty != 0 && buyerProperty != 1 && buyerProperty != 2) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BUYER_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据编号%1$s的“购方类型”%2$s不正确。", "CheckBillService_5", "imc-sim-service"), bill.getBillNo(), buyerProperty));
        }
        return this;
    }
}
