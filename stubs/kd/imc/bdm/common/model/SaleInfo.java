// Replacement for the sibling base-data module's SaleInfo: the seller (an organisation's enterprise) with its default tax device and terminal.
package kd.imc.bdm.common.model;

public class SaleInfo {

    private Long orgId;
    private String saleName;
    private String saleTaxNo;
    /** The number of the seller's default tax device. */
    private String defaultDev;
    /** The number of the default terminal (issuing point) on that device. */
    private String defaultTerminal;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public void setSaleTaxNo(String saleTaxNo) {
        this.saleTaxNo = saleTaxNo;
    }

    public String getDefaultDev() {
        return defaultDev;
    }

    public void setDefaultDev(String defaultDev) {
        this.defaultDev = defaultDev;
    }

    public String getDefaultTerminal() {
        return defaultTerminal;
    }

    public void setDefaultTerminal(String defaultTerminal) {
        this.defaultTerminal = defaultTerminal;
    }
}
