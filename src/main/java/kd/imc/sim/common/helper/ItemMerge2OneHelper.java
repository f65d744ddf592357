/*
 * Reworks merged invoice lines and the quantities tied to them; rowtype "1" marks a discount line
 * throughout. manualOffsetMerge works on JSON lines. It spreads each negative goods line over
 * positive goods lines of the same tax rate, limited by room, then repairs quantities and unit
 * prices of the changed lines. With num set to one it also sets mergelable, the flag
 * dealOriginalBillNumDifference later uses. That method follows sim_bill_inv_relation from such
 * invoices back to original bill items and clears their quantity deviation.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 明细合并为一行的处理：负数行冲抵、数量置为1、原单数量差异
 */
public class ItemMerge2OneHelper {

    /**
     * 合并规则【负数行冲抵】：2 冲抵后按单价重算数量，3 冲抵后数量叠加
     */
    private static final Set<String> NEGATIVE_OFFSET_TYPES = new HashSet<>(Arrays.asList("2", "3"));

    private ItemMerge2OneHelper() {
    }

    /**
     * 合并规则是否允许负数行冲抵
     */
    public static boolean isNegativeRowMerge(DynamicObject rule) {
        // A null rule gives false, and only the values "2" and "3" allow offsetting.
        return rule != null && NEGATIVE_OFFSET_TYPES.contains(rule.getString("negativeoffset"));
    }

