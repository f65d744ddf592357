// Replacement for the separately shipped device servers (BW server, LY server, host mode): answers their message interfaces from TaxDevices.
package kd.imc.device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;

/**
 * The interfaces, by code (requests are JSON objects):
 * <ul>
 * <li>HOST_MODE_STOCK, LY_SERVER_STOCK, BW_SERVER_STOCK {taxno, invoicetype, jqbh, deviceno, terminalno}: the stock
 * of the device (jqbh, else deviceno; the terminal does not matter) as {remainder, invoice_code, invoice_num}; an
 * unknown device or one of another tax number fails with the reason.</li>
 * <li>LY_SERVER_INVOICE {jqbh, terminalno, invoicetype, invoicecode, invoiceno, salertaxno}: an array of the invoice
 * issued on the device in invoice field names (the kept content with each line's taxamount amount + tax, invoicecode,
 * invoiceno, invoicetype, issuetime, invoicestatus "0", jqbh, orderno, skm, checkcode, fileurl), empty when the
 * device has none.</li>
 * <li>LY_SERVER_ORDER {orderno}: {fplsh, fpdm, fphm, kprq, jqbh} of the invoice issued for the order, {} when
 * none.</li>
 * <li>BW_SERVER_INVOICE (as LY_SERVER_INVOICE): an array of the invoice in BW names (fpdm, fphm, kprq, fpzt "00",
 * zfbz "0", jqbh, ddh, skm, jym, the kept amounts, parties and items); no such invoice fails with the reason.</li>
 * <li>SimDownloadPdf [{fplsh}]: the PDF of the invoice issued for the first order, as Base64, for an electronic
 * invoice (026, 028; a one-page PDF of its result and content, as the tax platform stand-in makes them), "3" for a
 * paper invoice, "" when the devices issued none for the order.</li>
 * </ul>
 */
public final class DeviceServers {
    public static final String HOST_MODE_STOCK = "HostModeInvoiceStock";
    public static final String LY_SERVER_STOCK = "LyServerInvoiceStock";
    public static final String LY_SERVER_INVOICE = "LyServerQueryInvoice";
    public static final String LY_SERVER_ORDER = "LyServerQueryInvoiceByOrderNo";
    public static final String BW_SERVER_STOCK = "BwServerInvoiceStock";
    public static final String BW_SERVER_INVOICE = "BwServerQueryInvoice";
    public static final String DOWNLOAD_PDF = "SimDownloadPdf";

    private static final List<String> RECEIVED = new ArrayList<>();

    static {
        kd.bos.stub.Launcher.onRun(RECEIVED::clear);
    }

    private DeviceServers() {
    }

    /** The requests the servers answered since the last call: "interface request". */
    public static synchronized List<String> drain() {
        List<String> out = new ArrayList<>(RECEIVED);
        RECEIVED.clear();
        return out;
    }

    /** The server's answer to the request (recorded, see {@link #drain}), or null when the interface is not one of the device servers'. */
    public static synchronized MsgResponse answer(String interfaceCode, Object data) {
        MsgResponse response = serve(interfaceCode, data);
        if (response != null) {
            RECEIVED.add(interfaceCode + " " + JSON.toJSONString(data));
        }
        return response;
    }

    private static MsgResponse serve(String interfaceCode, Object data) {
        switch (interfaceCode) {
            case HOST_MODE_STOCK:
            case LY_SERVER_STOCK:
            case BW_SERVER_STOCK:
                JSONObject request = request(data);
                String jqbh = request.getString("jqbh");
                return stock(request.getString("taxno"), request.getString("invoicetype"), jqbh == null ? request.getString("deviceno") : jqbh);
            case LY_SERVER_INVOICE:
                return lyInvoice(request(data));
            case LY_SERVER_ORDER:
                return success(lyOrder(request(data).getString("orderno")).toJSONString());
            case BW_SERVER_INVOICE:
                return bwInvoice(request(data));
            case DOWNLOAD_PDF:
                JSONArray orders = data instanceof String ? JSON.parseArray((String) data) : (JSONArray) JSON.toJSON(data);
                return pdf(orders.getJSONObject(0).getString("fplsh"));
            default:
                return null;
        }
    }

