/*
 * Recomputes issued amount, tax and quantity on original bills and their lines from scratch out of
 * the relation table, instead of applying deltas. getOriginBillIds maps an invoice to bill ids
 * through relation rows. rewriteIssuedAmount then loads those bills and reads all of their
 * relation rows, keeping only rows whose invoice is issued and not voided. It sums the kept rows
 * per bill and per line through add and saves the bills. Relation rows with a blank target table
 * count as invoice rows.
 */
package kd.imc.sim.common.helper.issueinvoice.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;

/**
 * 开票金额回写原始单据：按原始单据与发票的关联关系（sim_bill_inv_relation：sbillid、sdetailid → tbillid），
 * 原始单据（sim_original_bill）及其明细（sim_original_bill_item）的已开金额、税额、数量为其关联的有效发票
 * （开票成功且未作废）的关联金额、税额、数量之和。每次按全部关联重新汇总，重复回写结果不变。
 */
public class IssuedInvoiceWriteBackHelper {

    private static final Log LOGGER = LogFactory.getLog(IssuedInvoiceWriteBackHelper.class);

    public static final String RELATION = "sim_bill_inv_relation";

    public static final String ORIGINAL_BILL = "sim_original_bill";

    public static final String ORIGINAL_BILL_ITEM = "sim_original_bill_item";

    private static final String INVOICE = "sim_vatinvoice";

    /**
     * 作废的发票状态
     */
    private static final String INVOICE_STATUS_INVALID = "6";

    private IssuedInvoiceWriteBackHelper() {
    }

    /**
     * 发票关联的原始单据重新汇总已开金额（见类说明）；发票没有id或没有关联的原始单据时不处理
     */
    public static void writeBackIssueAmount2OriginBill(DynamicObject invoice) {
        if (invoice == null || invoice.getLong("id") == 0L) {
            return;
        }
        Set<Long> billIds = getOriginBillIds(invoice.getLong("id"));
        // Without linked bills there is nothing to re-total, so the load and save are skipped.
        if (billIds.isEmpty()) {
            return;
        }
        rewriteIssuedAmount(billIds);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("发票[%s]回写原始单据已开金额，单据id：%s", invoice.getString("invoiceno"), billIds));
        }
    }

    /**
     * 与发票关联的原始单据id
     */
    public static Set<Long> getOriginBillIds(long invoiceId) {
        // Several relation rows pointing to the same bill collapse into one id, and insertion
        // order keeps ids in query order for the log.
        Set<Long> billIds = new LinkedHashSet<>();
        for (DynamicObject relation : QueryServiceHelper.query(RELATION, "sbillid,ttable",
                new QFilter("tbillid", "=", invoiceId).toArray())) {
            // Rows for another target table, or rows with sbillid 0, are skipped.
            if (isInvoiceRelation(relation) && relation.getLong("sbillid") != 0L) {
                billIds.add(relation.getLong("sbillid"));
            }
        }
        return billIds;
    }

    /**
     * 原始单据按其全部关联的有效发票重新汇总已开金额、税额、数量（表头 issuedamount、issuedtax，
     * 明细 issuedamount、issuedtax、issuedtotaltaxamount、issuednum）并保存
     */
    public static void rewriteIssuedAmount(Collection<Long> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // Ids that match no bill are dropped by the query, and when none match, nothing is saved.
        DynamicObject[] bills = BusinessDataServiceHelper.load(ORIGINAL_BILL, "", new QFilter("id", "in", billIds).toArray());
        if (bills.length == 0) {
            return;
        }
        List<DynamicObject> relations = new ArrayList<>();
        Set<Long> invoiceIds = new HashSet<>();
        // All relation rows of these bills are read, not only those of the triggering invoice, so
        // every other invoice linked to the same bills is counted too.
        for (DynamicObject relation : QueryServiceHelper.query(RELATION, "sbillid,sdetailid,tbillid,ttable,amount,tax,num",
                new QFilter("sbillid", "in", billIds).toArray())) {
            if (isInvoiceRelation(relation)) {
                relations.add(relation);
                invoiceIds.add(relation.getLong("tbillid"));
            }
        }
        Set<Long> validInvoiceIds = new HashSet<>();
        if (!invoiceIds.isEmpty()) {
            // Status is read from stored invoice rows, so changes the caller has not yet saved are
            // not seen.
            for (DynamicObject invoice : QueryServiceHelper.query(INVOICE, "id,issuestatus,invoicestatus",
                    new QFilter("id", "in", invoiceIds).toArray())) {
                // Only an ok issue status combined with an invoice status other than 6 counts. Any
                // other issue status adds nothing.
                if (IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))
                        && !INVOICE_STATUS_INVALID.equals(invoice.getString("invoicestatus"))) {
                    validInvoiceIds.add(invoice.getLong("id"));
                }
            }
        }
        Map<Long, BigDecimal[]> billSums = new HashMap<>();
        Map<Long, BigDecimal[]> itemSums = new HashMap<>();
        for (DynamicObject relation : relations) {
            if (!validInvoiceIds.contains(relation.getLong("tbillid"))) {
                continue;
            }
            // Each valid row adds to its bill's total and, when it names a line, to that line's
            // total too. For example, rows of amount 100 / tax 13 and amount 50 / tax 6.5 on one
            // line give 150 and 19.5.
            add(billSums, relation.getLong("sbillid"), relation);
            if (relation.getLong("sdetailid") != 0L) {
                add(itemSums, relation.getLong("sdetailid"), relation);
            }
        }
        for (DynamicObject bill : bills) {
            // Bills and lines without any valid row are reset to zero, which is how voided
            // invoices drop out of the totals.
            BigDecimal[] sum = billSums.getOrDefault(bill.getLong("id"), zero());
            bill.set("issuedamount", sum[0]);
            bill.set("issuedtax", sum[1]);
            for (DynamicObject item : bill.getDynamicObjectCollection(ORIGINAL_BILL_ITEM)) {
                BigDecimal[] itemSum = itemSums.getOrDefault(item.getLong("id"), zero());
                item.set("issuedamount", itemSum[0]);
                item.set("issuedtax", itemSum[1]);
                // The tax-inclusive total is derived as amount plus tax, not summed from the
                // relation rows.
                item.set("issuedtotaltaxamount", itemSum[0].add(itemSum[1]));
                item.set("issuednum", itemSum[2]);
            }
        }
        // All loaded bills are saved in a single call, including bills whose totals did not
        // change.
        SaveServiceHelper.save(bills);
    }

    private static boolean isInvoiceRelation(DynamicObject relation) {
        String table = relation.getString("ttable");
        // A blank ttable counts as an invoice relation, so rows without a target table are
        // included.
        return StringUtils.isBlank(table) || INVOICE.equals(table);
    }

    private static void add(Map<Long, BigDecimal[]> sums, long key, DynamicObject relation) {
        BigDecimal[] sum = sums.computeIfAbsent(key, k -> zero());
        // Index 0 holds amount, 1 holds tax and 2 holds quantity. The same order is read back when
        // the totals are written.
        sum[0] = sum[0].add(relation.getBigDecimal("amount"));
        sum[1] = sum[1].add(relation.getBigDecimal("tax"));
        sum[2] = sum[2].add(relation.getBigDecimal("num"));
    }

    private static BigDecimal[] zero() {
        // A new array is returned on each call because add mutates the array held in the map, so a
        // shared array would mix totals.
        return new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
    }
}
