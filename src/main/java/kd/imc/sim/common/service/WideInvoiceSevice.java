package kd.imc.sim.common.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票宽表：每行是一条发票明细（id 为发票明细id，invoiceid 为发票id），供蓝票匹配查询
 */
public class WideInvoiceSevice {

    public static final String WIDE_INVOICE = "sim_wide_invoice";

    private WideInvoiceSevice() {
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
            invoiceMap.put(invoice.getLong("id"), invoice);
            for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
                itemMap.put(item.getLong("id"), item);
            }
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(WIDE_INVOICE,
                "invoiceid,occupystatus,itemremainredamount,itemremainredtax",
                new QFilter("invoiceid", "in", invoiceMap.keySet()).toArray());
        if (rows.length == 0) {
            return;
        }
        for (DynamicObject row : rows) {
            row.set("occupystatus", invoiceMap.get(row.getLong("invoiceid")).getString("occupystatus"));
            DynamicObject item = itemMap.get(row.getLong("id"));
            if (item != null) {
                row.set("itemremainredamount", item.getBigDecimal("itemremainredamount"));
                row.set("itemremainredtax", item.getBigDecimal("itemremainredtax"));
            }
        }
        SaveServiceHelper.update(rows);
    }
}
