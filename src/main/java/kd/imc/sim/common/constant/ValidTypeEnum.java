/*
 * Chooses whether checks run against an invoicing request bill or against invoicing, keyed by the
 * auto-invoice flag.
 */
package kd.imc.sim.common.constant;

/**
 * 校验类型：按开票申请单校验，或按开票校验
 */
public enum ValidTypeEnum {

    /**
     * 开票申请单
     */
    BILL(0),

    /**
     * 发票
     */
    INVOICE(1);

    /**
     * 对应单据的自动开票标志（autoInvoice）：0 只保存单据，1 自动开票
     */
    private final int code;

    ValidTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * 按自动开票标志取校验类型：1 按开票校验，其他按开票申请单校验
     */
    public static ValidTypeEnum getValidTypeByCode(int code) {
        // For example, 1 gives INVOICE, while 0, 2 or -1 all give BILL.
        return code == INVOICE.code ? INVOICE : BILL;
    }
}
