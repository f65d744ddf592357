// Replacement for the base-data module's inspection service: hands the request to the tax-platform replacement.
package kd.imc.bdm.lqpt.service.check;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.lqpt.service.TaxPlatform;

public class CheckApiService {
    /** The platform's inspection answer {errcode, description, data} for {nsrsbh, fplx, fphm, kprq, kpje}. */
    public JSONObject send(JSONObject request) {
        return TaxPlatform.check(request);
    }
}
