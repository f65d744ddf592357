/*
 * Red-flushes matching bills: each bill is locked, reloaded, and handled in a new transaction by
 * one of four paths chosen by matchtarget. Each path creates or links red confirmation bills,
 * writes sim_match_inv_relation rows, and marks the bill fully pushed down. Shared helpers build
 * BillRelationDTO lists and copy match-bill header and ISV extension fields onto red confirms.
 * They also record links from the bill's source bills to those confirms in sim_bill_inv_relation.
 * The bill is saved at the end of the transaction; an exception rolls it back and is rethrown, and
 * the lock is released in a finally block.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.CollectionBatchProcessor;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.ExtHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 匹配单- 红冲
 */
public class MatchBillRedHelper {

    private static final Log LOGGER = LogFactory.getLog(MatchBillRedHelper.class);

    /**
     * Comma-joined list of the four header fields that matchBillRed reads from the passed bill
     * before it reloads the bill under the lock.
     */
    public static final String SELECT_FIELD = String.join(",", "id", "billno", "org", "pushdownstatus");

    /**
     * Handles the bills one after another, each with its own lock and transaction through
     * matchBillRed. An exception stops the loop after earlier bills' transactions have closed
     * without rollback. Results are appended to a list, so a red confirm returned for two bills
     * appears twice.
     */
    public List<DynamicObject> batchMatchBillRed(DynamicObject[] matchBills, List<DynamicObject> redInvoiceLit,
                                                 String currentAccount, OperationResult operationResult, boolean isWorkbench) {
        List<DynamicObject> redConfirms = new ArrayList<>(16);
        // 逐笔处理
        for (DynamicObject matchBill : matchBills) {
            LOGGER.info(String.format("匹配单单据编号[%s]红冲", matchBill.getString("billno")));
            redConfirms.addAll(matchBillRed(matchBill, redInvoiceLit, currentAccount, operationResult, isWorkbench));
        }
        return redConfirms;
    }


    /**
     * Delegates with isWorkbench false, so the extra lookup of unuploaded red confirms never runs
     * on this path.
     */
    @Deprecated
    public Set<DynamicObject> matchBillRed(DynamicObject matchBill, List<DynamicObject> redInvoiceLit, String currentAccount, OperationResult operationResult) {
        return matchBillRed(matchBill, redInvoiceLit, currentAccount, operationResult, false);
    }

