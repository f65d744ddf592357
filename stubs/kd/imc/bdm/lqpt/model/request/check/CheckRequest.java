// Replacement for the base-data module's tax-platform inspection request.
package kd.imc.bdm.lqpt.model.request.check;

import java.math.BigDecimal;

public class CheckRequest {

    private String nsrsbh;
    private String fplx;
    private String fphm;
    private String kprq;
    private BigDecimal kpje;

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

    public BigDecimal getKpje() {
        return kpje;
    }

    public void setKpje(BigDecimal kpje) {
        this.kpje = kpje;
    }
}
