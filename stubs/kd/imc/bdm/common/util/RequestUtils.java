// Replacement for the base-data module's request utility for the device servers' message interfaces.
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.device.TaxDevices;

/**
 * A request names its interface: "SyncTGInvoice" takes a list of order numbers and answers the issue
 * results the hosted devices keep for them (a JSON array; orders the devices never issued are left
 * out). The device servers' interfaces are answered by {@link kd.imc.device.DeviceServers}. Other
 * interfaces are not served.
 */
public class RequestUtils {
    public static final String SYNC_TG_INVOICE = "SyncTGInvoice";

    public static MsgResponse doRequest(String requestId, String interfaceCode, Object data) {
        MsgResponse served = kd.imc.device.DeviceServers.answer(interfaceCode, data);
        if (served != null) {
            return served;
        }
        MsgResponse response = new MsgResponse();
        if (SYNC_TG_INVOICE.equals(interfaceCode)) {
            List<String> orderNos = new ArrayList<>();
            Object list = data instanceof String ? JSON.parse((String) data) : JSON.toJSON(data);
            if (list instanceof JSONArray) {
                for (Object orderNo : (JSONArray) list) {
                    orderNos.add(String.valueOf(orderNo));
                }
            }
            response.setErrorCode(ErrorType.SUCCESS.getCode());
            response.setErrorMsg(ErrorType.SUCCESS.getDescription());
            response.setRespData(TaxDevices.results(orderNos).toJSONString());
            return response;
        }
        response.setErrorCode(ErrorType.FAIL.getCode());
        response.setErrorMsg("不支持的接口：" + interfaceCode);
        response.setRespData("[]");
        return response;
    }
}
