// Replacement for the sibling base-data module's AllEleTaxPlatformResponseDTO: what the tax-platform login form hands back (result and the caller's parameters).
package kd.imc.bdm.common.dto.allele;

import java.util.HashMap;
import java.util.Map;

public class AllEleTaxPlatformResponseDTO {

    private String errcode;
    private String description;
    /** The custom parameters the login form was opened with (e.g. "request_path" of the call it was opened for). */
    private Map<String, Object> customParams = new HashMap<>();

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

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
