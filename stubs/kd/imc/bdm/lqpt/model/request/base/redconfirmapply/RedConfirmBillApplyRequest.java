// Replacement for the sibling base-data module's tax-platform red-confirm bill application (filled from a sim_red_confirm_bill row through DynamicObjectUtil).
package kd.imc.bdm.lqpt.model.request.base.redconfirmapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.imc.bdm.common.dto.DynamicField;

/** Fields with a DynamicField take that field of the red-confirm bill; the others are set by the caller. */
public class RedConfirmBillApplyRequest {

    /** The tax number the application is made under. */
    private String nsrsbh;
    /** Who enters it: "0" seller, "1" buyer. */
    private String lrfsf;
    @DynamicField("salertaxno")
    private String xsfnsrsbh;
    @DynamicField("salername")
    private String xsfmc;
    @DynamicField("buyertaxno")
    private String gmfnsrsbh;
    @DynamicField("buyername")
    private String gmfmc;
    /** The blue invoice. */
    @DynamicField("originalinvoicecode")
    private String lzfpdm;
    @DynamicField("originalinvoiceno")
    private String lzfphm;
    /** The blue invoice's issue time ("yyyy-MM-dd HH:mm:ss"). */
    @DynamicField("originalissuetime")
    private String lzkprq;
    /** "Y" a VAT invoice, "N" not (toll invoices). */
    private String sfzzfpbz;
    /** The blue invoice's kind: "01" special, "02" normal, "03" vehicle. */
    private String lzfppzDm;
    /** The blue invoice's special-business code. */
    private String lzfpTdyslxDm;
    /** The blue invoice's amount and tax. */
    private BigDecimal lzhjje;
    private BigDecimal lzhjse;
    /** The amount and tax reddened (negative). */
    @DynamicField("invoiceamount")
    private BigDecimal hzcxje;
    @DynamicField("totaltax")
    private BigDecimal hzcxse;
    /** The red reason code. */
    @DynamicField("redreason")
    private String chyyDm;
    @DynamicField("items")
    private List<RedConfirmBillItem> hzqrdmxList = new ArrayList<>();

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getLrfsf() {
        return lrfsf;
    }

    public void setLrfsf(String lrfsf) {
        this.lrfsf = lrfsf;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getXsfmc() {
        return xsfmc;
    }

    public void setXsfmc(String xsfmc) {
        this.xsfmc = xsfmc;
    }

    public String getGmfnsrsbh() {
        return gmfnsrsbh;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.gmfnsrsbh = gmfnsrsbh;
    }

    public String getGmfmc() {
        return gmfmc;
    }

    public void setGmfmc(String gmfmc) {
        this.gmfmc = gmfmc;
    }

    public String getLzfpdm() {
        return lzfpdm;
    }

    public void setLzfpdm(String lzfpdm) {
        this.lzfpdm = lzfpdm;
    }

    public String getLzfphm() {
        return lzfphm;
    }

    public void setLzfphm(String lzfphm) {
        this.lzfphm = lzfphm;
    }

    public String getLzkprq() {
        return lzkprq;
    }

    public void setLzkprq(String lzkprq) {
        this.lzkprq = lzkprq;
    }

    public String getSfzzfpbz() {
        return sfzzfpbz;
    }

    public void setSfzzfpbz(String sfzzfpbz) {
        this.sfzzfpbz = sfzzfpbz;
    }

    public String getLzfppzDm() {
        return lzfppzDm;
    }

    public void setLzfppzDm(String lzfppzDm) {
        this.lzfppzDm = lzfppzDm;
    }

    public String getLzfpTdyslxDm() {
        return lzfpTdyslxDm;
    }

    public void setLzfpTdyslxDm(String lzfpTdyslxDm) {
        this.lzfpTdyslxDm = lzfpTdyslxDm;
    }

    public BigDecimal getLzhjje() {
        return lzhjje;
    }

    public void setLzhjje(BigDecimal lzhjje) {
        this.lzhjje = lzhjje;
    }

    public BigDecimal getLzhjse() {
        return lzhjse;
    }

    public void setLzhjse(BigDecimal lzhjse) {
        this.lzhjse = lzhjse;
    }

    public BigDecimal getHzcxje() {
        return hzcxje;
    }

    public void setHzcxje(BigDecimal hzcxje) {
        this.hzcxje = hzcxje;
    }

    public BigDecimal getHzcxse() {
        return hzcxse;
    }

    public void setHzcxse(BigDecimal hzcxse) {
        this.hzcxse = hzcxse;
    }

    public String getChyyDm() {
        return chyyDm;
    }

    public void setChyyDm(String chyyDm) {
        this.chyyDm = chyyDm;
    }

    public List<RedConfirmBillItem> getHzqrdmxList() {
        return hzqrdmxList;
    }

    public void setHzqrdmxList(List<RedConfirmBillItem> hzqrdmxList) {
        this.hzqrdmxList = hzqrdmxList;
    }
}
