// Replacement for the sibling base-data module's tax-platform answer to a red-confirm bill application.
package kd.imc.bdm.lqpt.model.response.base.redconfirmapply;

public class RedConfirmBillApplyResponse {

    /** The platform's id of the bill. */
    private String uuid;
    /** The red-confirm bill number. */
    private String hzfpxxqrdbh;
    /** The bill's confirmation status code. */
    private String hzqrxxztDm;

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

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
    }
}
