/*
 * Lists the red confirmation status codes with their text and sorts them into voided states and
 * states that allow a red invoice at once; the static helpers answer these questions for a raw
 * code string.
 */
package kd.imc.sim.common.constant;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

/**
 * 红字确认单确认状态（sim_red_confirm_bill.confirmstatus），取值为税局红字确认信息状态代码。
 */
public enum RedConfirmStatusEnum {

    NO_NEED_CONFIRM("01", "无需确认"),

    BUYER_CONFIRM("02", "销方录入待购方确认"),

    SELLER_CONFIRM("03", "购方录入待销方确认"),

    CONFIRMED("04", "购销双方已确认"),

    INVALID_BUYER_REFUSE("05", "作废（销方录入购方否认）"),

    INVALID_SELLER_REFUSE("06", "作废（购方录入销方否认）"),

    INVALID_TIMEOUT("07", "作废（超72小时未确认）"),

    INVALID_REVOKE("08", "作废（发起方已撤销）"),

    INVALID_CONFIRMED_REVOKE("09", "作废（确认后撤销）"),

    INVALID_ABNORMAL("10", "作废（异常凭证）");

    /**
     * 已作废的确认状态，作废后的红字确认单需要重新提交
     */
    public static final Set<String> invalidConfirmStatus = ImmutableSet.of(
            INVALID_BUYER_REFUSE.billCode, INVALID_SELLER_REFUSE.billCode, INVALID_TIMEOUT.billCode,
            INVALID_REVOKE.billCode, INVALID_CONFIRMED_REVOKE.billCode, INVALID_ABNORMAL.billCode);

    /**
     * 可以直接开具红字发票的确认状态
     */
    private static final Set<String> CAN_ISSUE_STATUS = ImmutableSet.of(NO_NEED_CONFIRM.billCode, CONFIRMED.billCode);

    /**
     * Holds the two-digit code; invalidConfirmStatus covers 05 to 10 and CAN_ISSUE_STATUS covers
     * 01 and 04, so 02 and 03 fall in neither set.
     */
    private final String billCode;

    private final String desc;

    RedConfirmStatusEnum(String billCode, String desc) {
        this.billCode = billCode;
        this.desc = desc;
    }

    public String getBillCode() {
        return billCode;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 确认状态的显示名称，未知状态原样返回
     */
    public static String getBillCodeByDesc(String billCode) {
        // Returns the description for a matching code, so "04" gives CONFIRMED's text; an unknown
        // code comes back unchanged, and null comes back as null.
        for (RedConfirmStatusEnum status : values()) {
            if (status.billCode.equals(billCode)) {
                return status.desc;
            }
        }
        return billCode;
    }

    /**
     * 无需确认或双方已确认，可立即开具红字发票（快捷冲红）
     */
    public static boolean isQuickRedByNumber(String billCode) {
        // Only "01" and "04" return true; null and every other code return false.
        return billCode != null && CAN_ISSUE_STATUS.contains(billCode);
    }

    /**
     * 当前确认状态不能开具红字发票
     */
    public static boolean isNotInvoiceByNumber(String billCode) {
        // Because this negates the check above, null and unknown codes count as not issuable.
        return !isQuickRedByNumber(billCode);
    }
}
