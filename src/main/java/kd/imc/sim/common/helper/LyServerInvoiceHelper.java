package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.device.TaxDevices;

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
        return HostModeInvoiceHelper.DeviceServerResponse.stock(taxNo, invoiceType, jqbh == null ? deviceNo : jqbh);
    }

    /**
     * 按发票流水号查询服务器上已开具的发票：{fplsh, fpdm, fphm, kprq, jqbh}；服务器上没有该流水号的开票结果或开票失败时为空对象。
     */
    public static JSONObject getInvoiceByOrderNo(DynamicObject invoice) {
        JSONObject invoiceJson = new JSONObject();
        JSONObject result = TaxDevices.result(invoice.getString("orderno"));
        if (result == null || result.getString("invoiceno") == null || result.getString("invoiceno").isEmpty()) {
            return invoiceJson;
        }
        invoiceJson.put("fplsh", result.getString("orderno"));
        invoiceJson.put("fpdm", result.getString("invoicecode"));
        invoiceJson.put("fphm", result.getString("invoiceno"));
        invoiceJson.put("kprq", result.getString("issuetime"));
        invoiceJson.put("jqbh", result.getString("jqbh"));
        return invoiceJson;
    }

    /**
     * 查询服务器设备上已开具的一张发票。请求为 {jqbh, terminalno, invoicetype, invoicecode, invoiceno, salertaxno}。
     * respData 为发票数组，字段即发票的字段名：[{invoicecode, invoiceno, invoicetype, issuetime, invoicestatus（0 正常）,
     * jqbh, orderno, skm, checkcode, fileurl}]；设备上没有该发票时为空数组。设备只记有开票结果，不含金额和明细。
     */
    public static MsgResponse getInvoice(JSONObject request) {
        JSONArray invoices = new JSONArray();
        JSONObject result = HostModeInvoiceHelper.DeviceServerResponse.issuedInvoice(request);
        if (result != null) {
            JSONObject content = TaxDevices.content(result.getString("orderno"));
            JSONObject invoice = content == null ? new JSONObject() : content;
            invoice.put("invoicecode", result.getString("invoicecode"));
            invoice.put("invoiceno", result.getString("invoiceno"));
            invoice.put("invoicetype", result.getString("invoicetype"));
            invoice.put("issuetime", result.getString("issuetime"));
            invoice.put("invoicestatus", "0");
            invoice.put("jqbh", result.getString("jqbh"));
            invoice.put("orderno", result.getString("orderno"));
            invoice.put("skm", result.getString("skm"));
            invoice.put("checkcode", result.getString("checkcode"));
            invoice.put("fileurl", result.getString("fileurl"));
            invoices.add(invoice);
        }
        return HostModeInvoiceHelper.DeviceServerResponse.success(invoices.toJSONString());
    }
}
