/*
 * Pairs each bill center interface error with its code and text; FAIL uses "9999", while the
 * parameter and system type errors use the 1000 range.
 */
package kd.imc.sim.common.constant;

/**
 * 账单中心接口的错误类型：错误编码与描述
 */
public enum ErrorType {

    FAIL("9999", "处理失败"),
    PARAM_IS_NULL("1001", "请求参数为空"),
    SYSTEM_TYPE_IS_ENDINFUN("1002", "系统来源类型未定义");

    private final String errcode;

    private final String description;

    ErrorType(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }
}
