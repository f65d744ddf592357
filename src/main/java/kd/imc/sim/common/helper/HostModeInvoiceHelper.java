package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.device.TaxDevices;

/**
 * 托管模式（设备类型 4、6、7）的税控设备服务
 */
public class HostModeInvoiceHelper {

    private HostModeInvoiceHelper() {
    }

    /**
     * 查询托管设备某发票类型的库存。成功时 respData 为 {remainder, invoice_code, invoice_num}：
     * 剩余票量、下一张发票的代码和号码；设备不存在或不属于该税号时返回失败及原因。
     */
    public static MsgResponse getInvoiceStock(String taxNo, String invoiceType, String equipmentNo) {
        return DeviceServerResponse.stock(taxNo, invoiceType, equipmentNo);
    }

    /**
     * 设备服务的应答
     */
    static final class DeviceServerResponse {

        private DeviceServerResponse() {
        }

        static MsgResponse stock(String taxNo, String invoiceType, String equipmentNo) {
            MsgResponse response = new MsgResponse();
            String deviceTaxNo = TaxDevices.taxNo(equipmentNo);
            if (deviceTaxNo == null) {
                return fail(String.format(ResManager.loadKDString("设备“%s”不存在。", "HostModeInvoiceHelper_0",
                        "imc-sim-service"), equipmentNo));
            }
            if (StringUtils.isNotBlank(taxNo) && !taxNo.equals(deviceTaxNo)) {
                return fail(String.format(ResManager.loadKDString("设备“%1$s”不属于税号“%2$s”。", "HostModeInvoiceHelper_1",
                        "imc-sim-service"), equipmentNo, taxNo));
            }
            JSONObject stock = TaxDevices.stock(equipmentNo, invoiceType);
            response.setErrorCode(ErrorType.SUCCESS.getCode());
            response.setErrorMsg(ErrorType.SUCCESS.getDescription());
            response.setRespData(stock.toJSONString());
            return response;
        }

        /**
         * 服务器设备上按发票代码、号码查到的已开发票（设备记录的开票结果），设备编号取请求的 jqbh；
         * 设备不存在、不属于请求的销方税号或没有该发票时返回 null
         */
        static JSONObject issuedInvoice(JSONObject request) {
            String equipmentNo = request.getString("jqbh");
            String deviceTaxNo = TaxDevices.taxNo(equipmentNo);
            String taxNo = request.getString("salertaxno");
            if (deviceTaxNo == null || (StringUtils.isNotBlank(taxNo) && !taxNo.equals(deviceTaxNo))) {
                return null;
            }
            JSONObject result = TaxDevices.findInvoice(request.getString("invoicecode"), request.getString("invoiceno"));
            return result == null || !equipmentNo.equals(result.getString("jqbh")) ? null : result;
        }

        static MsgResponse success(String respData) {
            MsgResponse response = new MsgResponse();
            response.setErrorCode(ErrorType.SUCCESS.getCode());
            response.setErrorMsg(ErrorType.SUCCESS.getDescription());
            response.setRespData(respData);
            return response;
        }

        static MsgResponse fail(String message) {
            MsgResponse response = new MsgResponse();
            response.setErrorCode(ErrorType.FAIL.getCode());
            response.setErrorMsg(message);
            return response;
        }
    }
}
