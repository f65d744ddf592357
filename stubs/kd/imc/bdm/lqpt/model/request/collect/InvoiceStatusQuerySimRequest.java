// Replacement for the base-data module's tax-platform invoice use-and-status query request.
package kd.imc.bdm.lqpt.model.request.collect;

public class InvoiceStatusQuerySimRequest {

    private String nsrsbh;
    private String fplx;
    private String fpdm;
    private String fphm;
    private String kprq;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getFplx() {
        return fplx;
    }

    public void setFplx(String fplx) {
        this.fplx = fplx;
    }

    public String getFpdm() {
        return fpdm;
    }

    public void setFpdm(String fpdm) {
        this.fpdm = fpdm;
    }

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    public String getKprq() {
        return kprq;
    }

    public void setKprq(String kprq) {
        this.kprq = kprq;
    }
}
