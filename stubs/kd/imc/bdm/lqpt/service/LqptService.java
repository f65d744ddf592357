// Replacement for the base-data module's tax-platform service: hands requests to the tax-platform replacement.
package kd.imc.bdm.lqpt.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillConfirmRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.request.collect.InvoiceStatusQuerySimRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmapply.RedConfirmBillApplyResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQuerySimResponse;

public class LqptService {
    /** The usage and status of an invoice; data is an InvoiceStatusQuerySimResponse when the platform holds it. */
    public LqptResponse send(InvoiceStatusQuerySimRequest request) {
        return response(TaxPlatform.queryStatus((JSONObject) JSON.toJSON(request)), InvoiceStatusQuerySimResponse.class);
    }

    /** Applies for a red-confirm bill (lines in hzqrdmxList); data is a RedConfirmBillApplyResponse on success. */
    public LqptResponse send(RedConfirmBillApplyRequest request) {
        JSONObject bill = (JSONObject) JSON.toJSON(request);
        Object lines = bill.remove("hzqrdmxList");
        bill.put("hzqrxxmxList", lines);
        return response(RedConfirmRegister.apply(bill), RedConfirmBillApplyResponse.class);
    }

    /** Confirms, refuses or revokes a red-confirm bill; data is a RedConfirmBillApplyResponse (id, number, status) on success. */
    public LqptResponse send(RedConfirmBillConfirmRequest request) {
        return response(RedConfirmRegister.confirm((JSONObject) JSON.toJSON(request)), RedConfirmBillApplyResponse.class);
    }

    /** The red-confirm bill heads of the query; data is a RedConfirmDownloadHeadResponse. */
    public LqptResponse send(RedConfirmDownloadHeadRequest request) {
        return response(RedConfirmRegister.query((JSONObject) JSON.toJSON(request)), RedConfirmDownloadHeadResponse.class);
    }

    /** One red-confirm bill with its lines; data is a RedConfirmDetailResponse. */
    public LqptResponse send(RedConfirmDetailRequest request) {
        return response(RedConfirmRegister.detail((JSONObject) JSON.toJSON(request)), RedConfirmDetailResponse.class);
    }

    static LqptResponse response(JSONObject answer, Class<?> dataClass) {
        LqptResponse response = new LqptResponse();
        response.setErrcode(answer.getString("errcode"));
        response.setDescription(answer.getString("description"));
        Object data = answer.get("data");
        if (data instanceof JSONObject && dataClass != null) {
            response.setData(((JSONObject) data).toJavaObject(dataClass));
        } else {
            response.setData(data);
        }
        return response;
    }
}
