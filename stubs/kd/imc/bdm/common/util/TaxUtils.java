// Replacement for the base-data module's tax utilities.
package kd.imc.bdm.common.util;

public class TaxUtils {
    /** The special type of an agricultural-products purchase invoice. */
    public static final String PURCHASE_SPECIAL_TYPE = "02";

    /** Whether the special type is the purchase invoice ("02"). */
    public static boolean isPurchaseInvoice(String specialType) {
        return PURCHASE_SPECIAL_TYPE.equals(specialType);
    }
}
