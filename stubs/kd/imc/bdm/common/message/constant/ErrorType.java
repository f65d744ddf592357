// Replacement for the base-data module's message error types: a result code and its text.
package kd.imc.bdm.common.message.constant;

public enum ErrorType {
    SUCCESS("0000", "成功"),
    FAIL("9999", "失败"),
    EMPTY_PARAM("1001", "参数为空");

    private final String code;
    private final String description;

    ErrorType(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
