/*
 * Groups original bills into merge groups, and within a merged bill groups its item rows,
 * attaching discount rows to product rows, then recomputes the merged bill's totals, split rule,
 * tax tail differences and cleared item fields. getMergeBillMap first sets aside bills that
 * notMergeBill rejects, buckets the rest by merge rule id, and splits each bucket by the string
 * from getMergeBillKey. getMergeBillDetailMap builds row keys with getMergeBillDetailKey. It
 * attaches each discount row to the product row just before it, or else through
 * handleDiscountItemMap to a product group with the same discount key. The static
 * NOT_MERGE_BILL_SYSTEM_SOURCE set is shared state: getMergeBillMap grows it from configuration,
 * and notMergeBill reads it.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.enums.TaxDiffEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 蓝票合并处理方法
 */
public class BillMergeMethod {

    // 合并关键字的分隔符
    public static final String SEPARATOR = "●◆■";
    // 不允许合并的系统来源
    private static Set<String> NOT_MERGE_BILL_SYSTEM_SOURCE = Collections.synchronizedSet(new HashSet<>(16));
    /**
     * Date fields listed here are formatted to the second in getMergeValue; every other date field
     * is formatted to the day.
     */
    private static Set<String> MERGE_BILL_DATE_FORMAT = new HashSet<>(2);

    // 折扣行合并规则字段
    private static final String[] discountMergeField = new String[]{"goodscode", "policylogo", "policycontants"};

    static {
        // Fixed system-source codes that are never merged. getMergeBillMap adds configured codes
        // to the same set at runtime.
        NOT_MERGE_BILL_SYSTEM_SOURCE.add("YNZY_TOBACCO");
        NOT_MERGE_BILL_SYSTEM_SOURCE.add("KINGDEE_FI");
        NOT_MERGE_BILL_SYSTEM_SOURCE.add("KINGDEECLOUD");
        NOT_MERGE_BILL_SYSTEM_SOURCE.add("XKQJ");
        NOT_MERGE_BILL_SYSTEM_SOURCE.add("BGD_COLLECT");

        // Only these two field names get second precision when used as merge fields.
        MERGE_BILL_DATE_FORMAT.add("startdate");
        MERGE_BILL_DATE_FORMAT.add("enddate");
    }

