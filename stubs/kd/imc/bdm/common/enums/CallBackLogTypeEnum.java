// Replacement for the sibling base-data module's callback log types: the type recorded with a callback message.
package kd.imc.bdm.common.enums;

public enum CallBackLogTypeEnum {
    /** A callback that reports a failed issue. */
    invoiceError("2");

    private final String value;

    CallBackLogTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
