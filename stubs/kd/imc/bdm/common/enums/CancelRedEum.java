// Replacement for the sibling base-data module's CancelRedEum: why the receivables linked to invoices are reversed.
package kd.imc.bdm.common.enums;

public enum CancelRedEum {
    /** The invoices are voided. */
    CANCEL_INVOICE("1", "作废"),
    /** The invoices are reversed by red invoices. */
    RED_INVOICE("2", "红冲");

    private final String code;
    private final String name;

    CancelRedEum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
