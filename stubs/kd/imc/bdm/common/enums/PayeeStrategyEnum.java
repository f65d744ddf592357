// Replacement for the sibling base-data module's payee strategies of the drawer strategy (bdm_drawer_strategy).
package kd.imc.bdm.common.enums;

public enum PayeeStrategyEnum {
    /** No payee is set on the invoice; the tax device's (account's) default payee is used. */
    DEVICE_DEFAULT("2");

    private final String code;

    PayeeStrategyEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
