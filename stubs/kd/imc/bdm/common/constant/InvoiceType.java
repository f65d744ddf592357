// Replacement for the base-data module's invoice-type constants: the stored type code and its name.
package kd.imc.bdm.common.constant;

public enum InvoiceType {
    PAPER_SPECIAL_INVOICE("004", "增值税专用发票"),
    PAPER_NOMAL_INVOICE("007", "增值税普通发票"),
    PAPER_VEHICLE_INVOICE("006", "机动车销售统一发票"),
    PAPER_VOLUME_INVOICE("025", "增值税普通发票（卷票）"),
    ELECTRICAL_NORMAL_INVOICE("026", "增值税电子普通发票"),
    ELECTRICAL_SPECIAL_INVOICE("028", "增值税电子专用发票"),
    ALL_E_SPECIAL("08xdp", "电子发票（增值税专用发票）"),
    ALL_E_NORMAL("10xdp", "电子发票（普通发票）");

    private final String typeCode;
    private final String name;

    InvoiceType(String typeCode, String name) {
        this.typeCode = typeCode;
        this.name = name;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getName() {
        return name;
    }

    /** The name of a stored type code, or "" for an unknown code. */
    public static String getDescription(String typeCode) {
        for (InvoiceType type : values()) {
            if (type.typeCode.equals(typeCode)) {
                return type.name;
            }
        }
        return "";
    }
}