    /**
     * 手工处理合并时的负数行冲抵：负数商品行按同税率冲抵到正数商品行（同名商品优先，其次金额大的行），
     * 冲抵后去除负数行；同税率正数金额不够冲抵的负数行保留，由调用方提示。
     *
     * @param invoice         发票
     * @param newInvoiceItems 合并后的明细（被改写）
     * @param isNumOne        合并规则数量置为1
     * @param isPartApply     是否部分开票：部分开票时按单价重算数量，整单开票时数量叠加
     */
    public static void manualOffsetMerge(JSONObject invoice, JSONArray newInvoiceItems, boolean isNumOne, boolean isPartApply) {
        // isAllEle holds for fully electronic invoice types or when iselepaper is "1", and it is
        // passed on to PriceHelper.calcPriceOrNum.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype")) || "1".equals(invoice.getString("iselepaper"));
        // The working list shares the same JSONObjects, so edits to candidates show in
        // newInvoiceItems at once, but removals only reach it through the final clear and addAll.
        List<JSONObject> items = new ArrayList<>(newInvoiceItems.size());
        for (int i = 0; i < newInvoiceItems.size(); i++) {
            items.add(newInvoiceItems.getJSONObject(i));
        }
        // Negatives are collected once, in line order; discount lines never count as negatives.
        List<JSONObject> negatives = items.stream()
                .filter(item -> !"1".equals(item.getString("rowtype")) && amount(item, "amount").signum() < 0)
                .collect(Collectors.toList());
        // JSONObject equality compares content, so an identity set is needed to keep two identical
        // changed lines apart.
        Set<JSONObject> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (JSONObject negative : negatives) {
            // Rates are compared as normalized numbers, so "0.13" and "0.130" both become "0.13".
            String taxRate = normalRate(negative.getString("taxrate"));
            // Candidates are positive goods lines of the same rate, with a same-name line first
            // and then by larger room. A negative "A" of -30 with A (room 20) and B (room 100)
            // takes from A first.
            List<JSONObject> candidates = items.stream()
                    .filter(item -> !"1".equals(item.getString("rowtype")) && amount(item, "amount").signum() > 0
                            && taxRate.equals(normalRate(item.getString("taxrate"))))
                    .sorted(Comparator.comparing((JSONObject item) -> String.valueOf(item.getString("goodsname")).equals(negative.getString("goodsname")) ? 0 : 1)
                            .thenComparing(item -> room(items, item), Comparator.reverseOrder()))
                    .collect(Collectors.toList());
            BigDecimal need = amount(negative, "amount").abs();
            // Offsetting is all or nothing: if the total room is short of the negative's amount,
            // the negative stays and no candidate is touched.
            BigDecimal capacity = candidates.stream().map(item -> room(items, item)).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (capacity.compareTo(need) < 0) {
                // 同税率正数行不够冲抵，保留负数行
                continue;
            }
            // Tax and quantity keep their stored signs and are added to candidates, while the
            // amount uses need, an absolute value, and is subtracted.
            BigDecimal negTax = amount(negative, "tax");
            BigDecimal negNum = amount(negative, "num");
            BigDecimal rest = need;
            BigDecimal restTax = negTax;
            BigDecimal restNum = negNum;
            for (JSONObject candidate : candidates) {
                if (rest.signum() == 0) {
                    break;
                }
                // Each candidate gives at most its room, so a line never drops below the discount
                // lines that follow it.
                BigDecimal take = room(items, candidate).min(rest);
                if (take.signum() <= 0) {
                    continue;
                }
                // The last portion takes whatever tax and quantity remain instead of a ratio, so
                // rounding leaves nothing over. Need 30 split 20 + 10 with tax -3.90: ratio
                // 0.6666666667 gives -2.60, and the last portion takes -1.30.
                boolean last = take.compareTo(rest) == 0;
                BigDecimal ratio = take.divide(need, 10, RoundingMode.HALF_UP);
                BigDecimal takeTax = last ? restTax : negTax.multiply(ratio).setScale(2, RoundingMode.HALF_UP);
                BigDecimal takeNum = last ? restNum : negNum.multiply(ratio).setScale(10, RoundingMode.HALF_UP);
                candidate.put("amount", amount(candidate, "amount").subtract(take));
                candidate.put("tax", amount(candidate, "tax").add(takeTax));
                // taxamount is rebuilt from the already updated amount and tax.
                candidate.put("taxamount", amount(candidate, "amount").add(amount(candidate, "tax")));
                // Each absorbed negative's id is appended to the candidate id, for example
                // "11,12".
                candidate.put("id", candidate.get("id") + "," + negative.get("id"));
                // Quantity is added directly only for whole applies, same goods name and a
                // non-zero candidate quantity; other cases are settled in the pass below.
                if (!isPartApply && String.valueOf(candidate.getString("goodsname")).equals(negative.getString("goodsname"))
                        && !MathUtils.isNullOrZero(amount(candidate, "num"))) {
                    candidate.put("num", amount(candidate, "num").add(takeNum).stripTrailingZeros());
                }
                changed.add(candidate);
                rest = rest.subtract(take);
                restTax = restTax.subtract(takeTax);
                restNum = restNum.subtract(takeNum);
            }
            // Because room covered need, rest has reached zero here, and the negative is dropped
            // by identity.
            items.removeIf(item -> item == negative);
        }
        for (JSONObject item : changed) {
            if (isNumOne) {
                // Num-to-one lines get num 1 or -1 by amount sign, and their unit prices become
                // the line amount and tax-included amount.
                item.put("num", amount(item, "amount").signum() < 0 ? BigDecimal.ONE.negate() : BigDecimal.ONE);
                item.put("unitprice", item.get("amount"));
                item.put("taxunitprice", item.get("taxamount"));
                continue;
            }
            BigDecimal num = amount(item, "num");
            BigDecimal unitPrice = amount(item, "unitprice");
            // Lines without a quantity keep their prices as they are.
            if (MathUtils.isNullOrZero(num)) {
                continue;
            }
            // Partial applies rederive the quantity from the new amount and the existing unit
            // price before the prices are checked.
            if (isPartApply && !MathUtils.isNullOrZero(unitPrice)) {
                item.put("num", UnitPriceHelper.calcNum(amount(item, "amount"), unitPrice));
                num = amount(item, "num");
            }
            // BigDecimalUtil.compare with tolerance 0.01 decides from num × unit price against the
            // amount whether the unit price is rederived by PriceHelper from amount and num; the
            // tax-included price is handled the same way.
            if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, unitPrice), amount(item, "amount"), new BigDecimal("0.01"))) {
                item.put("unitprice", PriceHelper.calcPriceOrNum(amount(item, "amount"), num, isAllEle));
            }
            if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, amount(item, "taxunitprice")), amount(item, "taxamount"), new BigDecimal("0.01"))) {
                item.put("taxunitprice", PriceHelper.calcPriceOrNum(amount(item, "taxamount"), num, isAllEle));
            }
        }
        // The flag is set only when some line actually changed.
        if (isNumOne && !changed.isEmpty()) {
            invoice.put("mergelable", "1");
        }
        // The array is emptied and refilled in original order, now without the offset negatives.
        newInvoiceItems.clear();
        newInvoiceItems.addAll(items);
    }

    /**
     * 合并规则数量置为1：商品行（折扣行除外）剩余可开数量按金额方向置为1或-1
     */
    public static void dealNumOne(DynamicObject item) {
        // Discount lines keep their remaining quantity.
        if ("1".equals(item.getString("rowtype"))) {
            return;
        }
        // The sign follows remainvalidamount, and a zero amount gives 1.
        item.set("remainvalidnum", item.getBigDecimal("remainvalidamount").signum() < 0 ? BigDecimal.ONE.negate() : BigDecimal.ONE);
    }

    /**
     * 原始单据数量差异处理：数量被改变过的发票（合并标识不为空，如数量置为1、清空数量、按单价重算数量），
     * 其来源原单明细的数量差异不再记录，已开完的明细剩余数量归零
     *
     * @param invoices 发票（至少含 id、mergelable）
     */
    public static void dealOriginalBillNumDifference(DynamicObject[] invoices) {
        if (invoices == null || invoices.length == 0) {
            return;
        }
        // Only invoices with a non-blank mergelable have had their quantities changed, so only
        // they are followed.
        List<Long> changedInvoiceIds = Arrays.stream(invoices)
                .filter(invoice -> StringUtils.isNotBlank(invoice.getString("mergelable")))
                .map(invoice -> invoice.getLong("id")).collect(Collectors.toList());
        if (changedInvoiceIds.isEmpty()) {
            return;
        }
        // Relation rows map each invoice (tbillid) to its source bills (sbillid) and source lines
        // (sdetailid).
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_bill_inv_relation", "sbillid,sdetailid",
                new QFilter("tbillid", "in", changedInvoiceIds).toArray());
        if (relations.isEmpty()) {
            return;
        }
        Set<Long> detailIds = relations.stream().map(relation -> relation.getLong("sdetailid")).collect(Collectors.toSet());
        // Duplicate bill ids are dropped before loading; detailIds selects which items inside each
        // bill are reset.
        Object[] billIds = relations.stream().map(relation -> relation.getLong("sbillid")).distinct().toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                "id,sim_original_bill_item.id,sim_original_bill_item.numdeviation,sim_original_bill_item.remainvalidamount,sim_original_bill_item.remainvalidnum",
                new QFilter("id", "in", billIds).toArray());
        List<DynamicObject> updateBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            boolean updated = false;
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                if (!detailIds.contains(item.getLong("id"))) {
                    continue;
                }
                item.set("numdeviation", BigDecimal.ZERO);
                // The remaining quantity is zeroed only where the remaining amount is exactly
                // zero, meaning the line is fully invoiced.
                if (item.getBigDecimal("remainvalidamount").signum() == 0) {
                    item.set("remainvalidnum", BigDecimal.ZERO);
                }
                updated = true;
            }
            // Only bills with at least one reset item are saved, together in one update.
            if (updated) {
                updateBills.add(bill);
            }
        }
        if (!updateBills.isEmpty()) {
            ImcSaveServiceHelper.update(updateBills);
        }
    }

    /**
     * 正数商品行可被冲抵的金额：须仍能覆盖其后的折扣行
     */
    private static BigDecimal room(List<JSONObject> items, JSONObject item) {
        // Room is the amount less the absolute amounts of the discount lines directly after the
        // line, floored at zero: amount 100 followed by a discount of -15 gives 85.
        BigDecimal room = amount(item, "amount");
        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                index = i;
                break;
            }
        }
        // The i >= 1 guard stops the scan when the line is not in the list (index -1), leaving its
        // plain amount as room.
        for (int i = index + 1; i >= 1 && i < items.size(); i++) {
            JSONObject next = items.get(i);
            if (!"1".equals(next.getString("rowtype"))) {
                break;
            }
            room = room.subtract(amount(next, "amount").abs());
        }
        return room.max(BigDecimal.ZERO);
    }

    private static BigDecimal amount(JSONObject item, String key) {
        return BigDecimalUtil.getJsonBigDecimalVal(item.get(key));
    }

    private static String normalRate(String taxRate) {
        if (StringUtils.isBlank(taxRate)) {
            return "";
        }
        try {
            // Rates that are not numbers are compared exactly as given.
            return new BigDecimal(taxRate).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return taxRate;
        }
    }
}
