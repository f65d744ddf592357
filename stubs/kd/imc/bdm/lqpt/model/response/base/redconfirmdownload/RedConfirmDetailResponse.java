// Replacement for the sibling base-data module's tax-platform red-confirm bill with its lines.
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Dates are text ("yyyy-MM-dd HH:mm:ss"). */
public class RedConfirmDetailResponse {

    /** The platform's id of the bill. */
    private String uuid;
    /** The red-confirm bill number. */
    private String hzfpxxqrdbh;
    /** Who entered it: "0" seller, "1" buyer. */
    private String lrfsf;
    private String xsfnsrsbh;
    private String xsfmc;
    private String gmfnsrsbh;
    private String gmfmc;
    /** The blue invoice: code, number, issue time, amount, tax. */
    private String lzfpdm;
    private String lzfphm;
    private String lzkprq;
    private BigDecimal lzhjje;
    private BigDecimal lzhjse;
    /** The blue invoice's kind: "01" special, "02" normal. */
    private String lzfppzDm;
    /** The blue invoice's special-business code. */
    private String lzfpTdyslxDm;
    /** "Y" a paper VAT invoice. */
    private String sfzzfpbz;
    /** The amount and tax reddened (negative). */
    private BigDecimal hzcxje;
    private BigDecimal hzcxse;
    /** The red reason code. */
    private String chyyDm;
    /** The confirmation status code. */
    private String hzqrxxztDm;
    /** Entry date. */
    private String lrrq;
    /** Confirmation date. */
    private String qrrq;
    /** "Y" when a red invoice was issued on it. */
    private String ykjhzfpbz;
    /** The red invoice issued on the bill, if any, and its issue time. */
    private String hzfphm;
    private String hzkprq;
    /** The lines. */
    private List<RedConfirmDetailItemResponse> hzqrxxmxList = new ArrayList<>();

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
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

    public String getSfzzfpbz() {
        return sfzzfpbz;
    }

    public void setSfzzfpbz(String sfzzfpbz) {
        this.sfzzfpbz = sfzzfpbz;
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

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
    }

    public String getLrrq() {
        return lrrq;
    }

    public void setLrrq(String lrrq) {
        this.lrrq = lrrq;
    }

    public String getQrrq() {
        return qrrq;
    }

    public void setQrrq(String qrrq) {
        this.qrrq = qrrq;
    }

    public String getYkjhzfpbz() {
        return ykjhzfpbz;
    }

    public void setYkjhzfpbz(String ykjhzfpbz) {
        this.ykjhzfpbz = ykjhzfpbz;
    }

    public String getHzfphm() {
        return hzfphm;
    }

    public void setHzfphm(String hzfphm) {
        this.hzfphm = hzfphm;
    }

    public String getHzkprq() {
        return hzkprq;
    }

    public void setHzkprq(String hzkprq) {
        this.hzkprq = hzkprq;
    }

    public List<RedConfirmDetailItemResponse> getHzqrxxmxList() {
        return hzqrxxmxList;
    }

    public void setHzqrxxmxList(List<RedConfirmDetailItemResponse> hzqrxxmxList) {
        this.hzqrxxmxList = hzqrxxmxList;
    }
}
