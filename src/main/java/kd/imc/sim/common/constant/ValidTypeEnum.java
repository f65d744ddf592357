package kd.imc.sim.common.constant;

/**
 * 校验类型：按开票申请单校验，或按开票校验
 */
public enum ValidTypeEnum {

    /**
     * 开票申请单
     */
    BILL,

    /**
     * 发票
     */
    INVOICE
}
