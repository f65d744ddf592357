// Replacement for the base-data module's client of the local tax-device component: hands operations to the tax-device replacement.
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.device.TaxDevices;

/**
 * The component of a device is addressed "component://" + equipment number. Operations (czlx):
 * GETINVOICEINFO answers {info: {remainder, invoice_code, invoice_num}} for the device's invoice kind
 * (invoice_type, the device's kind code); SETINVOICEVOLUME (sjd {fpdm, fphm, kpzl}) accepts the roll
 * the device issues from next; "5" and "505" query the invoices the device issued. An unknown device or operation gives an error code ("-1").
 */
public class ComponentServiceHelper {
    public static final String URL_PREFIX = "component://";
    public static final String SUCCESS = "0";
    public static final String FAIL = "-1";

    /** The address of the device's component. */
    public static String getComponentRequestUrl(String equipmentNo) {
        return URL_PREFIX + (equipmentNo == null ? "" : equipmentNo.trim());
    }

    /** The component's answer with its data ("response") converted to the class. */
    public static <T> ComponentResponse<T> doPost(String url, String body, Class<T> dataClass) {
        JSONObject answer = doPost(url, body);
        ComponentResponse<T> response = new ComponentResponse<>();
        response.setErrcode(answer.getString("errcode"));
        response.setDescription(answer.getString("description"));
        Object data = answer.get("response");
        if (data instanceof JSONObject && dataClass != null) {
            response.setResponse(((JSONObject) data).toJavaObject(dataClass));
        }
        return response;
    }

    /** The component's answer as JSON: errcode, description and response. */
    public static JSONObject doPost(String url, String body) {
        String equipmentNo = url == null ? "" : url.replace(URL_PREFIX, "");
        if (!TaxDevices.exists(equipmentNo)) {
            return answer(FAIL, "未连接税控设备" + equipmentNo + "，请先启动开票组件", null);
        }
        JSONObject request = JSON.parseObject(body);
        String operation = request.getString("czlx");
        if (ComponentInterfaceTypeEnum.GETINVOICEINFO.getCzlx().equals(operation)) {
            JSONObject stock = TaxDevices.stock(equipmentNo, typeCode(request.getString("invoice_type")));
            JSONObject info = new JSONObject();
            info.put("remainder", Integer.valueOf(stock.getString("remainder")));
            info.put("invoice_code", stock.getString("invoice_code"));
            info.put("invoice_num", stock.getString("invoice_num"));
            JSONObject data = new JSONObject();
            data.put("info", info);
            return answer(SUCCESS, "成功", data);
        }
        if (ComponentInterfaceTypeEnum.SETINVOICEVOLUME.getCzlx().equals(operation)) {
            JSONObject roll = request.getJSONObject("sjd");
            JSONObject stock = TaxDevices.stock(equipmentNo, typeCode(roll.getString("kpzl")));
            if (roll.getString("fpdm").equals(stock.getString("invoice_code")) && roll.getString("fphm").equals(stock.getString("invoice_num"))) {
                return answer(SUCCESS, "成功", new JSONObject());
            }
            return answer(FAIL, String.format("设备%s没有发票代码%s、号码%s的待开发票卷", equipmentNo, roll.getString("fpdm"),
                    roll.getString("fphm")), null);
        }
        if (QUERY_INVOICE.equals(operation)) {
            return queryInvoice(equipmentNo, request.getJSONObject("sjd"));
        }
        if (QUERY_BY_SERIAL.equals(operation)) {
            return queryBySerial(equipmentNo, request.getJSONArray("data"));
        }
        return answer(FAIL, "开票组件不支持操作" + operation, null);
    }

    /** Operation "5": one invoice the device issued, by code and number (sjd {kpzl, fpdm, fphm}). */
    public static final String QUERY_INVOICE = "5";
    /** Operation "505": the invoices the device issued for serial numbers (data [{fplsh}]). */
    public static final String QUERY_BY_SERIAL = "505";
    /** The answer code of operation "5" when the device returns the invoice. */
    public static final String INVOICE_FOUND = "7011";

