// Replacement for the separately shipped split engine's per-bill result.
package kd.imc.sim.split.dto;

public class BillDealResultDto {
    private String billNO;
    private boolean success;
    private String errorMsg;

    public String getBillNO() {
        return billNO;
    }

    public void setBillNO(String billNO) {
        this.billNO = billNO;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
