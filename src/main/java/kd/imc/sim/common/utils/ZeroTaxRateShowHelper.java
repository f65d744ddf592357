/*
 * Prepares workbench preview invoices for display. dealProcessInvoiceAndItem walks the
 * bill-id-to-invoice-array map and passes each invoice to dealInvoice. That method sets
 * taxrateshow on every item, fills in a missing zerotaxmark through ZeroTaxMarkUtil, and sets the
 * invoice's own taxrateshow only when all items show the same text. The JSON objects are changed
 * in place.
 */
package kd.imc.sim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 工作台发票预览的零税率展示：零税率明细按零税率标识显示“免税”“不征税”“0%”，并补齐零税率标识
 */
public class ZeroTaxRateShowHelper {

    private ZeroTaxRateShowHelper() {
    }

    /**
     * 处理工作台下一步返回的发票（treatmentInvoiceList：合并单id - 发票数组）
     */
    public static void dealProcessInvoiceAndItem(Map<String, Object> processMap) {
        Object invoiceList = processMap.get("treatmentInvoiceList");
        // Only a fastjson JSONObject is handled; any other value, including a missing key, leaves
        // the map unchanged.
        if (!(invoiceList instanceof JSONObject)) {
            return;
        }
        JSONObject billInvoiceJson = (JSONObject) invoiceList;
        for (String billId : billInvoiceJson.keySet()) {
            JSONArray invoices = billInvoiceJson.getJSONArray(billId);
            // A bill id with no invoice array is skipped.
            if (invoices == null) {
                continue;
            }
            for (int i = 0; i < invoices.size(); i++) {
                dealInvoice(invoices.getJSONObject(i));
            }
        }
    }

    /**
     * 单张发票：逐行设置零税率标识和税率展示文字，整票全为零税率时发票显示同一文字
     */
    public static void dealInvoice(JSONObject invoice) {
        JSONArray items = invoice.getJSONArray("items");
        if (items == null) {
            return;
        }
        String invoiceShow = null;
        boolean sameShow = true;
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String taxRate = item.getString("taxrate");
            String show;
            if (ZeroTaxMarkUtil.isZeroRate(taxRate)) {
                String zeroTaxMark = item.getString("zerotaxmark");
                // A mark already present is kept as is. Only a blank mark is computed and stored
                // back on the item.
                if (StringUtils.isBlank(zeroTaxMark)) {
                    zeroTaxMark = ZeroTaxMarkUtil.getZeroTaxMark(taxRate, item.getString("taxpremark"), item.getString("zzstsgl"));
                    item.put("zerotaxmark", zeroTaxMark);
                }
                show = getZeroTaxRateShow(zeroTaxMark);
            } else {
                show = getTaxRateShow(taxRate);
            }
            item.put("taxrateshow", show);
            // The first item's text is the reference, and any differing text turns sameShow off.
            // E.g. "13%" and "13%" give the invoice "13%", while "13%" and "免税" leave the
            // invoice's value untouched.
            if (invoiceShow == null) {
                invoiceShow = show;
            } else if (!invoiceShow.equals(show)) {
                sameShow = false;
            }
        }
        // invoiceShow stays null only for an empty items array, and then nothing is set on the
        // invoice.
        if (sameShow && invoiceShow != null) {
            invoice.put("taxrateshow", invoiceShow);
        }
    }

    private static String getZeroTaxRateShow(String zeroTaxMark) {
        if ("1".equals(zeroTaxMark)) {
            return "免税";
        }
        if ("2".equals(zeroTaxMark)) {
            return "不征税";
        }
        // Mark "0", "3" and any other value all display as "0%".
        return "0%";
    }

    private static String getTaxRateShow(String taxRate) {
        if (StringUtils.isBlank(taxRate)) {
            return "";
        }
        try {
            // The rate is scaled to a percentage, e.g. "0.13" gives 13.00, stripped to "13%", and
            // "0.065" gives "6.5%".
            return new BigDecimal(taxRate.trim()).multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString() + "%";
        } catch (NumberFormatException e) {
            // An unparseable rate is shown exactly as given, without a "%".
            return taxRate;
        }
    }
}
