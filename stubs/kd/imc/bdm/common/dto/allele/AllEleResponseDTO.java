// Replacement for the sibling base-data module's AllEleResponseDTO: the all-electronic tax platform's answer (code, description, typed data).
package kd.imc.bdm.common.dto.allele;

import kd.imc.bdm.common.message.constant.ErrorType;

public class AllEleResponseDTO<T> {

    /** ErrorType.SUCCESS's code on success, the platform's error code otherwise. */
    private String errcode;
    private String description;
    private T data;
    /** Whether the answer came from the virtual (simulated) issuing channel rather than the robot one. */
    private boolean virtual;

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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    /** Whether the code is the success code. */
    public boolean getSuccess() {
        return ErrorType.SUCCESS.getCode().equals(errcode);
    }
}