    /**
     * The invoice of the device with the code and number: errcode INVOICE_FOUND and sjd {fpdm, fphm,
     * kpzl, kprq, ddh, jym, secret, zfbz "0", ofd_url} with the content the device keeps (amounts, parties,
     * tspz and items [{xmmc, ggxh, xmlx, xmdw, sl, xmje, se, xmdj, xmsl, taxcode}]); an invoice the device
     * did not issue gives FAIL.
     */
    private static JSONObject queryInvoice(String equipmentNo, JSONObject sjd) {
        JSONObject result = sjd == null ? null : TaxDevices.findInvoice(sjd.getString("fpdm"), sjd.getString("fphm"));
        if (result == null || !equipmentNo.equals(result.getString("jqbh"))) {
            return answer(FAIL, String.format("设备%s上没有发票代码%s、号码%s的发票", equipmentNo,
                    sjd == null ? "" : sjd.getString("fpdm"), sjd == null ? "" : sjd.getString("fphm")), null);
        }
        JSONObject invoice = new JSONObject();
        invoice.put("fpdm", result.getString("invoicecode"));
        invoice.put("fphm", result.getString("invoiceno"));
        invoice.put("kpzl", InvoiceType.getTypeCodeHx(result.getString("invoicetype")));
        invoice.put("kprq", result.getString("issuetime"));
        invoice.put("ddh", result.getString("orderno"));
        invoice.put("jym", result.getString("checkcode"));
        invoice.put("secret", result.getString("skm"));
        invoice.put("zfbz", "0");
        invoice.put("ofd_url", result.getString("fileurl"));
        JSONObject content = TaxDevices.content(result.getString("orderno"));
        if (content != null) {
            TaxDevices.copy(content, invoice, "hjbhsje=invoiceamount,kphjse=totaltax,xhf_mc=salername,xhf_nsrsbh=salertaxno,"
                    + "xhf_dzdh=saleraddr,xhf_yhzh=salerbank,ghf_mc=buyername,ghf_nsrsbh=buyertaxno,ghf_dzdh=buyeraddr,"
                    + "ghf_yhzh=buyerbank,bz=remark,kpy=drawer,sky=payee,fhr=reviewer,yfpdm=originalinvoicecode,yfphm=originalinvoiceno");
            invoice.put("tspz", "02".equals(content.getString("specialtype")) ? "2" : content.getString("specialtype"));
            com.alibaba.fastjson.JSONArray items = new com.alibaba.fastjson.JSONArray();
            for (int i = 0; i < content.getJSONArray("items").size(); i++) {
                JSONObject line = content.getJSONArray("items").getJSONObject(i);
                JSONObject item = new JSONObject();
                TaxDevices.copy(line, item, "xmmc=goodsname,ggxh=specification,xmlx=rowtype,xmdw=unit,sl=taxrate,xmje=amount,se=tax,xmdj=unitprice,xmsl=num");
                JSONObject taxCode = new JSONObject();
                TaxDevices.copy(line, taxCode, "lslbs=zerotaxmark,ssflbm=goodscode,ssyhzc=taxpremark,ssyhzcnr=zzstsgl");
                item.put("taxcode", taxCode);
                items.add(item);
            }
            invoice.put("items", items);
        }
        JSONObject answer = answer(INVOICE_FOUND, "发票查询成功", null);
        answer.put("sjd", invoice);
        return answer;
    }

    /**
     * The invoices the device issued for the serial numbers: errcode SUCCESS and data [{fplsh, fpdm, fphm,
     * kprq}], serial numbers without an issued invoice left out.
     */
    private static JSONObject queryBySerial(String equipmentNo, com.alibaba.fastjson.JSONArray serials) {
        com.alibaba.fastjson.JSONArray data = new com.alibaba.fastjson.JSONArray();
        if (serials != null) {
            for (int i = 0; i < serials.size(); i++) {
                JSONObject result = TaxDevices.result(serials.getJSONObject(i).getString("fplsh"));
                if (result == null || !equipmentNo.equals(result.getString("jqbh")) || result.getString("invoiceno").isEmpty()) {
                    continue;
                }
                JSONObject invoice = new JSONObject();
                invoice.put("fplsh", result.getString("orderno"));
                invoice.put("fpdm", result.getString("invoicecode"));
                invoice.put("fphm", result.getString("invoiceno"));
                invoice.put("kprq", result.getString("issuetime"));
                data.add(invoice);
            }
        }
        JSONObject answer = answer(SUCCESS, "成功", null);
        answer.put("data", data);
        return answer;
    }

    /** The invoice type code of a device kind code ("0" gives "004"); an unknown kind stays as it is. */
    private static String typeCode(String deviceKind) {
        for (InvoiceType type : InvoiceType.values()) {
            if (deviceKind != null && deviceKind.equals(type.getTypeCodeHx())) {
                return type.getTypeCode();
            }
        }
        return deviceKind;
    }

    private static JSONObject answer(String errcode, String description, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", errcode);
        answer.put("description", description);
        answer.put("response", data);
        return answer;
    }
}
