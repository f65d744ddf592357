// Replacement for the base-data module's invoice-type constants: the stored type code and its name.
package kd.imc.bdm.common.constant;

public enum InvoiceType {
    PAPER_SPECIAL_INVOICE("004", "增值税专用发票", "0", "01", null),
    PAPER_NOMAL_INVOICE("007", "增值税普通发票", "2", "04", null),
    PAPER_VEHICLE_INVOICE("006", "机动车销售统一发票", "12", "03", null),
    PAPER_VOLUME_INVOICE("025", "增值税普通发票（卷票）", "41", "11", null),
    ELECTRICAL_NORMAL_INVOICE("026", "增值税电子普通发票", "51", "10", null),
    ELECTRICAL_SPECIAL_INVOICE("028", "增值税电子专用发票", "61", "08", null),
    ALL_E_SPECIAL("08xdp", "电子发票（增值税专用发票）", null, "31", "01"),
    ALL_E_NORMAL("10xdp", "电子发票（普通发票）", null, "32", "02"),
    ALL_E_VEHICLE_NORMAL("03xdp", "机动车销售统一发票（数电纸质）", null, "87", null),
    ALL_E_VEHICLE_NORMAL_ELE("03xdpe", "电子发票（机动车销售统一发票）", null, "83", "03"),
    ALL_E_PAPER_USED_CAR("15xdp", "二手车销售统一发票（数电纸质）", null, "88", null),
    ALL_E_PAPER_USED_CAR_ELE("15xdpe", "电子发票（二手车销售统一发票）", null, "84", "04");

    /** The code stored in the invoice's "invoicetype" field. */
    private final String typeCode;
    private final String description;
    /** The tax device's code of the type; the all-electronic types have none. */
    private final String typeCodeHx;
    /** The code of the type in the invoice-type base data ("number"), also sent to inspection. */
    private final String baseCode;
    /** The tax platform's ticket-kind code (special "01", normal "02"); set for all-electronic kinds only. */
    private final String lqptCode;

    InvoiceType(String typeCode, String description, String typeCodeHx, String baseCode, String lqptCode) {
        this.typeCode = typeCode;
        this.description = description;
        this.typeCodeHx = typeCodeHx;
        this.baseCode = baseCode;
        this.lqptCode = lqptCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getName() {
        return description;
    }

    public String getDescription() {
        return description;
    }

    public String getTypeCodeHx() {
        return typeCodeHx;
    }

    public String getBaseCode() {
        return baseCode;
    }

    public String getLqptCode() {
        return lqptCode;
    }

    private static InvoiceType byTypeCode(String typeCode) {
        for (InvoiceType type : values()) {
            if (type.typeCode.equals(typeCode)) {
                return type;
            }
        }
        return null;
    }

    private static InvoiceType byBaseCode(String baseCode) {
        for (InvoiceType type : values()) {
            if (type.baseCode.equals(baseCode)) {
                return type;
            }
        }
        return null;
    }

    /** The name of a stored type code, or "" for an unknown code. */
    public static String getDescription(String typeCode) {
        InvoiceType type = byTypeCode(typeCode);
        return type == null ? "" : type.description;
    }

    /** The name of a stored type code, or "" for an unknown code. */
    public static String getInvoiceDescription(String typeCode) {
        return getDescription(typeCode);
    }

    /** The stored type code of a name, or null for an unknown name. */
    public static String getCodeByDesc(String description) {
        for (InvoiceType type : values()) {
            if (type.description.equals(description)) {
                return type.typeCode;
            }
        }
        return null;
    }

    /** The tax device's code of a stored type code, or null (all-electronic or unknown types). */
    public static String getTypeCodeHx(String typeCode) {
        InvoiceType type = byTypeCode(typeCode);
        return type == null ? null : type.typeCodeHx;
    }

    /** The stored type code of a base-data code, or null for an unknown code. */
    public static String getInvoiceTypeCodeByBaseCode(String baseCode) {
        InvoiceType type = byBaseCode(baseCode);
        return type == null ? null : type.typeCode;
    }

    /** The stored type code of a base-data code, or null for an unknown code. */
    public static String getTypeCodeByBase(String baseCode) {
        return getInvoiceTypeCodeByBaseCode(baseCode);
    }

    /** The invoice-type code the tax platform's inspection and usage-status queries take (the base code). */
    public static String getRimLqptCodeByTypeCode(String typeCode) {
        InvoiceType type = byTypeCode(typeCode);
        return type == null ? null : type.baseCode;
    }

    /** Whether the type is issued on a tax device (the six types with a device code). */
    public static boolean checkIsTaxInvoice(String typeCode) {
        InvoiceType type = byTypeCode(typeCode);
        return type != null && type.typeCodeHx != null;
    }

    /**
     * The all-electronic type a red invoice of this blue type takes: special kinds give ALL_E_SPECIAL,
     * vehicle kinds the electronic vehicle type, used-car kinds the electronic used-car type, any
     * other the all-electronic normal type.
     */
    public static String blueTypeToAllEType(String blueTypeCode) {
        InvoiceType type = byTypeCode(blueTypeCode);
        if (type == PAPER_SPECIAL_INVOICE || type == ELECTRICAL_SPECIAL_INVOICE || type == ALL_E_SPECIAL) {
            return ALL_E_SPECIAL.typeCode;
        }
        if (type == PAPER_VEHICLE_INVOICE || type == ALL_E_VEHICLE_NORMAL || type == ALL_E_VEHICLE_NORMAL_ELE) {
            return ALL_E_VEHICLE_NORMAL_ELE.typeCode;
        }
        if (type == ALL_E_PAPER_USED_CAR || type == ALL_E_PAPER_USED_CAR_ELE) {
            return ALL_E_PAPER_USED_CAR_ELE.typeCode;
        }
        return ALL_E_NORMAL.typeCode;
    }
}
