package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.device.TaxDevices;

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
        return HostModeInvoiceHelper.DeviceServerResponse.stock(taxNo, invoiceType, jqbh == null ? deviceNo : jqbh);
    }

    /**
     * 查询服务器设备上已开具的一张发票。请求为 {jqbh, terminalno, invoicetype, invoicecode, invoiceno, salertaxno}。
     * 成功时 respData 为百望格式的发票数组：[{fpdm, fphm, kprq, fpzt（00 正常）, zfbz, jqbh, ddh, skm, jym}]，
     * 设备只记有开票结果，不含金额和明细；设备上没有该发票时返回失败及原因。
     */
    public static MsgResponse getInvoice(JSONObject request) {
        JSONObject result = HostModeInvoiceHelper.DeviceServerResponse.issuedInvoice(request);
        if (result == null) {
            return HostModeInvoiceHelper.DeviceServerResponse.fail(String.format(ResManager.loadKDString(
                    "设备“%1$s”上没有发票代码“%2$s”号码“%3$s”的发票。", "BwServerInvoiceHelper_0", "imc-sim-service"),
                    request.getString("jqbh"), request.getString("invoicecode"), request.getString("invoiceno")));
        }
        JSONObject invoice = new JSONObject();
        invoice.put("fpdm", result.getString("invoicecode"));
        invoice.put("fphm", result.getString("invoiceno"));
        invoice.put("kprq", result.getString("issuetime"));
        invoice.put("fpzt", "00");
        invoice.put("zfbz", "0");
        invoice.put("jqbh", result.getString("jqbh"));
        invoice.put("ddh", result.getString("orderno"));
        invoice.put("skm", result.getString("skm"));
        invoice.put("jym", result.getString("checkcode"));
        JSONObject content = TaxDevices.content(result.getString("orderno"));
        if (content != null) {
            TaxDevices.copy(content, invoice, "hjje=invoiceamount,hjse=totaltax,xhdwmc=salername,xhdwsbh=salertaxno,xhdwdzdh=saleraddr,"
                    + "xhdwyhzh=salerbank,ghdwmc=buyername,ghdwsbh=buyertaxno,ghdwdzdh=buyeraddr,ghdwyhzh=buyerbank,bz=remark,"
                    + "kpr=drawer,skr=payee,fhr=reviewer,zsfs=taxedtype,yfpdm=originalinvoicecode,yfphm=originalinvoiceno");
            invoice.put("tspz", "02".equals(content.getString("specialtype")) ? "2" : content.getString("specialtype"));
            JSONArray items = new JSONArray();
            for (int i = 0; i < content.getJSONArray("items").size(); i++) {
                JSONObject item = new JSONObject();
                TaxDevices.copy(content.getJSONArray("items").getJSONObject(i), item, "spmc=goodsname,ggxh=specification,fphxz=rowtype,"
                        + "dw=unit,sl=taxrate,je=amount,se=tax,dj=unitprice,spsl=num,lslbs=zerotaxmark,spbm=goodscode,yhzcbs=taxpremark,zzstsgl=zzstsgl");
                item.put("hsbz", "0");
                items.add(item);
            }
            invoice.put("items", items);
        }
        JSONArray invoices = new JSONArray();
        invoices.add(invoice);
        return HostModeInvoiceHelper.DeviceServerResponse.success(invoices.toJSONString());
    }
}
