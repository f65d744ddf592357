// Replacement for the sibling base-data module's delivery (mail / SMS push) status of an invoice ("pushstatus").
package kd.imc.bdm.common.enums;

public enum PushStatusEnum {
    /** Not yet delivered to every recipient. */
    underway("0"),
    /** Delivered. */
    ok("1");

    private final String code;

    PushStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
