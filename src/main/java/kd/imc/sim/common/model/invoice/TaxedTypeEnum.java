/*
 * Holds the taxed-type codes of both invoice families as strings and offers three membership tests
 * that compare exact strings. Because "0" belongs to both families, the normal code passes both
 * alleTaxedType and taxControlTaxedType.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 征税方式。税控发票：0普通征税，1减按计增，2差额征税；
 * 数电发票：0普通征税，01差额征税-全额开票，02差额征税-差额开票，3减按征税。
 */
public enum TaxedTypeEnum {

    normal("0"),

    subtract("1"),

    deduction("2"),

    all_e_deduction_full("01"),

    all_e_deduction("02"),

    all_e_reduced_tax("3");

    private final String value;

    TaxedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否数电发票可用的征税方式
     */
    public static boolean alleTaxedType(String value) {
        // The codes are distinct strings, so "1" counts only for tax-control and "01" only for
        // all-electronic; null matches none.
        return normal.value.equals(value) || all_e_deduction_full.value.equals(value)
                || all_e_deduction.value.equals(value) || all_e_reduced_tax.value.equals(value);
    }

    /**
     * 是否税控发票可用的征税方式
     */
    public static boolean taxControlTaxedType(String value) {
        return normal.value.equals(value) || subtract.value.equals(value) || deduction.value.equals(value);
    }

    /**
     * 是否数电的差额征税（全额开票或差额开票）
     */
    public static boolean alleTaxedTypeDeduction(String value) {
        return all_e_deduction_full.value.equals(value) || all_e_deduction.value.equals(value);
    }
}
