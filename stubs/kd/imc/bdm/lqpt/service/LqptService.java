// Replacement for the base-data module's tax-platform service: hands requests to the tax-platform replacement.
package kd.imc.bdm.lqpt.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.lqpt.model.request.collect.InvoiceStatusQuerySimRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQuerySimResponse;

public class LqptService {
    /** The usage and status of an invoice; data is an InvoiceStatusQuerySimResponse when the platform holds it. */
    public LqptResponse send(InvoiceStatusQuerySimRequest request) {
        JSONObject answer = TaxPlatform.queryStatus((JSONObject) JSON.toJSON(request));
        LqptResponse response = new LqptResponse();
        response.setErrcode(answer.getString("errcode"));
        response.setDescription(answer.getString("description"));
        JSONObject data = answer.getJSONObject("data");
        if (data != null) {
            response.setData(data.toJavaObject(InvoiceStatusQuerySimResponse.class));
        }
        return response;
    }
}
