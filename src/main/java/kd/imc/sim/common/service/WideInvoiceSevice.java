/*
 * Maintains a wide table for blue-invoice matching. Each row is one invoice item, keyed by the
 * item id, carrying invoiceid and copies of header and item fields. isWideTable decides from
 * configuration whether a seller tax number uses the table. addInvoiceToWide rebuilds all rows of
 * one invoice. The occupy-status methods later refresh only the status and remaining red-credit
 * columns of rows that already exist.
 */
package kd.imc.sim.common.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 发票宽表：每行是一条发票明细（id 为发票明细id，invoiceid 为发票id），供蓝票匹配查询
 */
public class WideInvoiceSevice {

    public static final String WIDE_INVOICE = "sim_wide_invoice";

    private WideInvoiceSevice() {
    }

    /**
     * 销方税号的蓝票匹配是否查宽表：配置 sim_blue_match/wide_table 为 ALL，或是包含该税号的税号列表（逗号分隔）
     */
    public static boolean isWideTable(String taxNo) {
        // The configuration is read on every call.
        String taxNos = ImcConfigUtil.getValue("sim_blue_match", "wide_table");
        if (StringUtils.isBlank(taxNos) || StringUtils.isBlank(taxNo)) {
            return false;
        }
        // Only "ALL" in upper case (trimmed) matches every seller. Otherwise spaces are removed
        // and tax numbers are compared exactly; for example "A1, B2" matches A1 and B2 but not a1.
        return "ALL".equals(taxNos.trim()) || Arrays.asList(taxNos.replace(" ", "").split(",")).contains(taxNo);
    }

    /**
     * 宽表上取自发票表头的字段
     */
    private static final String[] HEAD_FIELDS = {"orderno", "billno", "orgid", "salertaxno", "salername", "buyertaxno",
        "buyername", "invoicecode", "invoiceno", "issuetime", "invoiceamount", "totaltax", "totalamount", "invoicetype",
        "issuetype", "invoicestatus", "issuestatus", "occupystatus", "specialtype", "taxedtype"};

    /**
     * 宽表上取自发票明细的字段（明细序号 seq 记为 itemseq）
     */
    private static final String[] ITEM_FIELDS = {"goodscode", "goodsname", "rowtype", "unitprice", "taxunitprice",
        "redprice", "itemremainrednum", "num", "itemremainredamount", "amount", "remaindiscountamount",
        "itemremainredtax", "tax", "taxamount", "taxrate", "specification", "spbm", "unit"};

    /**
     * 已保存的发票写入宽表：每行明细一行（id 为明细id，invoiceid 为发票id），带上表头的匹配字段；
     * 该发票原有的宽表行先删除。未保存（没有id）的发票或没有明细的发票不写入。
     */
    public static void addInvoiceToWide(DynamicObject invoice) {
        if (invoice == null || invoice.getLong("id") == 0L || !invoice.containsProperty("items")) {
            return;
        }
        long invoiceId = invoice.getLong("id");
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            // Unsaved items have no id to key a row, so they are skipped.
            if (item.getLong("id") == 0L) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(WIDE_INVOICE);
            // The row id is the item id, which is how dealWideInvoiceOccupyStatus finds the item
            // for a row.
            row.set("id", item.getLong("id"));
            row.set("invoiceid", invoiceId);
            for (String field : HEAD_FIELDS) {
                row.set(field, invoice.get(field));
            }
            row.set("itemseq", item.getInt("seq"));
            for (String field : ITEM_FIELDS) {
                row.set(field, item.get(field));
            }
            rows.add(row);
        }
        // The delete runs even when no rows were built, so an invoice with no saved items is left
        // with no wide rows.
        DeleteServiceHelper.delete(WIDE_INVOICE, new QFilter("invoiceid", "=", invoiceId).toArray());
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 一张发票的占用状态和明细可红冲金额写到宽表，见 {@link #dealWideInvoiceOccupyStatus(List)}
     */
    public static void dealOneWideInvoiceOccupyStatus(DynamicObject invoice) {
        dealWideInvoiceOccupyStatus(Collections.singletonList(invoice));
    }

    /**
     * 把发票的占用状态（occupystatus）和明细的可红冲金额、税额（itemremainredamount、itemremainredtax）
     * 写到宽表中这些发票的行上。发票没有带明细时只写占用状态。
     */
    public static void dealWideInvoiceOccupyStatus(List<DynamicObject> invoices) {
        if (invoices == null || invoices.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> invoiceMap = new HashMap<>(invoices.size());
        Map<Long, DynamicObject> itemMap = new HashMap<>();
        for (DynamicObject invoice : invoices) {
            // The item map is keyed by item id across all the given invoices; a duplicate id keeps
            // the last one.
            invoiceMap.put(invoice.getLong("id"), invoice);
            if (!invoice.containsProperty("items")) {
                continue;
            }
            for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
                itemMap.put(item.getLong("id"), item);
            }
        }
        // Only these four columns are loaded, and only they are changed before the update.
        DynamicObject[] rows = BusinessDataServiceHelper.load(WIDE_INVOICE,
                "invoiceid,occupystatus,itemremainredamount,itemremainredtax",
                new QFilter("invoiceid", "in", invoiceMap.keySet()).toArray());
        if (rows.length == 0) {
            return;
        }
        for (DynamicObject row : rows) {
            // Rows are loaded by the map's own invoice ids, so the lookup always finds an invoice.
            row.set("occupystatus", invoiceMap.get(row.getLong("invoiceid")).getString("occupystatus"));
            DynamicObject item = itemMap.get(row.getLong("id"));
            // A row whose item was not passed in gets only the occupy status.
            if (item != null) {
                row.set("itemremainredamount", item.getBigDecimal("itemremainredamount"));
                row.set("itemremainredtax", item.getBigDecimal("itemremainredtax"));
            }
        }
        SaveServiceHelper.update(rows);
    }
}
