// Replacement for the sibling base-data module's tax-platform red-confirm bill line (filled from a red-confirm bill's "items" row).
package kd.imc.bdm.lqpt.model.request.base.redconfirmapply;

import java.math.BigDecimal;

import kd.imc.bdm.common.dto.DynamicField;

/** Fields with a DynamicField take that field of the item row; the others are set by the caller. */
public class RedConfirmBillItem {

    /** The line number on the blue invoice. */
    @DynamicField("originseq")
    private Integer lzmxxh;
    /** The line number (1..n). */
    private Integer xh;
    /** The tax classification code. */
    @DynamicField("goodscode")
    private String sphfwssflhbbm;
    /** The goods name as invoiced ("*short name*name"). */
    @DynamicField("goodsname")
    private String hwhyslwfwmc;
    /** The goods short name. */
    @DynamicField("simplegoodsname")
    private String spfwjc;
    /** The item name (goods name without the short name). */
    private String xmmc;
    @DynamicField("specification")
    private String ggxh;
    @DynamicField("unit")
    private String dw;
    /** Unit price, "" when not given. */
    @DynamicField("unitprice")
    private String fpspdj;
    /** Quantity, "" when not given. */
    @DynamicField("num")
    private String fpspsl;
    @DynamicField("amount")
    private BigDecimal je;
    @DynamicField("taxrate")
    private BigDecimal sl1;
    @DynamicField("tax")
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

    public String getSpfwjc() {
        return spfwjc;
    }

    public void setSpfwjc(String spfwjc) {
        this.spfwjc = spfwjc;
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

    public String getFpspdj() {
        return fpspdj;
    }

    public void setFpspdj(String fpspdj) {
        this.fpspdj = fpspdj;
    }

    public String getFpspsl() {
        return fpspsl;
    }

    public void setFpspsl(String fpspsl) {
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