    private static JSONObject request(Object data) {
        return data instanceof String ? JSON.parseObject((String) data) : (JSONObject) JSON.toJSON(data);
    }

    private static MsgResponse stock(String taxNo, String invoiceType, String equipmentNo) {
        String deviceTaxNo = TaxDevices.taxNo(equipmentNo);
        if (deviceTaxNo == null) {
            return fail(String.format("设备“%s”不存在。", equipmentNo));
        }
        if (taxNo != null && !taxNo.trim().isEmpty() && !taxNo.equals(deviceTaxNo)) {
            return fail(String.format("设备“%1$s”不属于税号“%2$s”。", equipmentNo, taxNo));
        }
        return success(TaxDevices.stock(equipmentNo, invoiceType).toJSONString());
    }

    /**
     * The invoice issued on the server's device (jqbh of the request) with the code and number; null when the
     * device is unknown, of another seller tax number or has no such invoice.
     */
    private static JSONObject issuedInvoice(JSONObject request) {
        String equipmentNo = request.getString("jqbh");
        String deviceTaxNo = TaxDevices.taxNo(equipmentNo);
        String taxNo = request.getString("salertaxno");
        if (deviceTaxNo == null || (taxNo != null && !taxNo.trim().isEmpty() && !taxNo.equals(deviceTaxNo))) {
            return null;
        }
        JSONObject result = TaxDevices.findInvoice(request.getString("invoicecode"), request.getString("invoiceno"));
        return result == null || !equipmentNo.equals(result.getString("jqbh")) ? null : result;
    }

    private static MsgResponse lyInvoice(JSONObject request) {
        JSONArray invoices = new JSONArray();
        JSONObject result = issuedInvoice(request);
        if (result != null) {
            JSONObject content = TaxDevices.content(result.getString("orderno"));
            JSONObject invoice = content == null ? new JSONObject() : content;
            for (int i = 0; content != null && i < content.getJSONArray("items").size(); i++) {
                JSONObject item = content.getJSONArray("items").getJSONObject(i);
                item.put("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
            }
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
        return success(invoices.toJSONString());
    }

    private static JSONObject lyOrder(String orderNo) {
        JSONObject invoiceJson = new JSONObject();
        JSONObject result = orderNo == null ? null : TaxDevices.result(orderNo);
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

    private static MsgResponse pdf(String orderNo) {
        JSONObject result = orderNo == null ? null : TaxDevices.result(orderNo);
        if (result == null || result.getString("invoiceno") == null || result.getString("invoiceno").isEmpty()) {
            return success("");
        }
        String invoiceType = result.getString("invoicetype");
        if (!"026".equals(invoiceType) && !"028".equals(invoiceType)) {
            return success("3");
        }
        JSONObject invoice = TaxDevices.content(orderNo);
        invoice = invoice == null ? result : invoice.fluentPutAll(result);
        try {
            return success(Base64.getEncoder().encodeToString(AllEleServiceHelper.pdf(invoice)));
        } catch (IOException e) {
            return fail("PDF生成失败：" + e.getMessage());
        }
    }

    private static MsgResponse bwInvoice(JSONObject request) {
        JSONObject result = issuedInvoice(request);
        if (result == null) {
            return fail(String.format("设备“%1$s”上没有发票代码“%2$s”号码“%3$s”的发票。",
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
        return success(invoices.toJSONString());
    }

    private static MsgResponse success(String respData) {
        MsgResponse response = new MsgResponse();
        response.setErrorCode(ErrorType.SUCCESS.getCode());
        response.setErrorMsg(ErrorType.SUCCESS.getDescription());
        response.setRespData(respData);
        return response;
    }

    private static MsgResponse fail(String message) {
        MsgResponse response = new MsgResponse();
        response.setErrorCode(ErrorType.FAIL.getCode());
        response.setErrorMsg(message);
        return response;
    }
}
