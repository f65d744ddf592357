/*
 * Rebuilds the remaining red-credit amounts of blue invoices from their uploaded, still-valid red
 * confirmation bills, rather than adjusting the stored values. For each invoice, its bills are
 * loaded once and used for both the header totals and every item line. All invoices are then
 * written back in a single update.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;

/**
 * 红字确认单与蓝票额度修复服务（imc/sim/RedConfirmAndInvoiceRepairServiceImpl）
 */
public class RedConfirmAndInvoiceRepairServiceImpl {

    /**
     * 按蓝票上已上传且未作废的红字确认单重算蓝票的可红冲金额、税额（发票头及明细，明细按原蓝票明细id，没有时按原蓝票行号对应）
     *
     * @param invoiceIds 蓝票id
     */
    public void repairInvoiceRemainAmount(List<Long> invoiceIds) {
        // Ids with no invoice are simply absent from the result.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", "", new QFilter("id", "in", invoiceIds).toArray());
        for (DynamicObject invoice : invoices) {
            DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", "",
                    new QFilter("originalinvoicecode", "=", invoice.getString("invoicecode"))
                            .and("originalinvoiceno", "=", invoice.getString("invoiceno")).and("uploadstatus", "=", "1")
                            .and("confirmstatus", "not in", RedConfirmStatusEnum.invalidConfirmStatus).toArray());
            // Starts from the full blue amounts and adds every bill's amounts. For example, 100
            // with bills of -30 and -20 gives 50.
            BigDecimal amount = invoice.getBigDecimal("invoiceamount");
            BigDecimal tax = invoice.getBigDecimal("totaltax");
            for (DynamicObject redConfirm : redConfirms) {
                amount = amount.add(redConfirm.getBigDecimal("invoiceamount"));
                tax = tax.add(redConfirm.getBigDecimal("totaltax"));
            }
            invoice.set("remainredamount", amount);
            invoice.set("canredtaxamount", tax);
            for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
                BigDecimal itemAmount = item.getBigDecimal("amount");
                BigDecimal itemTax = item.getBigDecimal("tax");
                BigDecimal itemNum = item.getBigDecimal("num");
                for (DynamicObject redConfirm : redConfirms) {
                    for (DynamicObject redItem : redConfirm.getDynamicObjectCollection("items")) {
                        long blueItemId = redItem.getLong("originalinvoiceitemid");
                        // A bill line is matched by its original item id; only when that id is 0
                        // does it fall back to comparing originseq with the blue line's seq.
                        if (blueItemId == item.getLong("id") || (blueItemId == 0 && redItem.getInt("originseq") == item.getInt("seq"))) {
                            itemAmount = itemAmount.add(redItem.getBigDecimal("amount"));
                            itemTax = itemTax.add(redItem.getBigDecimal("tax"));
                            itemNum = itemNum.add(redItem.getBigDecimal("num"));
                        }
                    }
                }
                item.set("itemremainredamount", itemAmount);
                item.set("itemremainredtax", itemTax);
                item.set("itemremainrednum", itemNum);
            }
        }
        // A single update after the loop writes all the invoices and their lines.
        ImcSaveServiceHelper.update(invoices);
    }
}
