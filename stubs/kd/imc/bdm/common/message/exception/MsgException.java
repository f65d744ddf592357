// Replacement for the base-data module's message exception: an unchecked error with a code and a text.
package kd.imc.bdm.common.message.exception;

import kd.imc.bdm.common.message.constant.ErrorType;

public class MsgException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final String errorMsg;

    /** An error with the general failure code. */
    public MsgException(String errorMsg) {
        this(ErrorType.FAIL.getCode(), errorMsg);
    }

    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public MsgException(ErrorType errorType) {
        this(errorType.getCode(), errorType.getDescription());
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
