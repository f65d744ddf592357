/*
 * Lists the operation types and processing states written to bill center interface logs, each with
 * a short code and text.
 */
package kd.imc.sim.common.constant;

/**
 * 账单中心接口日志的操作类型与处理状态
 */
public enum BillCenterLogEnum {

    /** 拉取订单数据 */
    GET_ORDER_OP_TYPE("1", "拉取订单"),
    /** 回传蓝票开具结果 */
    BLUE_INV_RESULT_OP_TYPE("2", "回传蓝票结果"),
    /** 回传红冲结果 */
    RED_INV_RESULT_OP_TYPE("3", "回传红冲结果"),
    /** 回传审批驳回结果 */
    APPROVAL_RESULT_OP_TYPE("4", "回传审批结果"),
    /** 回传审批通过结果 */
    SUCCESS_RESULT_OP_TYPE("5", "回传审批通过"),

    /** 处理成功 */
    SUCCESS_DEAL_TYPE("1", "处理成功"),
    /** 处理失败 */
    FAIL_DEAL_TYPE("2", "处理失败"),
    /** 已接收 */
    RECEIVE_DEAL_TYPE("0", "已接收");

    /**
     * Codes repeat across the two groups; for example "1" belongs to both GET_ORDER_OP_TYPE and
     * SUCCESS_DEAL_TYPE, so a code alone cannot pick a constant.
     */
    private final String billStatus;

    private final String description;

    BillCenterLogEnum(String billStatus, String description) {
        this.billStatus = billStatus;
        this.description = description;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public String getDescription() {
        return description;
    }
}
