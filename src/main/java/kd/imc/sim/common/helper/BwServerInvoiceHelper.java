package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * 百望服务器（设备类型 8）的税控设备服务
 */
public class BwServerInvoiceHelper {

    private BwServerInvoiceHelper() {
    }

    /**
     * 查询服务器设备某发票类型的库存。成功时 respData 为 {remainder, invoice_code, invoice_num}。
     *
     * @param deviceNo    设备编号
     * @param terminalNo  终端号
     * @param invoiceType 发票类型
     * @param jqbh        机器编号
     * @param taxNo       销方税号
     */
    public static MsgResponse getInvoiceStock(String deviceNo, String terminalNo, String invoiceType, String jqbh, String taxNo) {
        JSONObject request = new JSONObject();
        request.put("deviceno", deviceNo);
        request.put("terminalno", terminalNo);
        request.put("invoicetype", invoiceType);
        request.put("jqbh", jqbh);
        request.put("taxno", taxNo);
        return RequestUtils.doRequest(UUID.next(), "BwServerInvoiceStock", request);
    }

    /**
     * 查询服务器设备上已开具的一张发票。请求为 {jqbh, terminalno, invoicetype, invoicecode, invoiceno, salertaxno}。
     * 成功时 respData 为百望格式的发票数组：[{fpdm, fphm, kprq, fpzt（00 正常）, zfbz, jqbh, ddh, skm, jym,
     * 金额、购销方和明细 items}]；设备上没有该发票时返回失败及原因。
     */
    public static MsgResponse getInvoice(JSONObject request) {
        return RequestUtils.doRequest(UUID.next(), "BwServerQueryInvoice", request);
    }
}
