// Replacement for the sibling base-data module's tax-platform red-confirm bill confirmation (agree / refuse) request.
package kd.imc.bdm.lqpt.model.request.base.redconfirmapply;

import kd.imc.bdm.common.dto.DynamicField;

/** Fields with a DynamicField take that field of the red-confirm bill; the others are set by the caller. */
public class RedConfirmBillConfirmRequest {

    /** The tax number confirming. */
    private String nsrsbh;
    @DynamicField("salertaxno")
    private String xsfnsrsbh;
    /** The platform's id of the bill. */
    private String uuid;
    /** The red-confirm bill number. */
    @DynamicField("number")
    private String hzfpxxqrdbh;
    /** "Y" agree, "N" refuse, "C" cancel. */
    private String qrlx;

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

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    public String getQrlx() {
        return qrlx;
    }

    public void setQrlx(String qrlx) {
        this.qrlx = qrlx;
    }
}
