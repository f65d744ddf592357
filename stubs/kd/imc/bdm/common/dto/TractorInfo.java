// Replacement for the base-data module's TractorInfo: tractor and combine-harvester info of a bill.
package kd.imc.bdm.common.dto;

public class TractorInfo {

    private String forRegister;
    private String engineNo;
    private String chassisNo;

    public String getForRegister() {
        return forRegister;
    }

    public void setForRegister(String forRegister) {
        this.forRegister = forRegister;
    }

    public String getEngineNo() {
        return engineNo;
    }

    public void setEngineNo(String engineNo) {
        this.engineNo = engineNo;
    }

    public String getChassisNo() {
        return chassisNo;
    }

    public void setChassisNo(String chassisNo) {
        this.chassisNo = chassisNo;
    }
}
