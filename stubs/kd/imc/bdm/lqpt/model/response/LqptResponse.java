// Replacement for the base-data module's tax-platform response: code, description and data.
package kd.imc.bdm.lqpt.model.response;

import kd.imc.bdm.common.message.constant.ErrorType;

public class LqptResponse {

    private String errcode;
    private String description;
    private Object data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** Whether the platform answered with the success code. */
    public boolean success() {
        return ErrorType.SUCCESS.getCode().equals(errcode);
    }
}
