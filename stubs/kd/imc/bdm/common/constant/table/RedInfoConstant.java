// Replacement for the sibling base-data module's red-info (sim_red_info) constants, shared with the red-confirm bill.
package kd.imc.bdm.common.constant.table;

public class RedInfoConstant {

    /** The tax authority's status of an approved red-info sheet ("infostatus"). */
    private static final String AUDIT_SUCCESS_STATUS = "TZD0000";

    private RedInfoConstant() {
    }

    /** Whether the red-info sheet's tax-authority status is "approved". */
    public static boolean isAuditSuccess(String infoStatus) {
        return AUDIT_SUCCESS_STATUS.equals(infoStatus);
    }

    /** The applicant of a red-info sheet or red-confirm bill ("applicant"). */
    public enum ApplicantEnum {
        /** The buyer, input tax already deducted. */
        BUYERDEDUCTED("0"),
        /** The buyer, input tax not deducted. */
        BUYERNODEDUCTED("1"),
        /** The seller. */
        SALER("2");

        private final String code;

        ApplicantEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
