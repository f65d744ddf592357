// Replacement for the sibling base-data module's tax-platform query of red-confirm bill heads.
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

import java.util.Date;

public class RedConfirmDownloadHeadRequest {

    /** The tax number querying. */
    private String nsrsbh;
    /** The querying party's role: "0" seller, "1" buyer. */
    private String yhjslx;
    private String xsfnsrsbh;
    private String xsfmc;
    private String gmfnsrsbh;
    private String gmfmc;
    /** The red-confirm bill number. */
    private String hzfpxxqrdbh;
    /** The confirmation status code. */
    private String hzqrxxztDm;
    /** The blue invoice. */
    private String lzfpdm;
    private String lzfphm;
    /** Entry date from. */
    private Date lrrqq;
    /** Entry date to. */
    private Date lrrqz;
    /** The page (from 1). */
    private int pageNumber;
    private int pageSize;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getYhjslx() {
        return yhjslx;
    }

    public void setYhjslx(String yhjslx) {
        this.yhjslx = yhjslx;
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

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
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

    public Date getLrrqq() {
        return lrrqq;
    }

    public void setLrrqq(Date lrrqq) {
        this.lrrqq = lrrqq;
    }

    public Date getLrrqz() {
        return lrrqz;
    }

    public void setLrrqz(Date lrrqz) {
        this.lrrqz = lrrqz;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
