// Replacement for the sibling base-data module's invoice status codes (the invoice's "invoicestatus").
package kd.imc.bdm.common.constant;

/**
 * Codes: "0" normal, "1" out of control, "2" abnormal, "3" fully reddened, "5" partly reddened,
 * "6" voided.
 */
public class InvoiceStatus {

    /** The statuses of an invoice that can still be reddened: normal and partly reddened. */
    public static final String[] NormalStatusArray = {"0", "5"};

    private InvoiceStatus() {
    }

    /** Whether the status is normal, partly reddened included. */
    public static boolean isNormalInvIncludePartRed(String invoiceStatus) {
        for (String status : NormalStatusArray) {
            if (status.equals(invoiceStatus)) {
                return true;
            }
        }
        return false;
    }
}
