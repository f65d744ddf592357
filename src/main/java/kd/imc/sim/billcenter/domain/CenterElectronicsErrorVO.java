/*
 * Holds the error code and message that a CenterElectronicsStatusVO carries in its error field,
 * both as plain strings.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 直销中台返回的错误信息
 */
public class CenterElectronicsErrorVO {

    /** 错误编码 */
    private String errorCode;

    /** 错误信息 */
    private String errorMsg;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
