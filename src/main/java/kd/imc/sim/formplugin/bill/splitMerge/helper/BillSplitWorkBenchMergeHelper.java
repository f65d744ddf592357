/*
 * Merges the line items of split-workbench invoice JSON according to a merge rule, and re-splits
 * merged rows whose tax drifts too far from the tax recomputed from their amount.
 * dynamicObjectCount drives the process. For each invoice it groups rows by a key built from the
 * rule and folds each group with mergeItems, which may call dealMergeTax. It then applies the
 * quantity-one step, negative offsetting, tail-difference recalculation, field clearing and header
 * totals, in that order. Rows are fastjson objects that are cloned before entering the new item
 * array, and a merged row's id joins its source ids with commas. Row type "1" marks a discount
 * row, which follows the row it discounts (type "2"); "0" is a row without a discount.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeTaxDeviationDTO;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.enums.TaxDiffEnum;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

public class BillSplitWorkBenchMergeHelper {

    /**
     * Row types "2" and "0" are both non-discount rows. findLastSameItem and getTaxDeviationNear
     * treat any pair drawn from this set as compatible, so a discounted row can merge with, or be
     * split against, a plain row.
     */
    private static final Set<String> ROWTYPE_NOT_DISCOUNT = new ImmutableSet.Builder<String>()
            .add("2").add("0").build();

    /**
     * invoicesJson maps a grouping key to an array of invoice objects, and the result is a new map
     * with the same keys. Each invoice object is changed in place (items, totals, mergelable), and
     * that same object goes into the result. allBillsAmount is compared with each invoice's
     * invoiceamount to tell a whole-bill invoice from a partial one.
     */
    public static JSONObject dynamicObjectCount(AbstractFormPlugin formPlugin, JSONObject invoicesJson, String jqbh,
                                                JSONObject request, BigDecimal allBillsAmount) {

        // Only the first selected bill is loaded. Its merge rule, and the tax-difference mode
        // derived from it, apply to every invoice in the request.
        String billId = request.getJSONArray("billIds").getString(0);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_original_bill",
                String.join(",", "mergerule", "invoicetype", "salertaxno", "iselepaper"),
                new QFilter("id", "=", Long.parseLong(billId)).toArray());
        if (bill == null) {
            throw new KDBizException(ResManager.loadKDString("所选“开票申请单”不存在。", "BillSplitWorkBenchMergeHelper_0", "imc-sim-service", new Object[0]));
        }

        // 合并策略取第一张单据的，未配置时使用默认合并策略
        DynamicObject mergeRule = bill.getDynamicObject("mergerule");
        if (mergeRule != null) {
            mergeRule = BusinessDataServiceHelper.loadSingle(mergeRule.getPkValue(), "bdm_merge_rule_strategy");
        } else {
            mergeRule = BillMergeMethod.createDefaultMergeConfig();
        }
        // Splitting of over-deviating merged rows (dealMergeTax) runs only when deviationrule is
        // "1" and nodeviationmergerule is "2".
        boolean isMerge2Multiline = "1".equals(mergeRule.getString("deviationrule")) && "2".equals(mergeRule.getString("nodeviationmergerule"));
        boolean isNumOne = "2".equals(mergeRule.getString("samerowtypemerge")); // 设定发票数量为1
        boolean isOffset = "2".equalsIgnoreCase(mergeRule.getString("negativeoffset")); // 负数抵消
        JSONObject newInvoicesJson = new JSONObject();
        // 拆票偏差
        TaxDiffEnum taxDiffEnum = new BillMergeHelper().getTaxDiff(bill, jqbh);
        for (String key : invoicesJson.keySet()) {
            JSONArray invoiceArr = invoicesJson.getJSONArray(key);
            JSONArray newInvoiceArr = new JSONArray();
            for (Object invoiceObj : invoiceArr) {
                JSONObject invoice = (JSONObject) invoiceObj;
                BigDecimal amount = invoice.getBigDecimal("invoiceamount");
                // Under the quantity-one rule each invoice must cover the whole selected amount.
                // For example, bills of 1000 split into invoices of 600 and 400 are rejected here
                // on the first invoice.
                if (isNumOne && allBillsAmount.compareTo(amount) != 0) {
                    throw new KDBizException(ResManager.loadKDString("所选单据手工处理与“合并规则数量置为1”不符，请调整合并规则",
                            "BillSplitWorkBenchMergeHelper_1", "imc-sim-service", new Object[0]));
                }
                // 按照清单行，【商品名称、清单标识、税率及合并规则字段】相同的行分组
                LinkedHashMap<String, List<JSONObject>> billDetailMaps = countItemsFormJson(invoice, mergeRule);
                Collection<List<JSONObject>> detailLists = billDetailMaps.values();
                JSONArray newInvoiceItems = new JSONArray();
                // Groups come out in LinkedHashMap order, so each group's rows are appended in the
                // order in which the group first appeared.
                for (List<JSONObject> itemList : detailLists) {
                    // 合并同组的明细行
                    mergeItems(invoice, newInvoiceItems, itemList, isMerge2Multiline, taxDiffEnum);
                    // 手动合并，数量置为1，单价取金额
                    if (isNumOne) {
                        // manualMerge covers every row already in newInvoiceItems, including rows
                        // of earlier groups. Rows rewritten by an earlier call get the same num
                        // and prices again.
                        manualMerge(invoice, newInvoiceItems);
                    }
                }
                // 负数行抵消
                if (isOffset) {
                    // The invoice is partial when its amount differs from the total of all
                    // selected bills, e.g. 400 out of 1000.
                    boolean isPartApply = allBillsAmount.compareTo(amount) != 0; // 是否为部分开票
                    ItemMerge2OneHelper.manualOffsetMerge(invoice, newInvoiceItems, isNumOne, isPartApply);
                }
                // 尾差调整
                List<String> taxDeviationMsg = adjustmentTailDifference(invoice, newInvoiceItems, taxDiffEnum);
                // 给出偏差提示信息
                if (!CollectionUtils.isEmpty(taxDeviationMsg)) {
                    // 偏差规则为1时直接报错，提示单据编号
                    if ("1".equals(mergeRule.getString("deviationrule"))) {
                        // With deviationrule "1", any tail-difference recalculation aborts the
                        // whole call. The error lists the bill numbers of all selected bills, one
                        // per line, rather than the row messages.
                        List<Long> pks = request.getJSONArray("billIds").toJavaList(Long.class);
                        DynamicObjectCollection bills = QueryServiceHelper.query("sim_original_bill", "billno", new QFilter("id", "in", pks).toArray());
                        throw new MsgException(bills.stream().map(originalbill -> String.format(ResManager.loadKDString("单据编号：%s","BillSplitWorkBenchMergeHelper_4","imc-sim-service",new Object[0]),originalbill.getString("billno"))).collect(Collectors.joining(System.lineSeparator())));
                    }
                    // Otherwise the row messages are joined into one tip shown for 5000 ms, and
                    // processing continues with the recomputed taxes.
                    formPlugin.getView().showTipNotification(String.join(System.lineSeparator(), taxDeviationMsg), 5000);
                }

                // The items must be replaced before clearItemInfo, which reads invoice.items. The
                // header totals are summed after clearing.
                invoice.put("items", newInvoiceItems);
                clearItemInfo(mergeRule, invoice);
                calcBillHeadAmount(invoice, newInvoiceItems);
                newInvoiceArr.add(invoice);
            }
            newInvoicesJson.put(key, newInvoiceArr);
        }
        return newInvoicesJson;
    }


    /**
     * Appends the merged rows of one group to newInvoiceItems. itemsNowIndex marks where this
     * group's rows start, so findLastSameItem and dealMergeTax never touch rows of earlier groups.
     * Each source row is either cloned onto the end or added into the last compatible row. The
     * deviation of every source row is recorded under its itemList index, so dealMergeTax can
     * later pick one to pull back out.
     */
    public static void mergeItems(JSONObject invoice, JSONArray newInvoiceItems, List<JSONObject> itemList, boolean isMerge2Multiline, TaxDiffEnum taxDiffEnum) {
        int itemsNowIndex = newInvoiceItems.size();
        Map<Integer, MergeTaxDeviationDTO> taxDeviationMap = new HashMap<>(itemList.size());
        for (int i = 0; i < itemList.size(); i++) {
            JSONObject nowItem = itemList.get(i);
            // Keys are positions in itemList. dealMergeTax relies on index minus one and index
            // plus one being the neighbouring discounted row or discount row in the same list.
            taxDeviationMap.put(i, new MergeTaxDeviationDTO(nowItem.getString("rowtype"), getTaxDeviation(invoice, nowItem)));
            // 查找是否有同名称相同折扣行的行 获取最后一个同样的进行合并
            JSONObject tItem = findLastSameItem(newInvoiceItems, itemsNowIndex, nowItem);
            if (tItem == null) {
                // Cloning keeps later additions to the merged row from changing the source row
                // held in the request.
                JSONObject newItem = cloneJSONObject(nowItem);
                newInvoiceItems.add(newItem);
            } else {
                doMergeItem(tItem, nowItem);
            }
        }
        if (isMerge2Multiline) {
            dealMergeTax(itemList, invoice, itemsNowIndex, taxDeviationMap, newInvoiceItems, taxDiffEnum);
        }
    }

    /**
     * Walks this group's output rows. For each merged row that fails a tolerance check, it picks
     * the source row whose own deviation is nearest and takes it back out with subItem. It then
     * places that row after the current one with addOrMergeItem. Discount pairs always move
     * together: a discount row brings back its discounted row at index minus one, and a discounted
     * row brings its discount row at index plus one. Each moved index leaves taxDeviationMap, so
     * it is never chosen twice.
     */
    private static void dealMergeTax(List<JSONObject> itemList, JSONObject invoice, int itemsNowIndex, Map<Integer, MergeTaxDeviationDTO> taxDeviationMap, JSONArray newInvoiceItems, TaxDiffEnum taxDiffEnum) {
        // 处理小税额
        // 如果合并后行的税额偏差过大，则拆开重新计算。
        // 得到合并项目
        for (int nowIndex = itemsNowIndex; nowIndex < newInvoiceItems.size(); nowIndex++) {
            JSONObject tItem = newInvoiceItems.getJSONObject(nowIndex);
            // Single rows are never split; only rows built by doMergeItem have a comma in their
            // id.
            if (tItem.getString("id").contains(",")) {
                BigDecimal taxDeviation = getTaxDeviation(invoice, tItem);
                // 如果税额偏差满足拆分条件
                if (BigDecimalUtil.compare(taxDeviation, BigDecimal.ZERO, InvoiceConstant.DIFFF_06) || !checkBwTaxDeviation(invoice, newInvoiceItems, taxDiffEnum)
                        || !checkRpaTaxDeviation(invoice, tItem, taxDeviation, taxDiffEnum)) {
                    Set<String> tItemIds = Stream.of(tItem.getString("id").split(",")).collect(Collectors.toSet());
                    Map<Integer, MergeTaxDeviationDTO> tItemDeviationMap = new HashMap<>(taxDeviationMap);
                    tItemDeviationMap.keySet().removeIf(idx -> !tItemIds.contains(itemList.get(idx).getString("id")));
                    Integer taxDeviationNearIndex = getTaxDeviationNear(tItemDeviationMap, tItem.getString("rowtype"), taxDeviation);
                    // When no compatible source row is left in the map, the merged row is kept as
                    // it is.
                    if (taxDeviationNearIndex == null) {
                        continue;
                    }
                    JSONObject sSubItem = itemList.get(taxDeviationNearIndex);
                    subItem(tItem, sSubItem);
                    if ("0".equals(sSubItem.getString("rowtype"))) {
                        addOrMergeItem(sSubItem, invoice, newInvoiceItems, nowIndex, taxDiffEnum);
                        taxDeviationMap.remove(taxDeviationNearIndex);
                    } else if ("1".equals(sSubItem.getString("rowtype"))) {
                        // 被折扣行
                        JSONObject tBeDiscountItem = newInvoiceItems.getJSONObject(nowIndex - 1);
                        JSONObject sSubBeDiscountIem = itemList.get(taxDeviationNearIndex - 1);
                        subItem(tBeDiscountItem, sSubBeDiscountIem);
                        addOrMergeItem(sSubBeDiscountIem, sSubItem, invoice, newInvoiceItems, nowIndex, taxDiffEnum);
                        taxDeviationMap.remove(taxDeviationNearIndex);
                        taxDeviationMap.remove(taxDeviationNearIndex - 1);
                        // 同名称折扣行合并，减少head 从被折扣行重新合并
                        nowIndex--;
                    } else {
                        // 折扣行
                        // 如果折扣行金额为零需要删除
                        JSONObject tDiscountRow = newInvoiceItems.getJSONObject(nowIndex + 1);
                        JSONObject sDiscountRow = itemList.get(taxDeviationNearIndex + 1);
                        subItem(tDiscountRow, sDiscountRow);
                        // A discount row whose remaining amount is zero is dropped from the
                        // output.
                        if (tDiscountRow.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
                            newInvoiceItems.remove(tDiscountRow);
                        }
                        addOrMergeItem(sSubItem, sDiscountRow, invoice, newInvoiceItems, nowIndex + 1, taxDiffEnum);
                        taxDeviationMap.remove(taxDeviationNearIndex);
                        taxDeviationMap.remove(taxDeviationNearIndex + 1);
                    }
                    // 同名称折扣行合并，减少head 从新合并
                    nowIndex--;
                }
            }
        }
    }

    /**
     * 税无偏差
     */
    private static boolean checkBwTaxDeviation(JSONObject invoice, JSONArray items, TaxDiffEnum taxDiffEnum) {
        // Only the DIFF_AVG_001 mode limits the summed deviation; every other mode passes.
        if (taxDiffEnum != TaxDiffEnum.DIFF_AVG_001) {
            return true;
        }
        BigDecimal taxDeviationSum = BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            taxDeviationSum = taxDeviationSum.add(getTaxDeviation(invoice, item));
        }
        // 税无偏差，合并偏差不能超过 items.size 个0.01
        BigDecimal taxDeviation = InvoiceConstant.DIFF_01.multiply(new BigDecimal(items.size()));
        // Example with three rows: deviations summing to -0.025 round to -0.03, whose absolute
        // value equals the 0.03 allowance, so the check passes. A sum of 0.035 rounds to 0.04 and
        // fails.
        return taxDeviation.compareTo(taxDeviationSum.setScale(2, RoundingMode.HALF_UP).abs()) >= 0;
    }

    /**
     * 校验合并的行是否满足税无偏差
     */
    private static boolean checkBwMergeItem(JSONObject mergeItem, JSONObject invoice, JSONArray items,
                                            TaxDiffEnum taxDiffEnum, boolean isAddRow) {
        // Uses the same sum as checkBwTaxDeviation, except that every row whose id appears inside
        // the candidate's id contributes the candidate's deviation instead of its own. This judges
        // the array as it would look after the trial merge.
        if (taxDiffEnum != TaxDiffEnum.DIFF_AVG_001) {
            return true;
        }
        BigDecimal taxDeviationSum = BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (mergeItem.getString("id").contains(item.getString("id"))) {
                taxDeviationSum = taxDeviationSum.add(getTaxDeviation(invoice, mergeItem));
            } else {
                taxDeviationSum = taxDeviationSum.add(getTaxDeviation(invoice, item));
            }
        }
        // 税无偏差，合并偏差不能超过 items.size 个0.01
        BigDecimal taxDeviation = InvoiceConstant.DIFF_01.multiply(new BigDecimal(items.size() + (isAddRow ? 1 : 0)));
        return taxDeviation.compareTo(taxDeviationSum.setScale(2, RoundingMode.HALF_UP).abs()) >= 0;
    }

    /**
     * RPA 偏差
     */
    public static boolean checkRpaTaxDeviation(JSONObject invoice, JSONObject item, BigDecimal taxDeviation, TaxDiffEnum taxDiffEnum) {
        // 全电才进行处理
        if (taxDiffEnum != TaxDiffEnum.DIFF_RPA_001) {
            // In RPA mode, only discount rows on all-electronic invoices are limited, to an
            // absolute deviation of at most 0.01.
            return true;
        }
        if (!InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
            return true;
        }
        if (!"1".equals(item.getString("rowtype"))) {
            return true;
        }
        return taxDeviation.abs().compareTo(InvoiceConstant.DIFF_01) <= 0;
    }

    /**
     * Narrows the candidates to rows of the same type, or to any pair of non-discount types.
     * BillMergeHelper.getTaxDeviationNear then chooses among them by the given deviation; a null
     * result means no candidate.
     */
    private static Integer getTaxDeviationNear(Map<Integer, MergeTaxDeviationDTO> taxDeviationMap, String rowType, BigDecimal taxDeviation) {
        Set<Map.Entry<Integer, MergeTaxDeviationDTO>> entries = taxDeviationMap.entrySet();
        List<Map.Entry<Integer, MergeTaxDeviationDTO>> taxDeviationList = entries.stream()
                .filter(o -> o.getValue().getRowType().equals(rowType) ||
                        (ROWTYPE_NOT_DISCOUNT.contains(o.getValue().getRowType()) && ROWTYPE_NOT_DISCOUNT.contains(rowType)))
                .collect(Collectors.toList());
        return BillMergeHelper.getTaxDeviationNear(taxDeviationList, taxDeviation);
    }

    /**
     * 查找相同的行合并，否者新增一行
     *
     * @param sItem
     * @param invoice
     * @param newInvoiceItems
     */
    private static void addOrMergeItem(JSONObject sItem, JSONObject invoice, JSONArray newInvoiceItems, int startIndex, TaxDiffEnum taxDiffEnum) {
        // Searches the rows after startIndex for one of the same row type. The first row whose
        // trial merge with sItem stays within DIFFF_06 and passes the average check takes sItem.
        // The trial runs on a clone, so a rejected candidate is left unchanged; if nothing
        // qualifies, a clone of sItem goes to the end.
        for (int i = startIndex + 1; i < newInvoiceItems.size(); i++) {
            JSONObject tItem = newInvoiceItems.getJSONObject(i);
            if (sItem.getString("rowtype").equals(tItem.getString("rowtype"))) {
                JSONObject beMergeItem = cloneJSONObject(tItem);
                if (checkMergeItem(beMergeItem, sItem, invoice)) {
                    if (checkBwMergeItem(beMergeItem, invoice, newInvoiceItems, taxDiffEnum, false)) {
                        doMergeItem(tItem, sItem);
                        return;
                    }
                }
            }
        }
        JSONObject sItemNew = cloneJSONObject(sItem);
        newInvoiceItems.add(sItemNew);
    }

    /**
     * 查找相同的行合并，否者新增一行
     *
     * @param sBeDisountItem
     * @param sDiscountItem
     * @param invoice
     * @param newInvoiceItems
     */
    private static void addOrMergeItem(JSONObject sBeDisountItem, JSONObject sDiscountItem, JSONObject invoice, JSONArray newInvoiceItems, int startIndex, TaxDiffEnum taxDiffEnum) {
        // 查找是否有相同名称相同折扣 合并
        for (int i = startIndex + 1; i < newInvoiceItems.size(); i++) {
            JSONObject tItem = newInvoiceItems.getJSONObject(i);
            if ("1".equals(tItem.getString("rowtype"))) {
                // 跳过
                continue;
            }
            // 普通行进行比较
            if ("2".equals(tItem.getString("rowtype"))) {
                // A row of type "2" is taken to be followed directly by its discount row.
                JSONObject discountItem = newInvoiceItems.getJSONObject(i + 1);
                JSONObject beNormalMerItem = cloneJSONObject(tItem);
                JSONObject beDiscountMergeItem = cloneJSONObject(discountItem);
                if (checkMergeItem(beNormalMerItem, sBeDisountItem, invoice) &&
                        checkMergeItem(beDiscountMergeItem, sDiscountItem, invoice)) {
                    if (checkBwMergeItem(beNormalMerItem, invoice, newInvoiceItems, taxDiffEnum, false)
                            && checkRpaMergeItem(cloneJSONObject(discountItem), sDiscountItem, invoice)) {
                        // 合并 退出循环
                        doMergeItem(tItem, sBeDisountItem);
                        doMergeItem(discountItem, sDiscountItem);
                        return;
                    }
                }
            } else {
                JSONObject beNormalMerItem = cloneJSONObject(tItem);
                if (checkMergeItem(beNormalMerItem, sBeDisountItem, invoice)) {
                    if (checkBwMergeItem(beNormalMerItem, invoice, newInvoiceItems, taxDiffEnum, true)) {
                        doMergeItem(tItem, sBeDisountItem);
                        JSONObject sDiscountItemNew = cloneJSONObject(sDiscountItem);
                        // Inserting at i + 1 keeps the discount next to the row it now discounts.
                        // adjustmentTailDifference later relabels that row as "2".
                        newInvoiceItems.add(i + 1, sDiscountItemNew);
                        return;
                    }
                }
            }
        }
        // 没有找到，新增一行
        JSONObject sBeDisountItemNew = cloneJSONObject(sBeDisountItem);
        newInvoiceItems.add(sBeDisountItemNew);
        JSONObject sDiscountItemNew = cloneJSONObject(sDiscountItem);
        newInvoiceItems.add(sDiscountItemNew);
    }

    private static boolean checkRpaMergeItem(JSONObject beDiscountMergeItem, JSONObject sDiscountItem, JSONObject invoice) {
        // Adds the discount row into the given trial copy and requires its tax to be within
        // DIFF_01 of the recomputed tax, a tighter bound than checkMergeItem uses.
        doMergeItem(beDiscountMergeItem, sDiscountItem);
        return checkItemlessThanDeviation(beDiscountMergeItem, invoice, InvoiceConstant.DIFF_01);
    }

    /**
     * 两个清单行的金额 数量 税减掉另一个
     *
     * @param beMergeItem
     * @param sItem
     */
    private static void subItem(JSONObject beMergeItem, JSONObject sItem) {
        // Reverses doMergeItem. The id list drops every entry equal to the source id, e.g.
        // "11,12,13" minus "12" gives "11,13". amount, taxamount, tax and num are each reduced by
        // the source row's value.
        String[] ids = beMergeItem.getString("id").split(",");
        beMergeItem.put("id", Stream.of(ids).filter(id -> !sItem.getString("id").equals(id)).collect(Collectors.joining(",")));
        beMergeItem.put("amount", BigDecimalUtil.getJsonBigDecimalVal(beMergeItem.get("amount")).subtract(BigDecimalUtil.getJsonBigDecimalVal(sItem.get("amount"))));
        beMergeItem.put("taxamount", BigDecimalUtil.getJsonBigDecimalVal(beMergeItem.get("taxamount")).subtract(BigDecimalUtil.getJsonBigDecimalVal(sItem.get("taxamount"))));
        beMergeItem.put("tax", BigDecimalUtil.getJsonBigDecimalVal(beMergeItem.get("tax")).subtract(BigDecimalUtil.getJsonBigDecimalVal(sItem.get("tax"))));
        beMergeItem.put("num", BigDecimalUtil.getJsonBigDecimalVal(beMergeItem.get("num")).subtract(BigDecimalUtil.getJsonBigDecimalVal(sItem.get("num"))));
    }


    /**
     * 查找合并的行
     *
     * @param newInvoiceItems
     * @param itemsNowIndex
     * @param sItem
     * @return
     */
    private static JSONObject findLastSameItem(JSONArray newInvoiceItems, int itemsNowIndex, JSONObject sItem) {
        // Scans backward from the end, but not below itemsNowIndex, and returns the first row of
        // the same type or, for non-discount types, any non-discount row. So a discount row merges
        // with the group's last discount row. Returns null when the group has no such row yet.
        for (int i = newInvoiceItems.size() - 1; i >= itemsNowIndex; i--) {
            JSONObject item = newInvoiceItems.getJSONObject(i);
            if (sItem.getString("rowtype").equals(item.getString("rowtype"))) {
                return item;
            }
            if (ROWTYPE_NOT_DISCOUNT.contains(sItem.getString("rowtype")) && ROWTYPE_NOT_DISCOUNT.contains(item.getString("rowtype"))) {
                return item;
            }
        }
        return null;
    }

    private static BigDecimal getTaxDeviation(JSONObject invoice, JSONObject item) {
        // Deviation is the recorded tax minus the tax recomputed, at six decimals, from the
        // tax-exclusive amount and the invoice deduction. A positive value means the row carries
        // more tax than its amount implies.
        return BigDecimalUtil.getJsonBigDecimalVal(item.get("tax")).subtract(
                TaxCalcUtil.calTax(BigDecimalUtil.getJsonBigDecimalVal(item.get("amount"))
                        , BigDecimalUtil.getJsonBigDecimalVal(invoice.get("deduction")), item.getString("taxrate"), false, 6));
    }

    /**
     * Used for the quantity-one rule. Every row except discount rows gets num 1, or -1 when its
     * amount is negative, and its unit prices become its amounts. For example, amount -50 gives
     * num -1 and unitprice -50.
     */
    public static void manualMerge(JSONObject invoice, JSONArray newInvoiceItems) {
        for (Object item : newInvoiceItems) {
            JSONObject itemJson = (JSONObject) item;
            if (!"1".equals(itemJson.getString("rowtype"))) {
                BigDecimal num = BigDecimal.ONE;
                if (BigDecimal.ZERO.compareTo(itemJson.getBigDecimal("amount")) > 0) {
                    num = num.negate();
                }
                itemJson.put("num", num);

                itemJson.put("unitprice", itemJson.get("amount"));
                itemJson.put("taxunitprice", itemJson.get("taxamount"));
            }
        }
        invoice.put("mergelable", "1");
    }

    /**
     * 检查合并的结果是否在允许的偏差范围内
     */
    private static boolean checkMergeItem(JSONObject beMergeItem, JSONObject item, JSONObject invoice) {
        // Adds item into beMergeItem, which is why callers pass a clone, then tests the result
        // against DIFFF_06.
        doMergeItem(beMergeItem, item);
        return checkItemlessThanDeviation(beMergeItem, invoice, InvoiceConstant.DIFFF_06);
    }

    /**
     * 两个清单行的金额 数量 税相加
     *
     * @param beMergeItem
     * @param item
     */
    private static void doMergeItem(JSONObject beMergeItem, JSONObject item) {
        // The comma-joined id is what dealMergeTax looks for to find merged rows. amount,
        // taxamount, tax and num are added field by field.
        beMergeItem.put("id", beMergeItem.get("id") + "," + item.get("id"));
        beMergeItem.put("amount", BigDecimalUtil.getJsonBigDecimalVal(beMergeItem.get("amount")).add(BigDecimalUtil.getJsonBigDecimalVal(item.get("amount"))));
        beMergeItem.put("taxamount", BigDecimalUtil.getJsonBigDecimalVal(beMergeItem.get("taxamount")).add(BigDecimalUtil.getJsonBigDecimalVal(item.get("taxamount"))));
        beMergeItem.put("tax", BigDecimalUtil.getJsonBigDecimalVal(beMergeItem.get("tax")).add(BigDecimalUtil.getJsonBigDecimalVal(item.get("tax"))));
        beMergeItem.put("num", BigDecimalUtil.getJsonBigDecimalVal(beMergeItem.get("num")).add(BigDecimalUtil.getJsonBigDecimalVal(item.get("num"))));
    }

    /**
     * 检查行的税额与重新计算的税额之差是否在允许偏差内
     */
    public static boolean checkItemlessThanDeviation(JSONObject item, JSONObject invoice, BigDecimal diff) {
        // Recomputes tax from taxamount when the invoice is tax-inclusive (hsbz "1") and from
        // amount otherwise, and returns true when the recorded tax is within diff. Discount rows
        // are recomputed with no deduction.
        boolean isTax = "1".equals(invoice.getString("hsbz"));
        BigDecimal tax = BigDecimalUtil.getJsonBigDecimalVal(item.get("tax"));
        BigDecimal deduction = BigDecimalUtil.getJsonBigDecimalVal(invoice.get("deduction"));
        if ("1".equals(item.getString("rowtype"))) {
            deduction = BigDecimal.ZERO;
        }
        BigDecimal calcTax = TaxCalcUtil.calTax(isTax ? BigDecimalUtil.getJsonBigDecimalVal(item.get("taxamount")) : BigDecimalUtil.getJsonBigDecimalVal(item.get("amount")),
                deduction,
                item.getString("taxrate"), isTax, 6);
        return !BigDecimalUtil.compare(calcTax, tax, diff);
    }

    /**
     * The header amounts are plain sums over the final rows: invoiceamount from amount,
     * totalamount from taxamount and totaltax from tax.
     */
    private static void calcBillHeadAmount(JSONObject invoice, JSONArray newInvoiceItems) {
        BigDecimal invoiceamount = BigDecimal.ZERO;
        BigDecimal totalamount = BigDecimal.ZERO;
        BigDecimal totaltax = BigDecimal.ZERO;
        for (int i = 0; i < newInvoiceItems.size(); i++) {
            JSONObject dyNew = newInvoiceItems.getJSONObject(i);
            invoiceamount = invoiceamount.add(BigDecimalUtil.getJsonBigDecimalVal(dyNew.get("amount")));

            totalamount = totalamount.add(BigDecimalUtil.getJsonBigDecimalVal(dyNew.get("taxamount")));
            totaltax = totaltax.add(BigDecimalUtil.getJsonBigDecimalVal(dyNew.get("tax")));
        }

        invoice.put("invoiceamount", invoiceamount);
        invoice.put("totalamount", totalamount);
        invoice.put("totaltax", totaltax);
    }

    /**
     * 合并后重算超尾差的税额，并重新计算单价
     */
    private static List<String> adjustmentTailDifference(JSONObject invoice, JSONArray newInvoiceItems, TaxDiffEnum taxDiffEnum) {
        // For each final row, recomputes tax from the tax-exclusive amount implied by taxamount
        // minus tax. If that, the average check or the RPA check fails, BillCalcMethod.calcBillTax
        // recalculates the tax and amount becomes taxamount minus the new tax, so the
        // tax-inclusive amount is kept. Each recalculated row adds a message, and prices are then
        // refreshed for every row.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))
                || "1".equals(invoice.getString("iselepaper"));//电票
        List<String> msgList = new ArrayList<>(newInvoiceItems.size());
        for (int i = 0; i < newInvoiceItems.size(); i++) {
            JSONObject item = newInvoiceItems.getJSONObject(i);
            BigDecimal itemTaxAmount = BigDecimalUtil.getJsonBigDecimalVal(item.get("taxamount"));
            BigDecimal tax = BigDecimalUtil.getJsonBigDecimalVal(item.get("tax"));
            // A blank tax rate is treated as "0".
            String taxRate = StringUtils.isNotBlank(item.getString("taxrate")) ? item.getString("taxrate") : "0";
            BigDecimal calcTax = TaxCalcUtil.calTax(itemTaxAmount.subtract(tax), BigDecimal.ZERO, taxRate, false, 6);
            if (BigDecimalUtil.compare(calcTax, tax, InvoiceConstant.DIFFF_06) || !checkBwTaxDeviation(invoice, newInvoiceItems, taxDiffEnum)
                    || !checkRpaTaxDeviation(invoice, item, calcTax.subtract(tax), taxDiffEnum)) {
                // RPA 折扣行允许偏差 0.01
                BigDecimal singleDiff;
                // In RPA mode a discount row may deviate by up to DIFF_01; all other rows use
                // DIFFF_06.
                if ("1".equals(item.getString("rowtype")) && taxDiffEnum == TaxDiffEnum.DIFF_RPA_001) {
                    singleDiff = InvoiceConstant.DIFF_01;
                } else {
                    singleDiff = InvoiceConstant.DIFFF_06;
                }
                // 误差超过差额 重新计算
                calcTax = BillCalcMethod.calcBillTax(itemTaxAmount, tax, BigDecimal.ZERO, taxRate, 1, singleDiff);
                item.put("tax", calcTax);
                item.put("amount", itemTaxAmount.subtract(calcTax));
                // i + 1 is the 1-based row number shown to the user, and the old tax is shown
                // rounded to two decimals.
                msgList.add(String.format(ResManager.loadKDString("第%1$s行合并后税额超尾差，已进行重算，原合并税额为%2$s。", "BillSplitWorkBenchMergeHelper_3", "imc-sim-service", new Object[0]), i + 1, tax.setScale(2, RoundingMode.HALF_UP)));
            }
            calcPrice(item, isAllEle);
            // A discount row always marks the row before it as discounted ("2"). This covers plain
            // rows that had a discount inserted after them during re-splitting.
            if (i != 0 && "1".equals(item.getString("rowtype"))) {
                JSONObject preItem = newInvoiceItems.getJSONObject(i - 1);
                preItem.put("rowtype", "2");
            }
        }
        return msgList;
    }

    // 因小票数量不确定，不同数量的单价与开票需求数量乘积与开票金额需保持一致
    private static void calcPrice(JSONObject item, boolean isAllEle) {
        // A missing or zero quantity sets both prices to zero. Otherwise a price is recomputed
        // only when num times the current price is off from the amount by more than DIFF_01. For
        // example, num 3, unitprice 30 and amount 100 give 90 against 100, so unitprice is
        // recomputed from 100 and 3.
        BigDecimal num = BigDecimalUtil.getJsonBigDecimalVal(item.get("num"));
        if (MathUtils.isNullOrZero(num)) {
            // 数量为0 不计算 单价为0
            item.put("taxunitprice", BigDecimal.ZERO);
            item.put("unitprice", BigDecimal.ZERO);
            return;
        }

        BigDecimal unitPrice = BigDecimalUtil.getJsonBigDecimalVal(item.get("unitprice"));
        BigDecimal amount = BigDecimalUtil.getJsonBigDecimalVal(item.get("amount"));
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, unitPrice), amount, InvoiceConstant.DIFF_01)) {
            item.put("unitprice", PriceHelper.calcPriceOrNum(amount, num, isAllEle));
        }

        BigDecimal taxUnitPrice = BigDecimalUtil.getJsonBigDecimalVal(item.get("taxunitprice"));
        BigDecimal taxAmount = BigDecimalUtil.getJsonBigDecimalVal(item.get("taxamount"));
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, taxUnitPrice), taxAmount, InvoiceConstant.DIFF_01)) {
            item.put("taxunitprice", PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle));
        }
    }

    /**
     * Groups rows by getMergeBillDetailKey in order of first appearance. A discount row joins the
     * group of the row just before it, so each discounted row and its discount stay adjacent
     * within one group. Rows of any other type fall into no group and are left out of the merged
     * items.
     */
    private static LinkedHashMap<String, List<JSONObject>> countItemsFormJson(JSONObject invoice, DynamicObject mergeRule) {
        JSONArray items = invoice.getJSONArray("items");
        LinkedHashMap<String, List<JSONObject>> returnMap = new LinkedHashMap<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            JSONObject itemObject = items.getJSONObject(i);
            switch (itemObject.getString("rowtype")) {
                case "0":
                case "2": {
                    String mergeBillDetailKey = getMergeBillDetailKey(invoice, itemObject, mergeRule);
                    List<JSONObject> dynamicObjects = returnMap.computeIfAbsent(mergeBillDetailKey, k -> new ArrayList<>());
                    dynamicObjects.add(itemObject);
                    break;
                }
                case "1": {
                    // 被折扣行要排在折扣行前面，所以取i-1行
                    returnMap.get(getMergeBillDetailKey(invoice, items.getJSONObject(i - 1), mergeRule)).add(itemObject);
                    break;
                }
                default:
                    break;
            }
        }
        return returnMap;
    }

    /**
     * The key joins, in order, goods name, discount flag, tax rate and each field named in the
     * rule's itemmergekey. "price" means taxunitprice on tax-inclusive invoices and unitprice
     * otherwise. A field missing from a row becomes the text "null", so rows that all lack the
     * same field still group together.
     */
    private static String getMergeBillDetailKey(JSONObject invoice, JSONObject item, DynamicObject mergeRule) {
        List<String> list = new ArrayList<>(15);
        list.add(item.getString("goodsname"));
        // 是否是折扣行 0 否 1 是折扣行
        list.add("1".equals(item.get("rowtype")) ? "1" : "0");
        list.add(item.getString("taxrate"));
        // 单价 单据含税，就取含税 单据不含税，就取不含税
        String price = "1".equals(invoice.getString("hsbz")) ? item.getString("taxunitprice") : item.getString("unitprice");
        String itemMergeKey = mergeRule.getString("itemmergekey");
        if (StringUtils.isNotBlank(itemMergeKey)) {
            String[] itemMergeFields = itemMergeKey.split(",");
            for (String itemMergeField : itemMergeFields) {
                if ("price".equals(itemMergeField)) {
                    list.add(price);
                } else {
                    Object billValue = item.get(itemMergeField);
                    list.add(String.valueOf(billValue));
                }
            }
        }
        return String.join("●◆■", list);
    }

    /**
     * Clears the fields listed in the rule's clearitemkey on every merged row. "price" nulls both
     * unit prices and "num" nulls the quantity. Any other name is set to an empty string, but only
     * if the first row has that key. mergelable "1" is set whenever the list contains "num".
     */
    private static void clearItemInfo(DynamicObject mergeRule, JSONObject invoice) {
        String clearItemKey = mergeRule.getString("clearitemkey");
        if (StringUtils.isBlank(clearItemKey)) {
            return;
        }
        if (clearItemKey.contains("num")) {
            invoice.put("mergelable", "1");
        }
        String[] itemKeyArr = clearItemKey.split(",");
        JSONArray items = invoice.getJSONArray("items");
        Set<String> itemKeys = items.getJSONObject(0).keySet();
        for (Object itemJson : items) {
            JSONObject item = (JSONObject) itemJson;
            for (String itemKey : itemKeyArr) {
                if ("price".equals(itemKey)) {
                    item.put("unitprice", null);
                    item.put("taxunitprice", null);
                } else if ("num".equals(itemKey)) {
                    item.put("num", null);
                } else if (itemKeys.contains(itemKey)) {
                    item.put(itemKey, "");
                }
            }
        }
    }

    /**
     * 克隆新的行
     *
     * @param json
     */
    public static JSONObject cloneJSONObject(JSONObject json) {
        // Makes a shallow copy: a new JSONObject with the same top-level entries. Replacing a
        // value in the copy, as doMergeItem and subItem do, leaves the source unchanged, while
        // nested objects stay shared.
        JSONObject newJson = new JSONObject();
        Set<Map.Entry<String, Object>> entries = json.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            newJson.put(entry.getKey(), entry.getValue());
        }
        return newJson;
    }

}
