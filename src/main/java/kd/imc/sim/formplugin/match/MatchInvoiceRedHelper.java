/*
 * Turns the unpushed sub-entries of a matching bill into red documents against their original blue
 * invoices. matchInvoiceRed groups the sub-entries by original invoice code and number and loads
 * those blue invoices in chunks through getOriInvoiceMap. Then, by the bill's invoice type, it
 * builds one red confirmation bill, one red info sheet or one red invoice per blue invoice. Red
 * info sheets and red invoices are saved as they are built, and their sub-entries are flagged as
 * pushed at once. Confirmation bills are saved later in configurable batches, and only the saved
 * ones are flagged. Every generated line adds BillRelationDTO records to one shared list, which is
 * pruned and handed to saveRelations before the bill's push status is refreshed.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.ExtHelper;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractSplitQuantityService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 匹配单据生成红字确认单、红字信息表及红字发票的辅助类
 *
 */
public class MatchInvoiceRedHelper extends MatchBillRedHelper {

    /**
     * Only used to report a batch-size setting that cannot be parsed.
     */
    private static final Log LOGGER = LogFactory.getLog(MatchInvoiceRedHelper.class);

    /**
     * Callers must pass mutable collections: saved confirmation bills are added to redConfirms and
     * created red invoices to redInvoiceLit. When operationResult is null, confirmation-bill save
     * failures are not reported one by one. They end in a single KDBizException thrown after
     * relations and push status have been handled.
     */
    public void matchInvoiceRed(DynamicObject matchBill, Set<DynamicObject> redConfirms, List<DynamicObject> redInvoiceLit, OperationResult operationResult) {
        // Shared by every create* method, so it gathers the relations of every blue invoice
        // processed in this call.
        List<BillRelationDTO> relationList = new ArrayList<>(4);
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Map<String, List<DynamicObject>> invoiceMap = new HashMap<>(matchItems.size());
        Map<Long, DynamicObject> subItem2ItemMap = new HashMap<>(matchItems.size());
        for (DynamicObject matchItem : matchItems) {
            DynamicObjectCollection subItems = matchItem.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subItem : subItems) {
                // 推送标志位已推送 继续
                if ("1".equals(subItem.getString("pushstatus"))) {
                    continue;
                }
                // The key joins the original invoice code and number with a fixed separator.
                // getOriInvoiceMap splits on it again, and the confirmation-bill success step
                // rebuilds it from the saved bill's original code and number.
                List<DynamicObject> invoiceItemList = invoiceMap.computeIfAbsent(subItem.getString("oriinvoicecode") + "●◆■" + subItem.getString("oriinvoiceno"), k -> new ArrayList<>());
                invoiceItemList.add(subItem);
                // Maps each sub-entry id to its parent match entry, so the create methods can put
                // the parent entry id into each relation record.
                subItem2ItemMap.putIfAbsent(subItem.getLong("id"), matchItem);
            }
        }
        // Nothing is left to push, so no lookup, save, relation write or push-status change takes
        // place.
        if (invoiceMap.size() == 0) {
            return;
        }
        Map<String, DynamicObject> oriInvoiceMap = getOriInvoiceMap(matchBill, invoiceMap);
        Pair<List<String>, List<String>> headAndItemIsvField = getMatchBillHeadAndItemIsvField();
        // One batch prefix is shared by every confirmation bill in this call; the counter i
        // advances only for confirmation bills, so their numbers run 1, 2, 3 in creation order.
        String billNoPrefix = "200_" + UUID.getBatchNumber() + '_';
        int i = 1;
        // Read once for the whole bill, so every blue invoice in this call takes the same branch
        // below. A single call therefore never mixes confirmation bills with red info sheets or
        // red invoices.
        String invoiceType = matchBill.getString("invoicetype");
        List<DynamicObject> redConfirmList = new ArrayList<>(16);
        Set<Map.Entry<String, List<DynamicObject>>> entries = invoiceMap.entrySet();
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            DynamicObject blueInvoice = oriInvoiceMap.get(entry.getKey());
            // 从sim_vatinvoice中查询不到则不生成
            if (blueInvoice == null) {
                continue;
            }
            List<DynamicObject> entryItems = entry.getValue();
            // 全电发票
            if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                DynamicObject redConfirm = createRedConfirm(matchBill, blueInvoice, entry.getValue(), subItem2ItemMap, relationList, headAndItemIsvField);
                redConfirm.set("billno", billNoPrefix + BillHelper.getBatchNumbersuffix(i++));
                redConfirmList.add(redConfirm);
                // 全电红字确认单在保存成功后才标记为已推送
                continue;
            } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                // createRedInfo saves the sheet itself, so reaching the flag loop means the save
                // call returned. An exception stops the whole method before any flag is set for
                // this invoice.
                createRedInfo(matchBill, blueInvoice, entry.getValue(), subItem2ItemMap, relationList);
            } else {
                // createRedInvoice also saves the invoice before returning it.
                redInvoiceLit.add(createRedInvoice(matchBill, blueInvoice, entry.getValue(), subItem2ItemMap, relationList));
            }
            // Marks sub-entries as pushed right after their red info sheet or red invoice was
            // created.
            List<DynamicObject> subItems = entry.getValue();
            for (DynamicObject subItem : subItems) {
                subItem.set("pushstatus", "1");
            }
        }

        // 全电发票 批量保存红字确认单
        String firstError = null;
        int successCount = 0;
        int failCount = 0;
        // Only filled for fully electronic invoice types, so this block is skipped for the other
        // two branches.
        if (CollectionUtils.isNotEmpty(redConfirmList)) {
            int batchSize = getRedConfirmSaveBatchSize();
            List<Object> successPkIds = new ArrayList<>();
            Map<Object, String> errMap = new HashMap<>(1);

            // Saves in slices of batchSize. For example, 1200 bills with a batch size of 500 give
            // three save calls of 500, 500 and 200. A failing slice does not stop the later ones.
            for (int start = 0; start < redConfirmList.size(); start += batchSize) {
                List<DynamicObject> batch = redConfirmList.subList(start, Math.min(start + batchSize, redConfirmList.size()));
                OperationResult batchResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill",
                        batch.toArray(new DynamicObject[0]), null);

                if (batchResult.getSuccessPkIds() != null) {
                    successPkIds.addAll(batchResult.getSuccessPkIds());
                }

                // 记录失败信息
                List<IOperateInfo> batchErrors = batchResult.getAllErrorOrValidateInfo();
                if (CollectionUtils.isNotEmpty(batchErrors)) {
                    batchErrors.forEach(info -> {
                        // Keeps only the first message reported for each primary key; later
                        // messages for the same bill are dropped.
                        String s = errMap.putIfAbsent(info.getPkValue(), info.getMessage());
                    });
                }
            }

            // 过滤只保存成功的关系记录
            relationList.removeIf(relation -> !successPkIds.contains(relation.gettBillId()));

            // 设置推送标志位：保存成功的设为已推送，保存失败的保持待推送状态，用于后续重试和统计失败信息
            for (DynamicObject redConfirm : redConfirmList) {
                // A bill counts as failed when its pre-assigned id is missing from the success ids
                // of every batch.
                if (!successPkIds.contains(redConfirm.getLong("id"))) {
                    failCount++;
                    if (operationResult != null) {
                        // With a result object, each failed bill adds one error entry against the
                        // match bill, carrying the first message recorded for that bill.
                        operationResult.addErrorInfo(new ValidationErrorInfo("", matchBill.getPkValue(), 0, 0,
                                ErrorType.FAIL.getCode(), "", errMap.get(redConfirm.getLong("id")), ErrorLevel.Error));
                    } else {
                        // Without a result object, only the first failure message is kept; a
                        // localized generic text is used when the save reported no message for
                        // that bill.
                        if (firstError == null) {
                            firstError = errMap.getOrDefault(redConfirm.getLong("id"),
                                    ResManager.loadKDString("红字确认单保存失败", "MatchInvoiceRedHelper_347", "imc-sim-service", new Object[0]));
                        }
                    }
                }
            }

            List<DynamicObject> successList = redConfirmList.stream()
                    .filter(redConfirm1 -> successPkIds.contains(redConfirm1.getLong("id")))
                    .collect(Collectors.toList());
            successCount = successList.size();

            if (CollectionUtils.isNotEmpty(successList)) {
                for (DynamicObject redConfirm : successList) {
                    // The key built from the saved bill's original code and number equals the
                    // grouping key. createRedConfirm copies both values from the blue invoice, and
                    // the blue invoice was found under that same key.
                    List<DynamicObject> subItems = invoiceMap.get(redConfirm.getString("originalinvoicecode") + "●◆■" + redConfirm.getString("originalinvoiceno"));
                    for (DynamicObject subItem : subItems) {
                        subItem.set("pushstatus", "1");
                    }
                }
            }

            redConfirms.addAll(successList);
        }
        // Relations are saved only after the pruning above, so failed confirmation bills leave no
        // relation rows.
        saveRelations(relationList, "0");
        // Runs after all sub-entry flags have been updated, including those of bills saved in this
        // call, so the change reflects the final per-entry state.
        NegativeBillMatchHelper.changePushStatus(matchBill);

        // Thrown last, so saved bills, their relations and the push-status update happen before
        // the caller sees the error. The message reports the success count, the failure count and
        // the first failure text.
        if (firstError != null) {
            throw new KDBizException(String.format(ResManager.loadKDString("红字确认单保存完成：成功%1$s条，失败%2$s条。%3$s",
                    "MatchInvoiceRedHelper_583",
                    "imc-sim-service", new Object[0]
            ),successCount,failCount,firstError));
        }
    }

    /**
     * Returns the blue invoices keyed the same way as invoiceMap. Keys with no matching invoice
     * are simply absent, and the caller then skips them.
     */
    private Map<String, DynamicObject> getOriInvoiceMap(DynamicObject matchBill, Map<String, List<DynamicObject>> invoiceMap) {
        String selectField = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true);
        String taxNo = matchBill.getString("salertaxno");
        // For purchase-type bills the buyer tax number is used as the filter value, but the filter
        // below always compares it with the invoice's seller tax number field.
        if (InvoiceSpecialType.isPurchaseType(matchBill.getString("specialtype"))) {
            taxNo = matchBill.getString("buyertaxno");
        }
        QFilter taxNoFilter = new QFilter("salertaxno", "=", taxNo);
        // 发票代码和号码集合
        Set<String> invoiceCodeNoSet = invoiceMap.keySet();
        // 每100条查询一次 控制每次查询的最大数量
        List<Set<String>> invoiceCodeNoSetList = new ArrayList<>(16);
        // Splits the keys into groups of at most 100 per query. For example, 250 keys give group =
        // (250 + 99) / 100 = 3, and the groups skip 0, 100 and 200 keys in the set's iteration
        // order.
        if (invoiceCodeNoSet.size() > 100) {
            int group = (invoiceCodeNoSet.size() + 100 - 1) / 100;
            invoiceCodeNoSetList = Stream.iterate(0, i -> i + 1)
                    .limit(group)
                    .map(i -> invoiceCodeNoSet.stream().skip(i * 100).limit(100).collect(Collectors.toSet()))
                    .collect(Collectors.toList());
        } else {
            invoiceCodeNoSetList.add(invoiceCodeNoSet);
        }
        Map<String, DynamicObject> oriInvoiceMap = new HashMap<>(invoiceCodeNoSet.size());
        for (Set<String> invoiceCodeNoList : invoiceCodeNoSetList) {
            // A seed condition that the OR chain is attached to, so every code and number pair
            // below can be added with or().
            QFilter qFilter = new QFilter("invoicecode", "=", "-1").and("invoiceno", "=", "-1");
            for (String invoiceCodeNo : invoiceCodeNoList) {
                String[] invoiceCodeNoArr = invoiceCodeNo.split("●◆■");
                qFilter.or(InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCodeNoArr[0], invoiceCodeNoArr[1]));
            }
            // 原始蓝票
            DynamicObject[] blueInvoice = BusinessDataServiceHelper.load("sim_vatinvoice", selectField, new QFilter[]{taxNoFilter, qFilter});
            // If the same code and number come back twice, the first loaded invoice is kept.
            oriInvoiceMap.putAll(Arrays.stream(blueInvoice).collect(Collectors.toMap(k -> k.getString("invoicecode") + "●◆■" + k.getString("invoiceno"), v -> v, (v1, v2) -> v1)));
        }
        return oriInvoiceMap;
    }

    /**
     * Builds an unsaved confirmation bill from a blue invoice and its sub-entries. Sub-entries
     * that point at the same blue invoice line are merged into one bill line. Every sub-entry
     * still gets its own relation record, so the relations of a line add up to the merged amounts.
     * The caller sets billno afterwards and saves the bill.
     */
    private DynamicObject createRedConfirm(DynamicObject matchBill, DynamicObject blueInvoice, List<DynamicObject> oriItems,
                                           Map<Long, DynamicObject> subItem2ItemMap, List<BillRelationDTO> relationList,
                                           Pair<List<String>, List<String>> headAndItemIsvField) {
        // 新建红字确认单
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        // 复制单据数据
        DynamicObjectUtil.copyDynamicObject(blueInvoice, redConfirm, false, true, true);
        // 清空开票时间
        redConfirm.set("issuetime", null);
        // 设置扩展字段
        ExtHelper.setExtField(matchBill, redConfirm, headAndItemIsvField.getKey());
        // A new global id is assigned before saving, because the caller detects success by
        // matching these ids against the ids reported by the save.
        redConfirm.set("id", DBServiceHelper.genGlobalLongId());
        redConfirm.set("issuestatus", "2");
        // 原发票代码号码
        redConfirm.set("originalinvoicecode", blueInvoice.get("invoicecode"));
        redConfirm.set("originalinvoiceno", blueInvoice.get("invoiceno"));
        redConfirm.set("originalissuetime", blueInvoice.get("issuetime"));
        redConfirm.set("originalinvoiceamount", blueInvoice.get("invoiceamount"));
        redConfirm.set("originaltotaltax", blueInvoice.get("totaltax"));

        redConfirm.set("drawer", matchBill.get("drawer"));
        redConfirm.set("reviewer", matchBill.get("reviewer"));
        redConfirm.set("payee", matchBill.get("payee"));
        redConfirm.set("createtime", new Date());
        redConfirm.set("originalinvoicetype", blueInvoice.get("invoicetype"));
        redConfirm.set("originalEtaxInvoiceNo", blueInvoice.get("alletaxinvoiceno"));
        redConfirm.set("orderno", UUID.next());
        redConfirm.set("hsbz", "0");
        redConfirm.set("ctrlstrategy", "7");

        redConfirm.set("org", matchBill.get("org"));
        redConfirm.set("useorg", matchBill.get("org"));
        redConfirm.set("createorg", matchBill.get("org"));

        // 上传标志位
        redConfirm.set("uploadstatus","0");

        // 使用方：1购方0销方
        if (InvoiceSpecialType.isPurchaseType(matchBill.getString("specialtype"))) {
            redConfirm.set("applicant", "1");
            redConfirm.set("enteridentity", "1");
        } else {
            redConfirm.set("applicant", "2");
            redConfirm.set("enteridentity", "0");
        }

        String redReason = matchBill.getString("redreason");
        // A blank red reason aborts the whole matchInvoiceRed call with an exception before any
        // line is built.
        if (StringUtils.isBlank(redReason)) {
            throw new KDBizException(ResManager.loadKDString("“红冲原因”不能为空。", "MatchInvoiceRedHelper_0", "imc-sim-service", new Object[0]));
        }
        redConfirm.set("redreason", RedConfirmBillRedReasonEnum.getCodeByBillCode(redReason));
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "10"));

        String blueInvoiceType = blueInvoice.getString("invoicetype");
        // Blue invoices of the paper special type or the fully electronic special type produce a
        // fully electronic special confirmation; every other type produces a fully electronic
        // normal one.
        if (InvoiceUtils.isSpecialInvoice(blueInvoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(blueInvoiceType)) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
        } else {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
        }

        Map<Long, DynamicObject> itemIdMap = getItemIdMap(blueInvoice);

        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;

        DynamicObjectCollection confirmItems = redConfirm.getDynamicObjectCollection("items");
        // Removes the lines copied from the blue invoice; only lines built from sub-entries
        // remain.
        confirmItems.clear();

        // Groups the sub-entries by original invoice id plus original line id. Each group becomes
        // one confirmation line, and the group's first sub-entry supplies the parent entry, the
        // blue line, the sequence and the starting amounts.
        Map<String, List<DynamicObject>> oriItemMap = oriItems.stream().collect(Collectors.groupingBy(oriItem -> oriItem.getLong("oriinvoiceid") + "●◆■" + oriItem.getLong("oriitemid")));
        Set<Map.Entry<String, List<DynamicObject>>> entries = oriItemMap.entrySet();
        // 明细行号
        int seq = 1;
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            List<DynamicObject> oriItemGroup = entry.getValue();
            DynamicObject firstOriItem = oriItemGroup.get(0);
            DynamicObject matchItem = subItem2ItemMap.get(firstOriItem.getLong("id"));

            DynamicObject confirmItem = confirmItems.addNew();
            DynamicObject invoiceItem = itemIdMap.get(firstOriItem.getLong("oriitemid"));
            // Assumes the sub-entry's original line id exists among the blue invoice's lines
            // loaded by getItemIdMap.
            DynamicObjectUtil.copyDynamicObject(invoiceItem, confirmItem, false, true, true);
            confirmItem.set("seq", seq);
            confirmItem.set("taxratecodeid", TaxClassCodeCheckHelper.geTaxCode(invoiceItem.getString("goodscode")));

            // 表体ID
            confirmItem.set("id", DBServiceHelper.genGlobalLongId());
            // 明细行性质
            confirmItem.set("rowtype", "0");
            confirmItem.set("originseq", firstOriItem.get("oriitemseq"));
            // The bill stores positive values taken from the blue invoice, so they are negated to
            // give red amounts. For example, an amount of 100.00 and tax of 13.00 become -100.00,
            // -13.00 and a taxamount of -113.00.
            BigDecimal amount = firstOriItem.getBigDecimal("oriitemamount").negate();
            confirmItem.set("amount", amount);
            BigDecimal tax = firstOriItem.getBigDecimal("oriitemtax").negate();
            confirmItem.set("tax", tax);
            confirmItem.set("taxamount", amount.add(tax));
            confirmItem.set("originalinvoiceitemid", firstOriItem.get("oriitemid"));
            confirmItem.set("num", firstOriItem.getBigDecimal("oriitemnum").negate());

            // 设置扩展字段
            ExtHelper.setExtField(matchItem, confirmItem, headAndItemIsvField.getValue());

            invoiceAmount = invoiceAmount.add(amount);
            totalTax = totalTax.add(tax);

            // 同一原蓝票明细对应多条子分录时，合并到同一红字确认单明细行
            if (oriItemGroup.size() > 1) {
                for (int i = 1; i < oriItemGroup.size(); i++) {
                    DynamicObject oriItem = oriItemGroup.get(i);
                    BigDecimal beMergeAmount = oriItem.getBigDecimal("oriitemamount").negate();
                    confirmItem.set("amount", confirmItem.getBigDecimal("amount").add(beMergeAmount));
                    BigDecimal beMergeTax = oriItem.getBigDecimal("oriitemtax").negate();
                    confirmItem.set("tax", confirmItem.getBigDecimal("tax").add(beMergeTax));
                    confirmItem.set("taxamount", confirmItem.getBigDecimal("amount").add(confirmItem.getBigDecimal("tax")));
                    // For sales-discount reasons the quantity is not summed, because it is set to
                    // zero after the loop anyway.
                    if (!RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getBillCode().equals(matchBill.getString("redreason")))   {
                        confirmItem.set("num", confirmItem.getBigDecimal("num").add(oriItem.getBigDecimal("oriitemnum").negate()));
                    }

                    invoiceAmount = invoiceAmount.add(beMergeAmount);
                    totalTax = totalTax.add(beMergeTax);
                }
            }

            // Sales-discount lines carry only amounts: quantity, unit price and tax-inclusive unit
            // price are all zero.
            if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getBillCode().equals(matchBill.getString("redreason")))   {
                confirmItem.set("num",BigDecimal.ZERO);
                confirmItem.set("unitprice",BigDecimal.ZERO);
                confirmItem.set("taxunitprice",BigDecimal.ZERO);
            } else {
                // Chooses the unit price passed to calcUnitPriceAndNum. It starts from the
                // sub-entry's price. The blue line's red price is tried first, then the blue unit
                // price, and a candidate wins when candidate times the merged quantity, rounded
                // half-up to 2 decimals, is within InvoiceConstant.DIFF_01 of the merged amount.
                BigDecimal canRedPrice = invoiceItem.getBigDecimal("redprice");
                BigDecimal blueUnitPrice = invoiceItem.getBigDecimal("unitprice");
                BigDecimal redPrice = firstOriItem.getBigDecimal("oriitemunitprice");
                BigDecimal redNum = confirmItem.getBigDecimal("num").abs();
                BigDecimal redAmount = confirmItem.getBigDecimal("amount").abs();
                // A zero or missing bill price is an error only when the blue line has a unit
                // price. When both are empty the line passes on without a price check.
                if (MathUtils.isNullOrZero(redPrice)) {
                    if (!MathUtils.isNullOrZero(blueUnitPrice)) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("单据单价为空，原蓝票单价为%1$s，请核实后提交。单据编号%2$s。",
                                "MatchInvoiceRedHelper_1", "imc-sim-service", new Object[0]),
                                blueUnitPrice.stripTrailingZeros().toPlainString(),
                                matchBill.getString("billno")));
                    }
                } else {
                    BigDecimal finalPrice = redPrice;
                    if (!MathUtils.isNullOrZero(canRedPrice)) {
                        // For example, a price of 2.5 and a quantity of 4 give 10.00. Against a
                        // line amount of 10.00 the difference is 0, so 2.5 replaces the bill's own
                        // price.
                        BigDecimal calcAmount = canRedPrice.multiply(redNum).setScale(2, RoundingMode.HALF_UP);
                        if (calcAmount.subtract(redAmount).abs().compareTo(InvoiceConstant.DIFF_01) <= 0) {
                            finalPrice = canRedPrice;
                        }
                    } else if (!MathUtils.isNullOrZero(blueUnitPrice)) {
                        BigDecimal calcAmount = blueUnitPrice.multiply(redNum).setScale(2, RoundingMode.HALF_UP);
                        if (calcAmount.subtract(redAmount).abs().compareTo(InvoiceConstant.DIFF_01) <= 0) {
                            finalPrice = blueUnitPrice;
                        }
                    }
                    if (finalPrice.compareTo(redPrice) != 0) {
                        // The chosen price is written back to the first sub-entry, so
                        // calcUnitPriceAndNum below sees the adjusted value.
                        firstOriItem.set("oriitemunitprice", finalPrice);
                    }
                }

                calcUnitPriceAndNum(firstOriItem, confirmItem);
            }

            // Carries only the first sub-entry's own amount, tax and quantity, not the merged
            // totals; each remaining sub-entry adds its own record below.
            BillRelationDTO relation = new BillRelationDTO(
                    matchBill.getLong("id"),
                    matchBill.getString("billno"),
                    matchItem.getLong("id"),
                    redConfirm.getLong("id"),
                    redConfirm.getString("billno"),
                    confirmItem.getLong("id"),
                    amount,
                    tax,
                    firstOriItem.getBigDecimal("oriitemnum").negate(),
                    confirmItem.getBigDecimal("unitprice"),
                    "sim_red_confirm_bill");
            // Stores the sub-entry id so each relation can be traced to the exact sub-entry, not
            // only to its parent entry.
            relation.setsSubDetailId(firstOriItem.getLong("id"));
            relationList.add(relation);

            // 合并行的其余子分录逐条记录关联关系
            for (int i = 1; i < oriItemGroup.size(); i++) {
                DynamicObject oriItem = oriItemGroup.get(i);
                // Each merged sub-entry may belong to a different parent entry, so its parent is
                // looked up again instead of reusing matchItem.
                DynamicObject newMatchItem = subItem2ItemMap.get(oriItem.getLong("id"));
                BillRelationDTO mergeRelation = new BillRelationDTO(
                        matchBill.getLong("id"),
                        matchBill.getString("billno"),
                        newMatchItem.getLong("id"),
                        redConfirm.getLong("id"),
                        redConfirm.getString("billno"),
                        confirmItem.getLong("id"),
                        oriItem.getBigDecimal("oriitemamount").negate(),
                        oriItem.getBigDecimal("oriitemtax").negate(),
                        oriItem.getBigDecimal("oriitemnum").negate(),
                        confirmItem.getBigDecimal("unitprice"),
                        "sim_red_confirm_bill");
                mergeRelation.setsSubDetailId(oriItem.getLong("id"));
                relationList.add(mergeRelation);
            }

            seq++;
        }

        // Header totals are the sums of the negated line amounts and taxes, so they are negative
        // for normal input.
        redConfirm.set("invoiceamount", invoiceAmount);
        redConfirm.set("totaltax", totalTax);
        redConfirm.set("totalamount", invoiceAmount.add(totalTax));
        redConfirm.set("invoiceno","");
        redConfirm.set("issuestatus", "2");

        // Runs last, so the inherited helper can override any header value set above.
        setMatchBillVal2RedConfirm(matchBill, redConfirm);

        return redConfirm;
    }

    /**
     * Builds and saves a red info sheet for one blue invoice. Unlike confirmation bills, each
     * sub-entry becomes its own line with one relation record, with no merging by blue line.
     */
    private void createRedInfo(DynamicObject matchBill, DynamicObject blueInvoice, List<DynamicObject> oriItems,
                               Map<Long, DynamicObject> subItem2ItemMap, List<BillRelationDTO> relationList) {

        DynamicObject redInfo = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
        DynamicObjectUtil.copyDynamicObject(blueInvoice, redInfo, false, true, true);
        redInfo.set("id", DBServiceHelper.genGlobalLongId());
        //关联主数据组织
        redInfo.set("org", DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")));
        // Code and number copied from the blue invoice are cleared; they are kept only in the
        // original* fields.
        redInfo.set("invoicecode", null);
        redInfo.set("invoiceno", null);
        redInfo.set("systemsource", matchBill.getString("systemsource"));
        redInfo.set("hsbz","0");
        redInfo.set("infosource", "10");
        redInfo.set("jqbh", blueInvoice.get("jqbh"));
        redInfo.set("infodate", new Date());
        // The serial number is generated from the blue invoice's machine number, or from the org's
        // default device when the invoice has none (see getJqbh).
        redInfo.set("infoserialno", RedInfoHelper.generateRedInfoSerialNo(getJqbh(blueInvoice, DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")))));
        redInfo.set("orderno", UUID.next());
        redInfo.set("createtime", new Date());
        redInfo.set("status", "1");
        // A missing deduction on the blue invoice becomes 0 for the original value, while the
        // deduction field below copies the raw value, null included.
        redInfo.set("originaldeduction", ObjectUtils.defaultIfNull(blueInvoice.getBigDecimal("deduction"), 0));
        redInfo.set("originalinvoicecode", blueInvoice.get("invoicecode"));
        redInfo.set("originalinvoiceno", blueInvoice.get("invoiceno"));
        redInfo.set("originalissuetime", blueInvoice.get("issuetime"));
        // The apply reason is the bill remark cut by cutGBKString with a limit of 100.
        redInfo.set("applyreason", GBKUtils.cutGBKString(matchBill.getString("remark"), 100));
        redInfo.set("deduction", blueInvoice.getBigDecimal("deduction"));
        // 申请方 默认销方
        redInfo.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
        // The applicant tax number comes from the seller tax number copied from the blue invoice,
        // matching the seller applicant set just above.
        redInfo.set("applytaxno", redInfo.getString("salertaxno"));
        // 货交其他单位标识
        if (StringUtils.isBlank(redInfo.getString("inventorymark"))) {
            redInfo.set("inventorymark", "0");
        }
        // The tax org is resolved from the applicant tax number, so it must be set after
        // applytaxno.
        redInfo.set("taxorg",RedInfoHelper.getTaxOrgId(redInfo.getString("applytaxno")));
        redInfo.set("billstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());

        Map<Long, DynamicObject> itemIdMap = getItemIdMap(blueInvoice);

        DynamicObjectCollection redInfoItems = redInfo.getDynamicObjectCollection("items");
        redInfoItems.clear();

        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for (DynamicObject oriItem : oriItems) {
            DynamicObject redInfoItem = redInfoItems.addNew();
            // Looks the blue line up by the sub-entry's original line id; the line's fields are
            // copied before amounts and quantity are overwritten.
            DynamicObject invoiceItem = itemIdMap.get(oriItem.getLong("oriitemid"));
            DynamicObjectUtil.copyDynamicObject(invoiceItem, redInfoItem, false, true, true);
            redInfoItem.set("id", DBServiceHelper.genGlobalLongId());
            redInfoItem.set("rowtype", "0");
            BigDecimal amount = oriItem.getBigDecimal("oriitemamount").negate();
            redInfoItem.set("amount", amount);
            BigDecimal tax = oriItem.getBigDecimal("oriitemtax").negate();
            redInfoItem.set("tax", tax);
            redInfoItem.set("taxamount", amount.add(tax));
            redInfoItem.set("num", oriItem.getBigDecimal("oriitemnum").negate());

            // Called after num is set, so the helper sees the negated quantity.
            calcUnitPriceAndNum(oriItem, redInfoItem);

            invoiceAmount = invoiceAmount.add(amount);
            totalTax = totalTax.add(tax);

            // Parent match entry of this sub-entry, recorded in the relation as the source line.
            DynamicObject item = subItem2ItemMap.get(oriItem.getLong("id"));

            // 每一行明细生成一条关联关系记录
            BillRelationDTO relation = new BillRelationDTO(
                    matchBill.getLong("id"),
                    matchBill.getString("billno"),
                    item.getLong("id"),
                    redInfo.getLong("id"),
                    redInfo.getString("billno"),
                    redInfoItem.getLong("id"),
                    amount,
                    tax,
                    redInfoItem.getBigDecimal("num"),
                    redInfoItem.getBigDecimal("unitprice"),
                    "sim_red_info");
            relation.setsSubDetailId(oriItem.getLong("id"));
            relationList.add(relation);
        }
        redInfo.set("invoiceamount", invoiceAmount);
        redInfo.set("totaltax", totalTax);
        redInfo.set("totalamount", invoiceAmount.add(totalTax));
        // Clears approval fields that may have been copied from the blue invoice, so the new sheet
        // starts without them.
        redInfo.set("submitter", null);
        redInfo.set("submitdate", null);
        redInfo.set("auditor", null);
        redInfo.set("auditdate", null);
        ImcSaveServiceHelper.save(redInfo);
    }

    /**
     * Builds and saves a red invoice for one blue invoice, one line and one relation per
     * sub-entry, and returns it so the caller can collect it. Each call uses the same "_0001"
     * suffix after a fresh batch number.
     */
    private DynamicObject createRedInvoice(DynamicObject matchBill, DynamicObject blueInvoice, List<DynamicObject> oriItems,
                                           Map<Long, DynamicObject> subItem2ItemMap, List<BillRelationDTO> relationList) {
        DynamicObject redInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObject(blueInvoice, redInvoice, false, true, true);

        // Runs right after the copy, so the explicit assignments below take precedence over
        // whatever it sets.
        AbstractSplitQuantityService.buildMainInvoiceData(redInvoice);

        redInvoice.set("id", DBServiceHelper.genGlobalLongId());
        redInvoice.set("originalinvoicecode", blueInvoice.get("invoicecode"));
        redInvoice.set("originalinvoiceno", blueInvoice.get("invoiceno"));
        redInvoice.set("originalissuetime", blueInvoice.get("issuetime"));
        redInvoice.set("originalinvoicetype", blueInvoice.get("invoicetype"));
        redInvoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        redInvoice.set("orgid", matchBill.get("org"));
        redInvoice.set("buyeraddr", matchBill.get("buyeraddr"));
        redInvoice.set("buyerbank", matchBill.get("buyerbank"));
        redInvoice.set("buyeremail", matchBill.get("buyeremail"));
        redInvoice.set("buyerphone", matchBill.get("buyerphone"));
        redInvoice.set("saleraddr", matchBill.get("saleraddr"));
        redInvoice.set("salerbank", matchBill.get("salerbank"));
        redInvoice.set("drawer", matchBill.get("drawer"));
        redInvoice.set("reviewer", matchBill.get("reviewer"));
        redInvoice.set("payee", matchBill.get("payee"));
        redInvoice.set("systemsource", matchBill.get("systemsource"));
        redInvoice.set("remark", matchBill.get("remark"));
        // The invoice type comes from the match bill, not from the copied blue invoice.
        redInvoice.set("invoicetype", matchBill.get("invoicetype"));
        redInvoice.set("redreason", matchBill.get("redreason"));
        redInvoice.set("billno", "200_" + UUID.getBatchNumber() + "_0001");

        redInvoice.set("batchbelong",matchBill.getString("billno"));
        redInvoice.set("invoicestatus", "");
        redInvoice.set("fileurl", "");
        redInvoice.set("pdffileurl", "");
        redInvoice.set("xmlfileurl", "");
        redInvoice.set("snapshoturl", "");
        redInvoice.set("ofdstatus","");
        redInvoice.set("checkcode","");
        //征免类型
        redInvoice.set("taxedtype", TaxedTypeEnum.normal.getValue());
        redInvoice.set("invoicecopy","");
        // 基数发票类型
        redInvoice.set("baseinvoicetype", 0);
        //查验结果
        redInvoice.set("result", "");
        redInvoice.set("datahash", "");
        redInvoice.set("invalider", "");
        redInvoice.set("invaliddate", null);
        // Remaining redeemable amounts start at zero, as do the per-line values set below.
        redInvoice.set("remainredamount", BigDecimal.ZERO);
        redInvoice.set("canredtaxamount", BigDecimal.ZERO);
        redInvoice.set("downloadflag", "0");
        redInvoice.set("printflag", "0");
        redInvoice.set("skm", "");
        redInvoice.set("wxid", "");
        redInvoice.set("cardbagstatus", "-1");
        redInvoice.set("reissuestatus", "0");
        redInvoice.set("reorderno", "");
        redInvoice.set("abolishtype", "");
        redInvoice.set("abolishreason", "");
        redInvoice.set("uploadismcstatus", "0");
        // The third-party serial number reuses whatever orderno the copy and buildMainInvoiceData
        // left on the invoice.
        redInvoice.set("thirdserialno", redInvoice.getString("orderno"));
        redInvoice.set("occupystatus", "0");
        redInvoice.set("modifier", RequestContext.get().getUserId());
        redInvoice.set("modifytime", new Date());
        redInvoice.set("hsbz", "0");

        Map<Long, DynamicObject> itemIdMap = getItemIdMap(blueInvoice);

        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;

        DynamicObjectCollection redInvoiceItems = redInvoice.getDynamicObjectCollection("items");
        redInvoiceItems.clear();

        for (DynamicObject oriItem : oriItems) {
            DynamicObject redInvoiceItem = redInvoiceItems.addNew();
            DynamicObject invoiceItem = itemIdMap.get(oriItem.getLong("oriitemid"));
            DynamicObjectUtil.copyDynamicObject(invoiceItem, redInvoiceItem, false, true, true);
            redInvoiceItem.set("id", DBServiceHelper.genGlobalLongId());
            redInvoiceItem.set("rowtype", "0");
            BigDecimal amount = oriItem.getBigDecimal("oriitemamount").negate();
            redInvoiceItem.set("amount", amount);
            BigDecimal tax = oriItem.getBigDecimal("oriitemtax").negate();
            redInvoiceItem.set("tax", tax);
            redInvoiceItem.set("taxamount", amount.add(tax));
            // Keeps the blue line id on each red line, so the line can be traced back to what it
            // reverses.
            redInvoiceItem.set("originalinvoiceitemid", oriItem.get("oriitemid"));
            redInvoiceItem.set("itemremainredamount", BigDecimal.ZERO);
            redInvoiceItem.set("itemremainredtax", BigDecimal.ZERO);
            redInvoiceItem.set("num", oriItem.getBigDecimal("oriitemnum").negate());

            calcUnitPriceAndNum(oriItem, redInvoiceItem);

            invoiceAmount = invoiceAmount.add(amount);
            totalTax = totalTax.add(tax);

            DynamicObject item = subItem2ItemMap.get(oriItem.getLong("id"));
            BillRelationDTO relation = new BillRelationDTO(
                    matchBill.getLong("id"),
                    matchBill.getString("billno"),
                    item.getLong("id"),
                    redInvoice.getLong("id"),
                    redInvoice.getString("billno"),
                    redInvoiceItem.getLong("id"),
                    amount,
                    tax,
                    redInvoiceItem.getBigDecimal("num"),
                    redInvoiceItem.getBigDecimal("unitprice"),
                    "sim_vatinvoice");
            relation.setsSubDetailId(oriItem.getLong("id"));
            relationList.add(relation);
        }

        // With 8 lines or fewer, a list flag copied from the blue invoice is turned off. It is
        // turned back on only when a device resolved from the blue invoice or the org exists and
        // has equipment type "4".
        if (redInvoiceItems.size() <= 8 && "1".equals(redInvoice.getString("inventorymark"))) {
            redInvoice.set("inventorymark", "0");
            //锁定设备号
            String jqbh = getJqbh(blueInvoice, DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")));
            if (StringUtils.isNotBlank(jqbh)) {
                // 设备类型为4时保留清单标志
                DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(jqbh, blueInvoice.getString("salertaxno"));
                if (equipment != null) {
                    if ("4".equals(equipment.getString("equipmenttype"))) {
                        redInvoice.set("inventorymark", "1");
                    }
                }
            }
        }

        redInvoice.set("invoiceamount", invoiceAmount);
        redInvoice.set("totaltax", totalTax);
        redInvoice.set("totalamount", invoiceAmount.add(totalTax));
        // Code, number and issue time are cleared after all copying, so the red invoice starts
        // without them.
        redInvoice.set("invoicecode", "");
        redInvoice.set("invoiceno", "");
        redInvoice.set("issuetime", null);
        redInvoice.set("contraststatus", "10");
        redInvoice.set("buyertype", "4");
        redInvoice.set("mergelable", "");


        // Saved before returning, so the caller receives an already stored invoice.
        ImcSaveServiceHelper.save(redInvoice);
        return redInvoice;
    }

    /**
     * Indexes the blue invoice's lines by id. If an id repeats, the first line wins.
     */
    private Map<Long, DynamicObject> getItemIdMap(DynamicObject blueInvoice) {
        DynamicObjectCollection inInvoiceItems = blueInvoice.getDynamicObjectCollection("items");
        Map<Long, DynamicObject> itemIdMap = new HashMap<>(inInvoiceItems.size());
        for (DynamicObject invoiceItem : inInvoiceItems) {
            itemIdMap.putIfAbsent(invoiceItem.getLong("id"), invoiceItem);
        }
        return itemIdMap;
    }

    /**
     * Returns the blue invoice's machine number when it is not blank, otherwise the equipment
     * number of the org's default device. When neither exists it returns an empty string, which
     * createRedInvoice treats as no device.
     */
    private String getJqbh(DynamicObject blueInvoice, Long orgId) {
        // 优先使用原蓝票的机器编号
        String jqbh = blueInvoice.getString("jqbh");
        if (StringUtils.isNotBlank(jqbh)) {
            return jqbh;
        }
        DynamicObject defaultDev = EquipmentUtil.getDefaultDev(orgId);
        if (defaultDev != null) {
            return defaultDev.getString("equipmentno");
        }
        return "";
    }

    /**
     * Reads the batch size from configuration. Only values from 1 to 2000 are accepted. Blank,
     * out-of-range or non-numeric values fall back to 500, and a non-numeric value is also logged.
     * For example, "3000" gives 500 and "200" gives 200.
     */
    private int getRedConfirmSaveBatchSize() {
        String value = ImcConfigUtil.getValue("imc_sim_config", "red_confirm_save_batch_size");
        if (StringUtils.isNotBlank(value)) {
            try {
                int size = Integer.parseInt(value);
                if (size > 0 && size <= 2000) {
                    return size;
                }
            } catch (Exception e) {
                LOGGER.error("getRedConfirmSaveBatchSize parse error, value=" + value, e);
            }
        }
        return 500;
    }

}
