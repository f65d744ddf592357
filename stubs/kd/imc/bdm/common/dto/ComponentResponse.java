// Replacement for the sibling base-data module's ComponentResponse: the local tax-device component's answer (code, description, typed data).
package kd.imc.bdm.common.dto;

public class ComponentResponse<T> {

    /** "0" (or "0000") on success. */
    private String errcode;
    private String description;
    /** The operation's data. */
    private T response;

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

    public T getResponse() {
        return response;
    }

    public void setResponse(T response) {
        this.response = response;
    }

    /** Whether the component reported success ("0" or "0000"). */
    public boolean isSucess() {
        return "0".equals(errcode) || "0000".equals(errcode);
    }
}
