// Replacement for the base-data module's tax-platform inspection response.
package kd.imc.bdm.lqpt.model.response.check;

public class CheckResponse {

    private String returncode;
    private String returnmsg;
    private String cyjgxx;
    private CheckInvoiceResponse invoice;

    public String getReturncode() {
        return returncode;
    }

    public void setReturncode(String returncode) {
        this.returncode = returncode;
    }

    public String getReturnmsg() {
        return returnmsg;
    }

    public void setReturnmsg(String returnmsg) {
        this.returnmsg = returnmsg;
    }

    public String getCyjgxx() {
        return cyjgxx;
    }

    public void setCyjgxx(String cyjgxx) {
        this.cyjgxx = cyjgxx;
    }

    public CheckInvoiceResponse getInvoice() {
        return invoice;
    }

    public void setInvoice(CheckInvoiceResponse invoice) {
        this.invoice = invoice;
    }
}
