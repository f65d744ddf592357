/*
 * Maps each issue type to the string code stored on the page; getValue returns that code, such as
 * "1" for red.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 开票类型（开票页面的 kplx）：0蓝字（正数）发票，1红字（负数）发票，2差额征税发票，3空白红冲
 */
public enum IssueTypeEnum {

    blue("0"),

    red("1"),

    deduction("2"),

    blankRed("3");

    private final String value;

    IssueTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
