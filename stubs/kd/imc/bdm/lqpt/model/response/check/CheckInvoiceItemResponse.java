// Replacement for the base-data module's tax-platform inspection result: one item of the invoice found.
package kd.imc.bdm.lqpt.model.response.check;

import java.math.BigDecimal;

public class CheckInvoiceItemResponse {

    private String xmmc;
    private String ggxh;
    private String dw;
    private BigDecimal je;
    private BigDecimal se;

    public String getXmmc() {
        return xmmc;
    }

    public void setXmmc(String xmmc) {
        this.xmmc = xmmc;
    }

    public String getGgxh() {
        return ggxh;
    }

    public void setGgxh(String ggxh) {
        this.ggxh = ggxh;
    }

    public String getDw() {
        return dw;
    }

    public void setDw(String dw) {
        this.dw = dw;
    }

    public BigDecimal getJe() {
        return je;
    }

    public void setJe(BigDecimal je) {
        this.je = je;
    }

    public BigDecimal getSe() {
        return se;
    }

    public void setSe(BigDecimal se) {
        this.se = se;
    }
}