    /**
     * 蓝票合并处理：按合并规则，把蓝票分组
     *
     */
    public static LinkedHashMap<String, List<DynamicObject>> getMergeBillMap(DynamicObject[] bills, Map<Object, DynamicObject> mergeRuleMap) {
        // 根据数据库配置.查询系统来源
        Map<Object, DynamicObject> easBusinessSystems = BusinessDataServiceHelper.loadFromCache("invsm_callback_config", "business_system_code",
                new QFilter("1", "=", 1).toArray());
        // Runs on every call and adds each business_system_code from invsm_callback_config to the
        // shared set. This class only ever adds to the set, so a code stays excluded for the life
        // of the class once loaded. The set is synchronized because concurrent calls may add at
        // the same time.
        NOT_MERGE_BILL_SYSTEM_SOURCE.addAll(easBusinessSystems.values().stream().map(eas -> eas.getString("business_system_code")).collect(Collectors.toSet()));
        // First-pass keys are a bill's primary key for excluded bills or a merge rule id for the
        // rest. LinkedHashMap keeps the input order of the bills.
        LinkedHashMap<String, List<DynamicObject>> mergeGroupMap = new LinkedHashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            // 不参与合并的单据单独成组
            if (notMergeBill(bill)) {
                // An excluded bill gets a group of its own, keyed by its primary key, so it never
                // joins another bill.
                mergeGroupMap.put(bill.getPkValue().toString(), Collections.singletonList(bill));
            } else {
                // Missing rule references read as 0.
                long mergeRuleId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("mergerule"));
                List<DynamicObject> mergeList;
                // 空的合并规则需要特殊处理，空当作一个规则进行分组
                if (mergeRuleId == 0) {
                    // Bills with no rule share the "0" bucket; getBillMergeRule later gives them
                    // the default rule.
                    mergeList = mergeGroupMap.computeIfAbsent("0", k -> new ArrayList<>());
                } else {
                    mergeList = mergeGroupMap.computeIfAbsent(String.valueOf(mergeRuleId), k -> new ArrayList<>());
                }
                mergeList.add(bill);
            }

        }

        // 根据条件再次分组
        LinkedHashMap<String, List<DynamicObject>> returnMap = new LinkedHashMap<>(bills.length);
        Set<Map.Entry<String, List<DynamicObject>>> mergeGroupEntry = mergeGroupMap.entrySet();
        for (Map.Entry<String, List<DynamicObject>> entry : mergeGroupEntry) {
            List<DynamicObject> mergeList = entry.getValue();
            // A one-bill group needs no further keying and keeps its first-pass key. This covers
            // every excluded bill.
            if (mergeList.size() == 1) {
                returnMap.put(entry.getKey(), entry.getValue());
                continue;
            }
            // 合并规则相同的，按合并关键字进一步分组
            LinkedHashMap<String, List<DynamicObject>> collect = mergeList.stream()
                    .collect(Collectors.groupingBy(bill -> getMergeBillKey(bill, mergeRuleMap), LinkedHashMap::new, Collectors.toList()));

            // Each sub-group key embeds the merge rule id (see getMergeBillKey), so groups coming
            // from different rule buckets cannot overwrite one another here.
            returnMap.putAll(collect);
        }
        return returnMap;
    }

    /**
     * 判断该单据是否不参与合并
     *
     * @param bill 单据
     * @return
     */
    protected static boolean notMergeBill(DynamicObject bill) {
        // 差额征税或有扣除额的单据不做合并
        if (TaxedTypeEnum.deduction.getValue().equals(bill.getString("taxationstyle")) || bill.getBigDecimal("deduction").compareTo(BigDecimal.ZERO) != 0) {
            // Bills taxed by deduction, or with any non-zero deduction amount, stay unmerged.
            return true;
        }
        // 特殊来源类型的单据不做合并
        if (OriginalBillConstant.isSpecialSourcType(bill.getString("billsourcetype")) && !"D".equals(bill.getString("billsourcetype"))) {
            // Special source types are excluded, except type "D", which is still allowed to merge.
            return true;
        }
        // 指定的源来源，永远不做合并
        if (NOT_MERGE_BILL_SYSTEM_SOURCE.contains(bill.getString("systemsource"))) {
            return true;
        }

        // A bill counts as all-electronic by its invoice type or by its e-paper flag. Any bill
        // that is not all-electronic and passed the checks above is mergeable.
        boolean isAllE = InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || AllEleAuthHelper.isElePaper(bill.getString("iselepaper"));
        if (!isAllE) {
            return false; // 其他发票类型流程一样，所以这里不处理
        }
        // 全电不做合并的发票类型
        if (TaxedTypeEnum.alleTaxedTypeDeduction(bill.getString("taxationstyle"))) { // 面额
            // All-electronic bills whose taxation style is an all-electronic deduction style are
            // not merged.
            return true;
        }
        // An all-electronic bill is excluded only when its special type is an all-electronic
        // special type that is not also listed as mergeable.
        return InvoiceSpecialType.allEleSpecialType(bill.getString("specialtype"))
                && !InvoiceSpecialType.allEleSpecialMerge(bill.getString("specialtype"));
    }

    /**
     * 获取单据合并关键字
     *
     * @param obj
     * @return
     */
    private static String getMergeBillKey(DynamicObject obj, Map<Object, DynamicObject> mergeRuleMap) {

        // Falls back to the default rule when the bill has no rule or the rule is not in
        // mergeRuleMap.
        DynamicObject mergeRule = getBillMergeRule(obj, mergeRuleMap);
        List<String> list = new ArrayList<>(50);

        // Bills merge only when buyer name, tax number and buyer property all match.
        list.add(obj.getString("buyername"));
        list.add(obj.getString("buyertaxno"));
        list.add(obj.getString("buyerproperty"));
        // 发票种类、征税方式、含税标志不同的不合并
        list.add(obj.getString("invoicetype"));
        list.add(obj.getString("taxationstyle"));
        list.add(obj.getString("hsbz"));
        list.add(obj.getString("agencytaxrefundflag"));
        // Negative (red) bills must also match on red reason, applicant, info code, the original
        // blue invoice and its issue day. Positive bills add six empty parts instead, so every key
        // keeps the same position for each later part.
        if (obj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
            list.add(obj.getString("redreason"));
            list.add(obj.getString("applicant"));
            list.add(obj.getString("infocode"));
            list.add(obj.getString("blueinvoicecode"));
            list.add(obj.getString("blueinvoiceno"));
            // Day precision, so red bills whose originals were issued on the same day but at
            // different times still match.
            list.add(DateUtils.format(obj.getDate("originalissuetime"), "yyyy-MM-dd"));
        } else {
            list.add("");
            list.add("");
            list.add("");
            list.add("");
            list.add("");
            list.add("");
        }

        list.add(obj.getString("bizcontroltype"));

        // Special type "00" contributes an empty part; any other value contributes itself.
        if ("00".equals(obj.getString("specialtype"))) {
            list.add("");
        } else {
            list.add(obj.getString("specialtype"));
        }
        // Special type E24 also separates bills by scrap sale type.
        if ("E24".equals(obj.getString("specialtype"))) {
            list.add(obj.getString("scrapsaletype"));
        }
        // Special type E13 also separates bills by register, chassis number and engine number.
        if ("E13".equals(obj.getString("specialtype"))) {
            list.add(obj.getString("forregister"));
            list.add(obj.getString("chassisno"));
            list.add(obj.getString("engineno"));
        }
        // 合并规则不同的不合并
        list.add(String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(obj.get("mergerule"))));
        // Kingdee_Excel来源不区分系统来源
        if ("Kingdee_Excel".equals(obj.getString("systemsource"))) {
            list.add("");
        } else {
            list.add(obj.getString("systemsource"));
        }
        // 来源类型为A的不区分单据来源类型
        if ("A".equals(obj.getString("billsourcetype"))) {
            list.add("");
        } else {
            list.add(obj.getString("billsourcetype"));
        }
        // The rule's billmergekey is a comma-separated list of bill fields. A "price" entry here
        // contributes an empty part, because no price is passed.
        String billMergeKey = mergeRule.getString("billmergekey");
        if (StringUtils.isNotBlank(billMergeKey)) {
            String[] billMergeFields = billMergeKey.split(",");
            getMergeValue(list, billMergeFields, obj, "");
        }

        // Each value becomes one part. For example, buyer "A" and tax number "123" start the key
        // as "A●◆■123●◆■…". A null value is joined as the text "null".
        return String.join(SEPARATOR, list);
    }

    /**
     * 蓝票明细合并处理
     *
     * @param items           蓝票明细
     * @param detailId2BillMap 蓝票明细-蓝票
     */
    static LinkedHashMap<String, List<DynamicObject>> getMergeBillDetailMap(DynamicObjectCollection items, Map<Long, DynamicObject> detailId2BillMap,
                                                                            DynamicObject mergeRule) {

        // Takes the tax-inclusive flag from the bill owning the first item, so items must be
        // non-empty and come from bills sharing that flag.
        DynamicObject bill = detailId2BillMap.get(items.get(0).getLong("id"));
        String hsbz = bill.getString("hsbz");
        // Product groups keyed by the full detail key, in first-seen order; discount rows are
        // appended into these lists.
        LinkedHashMap<String, List<DynamicObject>> returnMap = new LinkedHashMap<>(items.size());

        // 折扣集合map(商品名称、税率、商品编码、政策标识、政策内容都相等)
        Map<String, Set<String>> discountKey2ItemKeyMap = new HashMap<>(items.size());
        // Discount rows not placed next to their product row wait here, grouped by discount key.
        LinkedHashMap<String, List<DynamicObject>> discountItemMap = new LinkedHashMap<>(items.size());

        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // 折扣合并key
            String discountItemKey = getMergeBillDetailKey(item, hsbz, mergeRule, true);
            // Row type "2" is treated as a product row and "1" as a discount row. Rows of any
            // other type are left out of the result.
            switch (item.getString("rowtype")) {
                case "2":
                    // The full key includes row type and the price selected by hsbz, so products
                    // differing in rule fields go to separate groups.
                    String mergeBillDetailKey = getMergeBillDetailKey(item, hsbz, mergeRule, false);
                    List<DynamicObject> dynamicObjects = returnMap.computeIfAbsent(mergeBillDetailKey, k -> new ArrayList<>());
                    dynamicObjects.add(item);

                    // 记录折扣key与商品key的关联关系
                    Set<String> discountKey2ItemKeyList = discountKey2ItemKeyMap.computeIfAbsent(discountItemKey, k -> new HashSet<>());
                    discountKey2ItemKeyList.add(mergeBillDetailKey);
                    break;
                case "1":
                    // A discount in the first row has no preceding product, so it always goes to
                    // the fallback pool.
                    if (i == 0) {
                        addItemToDiscountMap(item, discountItemMap, mergeRule);
                        break;
                    }
                    // A discount joins the previous row's group only when that row is a product
                    // and both share the discount key.
                    DynamicObject preItem = items.get(i - 1);
                    // 上一个商品行是否能合并
                    if ("2".equals(preItem.getString("rowtype")) && isCanMergeItems(preItem, item, mergeRule)) {
                        // 取上一个商品行的合并key
                        String mergeBillDiscountDetailKey = getMergeBillDetailKey(items.get(i - 1), hsbz, mergeRule, false);
                        // 将折扣行加入商品行
                        returnMap.get(mergeBillDiscountDetailKey).add(item);
                        break;
                    }
                    // 加入未合并的折扣行
                    addItemToDiscountMap(item, discountItemMap, mergeRule);
                    break;
                default:
            }
        }
        // 折扣行合并处理
        handleDiscountItemMap(discountItemMap, returnMap, discountKey2ItemKeyMap);

        // 仍有未匹配到商品行的折扣行时报错
        Collection<List<DynamicObject>> discountList = discountItemMap.values();
        if (!CollectionUtils.isEmpty(discountList)) {
            discountList.stream().flatMap(Collection::stream)
                    .findFirst().ifPresent(item -> {
                        DynamicObject originalBill = detailId2BillMap.get(item.getLong("id"));
                        // Reports the first unplaced discount row: the bill number, the goods name
                        // and the remaining amount rounded to two decimals with HALF_UP.
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s,商品名称%2$s,金额%3$s未能找到对应商品行。", "BillMergeMethod_0", "imc-sim-service"),
                                originalBill.getString("billno"), item.get("goodsname"), item.getBigDecimal("remainvalidamount").setScale(2, RoundingMode.HALF_UP).toString()));
                    });
        }


        return returnMap;
    }

    /**
     * Greedy placement of deferred discounts. Each discount joins the eligible product group with
     * the smallest running total that stays non-negative after adding it. For example, with group
     * totals 100 and 30, a discount of -20 goes to 30 (now 10), then -15 skips 10 and goes to 100
     * (now 85).
     */
    private static void handleDiscountItemMap(Map<String, List<DynamicObject>> discountItemMap, Map<String, List<DynamicObject>> returnMap, Map<String, Set<String>> discountKey2ItemKeyMap) {
        if (discountItemMap == null || discountItemMap.size() == 0) {
            return;
        }
        Set<Map.Entry<String, List<DynamicObject>>> discountEntries = discountItemMap.entrySet();
        for (Map.Entry<String, List<DynamicObject>> discountEntry : discountEntries) {
            List<DynamicObject> discountList = discountEntry.getValue();
            // No product group shares this discount key, so its discounts stay unplaced and later
            // cause the exception.
            Set<String> itemKeyList = discountKey2ItemKeyMap.get(discountEntry.getKey());
            if (CollectionUtils.isEmpty(itemKeyList)) {
                continue;
            }
            // Running total per candidate group, updated as discounts are added.
            Map<String, BigDecimal> mergeItemKey = new HashMap<>(itemKeyList.size());
            for (String itemKey : itemKeyList) {
                List<DynamicObject> mergeItems = returnMap.get(itemKey);
                // Sums remaining valid amounts of all rows already in the group, including
                // discounts attached beside their product row.
                BigDecimal sumAmount = mergeItems.stream()
                        .map(item -> item.getBigDecimal("remainvalidamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                // A group already below zero never takes more discounts.
                if (sumAmount.compareTo(BigDecimal.ZERO) < 0) {
                    continue;
                }
                mergeItemKey.put(itemKey, sumAmount);
            }
            Iterator<DynamicObject> iterator = discountList.iterator();
            while (iterator.hasNext()) {
                DynamicObject discountItem = iterator.next();
                // Re-read for each discount, because the previous placement changed one total.
                List<Map.Entry<String, BigDecimal>> mergeItemList = new ArrayList<>(mergeItemKey.entrySet());
                // Sorting ascending and taking the first gives the smallest total that can still
                // absorb this discount.
                List<Map.Entry<String, BigDecimal>> mergeItemAmountList = mergeItemList.stream()
                        // 合并金额+折扣金额>=0，才能抵扣
                        .filter(mergeItem -> mergeItem.getValue()
                                .add(discountItem.getBigDecimal("remainvalidamount"))
                                .compareTo(BigDecimal.ZERO) >= 0)
                        // 金额相近的折扣进行合并
                        .sorted(Comparator.comparing(Map.Entry::getValue))
                        .collect(Collectors.toList());
                // A discount larger than every group's total stays in the list and is reported by
                // the caller.
                if (mergeItemAmountList.size() == 0) {
                    continue;
                }
                Map.Entry<String, BigDecimal> mergeItemAmount = mergeItemAmountList.get(0);
                List<DynamicObject> mergeItems = returnMap.get(mergeItemAmount.getKey());
                mergeItems.add(discountItem);
                // Removing through the iterator marks the row as placed, so the caller's leftover
                // check ignores it.
                iterator.remove();
                // The chosen group's total now includes the discount, so the next discount sees
                // the reduced amount.
                mergeItemKey.put(mergeItemAmount.getKey(), mergeItemAmount.getValue().add(discountItem.getBigDecimal("remainvalidamount")));
            }
        }
    }

    /**
     * 判断两条商品是否能够合并，根据商品名称，税率，商品编号，政策标识.政策内容
     *
     * @param preItem
     * @param item
     * @return
     */
    private static boolean isCanMergeItems(DynamicObject preItem, DynamicObject item, DynamicObject mergeRule) {
        // hsbz can be null here because discount keys never include the price.
        String preItemKey = getMergeBillDetailKey(preItem, null, mergeRule, true);
        String itemKey = getMergeBillDetailKey(item, null, mergeRule, true);
        return preItemKey.equals(itemKey);
    }

    /**
     * 添加未合并折扣行到折扣map中
     *
     * @param item
     * @param discountItemMap
     */
    private static void addItemToDiscountMap(DynamicObject item, LinkedHashMap<String, List<DynamicObject>> discountItemMap, DynamicObject mergeRule) {
        // Keyed by the discount key, so handleDiscountItemMap can look up the product groups
        // sharing it.
        String itemKey = getMergeBillDetailKey(item, null, mergeRule, true);
        List<DynamicObject> discountList = discountItemMap.computeIfAbsent(itemKey, k -> new ArrayList<>());
        discountList.add(item);
    }

    /**
     * 获取明细合并关键字
     *
     * @return
     */
    static String getMergeBillDetailKey(DynamicObject item, String hsbz, DynamicObject mergeRule, boolean clearDiscountField) {
        List<String> list = new ArrayList<>(15);
        String[] itemMergeFields;
        // 折扣行使用固定的合并规则
        list.add(item.getString("goodsname"));
        // Row type goes only into the full key, so a product row and a discount row with the same
        // name never share a product-group key.
        if (!clearDiscountField) {
            list.add(item.getString("rowtype"));
        }
        list.add(item.getString("taxrate"));

        String itemMergeKey = mergeRule.getString("itemmergekey");
        // Discount keys always use the fixed discount fields, whatever the rule says.
        if (clearDiscountField) {
            itemMergeFields = discountMergeField;
        } else if (StringUtils.isNotBlank(itemMergeKey)) {
            itemMergeFields = itemMergeKey.split(",");
        } else {
            // A blank itemmergekey leaves name, row type and tax rate as the whole full key.
            itemMergeFields = new String[0];
        }
        // Passes the tax-inclusive unit price when hsbz is "1" and the plain unit price otherwise.
        // It is used only if the field list contains "price".
        getMergeValue(list, itemMergeFields, item, "1".equals(hsbz) ? item.getString("taxunitprice") : item.getString("unitprice"));
        return String.join(SEPARATOR, list);
    }

    /**
     * @param list
     * @param itemMergeFields
     * @param item
     * @param price           价格
     */
    public static void getMergeValue(List<String> list, String[] itemMergeFields, DynamicObject item, String price) {
        // Appends one part per non-blank field name, in list order, so rules listing the same
        // fields in a different order give different keys.
        for (String itemMergeField : itemMergeFields) {
            // Skips empty entries such as the middle of "a,,b".
            if (StringUtils.isBlank(itemMergeField)) {
                continue;
            }
            // The pseudo-field "price" takes the caller's price instead of an item property.
            if ("price".equals(itemMergeField)) {
                list.add(price);
                continue;
            }
            Object billValue = item.get(itemMergeField);
            // A null value gives an empty part rather than "null".
            if (billValue == null) {
                list.add("");
                continue;
            }
            // Reference values are compared by primary key only.
            if (billValue instanceof DynamicObject) {
                list.add(((DynamicObject) billValue).getPkValue().toString());
            } else if (billValue instanceof Date) {
                // Start and end dates match only to the same second.
                if (MERGE_BILL_DATE_FORMAT.contains(itemMergeField)) {
                    list.add(DateUtils.format((Date) billValue, "yyyy-MM-dd HH:mm:ss"));
                } else {
                    // Other dates match by day, so two times on the same day give the same part.
                    list.add(DateUtils.format((Date) billValue, "yyyy-MM-dd"));
                }
            } else {
                // Any other value is compared by its string form.
                list.add(String.valueOf(billValue));
            }
        }
    }

    /**
     * 计算蓝票金额
     *
     * @param tObj
     */
    static void calcBillHeadAmount(DynamicObject tObj) {
        BigDecimal amountSum = BigDecimal.ZERO;
        BigDecimal taxAmountSum = BigDecimal.ZERO;
        BigDecimal taxSum = BigDecimal.ZERO;

        // Totals come only from the item rows, so items must already be merged and adjusted.
        DynamicObjectCollection items = tObj.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // Renumbers rows from 0 in their current order.
            item.set("seq", i);
            // Each row is rounded to two decimals before summing, so head totals equal the sums of
            // rounded rows. For example, 113.004 inclusive and 13.004 tax become 113.00 and 13.00,
            // giving 100.00 net.
            BigDecimal remainValidAmount = item.getBigDecimal("remainvalidamount").setScale(2, RoundingMode.HALF_UP);
            BigDecimal remainValidTax = item.getBigDecimal("remainvalidtax").setScale(2, RoundingMode.HALF_UP);
            // remainvalidamount is tax-inclusive, so the net amount is inclusive amount minus tax.
            BigDecimal amount = remainValidAmount.subtract(remainValidTax);
            amountSum = amountSum.add(amount);
            taxAmountSum = taxAmountSum.add(remainValidAmount);
            taxSum = taxSum.add(remainValidTax);
        }

        // Total holds the inclusive sum and invoiceamount the net sum.
        tObj.set("totalamount", taxAmountSum);
        tObj.set("invoiceamount", amountSum);
        tObj.set("totaltax", taxSum);
        // Only a positive net sum gives "1"; a zero or negative sum gives "-1".
        tObj.set("billproperties", amountSum.compareTo(BigDecimal.ZERO) > 0 ? "1" : "-1");

        // Red confirmation bills always have mergelable cleared.
        if (RedConfirmHelper.isRedConfirmBill(tObj)) {
            tObj.set("mergelable", "");
        }
    }

    /**
     * 填入拆分规则
     *
     * @param tObj
     */
    static void fillInSplitRule(DynamicObject tObj, LimitAmountsDTO limitAmountsDTO) {
        // 负数单据不拆分
        if (tObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
            // Negative bills are never split.
            tObj.set("splitrule", "imc_no_split");
            return;
        }
        // 特殊来源类型的单据不拆分
        if (OriginalBillConstant.isSpecialSourcType(tObj.getString("billsourcetype")) && !"D".equals(tObj.getString("billsourcetype"))) {
            tObj.set("splitrule", "imc_no_split");
            return;
        }
        // 差额征税的特殊处理
        if (TaxedTypeEnum.deduction.getValue().equals(tObj.getString("taxationstyle"))) {
            // Looks up the limit by invoice type. A bill within it stays whole; above it, it uses
            // the deduction split rule. For example, with a limit of 100000, 80000 is not split
            // and 120000 is.
            BigDecimal limit = AbstractBillSplitServiceImpl.getLimitMap(limitAmountsDTO).get(tObj.getString("invoicetype"));
            if (limit.compareTo(tObj.getBigDecimal("invoiceamount")) >= 0) {
                tObj.set("splitrule", "imc_no_split");
            } else {
                tObj.set("splitrule", "imc_deduction_split");
            }
            return;
        }
        // For all-electronic bills, by invoice type or e-paper flag, the further no-split cases
        // follow.
        if (InvoiceUtils.isAllEInvoice(tObj.getString("invoicetype"))
                || AllEleAuthHelper.isElePaper(tObj.getString("iselepaper"))) { // 全电
            // 不做拆分的发票特殊类型
            if (InvoiceSpecialType.allEleSpecialType(tObj.getString("specialtype"))) {
                // Any all-electronic special type is not split.
                tObj.set("splitrule", "imc_no_split");
                return;
            }
            // 不允许拆分的发票类型
            if (TaxedTypeEnum.all_e_deduction_full.getValue().equals(tObj.getString("taxationstyle"))
                    || TaxedTypeEnum.all_e_deduction.getValue().equals(tObj.getString("taxationstyle"))) {
                tObj.set("splitrule", "imc_no_split");
                return;
            }

        }
        // A split rule already on the bill is kept; "000000_s" is set only when it is blank.
        if (StringUtils.isBlank(tObj.getString("splitrule"))) {
            tObj.set("splitrule", "000000_s");
        }
    }

    /**
     * 尾差调整
     *
     * @param tObj
     * @return
     */
    static BigDecimal adjustmentTailDifference(DynamicObject tObj, TaxDiffEnum taxDiffEnum, List<BillRelationDTO> relations) {
        // Updates remainvalidtax, taxdeviation and prices on each row, and returns the sum of
        // absolute deviations.
        DynamicObjectCollection items = tObj.getDynamicObjectCollection("sim_original_bill_item");

        // Here the e-paper case is read directly as iselepaper "1".
        boolean isAllEle = InvoiceUtils.isAllEInvoice(tObj.getString("invoicetype")) || "1".equals(tObj.getString("iselepaper"));
        // 校验尾差
        BigDecimal taxDeviationSum = BigDecimal.ZERO;
        BigDecimal taxDeviationSumAbs = BigDecimal.ZERO;

        for (DynamicObject item : items) {
            // Tax-inclusive remaining amount of the row.
            BigDecimal itemTaxAmount = item.getBigDecimal("remainvalidamount");
            BigDecimal tax = item.getBigDecimal("remainvalidtax");
            BigDecimal deduction = BillCalcMethod.getDeduction(tObj, item);
            // 折扣不扣除金额
            if ("1".equals(item.getString("rowtype"))) {
                // Discount rows are taxed without deduction.
                deduction = BigDecimal.ZERO;
            }
            // Expected tax from the net amount (inclusive minus tax) and the row's tax rate,
            // passing 6 to the helper.
            BigDecimal calcTax = TaxCalcUtil.calTax(itemTaxAmount.subtract(tax), deduction, item.getString("taxrate"), false,
                    6);
            // All-electronic rows at 0.015 under the TEN policy take their expected tax from
            // ReduceOnePoint5Helper. It uses the net amount when hsbz is "0" and the inclusive
            // amount otherwise.
            if (isAllEle && "0.015".equals(item.getString("taxrate"))
                    && ZzstsglEnum.TEN.getDescription().equals(item.getString("policycontants"))) {
                if ("0".equals(tObj.getString("hsbz"))) {
                    calcTax = ReduceOnePoint5Helper.getTaxAmountBHS(item.getBigDecimal("amount"),
                            new BigDecimal(item.getString("taxrate")), item.getString("goodscode"));
                } else {
                    calcTax = ReduceOnePoint5Helper.getTaxAmountHS(item.getBigDecimal("taxamount"),
                            new BigDecimal(item.getString("taxrate")), item.getString("goodscode"));
                }
			} else if (isAllEle && "0.015".equals(item.getString("taxrate"))
					&& ZzstsglEnum.TWENTY.getDescription().equals(item.getString("policycontants"))) {
				// Under the TWENTY policy the reduced-three-percent helpers are used, again net
				// when hsbz is "0".
				if ("0".equals(tObj.getString("hsbz"))) {
					calcTax = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(item.getBigDecimal("amount"),
							new BigDecimal(item.getString("taxrate")));
				} else {
					calcTax = ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(
							item.getBigDecimal("taxamount"), new BigDecimal(item.getString("taxrate")));
				}
            }
            // 满足条件时重新计算税额并记录尾差
            if (BigDecimalUtil.compare(calcTax, tax, InvoiceConstant.DIFFF_06)
                    || !checkBwTaxDeviation(tObj, taxDiffEnum)
                    || !checkRpaTaxDeviation(tObj, item, calcTax.subtract(tax), taxDiffEnum)) {
                // The condition above recalculates when BigDecimalUtil.compare holds for calcTax
                // against tax with DIFFF_06, or when either deviation check returns false.
                // Discount rows under DIFF_RPA_001 then get DIFF_01 as the allowed single
                // difference; all others get DIFFF_06.
                BigDecimal singleDiff = ("1".equals(item.getString("rowtype"))) &&
                        (taxDiffEnum == TaxDiffEnum.DIFF_RPA_001) ? InvoiceConstant.DIFF_01 : InvoiceConstant.DIFFF_06;
                // Only rows meeting the condition get a new tax; other rows keep their tax and
                // taxdeviation.
                item.set("remainvalidtax",
                        BillCalcMethod.calcBillTax(itemTaxAmount, tax, deduction,
                                item.getString("taxrate"), 1, singleDiff));
                // Deviation is old tax minus new tax, rounded to two decimals. For example, 13.01
                // recalculated to 13.00 gives 0.01.
                BigDecimal diffAmount = tax.subtract(item.getBigDecimal("remainvalidtax")).setScale(2, RoundingMode.HALF_UP);
                item.set("taxdeviation", diffAmount);

                // Copies the deviation to every relation whose target detail id is this row.
                relations.stream().filter(relation -> relation.gettDetailId().equals(item.getLong("id"))).forEach(relation ->
                        relation.setTaxDeviation(diffAmount)
                );

                // Signed and absolute sums differ: deviations of +0.01 and -0.01 give 0 and 0.02.
                taxDeviationSum = taxDeviationSum.add(diffAmount);
                taxDeviationSumAbs = taxDeviationSumAbs.add(diffAmount.abs());
            }
            // Prices are recalculated for every row, adjusted or not.
            BillCalcMethod.calcPrice(item, isAllEle);
        }
        // The head stores the signed sum, while the caller receives the absolute sum.
        tObj.set("maintaxdeviation", taxDeviationSum);
        return taxDeviationSumAbs;
    }

    /**
     * 校验平均尾差方式下尾差合计是否在允许范围内。
     *
     * @param tObj
     * @return
     */
    static boolean checkBwTaxDeviation(DynamicObject tObj, TaxDiffEnum taxDiffEnum) {
        // Only the average tail-difference mode is checked; every other mode passes.
        if (taxDiffEnum != TaxDiffEnum.DIFF_AVG_001) {
            return true;
        }
        DynamicObjectCollection items = tObj.getDynamicObjectCollection("sim_original_bill_item");

        BigDecimal taxDeviationSum = BigDecimal.ZERO;
        for (DynamicObject tItem : items) {
            // Sums each row's deviation as computed by BillCalcMethod from its remaining amount
            // and tax.
            taxDeviationSum = taxDeviationSum.add(BillCalcMethod.getTaxDeviation(tObj, tItem,
                    tItem.getBigDecimal("remainvalidamount"),
                    tItem.getBigDecimal("remainvalidtax")));
        }
        // The allowed total grows with row count: DIFF_01 per row. For example, 3 rows allow 3 ×
        // DIFF_01.
        BigDecimal taxDeviation = InvoiceConstant.DIFF_01.multiply(new BigDecimal(items.size()));

        // Passes when the rounded absolute total is within that allowance, boundary included.
        return taxDeviation.compareTo(taxDeviationSum.setScale(2, RoundingMode.HALF_UP).abs()) >= 0;
    }

    /**
     * 校验RPA处理字段尾差是否在合适范围内。
     *
     * @param tObj
     * @return
     */
    static boolean checkRpaTaxDeviation(DynamicObject tObj, DynamicObject item, BigDecimal taxDeviation,
                                        TaxDiffEnum taxDiffEnum) {
        // Applies only in RPA mode, to all-electronic invoice types, on discount rows; every other
        // case passes.
        if (taxDiffEnum != TaxDiffEnum.DIFF_RPA_001) {
            return true;
        }

        if (!InvoiceUtils.isAllEInvoice(tObj.getString("invoicetype"))) {
            return true;
        }

        if (!"1".equals(item.getString("rowtype"))) {
            return true;
        }
        // A discount row passes when its absolute deviation is at most DIFF_01.
        return taxDeviation.abs().compareTo(InvoiceConstant.DIFF_01) <= 0;
    }

    /**
     * Resolves a bill's rule id to a rule from mergeRuleMap. A zero id or an id missing from the
     * map yields a freshly built default rule on each call.
     */
    static DynamicObject getBillMergeRule(DynamicObject tObj, Map<Object, DynamicObject> mergeRuleMap) {
        long mergeRuleId = DynamicObjectUtil.getDynamicObjectLongValue(tObj.get("mergerule"));
        // 如果没有设置合并规则，使用默认合并规则
        if (mergeRuleId == 0) {
            return BillMergeMethod.createDefaultMergeConfig();
        }
        DynamicObject mergeRule = mergeRuleMap.get(mergeRuleId);
        return mergeRule == null ? BillMergeMethod.createDefaultMergeConfig() : mergeRule;
    }

    /**
     * 创建默认合并规则
     */
    public static DynamicObject createDefaultMergeConfig() {
        // Built in memory each call; nothing here saves it.
        DynamicObject mergeRule = BusinessDataServiceHelper.newDynamicObject("bdm_merge_rule_strategy");
        // Default bill key: original blue invoice code, number and info code.
        mergeRule.set("billmergekey", String.join(",", "blueinvoicecode", "blueinvoiceno", "infocode"));
        // Default item key: specification, unit, policy fields and the price chosen by hsbz.
        mergeRule.set("itemmergekey", String.join(",", "specification", "unit", "policylogo", "policycontants", "price"));
        mergeRule.set("deviationrule", "2");
        return mergeRule;
    }

    /**
     * 清除商品信息
     *
     * @param tObj
     */
    static void clearItemInfo(DynamicObject tObj, DynamicObject mergeRule) {
        // A comma-separated list of item fields; a blank list clears nothing.
        String clearItemKey = mergeRule.getString("clearitemkey");
        if (StringUtils.isBlank(clearItemKey) ) {
            return;
        }
        // 全电负数单据不清除商品信息
        if (InvoiceUtils.isAllEInvoice(tObj.getString("invoicetype")) && tObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
            return;
        }
        DynamicObjectCollection items = tObj.getDynamicObjectCollection("sim_original_bill_item");
        // Marks the bill when quantity is to be cleared while some row still has a non-zero
        // quantity. This mark is set even for vehicle invoices, whose rows are not cleared.
        if (clearItemKey.contains("num") && items.stream().anyMatch(item -> !MathUtils.isNullOrZero(item.getBigDecimal("remainvalidnum")))) {
            tObj.set("mergelable", "1");
        }

        String[] itemKeyArr = clearItemKey.split(",");
        // 机动车销售发票不清空商品行信息
        boolean vehicleSpecialInvoice = isVehicleSpecialInvoice(tObj);
        // Reads the item properties from the first row, so items must not be empty.
        DataEntityPropertyCollection itemProperties = items.get(0).getDynamicObjectType().getProperties();
        for (DynamicObject item : items) {
            for (String itemKey : itemKeyArr) {
                // Vehicle special invoices keep every item field.
                if (!vehicleSpecialInvoice) {
                    // "price" clears both unit prices and "num" clears the remaining quantity.
                    // Other names are cleared only if they are real item properties; unknown names
                    // are ignored.
                    if ("price".equals(itemKey)) {
                        item.set("unitprice", null);
                        item.set("taxunitprice", null);
                    } else if ("num".equals(itemKey)) {
                        item.set("remainvalidnum", null);
                    } else if (itemProperties.containsKey(itemKey)) {
                        item.set(itemKey, null);
                    }
                }
            }
        }
    }

    private static boolean isVehicleSpecialInvoice(DynamicObject tObj) {
        String invoiceType = tObj.getString("invoicetype");
        String specialType = tObj.getString("specialtype");
        // True for a special invoice type whose specialtype is "18".
        return InvoiceUtils.isSpecialInvoice(invoiceType) && "18".equals(specialType);
    }
}
