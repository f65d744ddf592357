// Replacement for the sibling base-data module's bill (approval) status: the code stored in billstatus / issuebillstatus.
package kd.imc.bdm.common.constant;

/** Codes: "A" saved, "B" submitted, "C" audited, "D" no approval required. */
public enum BillStatusEnum {
    TEMP_SAVE("A"),
    AUDIT_SUCCESS("C"),
    NO_APPROVAL_REQUIRED("D");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
