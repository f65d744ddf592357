// Replacement for the sibling base-data module's reviewer strategies of the drawer strategy (bdm_drawer_strategy).
package kd.imc.bdm.common.enums;

public enum ReviewerStrategyEnum {
    /** No reviewer is set on the invoice; the tax device's (account's) default reviewer is used. */
    DEVICE_DEFAULT("2");

    private final String code;

    ReviewerStrategyEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
