// Replacement for the base-data module's issuing-settings table constants (entity "bdm_issue_inv_setting").
package kd.imc.bdm.common.constant.table;

public class BdmIssueInvSettingConstant {
    public static final String TABLE_NAME = "bdm_issue_inv_setting";

    /** What to do with a field longer than the invoice allows ("fieldtolong", "specificationtolong", "remarktolong"). */
    public enum FieldToLongValueEnum {
        /** Reject the bill with a message. */
        TO_LONG_HINT("1"),
        /** Cut the text to the allowed length. */
        TO_LONG_SPLIT("2");

        private final String value;

        FieldToLongValueEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
