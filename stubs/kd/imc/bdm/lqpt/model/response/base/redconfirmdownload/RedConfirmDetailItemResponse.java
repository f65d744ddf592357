// Replacement for the sibling base-data module's tax-platform red-confirm bill line.
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;

public class RedConfirmDetailItemResponse {

    /** The line number on the blue invoice. */
    private Integer lzmxxh;
    /** The line number. */
    private Integer xh;
    /** The tax classification code. */
    private String sphfwssflhbbm;
    /** The goods name. */
    private String hwhyslwfwmc;
    /** The item name. */
    private String xmmc;
    private String ggxh;
    private String dw;
    /** Unit price. */
    private BigDecimal fpspdj;
    /** Quantity. */
    private BigDecimal fpspsl;
    private BigDecimal je;
    /** Tax rate. */
    private BigDecimal sl1;
    private BigDecimal se;

    public Integer getLzmxxh() {
        return lzmxxh;
    }

    public void setLzmxxh(Integer lzmxxh) {
        this.lzmxxh = lzmxxh;
    }

    public Integer getXh() {
        return xh;
    }

    public void setXh(Integer xh) {
        this.xh = xh;
    }

    public String getSphfwssflhbbm() {
        return sphfwssflhbbm;
    }

    public void setSphfwssflhbbm(String sphfwssflhbbm) {
        this.sphfwssflhbbm = sphfwssflhbbm;
    }

    public String getHwhyslwfwmc() {
        return hwhyslwfwmc;
    }

    public void setHwhyslwfwmc(String hwhyslwfwmc) {
        this.hwhyslwfwmc = hwhyslwfwmc;
    }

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

    public BigDecimal getFpspdj() {
        return fpspdj;
    }

    public void setFpspdj(BigDecimal fpspdj) {
        this.fpspdj = fpspdj;
    }

    public BigDecimal getFpspsl() {
        return fpspsl;
    }

    public void setFpspsl(BigDecimal fpspsl) {
        this.fpspsl = fpspsl;
    }

    public BigDecimal getJe() {
        return je;
    }

    public void setJe(BigDecimal je) {
        this.je = je;
    }

    public BigDecimal getSl1() {
        return sl1;
    }

    public void setSl1(BigDecimal sl1) {
        this.sl1 = sl1;
    }

    public BigDecimal getSe() {
        return se;
    }

    public void setSe(BigDecimal se) {
        this.se = se;
    }
}
