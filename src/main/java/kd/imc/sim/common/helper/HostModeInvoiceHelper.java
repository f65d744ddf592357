/*
 * Sends a stock query for a hosted tax device through the shared request utility, under a fresh
 * request id, and returns the platform's response as is. The query is keyed by the seller's tax
 * number, the invoice type and the equipment number.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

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
        JSONObject request = new JSONObject();
        request.put("taxno", taxNo);
        request.put("invoicetype", invoiceType);
        // The equipment number is sent under the key jqbh, which the other device helpers use for
        // the machine number.
        request.put("jqbh", equipmentNo);
        return RequestUtils.doRequest(UUID.next(), "HostModeInvoiceStock", request);
    }
}
