/*
 * After an invoice is voided, re-totals the issued amounts of its linked original bills and marks
 * the invoice as written back. Saving the invoice is left to the caller. Finding the bills and
 * re-totaling are delegated to IssuedInvoiceWriteBackHelper, which reads invoice status from
 * storage, so the void must already be saved for the voided amounts to drop out.
 */
package kd.imc.sim.common.helper.issueinvoice.writeback;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 发票作废后回写原始单据：作废的发票不再计入原始单据的已开金额（见 {@link IssuedInvoiceWriteBackHelper}），
 * 回写后发票的作废回写状态（abolishwritebackstatus）置为已回写（1）。调用方负责保存发票。
 */
public class InvalidInvoiceWriteBackHelper {

    private static final Log LOGGER = LogFactory.getLog(InvalidInvoiceWriteBackHelper.class);

    /**
     * 作废回写状态：1 已回写，2 待回写
     */
    public static final String WRITE_BACK_DONE = "1";

    public static final String WRITE_BACK_WAITING = "2";

    private InvalidInvoiceWriteBackHelper() {
    }

    /**
     * 作废发票关联的原始单据重新汇总已开金额，发票的 abolishwritebackstatus 置为 1；发票没有id时不处理
     */
    public static void writeBack2OriginBillByInvalid(DynamicObject invoice) {
        if (invoice == null || invoice.getLong("id") == 0L) {
            return;
        }
        Set<Long> billIds = IssuedInvoiceWriteBackHelper.getOriginBillIds(invoice.getLong("id"));
        // An empty bill set is not checked here. rewriteIssuedAmount returns early on it, but the
        // status below is still set to done.
        IssuedInvoiceWriteBackHelper.rewriteIssuedAmount(billIds);
        // Only the in-memory invoice changes, so the status persists only when the caller saves
        // the invoice.
        invoice.set("abolishwritebackstatus", WRITE_BACK_DONE);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("作废发票[%s]回写原始单据，单据id：%s", invoice.getString("invoiceno"), billIds));
        }
    }
}
