// Replacement for the sibling base-data module's special invoice kinds of the tax devices: the code stored in an invoice's "specialtype".
package kd.imc.bdm.file.fpy.enums;

public enum SpecialTypeEnum {
    /** Purchase of agricultural products: the buyer issues the invoice. */
    PURCHASE_OF_AGRICULTURAL_PRODUCTS_02("02");

    private final String value;

    SpecialTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
