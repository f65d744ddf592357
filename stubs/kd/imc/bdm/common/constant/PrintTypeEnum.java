// Replacement for the sibling base-data module's PrintTypeEnum: what the paper print dialog prints (its "type" parameter).
package kd.imc.bdm.common.constant;

public enum PrintTypeEnum {
    /** The invoices themselves. */
    INVOICE_PRINT("1", "发票打印"),
    /** The goods lists (清单) of list invoices. */
    QD_PRINT("2", "清单打印");

    private final String type;
    private final String name;

    PrintTypeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
