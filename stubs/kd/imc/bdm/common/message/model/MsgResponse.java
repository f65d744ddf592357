// Replacement for the sibling base-data module's MsgResponse: the answer of a device server or message service (code, message, data as JSON text).
package kd.imc.bdm.common.message.model;

public class MsgResponse {

    /** The result code; ErrorType.SUCCESS's code on success. */
    private String errorCode;
    private String errorMsg;
    /** The answer's data as JSON text. */
    private String respData;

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

    public String getRespData() {
        return respData;
    }

    public void setRespData(String respData) {
        this.respData = respData;
    }
}
