// Replacement for the sibling base-data module's AllEleResponseListDTO: a tax-platform answer whose data is a list.
package kd.imc.bdm.common.dto.allele;

import java.util.ArrayList;
import java.util.List;

import kd.imc.bdm.common.message.constant.ErrorType;

public class AllEleResponseListDTO<T> {

    /** ErrorType.SUCCESS's code on success, the platform's error code otherwise. */
    private String errcode;
    private String description;
    private List<T> data = new ArrayList<>();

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

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    /** Whether the code is the success code. */
    public boolean getSuccess() {
        return ErrorType.SUCCESS.getCode().equals(errcode);
    }
}
