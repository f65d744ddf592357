// Replacement for the base-data module's invoice types of the new bill interface and the stored type each stands for.
package kd.imc.bdm.common.constant;

public enum InvoiceTypeNewEnum {
    A01("A01", InvoiceType.ALL_E_NORMAL),
    A02("A02", InvoiceType.ALL_E_SPECIAL),
    A03("A03", InvoiceType.PAPER_NOMAL_INVOICE),
    A04("A04", InvoiceType.PAPER_SPECIAL_INVOICE),
    A05("A05", InvoiceType.ELECTRICAL_NORMAL_INVOICE),
    A06("A06", InvoiceType.ELECTRICAL_SPECIAL_INVOICE),
    A07("A07", InvoiceType.PAPER_VOLUME_INVOICE);

    private final String code;
    private final InvoiceType invoiceType;

    InvoiceTypeNewEnum(String code, InvoiceType invoiceType) {
        this.code = code;
        this.invoiceType = invoiceType;
    }

    public String getCode() {
        return code;
    }

    public InvoiceType getInvoiceType() {
        return invoiceType;
    }

    /** Whether the code is one of the interface's invoice types. */
    public static boolean checkIsMatchInvoiceType(String code) {
        for (InvoiceTypeNewEnum type : values()) {
            if (type.code.equals(code)) {
                return true;
            }
        }
        return false;
    }
}
