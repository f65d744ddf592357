// Replacement for the base-data module's upload service of invoices issued with pre-assigned numbers (direct tax-platform channel).
package kd.imc.bdm.lqpt.service;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.lqpt.model.response.LqptResponse;

public class ElectInvoiceUploadService {

    /** The upload kinds by the invoice's special type; toll invoices take no pre-assigned number. */
    public enum ElectInvoiceUploadResultRequestEnum {
        ALL_ELE_TOLL("E08");

        private final String specialType;

        ElectInvoiceUploadResultRequestEnum(String specialType) {
            this.specialType = specialType;
        }

        public String getSpecialType() {
            return specialType;
        }
    }

    /**
     * The platform's answer to the upload of the invoice (sim_vatinvoice or sim_vatinvoice_vehicles):
     * the invoice travels with the query and the platform decides on it (see TaxPlatform.upload) —
     * success, UPLOAD_RED_CONFIRM_USED ("02") or UPLOAD_NUMBER_TAKEN ("03"). The number and issue time
     * come from the invoice, else from the async record.
     */
    public LqptResponse uploadResult(DynamicObject invoice, DynamicObject asyncInvoice) {
        return LqptService.response(TaxPlatform.upload(toPlatform(invoice, asyncInvoice)), null);
    }

    static JSONObject toPlatform(DynamicObject invoice, DynamicObject asyncInvoice) {
        JSONObject upload = new JSONObject();
        upload.put("fpdm", invoice.getString("invoicecode"));
        String number = invoice.getString("invoiceno");
        if (number.trim().isEmpty() && asyncInvoice != null) {
            number = asyncInvoice.getString("invoiceno");
        }
        upload.put("fphm", number);
        upload.put("fplx", invoice.getString("invoicetype"));
        Date issueTime = invoice.getDate("issuetime");
        if (issueTime == null && asyncInvoice != null) {
            issueTime = asyncInvoice.getDate("issuetime");
        }
        upload.put("kprq", issueTime == null ? null : new SimpleDateFormat(TaxPlatform.DATE_TIME).format(issueTime));
        upload.put("xsfnsrsbh", invoice.getString("salertaxno"));
        upload.put("xsfmc", invoice.getString("salername"));
        upload.put("gmfnsrsbh", invoice.getString("buyertaxno"));
        upload.put("gmfmc", invoice.getString("buyername"));
        upload.put("hjje", invoice.getBigDecimal("invoiceamount"));
        upload.put("hjse", invoice.getBigDecimal("totaltax"));
        upload.put("jshj", invoice.getBigDecimal("totalamount"));
        upload.put("lsh", invoice.getString("orderno"));
        upload.put("tdys", invoice.getString("specialtype"));
        upload.put("hzfpxxqrdbh", invoice.getString("infocode"));
        JSONArray items = new JSONArray();
        if (invoice.containsProperty("items")) {
            for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
                JSONObject line = new JSONObject();
                line.put("xmmc", item.getString("goodsname"));
                line.put("ggxh", item.getString("specification"));
                line.put("dw", item.getString("unit"));
                line.put("je", item.getBigDecimal("amount"));
                line.put("se", item.getBigDecimal("tax"));
                items.add(line);
            }
        }
        upload.put("hwxx", items);
        return upload;
    }
}
