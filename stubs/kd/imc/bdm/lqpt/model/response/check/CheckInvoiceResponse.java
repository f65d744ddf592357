// Replacement for the base-data module's tax-platform inspection result: the invoice found.
package kd.imc.bdm.lqpt.model.response.check;

import java.math.BigDecimal;
import java.util.List;

public class CheckInvoiceResponse {

    private String fpdm;
    private String fphm;
    private String kprq;
    private String gmfmc;
    private String gmfnsrsbh;
    private String xsfmc;
    private String xsfnsrsbh;
    private BigDecimal hjje;
    private BigDecimal hjse;
    private BigDecimal jshj;
    private List<CheckInvoiceItemResponse> hwxx;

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

    public String getGmfmc() {
        return gmfmc;
    }

    public void setGmfmc(String gmfmc) {
        this.gmfmc = gmfmc;
    }

    public String getGmfnsrsbh() {
        return gmfnsrsbh;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.gmfnsrsbh = gmfnsrsbh;
    }

    public String getXsfmc() {
        return xsfmc;
    }

    public void setXsfmc(String xsfmc) {
        this.xsfmc = xsfmc;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public BigDecimal getHjje() {
        return hjje;
    }

    public void setHjje(BigDecimal hjje) {
        this.hjje = hjje;
    }

    public BigDecimal getHjse() {
        return hjse;
    }

    public void setHjse(BigDecimal hjse) {
        this.hjse = hjse;
    }

    public BigDecimal getJshj() {
        return jshj;
    }

    public void setJshj(BigDecimal jshj) {
        this.jshj = jshj;
    }

    public List<CheckInvoiceItemResponse> getHwxx() {
        return hwxx;
    }

    public void setHwxx(List<CheckInvoiceItemResponse> hwxx) {
        this.hwxx = hwxx;
    }
}
