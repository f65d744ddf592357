// Replacement for the sibling base-data module's PaperInvoiceRollInfoDTO: a device's stock of one invoice kind and the next code and number.
package kd.imc.bdm.common.dto;

public class PaperInvoiceRollInfoDTO {

    private Info info;

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    /** The stock figures; field names are the component's keys. */
    public static class Info {
        /** The number of blank invoices left. */
        private Integer remainder;
        /** The code of the next invoice. */
        private String invoice_code;
        /** The number of the next invoice. */
        private String invoice_num;

        public Integer getRemainder() {
            return remainder;
        }

        public void setRemainder(Integer remainder) {
            this.remainder = remainder;
        }

        public String getInvoice_code() {
            return invoice_code;
        }

        public void setInvoice_code(String invoice_code) {
            this.invoice_code = invoice_code;
        }

        public String getInvoice_num() {
            return invoice_num;
        }

        public void setInvoice_num(String invoice_num) {
            this.invoice_num = invoice_num;
        }
    }
}
