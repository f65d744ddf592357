// Replacement for the sibling base-data module's open-API callback business types: the code a callback message carries.
package kd.imc.bdm.common.constant;

public enum OpenApiCallbackInterfaceCodeEnum {
    /** The result of issuing an invoice. */
    INVOICE_OPEN("INVOICE_OPEN");

    private final String code;

    OpenApiCallbackInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
