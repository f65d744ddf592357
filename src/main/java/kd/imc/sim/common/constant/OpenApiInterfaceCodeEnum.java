/*
 * Gives the open API interface codes; each code currently equals its constant's name, so getCode()
 * and name() return the same text.
 */
package kd.imc.sim.common.constant;

/**
 * 开放接口的接口编码
 */
public enum OpenApiInterfaceCodeEnum {

    /**
     * 开票申请单推送
     */
    BILL_PUSH("BILL_PUSH"),

    /**
     * 数电发票开具
     */
    ALLE_INVOICE_OPEN("ALLE_INVOICE_OPEN"),

    /**
     * 数电发票红冲
     */
    ALLE_INVOICE_RED("ALLE_INVOICE_RED");

    private final String code;

    OpenApiInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
