/*
 * Links red confirmation bills back to the match bills that produced them, and recalculates a
 * match bill's push-down totals and tax deviations from its detail entries. A match bill holds
 * detail rows (ENTRY_ITEM). Each detail row holds original blue invoice sub-entries
 * (SUB_ENTRY_ORI_INVOICE) and red confirmation sub-entries (SUB_ENTRY_RED_CONFIRM).
 * writeInfoCode2MatchBill reads sim_match_inv_relation rows, loads the referenced match bills,
 * writes the confirmation number into the sub-entries and saves. changePushStatus and
 * setTaxDeviation only change the bill they are given and leave saving to the caller.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.common.constant.table.MatchBillConstant;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 负数单据（匹配单）红冲辅助类
 */
public class NegativeBillMatchHelper {

    /**
     * 子分录推送状态：已推送
     */
    private static final String PUSHED = "1";

    /**
     * 将红字确认单编号回写到生成它的匹配单。关联关系取自 sim_match_inv_relation（红字确认单为下游单据），
     * 关系指向的原蓝票子分录写 infocode，指向的红字确认单子分录写 confirminfocode；
     * 关系没有指向子分录时，按红字确认单的原蓝票代码号码找到明细下的原蓝票子分录回写。
     *
     * @param redConfirms 红字确认单
     * @return 回写并保存后的匹配单
     */
    public DynamicObject[] writeInfoCode2MatchBill(List<DynamicObject> redConfirms) {
        // Empty or null input returns at once, with no query and no save.
        if (CollectionUtils.isEmpty(redConfirms)) {
            return new DynamicObject[0];
        }
        // Keyed by id so each relation row can find its confirmation bill in one lookup. If the
        // same id appears twice, the later object wins.
        Map<Long, DynamicObject> redConfirmMap = new HashMap<>(redConfirms.size());
        for (DynamicObject redConfirm : redConfirms) {
            redConfirmMap.put(redConfirm.getLong("id"), redConfirm);
        }
        // In each relation row, sbillid/sdetailid/ssubdetailid point into the match bill and
        // tbillid is the confirmation bill. Only rows whose downstream table is
        // sim_red_confirm_bill are read.
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_match_inv_relation",
                String.join(",", "sbillid", "sdetailid", "ssubdetailid", "tbillid"),
                new QFilter("tbillid", "in", redConfirmMap.keySet()).and("ttable", "=", "sim_red_confirm_bill").toArray());
        if (CollectionUtils.isEmpty(relations)) {
            return new DynamicObject[0];
        }
        // Several relations can point at one match bill, so the set makes sure each bill is loaded
        // and saved once.
        Set<Long> matchBillIds = new HashSet<>(relations.size());
        for (DynamicObject relation : relations) {
            matchBillIds.add(relation.getLong("sbillid"));
        }
        // Full bills are loaded, not just queried, because their entries are changed and then
        // saved.
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(matchBillIds.toArray(),
                EntityMetadataCache.getDataEntityType(MatchBillConstant.ENTITY));
        Map<Long, DynamicObject> matchBillMap = new HashMap<>(matchBills.length);
        for (DynamicObject matchBill : matchBills) {
            matchBillMap.put(matchBill.getLong("id"), matchBill);
        }
        for (DynamicObject relation : relations) {
            DynamicObject matchBill = matchBillMap.get(relation.getLong("sbillid"));
            DynamicObject redConfirm = redConfirmMap.get(relation.getLong("tbillid"));
            // A relation whose bill did not load, or whose tbillid is not among the inputs, is
            // skipped.
            if (matchBill == null || redConfirm == null) {
                continue;
            }
            String infoCode = redConfirm.getString("number");
            long itemId = relation.getLong("sdetailid");
            long subItemId = relation.getLong("ssubdetailid");
            for (DynamicObject matchItem : matchBill.getDynamicObjectCollection(MatchBillConstant.ENTRY_ITEM)) {
                // When sdetailid is 0 the relation names no detail, so every detail row is passed
                // on. For example, a bill with 3 details gets 3 writeInfoCode calls. Otherwise
                // only the detail row with that id is passed on.
                if (itemId != 0L && itemId != matchItem.getLong("id")) {
                    continue;
                }
                writeInfoCode(matchItem, subItemId, redConfirm, infoCode);
            }
        }
        // All loaded bills are saved together once every relation has been applied, including
        // bills where nothing matched.
        SaveServiceHelper.save(matchBills);
        return matchBills;
    }

    /**
     * Writes one confirmation number into one detail row. With a sub-entry id, original-invoice
     * sub-entries are searched first and then confirmation sub-entries, and only the first hit is
     * written. With id 0, every original-invoice sub-entry whose invoice code and number equal the
     * confirmation's original ones is written.
     */
    private void writeInfoCode(DynamicObject matchItem, long subItemId, DynamicObject redConfirm, String infoCode) {
        DynamicObjectCollection oriInvoices = matchItem.getDynamicObjectCollection(MatchBillConstant.SUB_ENTRY_ORI_INVOICE);
        if (subItemId != 0L) {
            for (DynamicObject oriInvoice : oriInvoices) {
                if (subItemId == oriInvoice.getLong("id")) {
                    oriInvoice.set("infocode", infoCode);
                    return;
                }
            }
            for (DynamicObject confirmItem : matchItem.getDynamicObjectCollection(MatchBillConstant.SUB_ENTRY_RED_CONFIRM)) {
                if (subItemId == confirmItem.getLong("id")) {
                    confirmItem.set("confirminfocode", infoCode);
                    return;
                }
            }
            // A given sub-entry id that matches nothing writes nothing. It does not fall back to
            // matching by code and number.
            return;
        }
        // Codes are trimmed and null becomes "", so a blank code on both sides counts as equal.
        // The number is compared exactly, and null equals null.
        String invoiceCode = StringUtils.trimToEmpty(redConfirm.getString("originalinvoicecode"));
        String invoiceNo = redConfirm.getString("originalinvoiceno");
        for (DynamicObject oriInvoice : oriInvoices) {
            if (Objects.equals(invoiceNo, oriInvoice.getString("oriinvoiceno"))
                    && invoiceCode.equals(StringUtils.trimToEmpty(oriInvoice.getString("oriinvoicecode")))) {
                oriInvoice.set("infocode", infoCode);
            }
        }
    }

    /**
     * 按原蓝票子分录的推送状态更新匹配单的下推状态：全部已推送为 2，部分推送为 1，未推送为 0；
     * 同时汇总已推送子分录的下推金额、税额（负数）及涉及的蓝票张数。
     *
     * @param matchBill 匹配单
     */
    public static void changePushStatus(DynamicObject matchBill) {
        // total counts original-invoice sub-entries across all detail rows, and pushed counts
        // those whose pushstatus is PUSHED.
        int total = 0;
        int pushed = 0;
        BigDecimal pushAmount = BigDecimal.ZERO;
        BigDecimal pushTax = BigDecimal.ZERO;
        // Holds the blue invoice ids of pushed sub-entries, so several sub-entries from one
        // invoice count once. For example, 3 pushed sub-entries from 2 invoices give
        // pushdowninvoicenum 2.
        Set<Object> pushInvoiceIds = new HashSet<>(16);
        for (DynamicObject matchItem : matchBill.getDynamicObjectCollection(MatchBillConstant.ENTRY_ITEM)) {
            for (DynamicObject oriInvoice : matchItem.getDynamicObjectCollection(MatchBillConstant.SUB_ENTRY_ORI_INVOICE)) {
                total++;
                if (PUSHED.equals(oriInvoice.getString("pushstatus"))) {
                    pushed++;
                    // The stored signs are flipped. Pushed sub-entries with amounts 100 and 50
                    // give pushdownamount -150.
                    pushAmount = pushAmount.add(oriInvoice.getBigDecimal("oriitemamount").negate());
                    pushTax = pushTax.add(oriInvoice.getBigDecimal("oriitemtax").negate());
                    pushInvoiceIds.add(oriInvoice.getLong("oriinvoiceid"));
                }
            }
        }
        String pushDownStatus;
        // Checked before pushed == total, so a bill with no sub-entries (0 == 0) gets "0", not
        // "2".
        if (pushed == 0) {
            pushDownStatus = "0";
        } else if (pushed == total) {
            pushDownStatus = "2";
        } else {
            pushDownStatus = "1";
        }
        matchBill.set("pushdownstatus", pushDownStatus);
        matchBill.set("pushdownamount", pushAmount);
        matchBill.set("pushdowntax", pushTax);
        matchBill.set("pushdowninvoicenum", pushInvoiceIds.size());
    }

    /**
     * 计算匹配单的税额差异：匹配成功的明细，税额差异 = 明细税额 + 匹配到的蓝票税额合计，
     * 金额差异 = 明细金额 + 匹配到的蓝票金额合计（明细为负数，蓝票为正数）；未完全匹配的明细差异为0。
     * 表头 maintaxdeviation 为明细税额差异合计。
     *
     * @param matchBill 匹配单
     */
    public static void setTaxDeviation(DynamicObject matchBill) {
        // Sums only the tax deviations. Amount deviations stay on the detail rows and are not
        // added to the header.
        BigDecimal mainTaxDeviation = BigDecimal.ZERO;
        for (DynamicObject matchItem : matchBill.getDynamicObjectCollection(MatchBillConstant.ENTRY_ITEM)) {
            BigDecimal taxDeviation = BigDecimal.ZERO;
            BigDecimal amountDeviation = BigDecimal.ZERO;
            DynamicObjectCollection oriInvoices = matchItem.getDynamicObjectCollection(MatchBillConstant.SUB_ENTRY_ORI_INVOICE);
            // Only a detail row whose status is MATCH_SUCCESS and that has sub-entries gets a
            // computed deviation.
            if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchItem.getString("itemmatchstatus"))
                    && !oriInvoices.isEmpty()) {
                BigDecimal matchTax = BigDecimal.ZERO;
                BigDecimal matchAmount = BigDecimal.ZERO;
                for (DynamicObject oriInvoice : oriInvoices) {
                    matchTax = matchTax.add(oriInvoice.getBigDecimal("oriitemtax"));
                    matchAmount = matchAmount.add(oriInvoice.getBigDecimal("oriitemamount"));
                }
                // Example: detail tax -13 with matched sub-entry taxes 10 and 3 gives taxdeviation
                // 0. Detail amount -100 with matched amounts 98 gives amountdeviation -2.
                taxDeviation = matchItem.getBigDecimal("tax").add(matchTax);
                amountDeviation = matchItem.getBigDecimal("amount").add(matchAmount);
            }
            // Written for every detail row, so a row that no longer qualifies has an earlier
            // deviation reset to 0.
            matchItem.set("taxdeviation", taxDeviation);
            matchItem.set("amountdeviation", amountDeviation);
            mainTaxDeviation = mainTaxDeviation.add(taxDeviation);
        }
        matchBill.set("maintaxdeviation", mainTaxDeviation);
    }
}