    /**
     * Returns the red confirms produced or found for one bill; a null bill or an already finished
     * bill gives an empty set. The pushdown status is checked twice: cheaply before locking, then
     * again after reloading under the lock.
     */
    public Set<DynamicObject> matchBillRed(DynamicObject matchBill, List<DynamicObject> redInvoiceLit,
                                           String currentAccount, OperationResult operationResult, boolean isWorkbench) {
        if (matchBill == null) {
            LOGGER.error("匹配单不能为空");
            return Collections.emptySet();
        }
        // 重复下推冲红
        String pushDownStatus = matchBill.getString("pushdownstatus");
        // "2" is the value setMatchBillAllMatch writes, so a finished bill is skipped without
        // taking a lock.
        if ("2".equals(pushDownStatus)) {
            LOGGER.info("匹配单已红冲成功，跳过处理。matchBillId: {}, billNo: {}", matchBill.getLong("id"), matchBill.getString("billno"));
            return Collections.emptySet();
        }
        // 加锁
        String batchNumber = UUID.getBatchNumber();
        try {
            // The lock is keyed on the bill id and its org; an exception here still reaches the
            // finally that releases the batch.
            BillOperationLockUtil.getMatchBillsDbLock(batchNumber, Collections.singletonList(String.valueOf(matchBill.getLong("id"))),
                    DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")));
            // 加锁后重新加载匹配单
            matchBill = BusinessDataServiceHelper.loadSingle(matchBill.getLong("id"),
                    EntityMetadataCache.getDataEntityType("sim_match_bill"));
            pushDownStatus = matchBill.getString("pushdownstatus");
            if ("2".equals(pushDownStatus)) {
                LOGGER.info("匹配单已被其他线程红冲成功，跳过处理。matchBillId: {}, billNo: {}", matchBill.getLong("id"), matchBill.getString("billno"));
                return Collections.emptySet();
            }
            // A new transaction, independent of any caller transaction, so rollback here undoes
            // only this bill's writes.
            TXHandle tx = TX.requiresNew();
            try {
                Set<DynamicObject> redConfirms = new HashSet<>(16);
                String matchTarget = matchBill.getString("matchtarget");
                // The extra lookup is requested only by workbench callers and is switched off
                // again for targets "1" and "2".
                boolean needQueryRedConfirm = isWorkbench;
                // matchtarget must be non-null, because a switch on a null String throws
                // NullPointerException.
                switch (matchTarget) {
                    case "1":
                        // 匹配红字确认单
                        matchRedConfirmRed(matchBill);
                        needQueryRedConfirm = false;
                        break;
                    case "2":
                        // 手工红字信息表
                        manuallyRedconfirmRed(matchBill);
                        needQueryRedConfirm = false;
                        break;
                    case "3":
                        // 手工填写蓝票
                        checkOriInvoiceIsPush(matchBill);
                        handleManuallyInvoice(matchBill, redConfirms, redInvoiceLit, currentAccount, operationResult);
                        break;
                    default:
                        // 匹配红票
                        checkOriInvoiceIsPush(matchBill);
                        new MatchInvoiceRedHelper().matchInvoiceRed(matchBill, redConfirms, redInvoiceLit, operationResult);
                        break;
                }
                // 补充查询未上传的红字确认单
                if (needQueryRedConfirm) {
                    // Adds confirms already related to this bill that are not uploaded, so the
                    // workbench also gets confirms from earlier runs.
                    queryUnAppliedRedConfirm(matchBill, redConfirms);
                }
                // Persists the pushdown status, counts and pushstatus flags set by the handler
                // above in the same transaction.
                ImcSaveServiceHelper.save(matchBill);
                return redConfirms;
            } catch (Exception e) {
                // Marking rollback before rethrowing makes close() discard every write of this
                // bill, including saved red confirms and relations.
                tx.markRollback();
                // 重要: 记录上下文信息
                LOGGER.error("匹配单红冲失败，matchBillId: {}, matchBillNo: {}", matchBill.getLong("id"), matchBill.getString("billno"), e);
                throw e;
            } finally {
                tx.close();
            }
        } finally {
            // 释放锁
            BillOperationLockUtil.releaseDbLock(batchNumber);
        }
    }

    /**
     * 校验原始蓝票明细是否已下推
     *
     * @param matchBill 匹配单
     */
    private void checkOriInvoiceIsPush(DynamicObject matchBill) {
        // Collects the primary keys of blue sub-details whose pushstatus is not "1". Details
        // already marked pushed are expected to have relations and are skipped.
        List<Object> unPushSubItemId = new ArrayList<>(100);
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject matchItem : matchItems) {
            DynamicObjectCollection subItems = matchItem.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subItem : subItems) {
                if ("1".equals(subItem.getString("pushstatus"))) {
                    continue;
                }
                unPushSubItemId.add(subItem.getPkValue());
            }
        }
        // Built once and reused for every batch, so only relation rows of this same bill count as
        // conflicts.
        QFilter billIdQfilter = new QFilter("sbillid", "=", matchBill.getPkValue());
        // Queries the id list in batches through CollectionBatchProcessor; the first batch that
        // finds an existing relation throws KDBizException and aborts the flush.
        CollectionBatchProcessor.processInBatches(unPushSubItemId, subItemIds -> {
            if (QueryServiceHelper.exists("sim_match_inv_relation", new QFilter("ssubdetailid", "in",
                    subItemIds).and(billIdQfilter).toArray())) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s原蓝票明细已下推，不允许重复下推。",
                        "MatchBillRedHelper_0", "imc-sim-service"), matchBill.getString("billno")));
            }

        });

    }

    /**
     * An empty item list does nothing. Otherwise the blue sub-details decide between generating
     * red confirms per blue invoice and detail-level matching against red invoices.
     */
    private void handleManuallyInvoice(DynamicObject matchBill, Set<DynamicObject> redConfirms,
                                       List<DynamicObject> redInvoiceLit, String currentAccount, OperationResult operationResult) {
        DynamicObjectCollection simOriginalBillItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        if (CollectionUtils.isEmpty(simOriginalBillItems)) {
            return;
        }
        // One sub-detail with oriitemseq -1 is enough to send the whole bill down
        // manuallyInvoiceRed.
        boolean hasNegativeOneSequence = simOriginalBillItems.stream()
                .flatMap(item -> {
                    DynamicObjectCollection oriInvoices = item.getDynamicObjectCollection("subentryentity");
                    // A null sub-entry collection counts as empty instead of failing the stream.
                    return oriInvoices != null ? oriInvoices.stream() : Stream.empty();
                })
                .anyMatch(oriItem -> oriItem.getInt("oriitemseq") == -1);
        if (hasNegativeOneSequence) {
            manuallyInvoiceRed(matchBill, redConfirms, currentAccount);
        } else {
            new MatchInvoiceRedHelper().matchInvoiceRed(matchBill, redConfirms, redInvoiceLit, operationResult);
            // Links are rewritten only when matching produced exactly one red confirm. Old
            // sim_bill_inv_relation rows targeting it are deleted, then recreated from the source
            // bills; with two confirms nothing is rewritten.
            if (redConfirms.size() == 1) {
                DeleteServiceHelper.delete("sim_bill_inv_relation", new QFilter("tbillid", "in",
                        redConfirms.stream().map(o -> o.getLong("id")).collect(Collectors.toSet())).toArray());
                saveOriginalBillAndRedConfirmRelation(matchBill, redConfirms);
            }
        }
    }

    /**
     * 查询匹配单关联的未上传红字确认单，加入返回集合
     *
     * @param matchBill   匹配单
     * @param redConfirms 返回值
     */
    private void queryUnAppliedRedConfirm(DynamicObject matchBill, Set<DynamicObject> redConfirms) {
        // Primary keys of confirms already in the result, so a confirm is compared by key and not
        // loaded a second time.
        Set<Object> existingIds = redConfirms.stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toSet());
        // Reads the tbillid values of sim_match_inv_relation rows whose sbillid is this bill; no
        // rows means nothing is added.
        DynamicObjectCollection relation = ImcQueryServiceHelper.queryDistinctCollection("sim_match_inv_relation",
                "tbillid", "sbillid", Collections.singletonList(matchBill.getLong("id")));
        if (CollectionUtils.isEmpty(relation)) {
            return;
        }
        // Several relation rows may point at one confirm, so ids are de-duplicated before the
        // query.
        Object[] redConfirmIds = relation.stream().map(re -> re.getLong("tbillid")).distinct().toArray();
        DynamicObjectCollection unUploadedRedConfirms = QueryServiceHelper.query("sim_red_confirm_bill",
                "id", new QFilter("id", "in", redConfirmIds).and("uploadstatus", "!=", "1").toArray());
        if (CollectionUtils.isEmpty(unUploadedRedConfirms)) {
            return;
        }

        Object[] newRedConfirmIds = unUploadedRedConfirms.stream()
                .map(re -> re.getLong("id"))
                .filter(id -> !existingIds.contains(id))
                .toArray();
        // Skips the full load when every unuploaded confirm is already in the result.
        if (newRedConfirmIds.length > 0) {
            DynamicObject[] loadedRedConfirms = BusinessDataServiceHelper.load(newRedConfirmIds,
                    EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"));
            redConfirms.addAll(Arrays.asList(loadedRedConfirms));
        }

    }

    /**
     * 匹配红字确认单 - 按红字确认单明细的金额、税额、数量、单价建立关联
     *
     * @param matchBill 源单
     */
    private void matchRedConfirmRed(DynamicObject matchBill) {
        // Builds one relation per distinct triple of match item, red confirm and red confirm item,
        // carrying that confirm item's amount, tax, quantity and unit price.
        List<BillRelationDTO> relationList = new ArrayList<>(4);
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Keys are the three ids joined with a fixed separator. For example, one confirm item
        // listed twice under one match item yields one relation, but listed under two match items
        // yields two.
        Set<String> redConfirmIdAndItemId = new HashSet<>(matchItems.size());
        // Distinct confirm ids, used as the pushed invoice count and as the set of confirms to
        // update.
        Set<Object> redConfirmId = new HashSet<>(matchItems.size());
        for (DynamicObject matchItem : matchItems) {
            long matchItemId = matchItem.getLong("id");
            DynamicObjectCollection confirmItems = matchItem.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject confirmItem : confirmItems) {
                long confirmId = confirmItem.getLong("redconfirmpk");
                long confirmItemId = confirmItem.getLong("redconfirmitempk");
                if (redConfirmIdAndItemId.contains(matchItemId + "●◆■" + confirmId + "●◆■" + confirmItemId)) {
                    // 同一匹配明细、同一红字确认单明细去重
                    continue;
                }
                BillRelationDTO relation = new BillRelationDTO(matchBill.getLong("id"),
                        matchBill.getString("billno"),
                        matchItemId,
                        confirmId,
                        confirmItem.getString("confirminfocode"),
                        confirmItemId,
                        confirmItem.getBigDecimal("confirmoriitemamount"),
                        confirmItem.getBigDecimal("confirmoriitemtax"),
                        confirmItem.getBigDecimal("confirmoriitemnum"),
                        confirmItem.getBigDecimal("confirmoriitemunitprice"),
                        "sim_red_confirm_bill");
                // The sub-detail id is the confirm sub-entry row's own id, not the confirm's item
                // id.
                relation.setsSubDetailId(confirmItem.getLong("id"));
                relationList.add(relation);
                redConfirmIdAndItemId.add(matchItemId + "●◆■" + confirmId + "●◆■" + confirmItemId);
                redConfirmId.add(confirmId);
            }
        }
        // For example, three confirm rows spread over two red confirms give a pushdown invoice
        // count of 2.
        setMatchBillAllMatch(matchBill, redConfirmId.size());
        setRedConfirmSource(matchBill, redConfirmId, "1", relationList);
        // Old relations of this bill are deleted before the new ones are saved, so rerunning the
        // match does not duplicate rows.
        DeleteServiceHelper.delete("sim_match_inv_relation", new QFilter("sbillid", "=",
                matchBill.getLong("id")).toArray());
        saveRelations(relationList, "1");
    }

    /**
     * Loads the listed red confirms and stamps them with a new bill number, match-bill values and
     * ISV extension fields. Returns null when no ids are given or none load.
     */
    private DynamicObject[] setRedConfirmSource(DynamicObject matchBill, Set<Object> redConfirmId, String marchTarget, List<BillRelationDTO> relationList) {
        if (CollectionUtils.isEmpty(redConfirmId)) {
            return null;
        }
        Pair<List<String>, List<String>> headAndItemIsvField = getMatchBillHeadAndItemIsvField();
        String selectField = String.join(",", "id", "source", "systemsource", "billno",
                "drawer", "remark", "buyeremail", "buyerphone", "buyerredemail", "returnstatus");
        // Head ISV fields must be in the select list, otherwise the partially loaded confirm would
        // not carry them for setExtField.
        if (CollectionUtils.isNotEmpty(headAndItemIsvField.getKey())) {
            selectField += "," + String.join(",", headAndItemIsvField.getKey());
        }
        // Item-level ISV fields are copied only for target "1", the only caller whose relations
        // carry real confirm item ids.
        boolean isMatchRedConfirmAndHasIsvItemKey = "1".equals(marchTarget) &&
                CollectionUtils.isNotEmpty(headAndItemIsvField.getValue());
        if (isMatchRedConfirmAndHasIsvItemKey) {
            List<String> itemKeyList =
                    headAndItemIsvField.getValue().stream().map(field -> "items." + field).collect(Collectors.toList());
            // The item id is loaded so each confirm item can be mapped back to its match item.
            itemKeyList.add("items.id");
            selectField += "," + String.join(",", itemKeyList);
        }
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                selectField, new QFilter("id", "in", redConfirmId).toArray());
        if (redConfirms != null && redConfirms.length != 0) {
            // 红字确认单明细id -> 匹配单明细id
            Map<Long, Long> redConfirmItemId2MatchItemMap = relationList
                    .stream().collect(Collectors.toMap(BillRelationDTO::gettDetailId, BillRelationDTO::getsDetailId, (v1, v2) -> v1));
            Map<Long, DynamicObject> matchItemId2ItemMap = matchBill.getDynamicObjectCollection("sim_original_bill_item")
                    .stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
            // Each confirm gets "200_", a fresh batch number and '_', followed by a suffix
            // BillHelper derives from a counter starting at 1. With two confirms the counter gives
            // 1 and 2.
            String billNoPrefix = "200_" + UUID.getBatchNumber() + '_';
            int i = 1;
            for (DynamicObject redConfirm : redConfirms) {
                redConfirm.set("billno", billNoPrefix + BillHelper.getBatchNumbersuffix(i++));
                setMatchBillVal2RedConfirm(matchBill, redConfirm);
                ExtHelper.setExtField(matchBill, redConfirm, headAndItemIsvField.getKey());
                if (isMatchRedConfirmAndHasIsvItemKey) {
                    DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
                    redConfirmItems.forEach(redConfirmItem -> {
                        // Confirm items with no relation get no item extension fields.
                        Long matchItemId = redConfirmItemId2MatchItemMap.get(redConfirmItem.getLong("id"));
                        if (matchItemId != null) {
                            ExtHelper.setExtField(matchItemId2ItemMap.get(matchItemId), redConfirmItem, headAndItemIsvField.getValue());
                        }
                    });
                }
            }
            ImcSaveServiceHelper.update(redConfirms);
            return redConfirms;
        }
        return null;
    }

    /**
     * 取匹配单字段值，并做非空判断，不为空则赋值
     *
     * @param matchBill   匹配单
     * @param redConfirm  红字信息表
     */
    void setMatchBillVal2RedConfirm(DynamicObject matchBill, DynamicObject redConfirm) {
        // Source and return status are always overwritten. Remark is overwritten even when the
        // match bill's remark is blank; the other fields are copied only when non-blank.
        redConfirm.set("source", "10");
        redConfirm.set("returnstatus", "0");
        fillInNullValue(matchBill, redConfirm, "systemsource");
        fillInNullValue(matchBill, redConfirm, "drawer");
        redConfirm.set("remark", matchBill.getString("remark"));
        // The three buyer contact fields form one group: if any of them is non-blank, all three
        // are copied, blanks included.
        fillInNullValue(matchBill, redConfirm, "buyeremail", "buyerphone", "buyerredemail");
    }

    /**
     * 给定字段中任一字段在 matchBill 中非空时，将这组字段全部从 matchBill 复制到 redConfirm
     *
     * @param matchBill   来源单据
     * @param redConfirm  目标红字确认单
     * @param keys        要处理的字段 key 列表（可变参数）
     */
    public void fillInNullValue(DynamicObject matchBill, DynamicObject redConfirm, String... keys) {
        // 检查是否至少有一个字段非空
        boolean isNotNull = false;
        // Once one key is non-blank the flag stays true. Passing no keys leaves the flag false, so
        // nothing is copied.
        for (String key : keys) {
            isNotNull = isNotNull || StringUtils.isNotBlank(matchBill.getString(key));
        }
        // 如果都是空则不处理
        if (!isNotNull) {
            return;
        }
        // 整组字段复制
        for (String key : keys) {
            // Copies raw values, so a blank sibling field overwrites the red confirm's existing
            // value. For example, email "a" with a blank phone sets both.
            redConfirm.set(key, matchBill.get(key));
        }
    }

    /**
     * 手工填写蓝票信息 - 生成红字信息表
     *
     * @param matchBill 匹配单
     */
    private void manuallyInvoiceRed(DynamicObject matchBill, Set<DynamicObject> redConfirms, String currentAccount) {
        // Creates and saves one red confirm per distinct blue invoice (code plus number) among the
        // sub-details. It then saves header-level relations and links the source bills to the new
        // confirms.
        List<BillRelationDTO> relationList = new ArrayList<>(4);
        String redReason = matchBill.getString("redreason");
        if (StringUtils.isNotBlank(redReason)) {
            // A blank red reason falls back to the invoice error code; a non-blank one is mapped
            // from the bill code through RedConfirmBillRedReasonEnum.
            redReason = RedConfirmBillRedReasonEnum.getCodeByBillCode(redReason);
        } else {
            redReason = RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode();
        }
        String billNoPrefix = "200_" + UUID.getBatchNumber() + '_';
        int i = 1;
        Pair<List<String>, List<String>> headAndItemIsvField = getMatchBillHeadAndItemIsvField();
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Code and number joined with a fixed separator. It holds every blue invoice seen,
        // including ones pushed in earlier runs.
        Set<String> invoiceCodeNo = new HashSet<>(items.size());
        for (DynamicObject item : items) {
            DynamicObjectCollection oriItems = item.getDynamicObjectCollection("subentryentity");
            for (DynamicObject oriItem : oriItems) {
                String invoicCode = oriItem.getString("oriinvoicecode");
                String invoiceNo = oriItem.getString("oriinvoiceno");
                // A repeat of an invoice seen earlier in this run is only marked pushed and gets
                // no second confirm.
                if (invoiceCodeNo.contains(invoicCode + "●◆■" + invoiceNo)) {
                    // 同一蓝票已处理，标记为已下推
                    oriItem.set("pushstatus", "1");
                    continue;
                }
                // An invoice already pushed before this run is recorded, so its later repeats are
                // just marked, and no confirm is created for it.
                if ("1".equals(oriItem.getString("pushstatus"))) {
                    invoiceCodeNo.add(invoicCode + "●◆■" + invoiceNo);
                    continue;
                }
                // The flag is set before the confirm is saved; if the save fails, the rollback in
                // matchBillRed discards it because the bill itself is not saved.
                oriItem.set("pushstatus", "1");
                // 根据发票代码和发票号码查蓝票
                DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                        InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoicCode, invoiceNo).toArray());
                // 生成红字信息表
                DynamicObject redConfirmObj = RedConfirmBillHelper.formatRedConfirm(billNoPrefix + BillHelper.getBatchNumbersuffix(i++),
                        UUID.randomUUID(), redReason, blueInvoice, currentAccount);
                // 设置匹配字段
                setMatchBillVal2RedConfirm(matchBill, redConfirmObj);
                ExtHelper.setExtField(matchBill, redConfirmObj, headAndItemIsvField.getKey());
                // Saved through the save operation of sim_red_confirm_bill. A failed result
                // becomes a MsgException with the operation's error message, which rolls back the
                // whole bill.
                OperationResult operationResult = OperationServiceHelper
                        .executeOperate("save", "sim_red_confirm_bill",
                                new DynamicObject[]{redConfirmObj}, null);
                if (!operationResult.isSuccess()) {
                    // 保存失败
                    throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
                            OperationConstant.getErrorMsg(operationResult));
                }


                invoiceCodeNo.add(invoicCode + "●◆■" + invoiceNo);

                // A header-level relation: the detail id and all amounts are zero, and the match
                // item is the one whose sub-detail produced the confirm.
                BillRelationDTO relation = new BillRelationDTO(matchBill.getLong("id"),
                        matchBill.getString("billno"),
                        item.getLong("id"),
                        redConfirmObj.getLong("id"),
                        redConfirmObj.getString("billno"),
                        0L,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        "sim_red_confirm_bill");
                relationList.add(relation);
                redConfirms.add(redConfirmObj);
            }
        }
        // For example, sub-details for invoices A, A and B, with B already pushed, give a count of
        // 2 and create one confirm, for A.
        setMatchBillAllMatch(matchBill, invoiceCodeNo.size());
        saveRelations(relationList, "3");
        saveOriginalBillAndRedConfirmRelation(matchBill, redConfirms);
    }

    /**
     * 手工填写红字确认单信息
     *
     * @param matchBill 匹配单
     */
    private void manuallyRedconfirmRed(DynamicObject matchBill) {
        // Relates each distinct red confirm id once, to the first match item that lists it, with
        // zero detail id and zero amounts.
        List<BillRelationDTO> relationList = new ArrayList<>(4);
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Set<Object> redConfirmIdSet = new HashSet<>(matchItems.size());
        for (DynamicObject matchItem : matchItems) {
            DynamicObjectCollection confirmItems = matchItem.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject confirmItem : confirmItems) {
                // The raw redconfirmpk value is the de-duplication key, so repeats of one confirm
                // under any match item are skipped.
                if (redConfirmIdSet.contains(confirmItem.get("redconfirmpk"))) {
                    // 去除重复的红字确认单
                    continue;
                }
                BillRelationDTO relation = new BillRelationDTO(matchBill.getLong("id"),
                        matchBill.getString("billno"),
                        matchItem.getLong("id"),
                        confirmItem.getLong("redconfirmpk"),
                        confirmItem.getString("confirminfocode"),
                        0L,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        "sim_red_confirm_bill");
                relationList.add(relation);
                redConfirmIdSet.add(confirmItem.get("redconfirmpk"));
            }
        }
        setMatchBillAllMatch(matchBill, redConfirmIdSet.size());
        // Target "2" copies only head fields, since its relations have no confirm item ids to map
        // items by.
        DynamicObject[] redConfirms = setRedConfirmSource(matchBill, redConfirmIdSet, "2", relationList);
        // Deleting before saving keeps exactly one set of relations per bill across reruns.
        DeleteServiceHelper.delete("sim_match_inv_relation", new QFilter("sbillid", "=",
                matchBill.getLong("id")).toArray());
        saveRelations(relationList, "2");
        // With no confirm loaded the returned array is null, and existing bill-to-confirm links
        // are left as they are.
        if (redConfirms != null) {
            // Old links to these confirms are removed so the recreated ones are not duplicated.
            DeleteServiceHelper.delete("sim_bill_inv_relation", new QFilter("tbillid", "in",
                    redConfirmIdSet).toArray());
            saveOriginalBillAndRedConfirmRelation(matchBill, Arrays.stream(redConfirms).collect(Collectors.toSet()));
        }

    }

    /**
     * Finds the source bills linked to this match bill in sim_matchbill_relation (rows whose
     * tbillid is the bill) and links every source bill to every given confirm. For example, 2
     * source bills and 3 confirms give 6 rows. A bill with no source relation gets none.
     */
    private void saveOriginalBillAndRedConfirmRelation(DynamicObject matchBill, Set<DynamicObject> redConfirmSet) {
        DynamicObjectCollection billRelations = ImcQueryServiceHelper.queryDistinctCollection("sim_matchbill_relation",
                "sbillid", "tbillid", Collections.singletonList(matchBill.getPkValue()));
        if (CollectionUtils.isEmpty(billRelations)) {
            return;
        }
        Set<Long> billIds = billRelations.stream().map(relation1 -> relation1.getLong("sbillid")).collect(Collectors.toSet());
        List<DynamicObject> relations = new ArrayList<>(billIds.size());
        for (Long billId : billIds) {
            for (DynamicObject redConfirm : redConfirmSet) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
                relation.set("sbillid", billId);
                relation.set("sbillno", matchBill.getString("billno"));
                relation.set("tbillid", redConfirm.getPkValue());
                relation.set("tbillno", redConfirm.getString("billno"));
                relation.set("ttable", "sim_red_confirm_bill");
                // Each link row carries the source bill id, this match bill's number, and the
                // match bill's org, with push type "-1".
                relation.set("pushtype", "-1");
                relation.set("org", DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")));
                relations.add(relation);
            }
        }
        ImcSaveServiceHelper.save(relations);
    }

    /**
     * Turns each DTO into a sim_match_inv_relation row by property copy and tags it with the match
     * target code of the calling path; an empty list saves nothing.
     */
    public void saveRelations(List<BillRelationDTO> relationList, String matchTarget) {
        if (CollectionUtils.isEmpty(relationList)) {
            return;
        }
        List<DynamicObject> relations = new ArrayList<>(relationList.size());
        for (BillRelationDTO relation : relationList) {
            DynamicObject relationObj = BusinessDataServiceHelper.newDynamicObject("sim_match_inv_relation");
            DynamicObjectUtil.bean2DynamicObject(relation, relationObj);
            relationObj.set("matchtarget", matchTarget);
            relations.add(relationObj);
        }
        ImcSaveServiceHelper.save(relations);
    }

    /**
     * Status "2" is what matchBillRed checks to skip finished bills. The pushed amount and tax are
     * set to the applied values, not summed from the relations.
     */
    private void setMatchBillAllMatch(DynamicObject matchBill, int pushInvoiceNum) {
        matchBill.set("pushdownstatus", "2");
        matchBill.set("pushdowninvoicenum", pushInvoiceNum);
        matchBill.set("pushdownamount", matchBill.get("applyamount"));
        matchBill.set("pushdowntax", matchBill.get("applytax"));
    }

    /**
     * @param oriItem                    蓝票明细
     * @param redInvoiceOrRedConfirmItem 红票明细 或 红字确认单明细
     */
    protected void calcUnitPriceAndNum(DynamicObject oriItem, DynamicObject redInvoiceOrRedConfirmItem) {
        // 换算单价数量
        redInvoiceOrRedConfirmItem.set("unitprice", oriItem.get("oriitemunitprice"));
        redInvoiceOrRedConfirmItem.set("taxunitprice", oriItem.get("oriitemtaxunitprice"));
        BigDecimal num = redInvoiceOrRedConfirmItem.getBigDecimal("num");
        if (MathUtils.isNullOrZero(num)) {
            return;
        }
        // 不含税不一致，调整数量
        BigDecimal unitPrice = redInvoiceOrRedConfirmItem.getBigDecimal("unitprice");
        BigDecimal amount = redInvoiceOrRedConfirmItem.getBigDecimal("amount");
        // When the DIFF_01 check flags quantity times unit price as not matching the amount, the
        // quantity is recomputed from amount and unit price. For example, quantity 4 at price 3
        // against amount 10 gets a new quantity.
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, unitPrice), amount, InvoiceConstant.DIFF_01)) {
            num = UnitPriceHelper.calcNum(amount, unitPrice);
            redInvoiceOrRedConfirmItem.set("num", num);
        }
        // 含税不一致，调整含税单价
        BigDecimal taxUnitPrice = redInvoiceOrRedConfirmItem.getBigDecimal("taxunitprice");
        BigDecimal taxAmount = redInvoiceOrRedConfirmItem.getBigDecimal("taxamount");
        // Runs after the quantity fix, so the tax-inclusive price is checked and, if needed,
        // recomputed against the possibly adjusted quantity.
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num,
                taxUnitPrice), taxAmount, InvoiceConstant.DIFF_01)) {
            redInvoiceOrRedConfirmItem.set("taxunitprice",
                    PriceHelper.calcPriceOrNum(taxAmount, num, true));
        }
    }

    /**
     * The key holds the head ISV fields shared by the match bill and the red confirm; the value
     * holds the item fields shared by their entries.
     */
    protected Pair<List<String>, List<String>> getMatchBillHeadAndItemIsvField() {
        return ExtHelper.getHeadAndItemIsvField("sim_match_bill",
                "sim_original_bill_item", "sim_red_confirm_bill", "items");
    }

}
