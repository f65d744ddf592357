/*
 * Builds a fresh QFilter that finds invoices by number, adding a code condition whose form depends
 * on whether a code was given.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * 发票查询条件
 */
public class InvoiceQFilterUtil {

    private InvoiceQFilterUtil() {
    }

    /**
     * 按发票代码、号码查询发票（sim_vatinvoice）。发票代码为空时（数电发票）按号码查询代码为空的发票。
     * 每次返回新的条件对象，调用方可以继续 and/or。
     */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        if (StringUtils.isBlank(invoiceCode)) {
            // Both a null code and an empty-string code count as "no code", so matching invoices
            // are found whichever way the code was stored.
            return filter.and(QFilter.isNull("invoicecode").or("invoicecode", "=", ""));
        }
        return filter.and("invoicecode", "=", invoiceCode);
    }
}
