// Replacement for the sibling base-data module's tax-platform red-confirm bill head.
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;

public class RedConfirmDownloadHeadItem {

    /** The platform's id of the bill. */
    private String uuid;
    /** The red-confirm bill number. */
    private String hzfpxxqrdbh;
    private String xsfnsrsbh;
    /** The amount and tax reddened (negative). */
    private BigDecimal hzcxje;
    private BigDecimal hzcxse;
    /** The number of lines. */
    private Integer hzqrdmxsl;
    /** The red invoice issued on the bill, if any, and its issue time. */
    private String hzfphm;
    private String hzkprq;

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

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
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

    public Integer getHzqrdmxsl() {
        return hzqrdmxsl;
    }

    public void setHzqrdmxsl(Integer hzqrdmxsl) {
        this.hzqrdmxsl = hzqrdmxsl;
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
}
