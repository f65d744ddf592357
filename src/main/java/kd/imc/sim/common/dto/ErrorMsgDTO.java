/*
 * Reports one check's outcome as an error flag with its message; a no-argument instance starts
 * with error false and a null message.
 */
package kd.imc.sim.common.dto;

/**
 * 校验结果：是否出错及错误信息
 */
public class ErrorMsgDTO {

    private boolean error;

    private String errorMsg;

    public ErrorMsgDTO() {
    }

    public ErrorMsgDTO(boolean error, String errorMsg) {
        this.error = error;
        this.errorMsg = errorMsg;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
