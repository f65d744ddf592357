/*
 * Mutable value object for one link between a source bill and a target bill, with an org id and a
 * type string. The four-argument constructor fills every field in one step. The no-argument
 * constructor leaves all fields null so they can be set one by one.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto;

/**
 * 逆向工作台单据关系：源单（sBillId）到目标单（tBillId）。
 * type 为 0：原始单据 - 冲销单（重开时改指向重开单）；1：冲销单 - 重开单
 */
public class ReverseBillRelationDTO {

    private Long sBillId;

    private Long tBillId;

    private Long orgId;

    /**
     * Type is a String, so the 0 and 1 values must be compared as strings with equals, not as
     * numbers.
     */
    private String type;

    public ReverseBillRelationDTO() {
    }

    public ReverseBillRelationDTO(Long sBillId, Long tBillId, Long orgId, String type) {
        this.sBillId = sBillId;
        this.tBillId = tBillId;
        this.orgId = orgId;
        this.type = type;
    }

    public Long getsBillId() {
        return sBillId;
    }

    public void setsBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public Long gettBillId() {
        return tBillId;
    }

    public void settBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
