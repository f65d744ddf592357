// Replacement for the sibling base-data module's tax-platform query of one red-confirm bill with its lines.
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

public class RedConfirmDetailRequest {

    /** The tax number querying. */
    private String nsrsbh;
    private String xsfnsrsbh;
    /** The platform's id of the bill. */
    private String uuid;
    /** The red-confirm bill number. */
    private String hzqrdbh;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHzqrdbh() {
        return hzqrdbh;
    }

    public void setHzqrdbh(String hzqrdbh) {
        this.hzqrdbh = hzqrdbh;
    }
}
