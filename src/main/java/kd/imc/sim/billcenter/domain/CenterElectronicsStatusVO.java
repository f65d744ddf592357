/*
 * Pairs a status string, which per its comment is success when the call succeeded, with a
 * CenterElectronicsErrorVO holding a code and a message.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 直销中台返回的状态：status 为 success 时成功
 */
public class CenterElectronicsStatusVO {

    /** 状态 */
    private String status;

    /** 错误信息 */
    private CenterElectronicsErrorVO error;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public CenterElectronicsErrorVO getError() {
        return error;
    }

    public void setError(CenterElectronicsErrorVO error) {
        this.error = error;
    }
}
