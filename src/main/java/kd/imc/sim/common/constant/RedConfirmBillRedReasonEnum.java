/*
 * Maps each red-flush reason between the bill-side value and the red confirmation code, with a
 * text description.
 */
package kd.imc.sim.common.constant;

/**
 * 红字确认单冲红原因。
 * code 为红字确认单（sim_red_confirm_bill.redreason）及税局接口的冲红原因代码，
 * billCode 为原始单据、匹配单（redreason）上的冲红原因取值。
 */
public enum RedConfirmBillRedReasonEnum {

    INVOICE_ERR("01", "2", "开票有误"),

    SALES_RETURN("02", "1", "销货退回"),

    SERVICE_STOP("03", "3", "服务中止"),

    SALES_DISCOUNTS("04", "4", "销售折让");

    private final String code;

    private final String billCode;

    private final String desc;

    RedConfirmBillRedReasonEnum(String code, String billCode, String desc) {
        this.code = code;
        this.billCode = billCode;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getBillCode() {
        return billCode;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 单据上的冲红原因转换为红字确认单的冲红原因代码，无对应项时返回空字符串
     */
    public static String getCodeByBillCode(String billCode) {
        // Scans the four constants in order and returns the code of the first one whose billCode
        // equals the input, so "2" gives "01" and "1" gives "02"; null or an unknown value falls
        // through to "".
        for (RedConfirmBillRedReasonEnum reason : values()) {
            if (reason.billCode.equals(billCode)) {
                return reason.code;
            }
        }
        return "";
    }
}
