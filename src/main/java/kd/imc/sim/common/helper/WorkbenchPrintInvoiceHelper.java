/*
 * Prepares paper-invoice print data for the workbench from loaded invoice objects. groupBy builds
 * one summary per invoice type, with the count, total amount, ids and the first and last
 * code/number after sorting. getDetailList builds one flat row per invoice. Both methods use the
 * shared code-then-number comparator and work on copies, so the caller's list is not reordered.
 */
package kd.imc.sim.common.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.sim.common.dto.bill.workbench.WorkbenchPrintInvoiceDTO;
import kd.imc.sim.common.dto.bill.workbench.WorkbenchPrintInvoiceGroupDTO;

/**
 * 工作台纸质发票打印：按发票种类分组、按发票代码号码排序
 */
public class WorkbenchPrintInvoiceHelper {

    /**
     * Compares strings, not numbers, so "10" sorts before "9". Invoice numbers compare correctly
     * only when they have equal length.
     */
    private static final Comparator<DynamicObject> INVOICE_NO_ORDER = Comparator
            .comparing((DynamicObject invoice) -> invoice.getString("invoicecode"))
            .thenComparing(invoice -> invoice.getString("invoiceno"));

    private WorkbenchPrintInvoiceHelper() {
    }

    /**
     * 按发票种类分组，组内按发票代码、号码排序，记录张数、合计金额及起止号码
     */
    public static List<WorkbenchPrintInvoiceGroupDTO> groupBy(List<DynamicObject> invoiceList) {
        // Groups keep the order in which each type first appears, not a sorted type order. A null
        // type forms its own group.
        Map<String, List<DynamicObject>> typeMap = new LinkedHashMap<>(4);
        for (DynamicObject invoice : invoiceList) {
            typeMap.computeIfAbsent(invoice.getString("invoicetype"), k -> new ArrayList<>()).add(invoice);
        }
        List<WorkbenchPrintInvoiceGroupDTO> groups = new ArrayList<>(typeMap.size());
        for (Map.Entry<String, List<DynamicObject>> entry : typeMap.entrySet()) {
            List<DynamicObject> invoices = new ArrayList<>(entry.getValue());
            invoices.sort(INVOICE_NO_ORDER);
            WorkbenchPrintInvoiceGroupDTO group = new WorkbenchPrintInvoiceGroupDTO();
            group.setInvoiceType(entry.getKey());
            group.setInvoiceTypeName(InvoiceType.getDescription(entry.getKey()));
            group.setCount(invoices.size());
            for (DynamicObject invoice : invoices) {
                // Adds each invoice's totalamount to the amount the group already holds, and
                // records every id as a string.
                group.setTotalAmount(group.getTotalAmount().add(invoice.getBigDecimal("totalamount")));
                group.getInvoiceIds().add(String.valueOf(invoice.getLong("id")));
            }
            // Every group holds at least one invoice, so index 0 exists. After sorting, first and
            // last are the lowest and highest code/number pair.
            DynamicObject first = invoices.get(0);
            DynamicObject last = invoices.get(invoices.size() - 1);
            group.setStartInvoiceCode(first.getString("invoicecode"));
            group.setStartInvoiceNo(first.getString("invoiceno"));
            group.setEndInvoiceCode(last.getString("invoicecode"));
            group.setEndInvoiceNo(last.getString("invoiceno"));
            groups.add(group);
        }
        return groups;
    }

    /**
     * 打印明细列表：按发票种类、代码、号码排序
     */
    public static List<WorkbenchPrintInvoiceDTO> getDetailList(List<DynamicObject> invoiceList) {
        List<DynamicObject> invoices = new ArrayList<>(invoiceList);
        // Unlike groupBy, detail rows are ordered by type string first, then by code and number.
        invoices.sort(Comparator.comparing((DynamicObject invoice) -> invoice.getString("invoicetype")).thenComparing(INVOICE_NO_ORDER));
        List<WorkbenchPrintInvoiceDTO> details = new ArrayList<>(invoices.size());
        for (DynamicObject invoice : invoices) {
            WorkbenchPrintInvoiceDTO detail = new WorkbenchPrintInvoiceDTO();
            detail.setId(String.valueOf(invoice.getLong("id")));
            detail.setInvoiceType(invoice.getString("invoicetype"));
            detail.setInvoiceCode(invoice.getString("invoicecode"));
            detail.setInvoiceNo(invoice.getString("invoiceno"));
            detail.setBuyerName(invoice.getString("buyername"));
            detail.setTotalAmount(invoice.getBigDecimal("totalamount"));
            detail.setJqbh(invoice.getString("jqbh"));
            details.add(detail);
        }
        return details;
    }
}
