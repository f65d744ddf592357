// Replacement for the sibling base-data module's constants of the bill-to-added-invoice relation (sim_bill_add_invoice).
package kd.imc.bdm.common.constant;

public class BillRelateInvoicesConstant {

    /** Values of the relation's "iscancel" field. */
    public static final class IsCancelEnum {
        /** The relation is cancelled. */
        public static final String YES = "1";
        /** The relation is in force. */
        public static final String NO = "0";

        private IsCancelEnum() {
        }
    }

    private BillRelateInvoicesConstant() {
    }
}
