// Replacement for the base-data module's tax-platform response: code, description and data.
package kd.imc.bdm.lqpt.model.response;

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
}
