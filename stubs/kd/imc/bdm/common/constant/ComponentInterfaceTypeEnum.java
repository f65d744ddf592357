// Replacement for the sibling base-data module's tax-device component operations: the operation code (czlx) sent to the component.
package kd.imc.bdm.common.constant;

/** The callers also send "5" (query one invoice) and "505" (query by serial number) as literals. */
public enum ComponentInterfaceTypeEnum {
    /** Paper stock (rolls) and the next invoice code and number of a device. */
    GETINVOICEINFO("3"),
    /** Chooses the invoice roll (code and number) the device issues from next. */
    SETINVOICEVOLUME("4");

    private final String czlx;

    ComponentInterfaceTypeEnum(String czlx) {
        this.czlx = czlx;
    }

    public String getCzlx() {
        return czlx;
    }
}
