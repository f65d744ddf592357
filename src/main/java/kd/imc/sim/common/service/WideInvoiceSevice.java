package kd.imc.sim.common.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
        String taxNos = ImcConfigUtil.getValue("sim_blue_match", "wide_table");
        if (StringUtils.isBlank(taxNos) || StringUtils.isBlank(taxNo)) {
            return false;
        }
        return "ALL".equals(taxNos.trim()) || Arrays.asList(taxNos.replace(" ", "").split(",")).contains(taxNo);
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
