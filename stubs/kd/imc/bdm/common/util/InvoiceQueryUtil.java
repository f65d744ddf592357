// Replacement for the base-data module's invoice query conditions.
package kd.imc.bdm.common.util;

import kd.bos.orm.query.QFilter;

public class InvoiceQueryUtil {
    /**
     * The invoices ("sim_vatinvoice") with this code and number; a blank code (all-electronic invoices)
     * matches the number among invoices without code. A new filter each call.
     */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        return InvoiceUtils.getInvoiceFilter(invoiceCode, invoiceNo);
    }
}
