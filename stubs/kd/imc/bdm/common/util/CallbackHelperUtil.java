// Replacement for the base-data module's callback utilities: where a bill came from.
package kd.imc.bdm.common.util;

public class CallbackHelperUtil {
    /** The system source of bills pushed from the receivables module's issue bills. */
    public static final String AR_ISSUE_BILL = "AR_ISSUE";

    /** Whether the system source is the receivables issue bill. */
    public static boolean isFromArIssueBill(String systemSource) {
        return AR_ISSUE_BILL.equals(systemSource);
    }
}
