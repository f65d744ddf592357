package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * 联云服务器（设备类型 9、10、11）的税控设备服务
 */
public class LyServerInvoiceHelper {

    private LyServerInvoiceHelper() {
    }

    /**
     * 查询服务器设备某发票类型的库存。成功时 respData 为 {remainder, invoice_code, invoice_num}。
     * 服务器按设备编号（jqbh）取设备，终端号不影响库存。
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
        return RequestUtils.doRequest(UUID.next(), "LyServerInvoiceStock", request);
    }

    /**
     * 按发票流水号查询服务器上已开具的发票：{fplsh, fpdm, fphm, kprq, jqbh}；服务器上没有该流水号的开票结果、开票失败或请求失败时为空对象。
     */
    public static JSONObject getInvoiceByOrderNo(DynamicObject invoice) {
        JSONObject request = new JSONObject();
        request.put("orderno", invoice.getString("orderno"));
        MsgResponse response = RequestUtils.doRequest(UUID.next(), "LyServerQueryInvoiceByOrderNo", request);
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode()) || response.getRespData() == null) {
            return new JSONObject();
        }
        return JSONObject.parseObject(response.getRespData());
    }

    /**
     * 查询服务器设备上已开具的一张发票。请求为 {jqbh, terminalno, invoicetype, invoicecode, invoiceno, salertaxno}。
     * respData 为发票数组，字段即发票的字段名（含金额、购销方和明细 items）；设备上没有该发票时为空数组。
     */
    public static MsgResponse getInvoice(JSONObject request) {
        return RequestUtils.doRequest(UUID.next(), "LyServerQueryInvoice", request);
    }
}
