/*
 * Turns a batch of original bills into invoices and the records that link them. The main
 * issueInvoice locks the bills and merges them, then rejects merged bills that cannot be issued.
 * It splits the rest into ordinary invoices, red-info records or red-confirm records. In one new
 * transaction it saves invoices, relation rows, merge and match bills and the write-back onto the
 * original bills, and it may then queue invoices. Lists of BillRelationDTO carry state between
 * steps: s-side ids name the source and t-side ids the target. Two shorter overloads group bills
 * by jqbh and call the main method once per group.
 */
package kd.imc.sim.formplugin.issuing.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillRelateInvoicesConstant;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRemoveBillDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcBusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.ErrorMsgDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillInvoiceRelationHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByRuleServiceImpl;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class IssueInvoiceControlHelper {
    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceControlHelper.class);

    /**
     * 已废弃，始终返回 null。
     */
    @Deprecated
    public ErrorMsgDTO checkSpecialTypeRemark(IFormView view, String itemJsonArray) {
        return null;
    }

    /**
     * Returns a map with "failedInfo" (original bill id to message) and "invoiceList" (the
     * invoices and wait invoices created here). Bills rejected by the merge or by checkMerge, and
     * bills whose merged bill fails to split, are only reported in failedInfo. Any failure in the
     * save phase rolls back the transaction and is rethrown. A non-empty terminalNo is stamped on
     * every bill. A non-blank deviceNo overrides each merged bill's jqbh when splitting. account
     * is written onto created invoices unless it is the BILL_PUSH code. autoInvoice 1 queues
     * eligible invoices after commit.
     */
    public static Map<String, Object> issueInvoice(DynamicObject[] bills, String deviceNo, String terminalNo, String account, Integer autoInvoice, boolean isMergeBill, boolean isMergeBillDetail) {
        if (bills.length == 0) {
            throw new KDBizException(new ErrorCode("50001", ResManager.loadKDString("提交单据不存在。", "IssueInvoiceControlHelper_0", "imc-sim-service", new Object[0])), new Object[0]);
        } else {
            Map<String, Object> resultMap = Maps.newHashMap();
            List<DynamicObject> invoiceList = Lists.newArrayList();
            List<DynamicObject> redInfoList = Lists.newArrayList();
            List<DynamicObject> redConfirmList = Lists.newArrayList();
            Map<Long, String> failedInfo = Maps.newHashMap();
            // The bill numbers feed both the database lock and the log line.
            List<String> billNos = Arrays.stream(bills).map(bill -> bill.getString("billno")).collect(Collectors.toList());
            if (!StringUtils.isEmpty(terminalNo)) {
                Arrays.stream(bills).forEach(bill -> bill.set("terminalno", terminalNo));
            }

            IssueInvoiceControlHelper.LOGGER.info(String.format("IssueInvoiceHelper issueInvoice billNos:%s", SerializationUtils.toJsonString(billNos)));
            // The org of the first bill serves the whole batch: it scopes the lock, forms the
            // split-rule cache key and selects the org parameters read by fixNeedApplyInvoice.
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bills[0].get("orgid"));
            // The request trace id is the lock key. The outer finally releases the lock with the
            // same key, so the early return, a deferred MsgException and a rethrown failure all
            // free it.
            String batchNo = RequestContext.get().getTraceId();

            try {
                // The lock is taken before merging, so the bill numbers stay held through the
                // whole merge, split and save sequence.
                BillOperationLockUtil.getBillsDbLock(batchNo, billNos, orgId);
                MergeRequestDTO billRequest = (new MergeRequestDTO.Builder()).mergeBill(isMergeBill).mergeBillDetail(isMergeBillDetail).setJqbh(deviceNo).bills(bills).build();
                // The merge response supplies four things: the merged bills, the relations from
                // original bills to merged bills, the bills removed as not offsettable, and a bill
                // number map that every split request reuses.
                MergeResponseDTO mergeResponseDTO = (new BillMergeHelper()).mergeBill(billRequest);
                // Collects ids of original bills to drop from the batch; each id placed here also
                // receives a failedInfo message.
                Set<Long> billIds = new HashSet(bills.length);
                List<MergeRemoveBillDTO> removeBills = mergeResponseDTO.getRemoveBills();
                if (CollectionUtils.isNotEmpty(removeBills)) {
                    for (MergeRemoveBillDTO removeBill : removeBills) {
                        billIds.add(removeBill.getBillId());
                        failedInfo.put(removeBill.getBillId(), String.format(ResManager.loadKDString("单据%s:无法被冲抵，本次不支持开票。", "IssueInvoiceControlHelper_8", "imc-sim-service", new Object[0]), removeBill.getBillNo()));
                    }
                }

                // Groups merge relations by merged bill id. The map is built before any removal
                // below. checkMerge and the split loop both use it to find the original bills
                // behind a merged bill.
                Map<Long, List<BillRelationDTO>> mergeRelationMap = (Map) mergeResponseDTO.getRelations().stream().collect(Collectors.groupingBy(BillRelationDTO::gettBillId));
                // Each key pairs an original bill id with the id of the merged bill it went into.
                Map<Pair<Long, Long>, String> errorMap = checkMerge(bills, mergeResponseDTO, mergeRelationMap);
                LOGGER.info(String.format("issueInvoice errorMap:%s", SerializationUtils.toJsonString(errorMap)));
                Set<Map.Entry<Pair<Long, Long>, String>> entries = errorMap.entrySet();

                for (Map.Entry<Pair<Long, Long>, String> entry : entries) {
                    Long billId = (Long) ((Pair) entry.getKey()).getLeft();
                    if (billId != null && billId > 0L) {
                        billIds.add(billId);
                        failedInfo.put(billId, entry.getValue());
                        // Dropping a failed original bill removes all of its merge relations and
                        // the whole merged bill it sits in. Other original bills merged into that
                        // bill are therefore not issued in this call either.
                        mergeResponseDTO.getRelations().removeIf((relation) -> {
                            return relation.getsBillId().equals(billId);
                        });
                        mergeResponseDTO.getBills().removeIf((mergeBill) -> {
                            return mergeBill.get("id").equals(((Pair) entry.getKey()).getRight());
                        });
                    }
                }

                if (CollectionUtils.isNotEmpty(billIds)) {
                    // Rebuilds bills without the dropped ids. createMergeOrMatchBill,
                    // fillInvoiceInfoFromBill and copySpecialInfoAndExtraInfo later read this
                    // reduced array.
                    bills = Arrays.stream(bills).filter((bill) -> {
                        return !billIds.contains(bill.getLong("id"));
                    }).toArray(DynamicObject[]::new);
                }

                // Nothing is left to issue, so only the failures and an empty invoice list are
                // returned; the finally still releases the lock.
                if (bills.length == 0 || mergeResponseDTO.getBills().isEmpty()) {
                    resultMap.put("failedInfo", failedInfo);
                    resultMap.put("invoiceList", invoiceList);
                    return resultMap;
                }

                List<DynamicObject> billList = mergeResponseDTO.getBills();
                IssueInvoiceControlHelper.LOGGER.info(String.format("issueInvoice merge success billList:%s", SerializationUtils.toJsonString(billList)));
                List<BillRelationDTO> billRelations = Lists.newArrayList();
                List<BillRelationDTO> invoiceRelationList = Lists.newArrayList();
                // One request object is reused for every merged bill. The rule is therefore reset
                // to null before each bill; otherwise a bill with a blank or default rule would be
                // split by the previous bill's rule.
                SplitRequestDTO splitRequest = new SplitRequestDTO();
                Iterator<DynamicObject> iterator = billList.iterator();
                // Caches split rules under the org id concatenated with the rule code. For
                // example, org 100 and code "R1" give the key "100R1", so a code repeated within
                // the batch is looked up once.
                Map<String, DynamicObject> ruleMap = new HashMap(10);

                while (iterator.hasNext()) {
                    DynamicObject bill = iterator.next();

                    try {
                        splitRequest.setBill(bill);
                        splitRequest.setBillNoMap(mergeResponseDTO.getBillNoMap());
                        splitRequest.setRuleObj(null);
                        String ruleCode = bill.getString("splitrule");
                        // Blank codes and codes listed in SplitByRuleServiceImpl.DEFAULT_RULE
                        // leave ruleObj null, and no rule record is loaded for them.
                        if (StringUtils.isNotBlank(ruleCode) && !SplitByRuleServiceImpl.DEFAULT_RULE.contains(ruleCode)) {
                            DynamicObject rule = ruleMap.get(orgId + ruleCode);
                            if (rule == null) {
                                rule = SplitRuleHelper.getRuleByCode(orgId, ruleCode);
                            }

                            ruleMap.put(orgId + ruleCode, rule);
                            splitRequest.setRuleObj(rule);
                        }

                        // A blank deviceNo falls back to the merged bill's own jqbh.
                        SplitResponseDTO splitResponseDTO = BillSplitHelper.splitBill(splitRequest, StringUtils.isBlank(deviceNo) ? bill.getString("jqbh") : deviceNo);
                        // Relations from merged bills to split output accumulate here for every
                        // successful split. doOriginalTaxDeviation, createMergeOrMatchBill and the
                        // relation composition all read them.
                        invoiceRelationList.addAll(splitResponseDTO.getRelations());
                        // Split output goes to exactly one of three lists, chosen by the merged
                        // bill's kind: red-info records, all-E red-confirm records, or ordinary
                        // invoices. Only ordinary invoices receive the mergelable marker.
                        if (BillHelper.isRedInfo(bill)) {
                            redInfoList.addAll(splitResponseDTO.getInvoices());
                        } else if (BillHelper.isAllERedConfirm(bill)) {
                            // When account equals the BILL_PUSH code, the records keep the account
                            // the split gave them. Any other value, including an empty string,
                            // overwrites it.
                            if (!OpenApiInterfaceCodeEnum.BILL_PUSH.getCode().equals(account)) {
                                for (DynamicObject invoice : splitResponseDTO.getInvoices()) {
                                    invoice.set("account", account);
                                }
                            }

                            redConfirmList.addAll(splitResponseDTO.getInvoices());
                        } else {
                            List<DynamicObject> invoices = splitResponseDTO.getInvoices();
                            for (DynamicObject invoice : invoices) {
                                if (!OpenApiInterfaceCodeEnum.BILL_PUSH.getCode().equals(account)) {
                                    invoice.set("account", account);
                                }

                                if (StringUtils.isNotBlank(bill.getString("mergelable"))) {
                                    invoice.set("mergelable", "1");
                                }
                            }

                            invoiceList.addAll(splitResponseDTO.getInvoices());
                        }

                        // Only merged bills that split without an exception contribute their merge
                        // relations. billRelations therefore decides which original bills count as
                        // successful.
                        billRelations.addAll(mergeRelationMap.get(bill.getLong("id")));
                    } catch (Exception e) {
                        // billList is the merge response's own list. Removing through the iterator
                        // drops the failed merged bill from every later step that reads
                        // mergeResponseDTO.getBills(). Every original bill behind it gets the
                        // exception message.
                        iterator.remove();
                        Set<Long> failBillIds = mergeRelationMap.get(bill.getLong("id")).stream().collect(Collectors.groupingBy(BillRelationDTO::getsBillId)).keySet();
                        for (Long failBillId : failBillIds) {
                            failedInfo.put(failBillId, e.getMessage());
                        }

                        LOGGER.error("IssueInvoiceHelper issueInvoice invoke", e);
                    }
                }

                // Original bills with at least one relation to a successfully split merged bill;
                // only these get their confirmed amounts written back.
                Set<Long> successBillIds = billRelations.stream().collect(Collectors.groupingBy(BillRelationDTO::getsBillId)).keySet();
                List<DynamicObject> origSuccessBills = Arrays.stream(bills).filter((bill) -> {
                    return successBillIds.contains(bill.getLong("id"));
                }).collect(Collectors.toList());
                // Runs before relations are composed and saved, because it adjusts tax and amount
                // on billRelations in place.
                doOriginalTaxDeviation(mergeResponseDTO.getBills(), billRelations, invoiceRelationList);
                // Everything up to the catch runs in a new transaction. A Throwable marks it for
                // rollback, and the close in the finally ends it either way. Mail and queueing
                // happen only afterwards.
                TXHandle tx = TX.requiresNew();
                // Primary keys of red confirm bills whose wait invoice was created; mail for them
                // is sent only after the transaction closes.
                List<Object> idList = Lists.newArrayListWithCapacity(0);
                // A red confirm submit problem is kept here instead of thrown, so the other saves
                // still commit. It is thrown after the mail is sent, and a later problem replaces
                // an earlier one.
                MsgException msgException = null;

                try {
                    // Must run before setOriginalBillByInvRelation. It sets status and batch
                    // fields on the same original bill objects, and the later update is what saves
                    // them.
                    List<DynamicObject> matchBillList = createMergeOrMatchBill(bills, mergeResponseDTO.getBills(), invoiceRelationList, billRelations);
                    // The composed relations serve as links from original bills to invoices: their
                    // sDetailId is matched to original bill item ids and their tBillId to invoice
                    // ids.
                    List<BillRelationDTO> invRelation = BillInvoiceRelationHelper.mergeRelation(billRelations, invoiceRelationList);
                    BillProcessTabUtil.fillInvoiceInfoFromBill(bills, invRelation, invoiceList);
                    setOriginalBillByInvRelation(origSuccessBills, invRelation);
                    // The saved relation objects are passed to warpRedAllEInvoiceData when red
                    // confirm bills are built below.
                    List<DynamicObject> invRelationDOList = saveInvRelation(invRelation);
                    // Marks, special info and drawer are applied to the in-memory invoices before
                    // the save, so one save persists all of them.
                    if (CollectionUtils.isNotEmpty(invoiceList)) {
                        InvoiceUtils.dealInvoicesListMark(new HashMap(), invoiceList);
                        copySpecialInfoAndExtraInfo(invoiceList, bills);
                        updateDrawerForMotorVehicle(invoiceList);
                        ImcSaveServiceHelper.save(invoiceList);
                    }

                    if (CollectionUtils.isNotEmpty(redInfoList)) {
                        // Red-info records go through the "save" operation. A failed result throws
                        // inside the transaction and so rolls back everything saved so far.
                        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_info", (DynamicObject[]) redInfoList.toArray(new DynamicObject[0]), OperateOption.create());
                        if (!operationResult.isSuccess()) {
                            throw new KDBizException(operationResult.getMessage());
                        }

                        for (DynamicObject redInfo : redInfoList) {
                            // A red-info record whose status is "3" after the save gets a wait
                            // invoice, which is also added to the returned invoice list.
                            if ("3".equals(redInfo.get("status"))) {
                                DynamicObject waitInvoice = OriginalBillPluginIssueControl.genWaitInvoice(redInfo);
                                ImcSaveServiceHelper.save(waitInvoice);
                                invoiceList.add(waitInvoice);
                            }
                        }
                    } else if (CollectionUtils.isNotEmpty(redConfirmList)) {
                        List<DynamicObject> redConfirmBillList = new ArrayList(redConfirmList.size());
                        Map<Long, Long> redConfirmId2RedInvoiceIdMap = new HashMap(redConfirmList.size());
                        // Numbers the red confirm records of this batch. The prefix is "200_" plus
                        // a batch number and "_". The suffix comes from
                        // BillHelper.getBatchNumbersuffix with an index starting at 1, so the
                        // first two records use indexes 1 and 2.
                        String billNoPrefix = "200_" + UUID.getBatchNumber() + '_';
                        int billNoIndex = 1;

                        for (DynamicObject redConfirm : redConfirmList) {
                            redConfirm.set("billno", billNoPrefix + BillHelper.getBatchNumbersuffix(billNoIndex++));
                            DynamicObject redConfirmBill = BillProcessTabUtil.warpRedAllEInvoiceData(invRelationDOList, redConfirm, null, null, null, true);
                            redConfirmBill.set("source", "10");
                            ImcSaveServiceHelper.update(redConfirmBill);
                            redConfirmBillList.add(redConfirmBill);
                            // Maps the red confirm bill id to the id of the split record it was
                            // built from. saveMatchInvRelation uses this to find relations whose
                            // target is either id.
                            redConfirmId2RedInvoiceIdMap.put(redConfirmBill.getLong("id"), redConfirm.getLong("id"));
                            boolean isNeedGenInvoice = true;
                            // Submission is tried only when the red confirm bill has no number or
                            // its confirm status is in invalidConfirmStatus. A non-null submit
                            // result is treated as an error. A status for which
                            // isNotInvoiceByNumber is true also blocks the wait invoice.
                            if (StringUtils.isEmpty(redConfirmBill.getString("number")) || RedConfirmStatusEnum.invalidConfirmStatus.contains(redConfirmBill.getString("confirmstatus"))) {
                                ApiResult submitResult = RedConfirmBillHelper.submit(redConfirmBill);
                                if (submitResult != null) {
                                    LOGGER.info(String.format("申请红字确认单返回：%s", JSON.toJSONString(submitResult)));
                                    isNeedGenInvoice = false;
                                    msgException = new MsgException(submitResult.getErrorCode(), String.format(ResManager.loadKDString("原蓝票红冲生成红字确认单出错：%s。", "RedConfirmBillHelper_8", "imc-sim-service", new Object[0]), submitResult.getMessage()));
                                } else if (RedConfirmStatusEnum.isNotInvoiceByNumber(redConfirmBill.getString("confirmstatus"))) {
                                    isNeedGenInvoice = false;
                                    msgException = new MsgException(ApiErrCodeEnum.REDCONFIRM_ERROR_STATUS.getCode(), String.format(ResManager.loadKDString("原蓝票红冲生成红字确认单状态为：%s，不支持立即开票", "RedConfirmBillHelper_18", "imc-sim-service", new Object[0]), RedConfirmStatusEnum.getBillCodeByDesc(redConfirmBill.getString("confirmstatus"))));
                                }
                            }

                            // buyertype "4" marks these wait invoices for fixNeedApplyInvoice,
                            // which may hold them back from the queue.
                            if (isNeedGenInvoice) {
                                DynamicObject waitInvoice = RedConfirmBillHelper.createWaitInvoice(redConfirmBill);
                                waitInvoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(redConfirm.get("orgid")));
                                waitInvoice.set("buyertype", "4");
                                waitInvoice.set("issuebillstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
                                waitInvoice.set("batchbelong", redConfirm.getString("batchbelong"));
                                List<DynamicObject> copyList = new ArrayList();
                                copyList.add(waitInvoice);
                                // Reuses the batch special-info copy for a single invoice by
                                // wrapping it in a list.
                                copySpecialInfoAndExtraInfo(copyList, bills);
                                ImcSaveServiceHelper.save(waitInvoice);
                                idList.add(redConfirmBill.getPkValue());
                                invoiceList.add(waitInvoice);
                            }
                        }

                        // Runs after all red confirm bills are built, because it needs both the id
                        // map and the full red confirm bill list.
                        saveMatchInvRelation(matchBillList, invoiceRelationList, billRelations, redConfirmId2RedInvoiceIdMap, redConfirmBillList);
                    }

                    LOGGER.info(String.format("issueInvoice origSuccessBills:%s", SerializationUtils.toJsonString(origSuccessBills)));
                    // Reloads only the mergelable field of each invoice linked by the composed
                    // relations, for dealOriginalBillNumDifference.
                    DynamicObject[] invoices = getAllInvoices(invRelation);
                    ItemMerge2OneHelper.dealOriginalBillNumDifference(invoices);
                } catch (Throwable e) {
                    tx.markRollback();
                    LOGGER.error(e);
                    throw new KDBizException(new ErrorCode("5003", e.getMessage()), new Object[0]);
                } finally {
                    tx.close();
                }

                // Mail goes out after the commit; with no wait invoices created, the list is
                // empty.
                RedConfirmBillMailHelper.sendEmailImm(idList);
                // The deferred red confirm error surfaces only now, after data is committed and
                // mail is sent. The caller then receives an exception instead of the result map,
                // and nothing is queued.
                if (null != msgException) {
                    throw msgException;
                }

                // Decides which invoices may be queued; wait invoices flagged with buyertype "4"
                // can be held back by org parameters.
                List<DynamicObject> subimitInvoiceList = fixNeedApplyInvoice(invoiceList, orgId);
                if (autoInvoice == 1 && CollectionUtils.isNotEmpty(subimitInvoiceList)) {
                    if (CollectionUtils.isEmpty(subimitInvoiceList)) {
                        return resultMap;
                    }

                    LOGGER.info(String.format("submitInvoice2MQ invoiceList:%s", SerializationUtils.toJsonString(subimitInvoiceList)));
                    IssueInvoiceMqHelper.submitInvoice2MQ((DynamicObject[]) subimitInvoiceList.toArray(new DynamicObject[0]));
                    // Runs only after the invoices are queued; its own failures are logged, not
                    // thrown.
                    callBackThirdApiSystem(subimitInvoiceList);
                }

                resultMap.put("failedInfo", failedInfo);
                resultMap.put("invoiceList", invoiceList);
                return resultMap;
            } finally {
                // Released on every exit from the try, including exceptions.
                BillOperationLockUtil.releaseDbLock(batchNo);
            }
        }
    }

    /**
     * Fills special-business fields on the red confirm invoices in invoiceList; invoices with a
     * blank or "00" specialtype are skipped. For each red confirm invoice, the red confirm bill
     * found by infocode is tried first. The blue invoice found by originalinvoiceno is used only
     * if no non-empty red confirm value was copied. Then the original bill, matched by info code
     * or else by blue invoice number, fills what is still empty. One query is run for red confirm
     * bills and one for blue invoices; bills may be null.
     */
    public static void copySpecialInfoAndExtraInfo(List<DynamicObject> invoiceList, DynamicObject[] bills) {
        List<DynamicObject> redAllEInvoices = new ArrayList();
        List<String> redConfirmNos = new ArrayList();
        QFilter filter = null;

        for (DynamicObject invoice : invoiceList) {
            String specialType = invoice.getString("specialtype");
            if ("00".equals(specialType) || StringUtils.isBlank(specialType)) {
                continue;
            }

            String issueType = invoice.getString("issuetype");
            String invoiceType = invoice.getString("invoicetype");
            // Only red confirm invoices are updated later, but info codes and original numbers are
            // gathered from every special invoice.
            if (InvoiceUtils.isRedConfirmInvoice(issueType, invoiceType)) {
                redAllEInvoices.add(invoice);
            }

            String infoCode = invoice.getString("infocode");
            if (StringUtils.isNotBlank(infoCode)) {
                redConfirmNos.add(infoCode);
            }

            // Builds one OR filter over the original numbers of special invoices whose original
            // type is all-E. For example, numbers A and B give invoiceno = A or invoiceno = B.
            if (InvoiceUtils.isAllEInvoice(invoice.getString("originalinvoicetype")) && StringUtils.isNotBlank(invoice.getString("originalinvoiceno"))) {
                if (null == filter) {
                    filter = new QFilter("invoiceno", "=", invoice.getString("originalinvoiceno"));
                } else {
                    filter = filter.or("invoiceno", "=", invoice.getString("originalinvoiceno"));
                }
            }
        }

        // With no red confirm invoices, no query is run.
        if (redAllEInvoices.size() == 0) {
            return;
        }

        Map<String, DynamicObject> redConfirmNoMap = new HashMap(redAllEInvoices.size());
        Map<String, DynamicObject> blueInvoiceMap = new HashMap(redAllEInvoices.size());
        if (redConfirmNos.size() > 0) {
            // The org for the red confirm query comes from the first invoice of the whole list,
            // not of the red confirm subset.
            QFilter redConfirmFilter = ImcBaseDataHelper.getRedConfirmFilter(DynamicObjectUtil.getDynamicObjectLongValue(invoiceList.get(0).get("orgid"))).and("number", "in", redConfirmNos);
            DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), redConfirmFilter.toArray());
            for (DynamicObject redConfirm : redConfirms) {
                redConfirmNoMap.put(redConfirm.getString("number"), redConfirm);
            }
        }

        if (null != filter) {
            // When two loaded invoices share a number, the one loaded last wins; the bill maps
            // below follow the same last-wins rule.
            DynamicObject[] blueInvs = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), filter.toArray());
            for (DynamicObject blueInv : blueInvs) {
                blueInvoiceMap.put(blueInv.getString("invoiceno"), blueInv);
            }
        }

        Map<String, DynamicObject> redConfirmNoBillMap = new HashMap(redAllEInvoices.size());
        Map<String, DynamicObject> blueInvoiceNoBillMap = new HashMap(redAllEInvoices.size());
        if (null != bills) {
            for (DynamicObject bill : bills) {
                String infoCode = bill.getString("infocode");
                String blueInvoiceNo = bill.getString("blueinvoiceno");
                if (StringUtils.isNotBlank(infoCode)) {
                    redConfirmNoBillMap.put(infoCode, bill);
                }

                if (StringUtils.isNotBlank(blueInvoiceNo)) {
                    blueInvoiceNoBillMap.put(blueInvoiceNo, bill);
                }
            }
        }

        for (DynamicObject invoice : redAllEInvoices) {
            String infoCode = invoice.getString("infocode");
            String originalInvoiceNo = invoice.getString("originalinvoiceno");
            DynamicObject redConfirm = redConfirmNoMap.get(infoCode);
            DynamicObject blueInvoice = blueInvoiceMap.get(originalInvoiceNo);
            boolean isSetSpecialField = false;
            // The flag becomes true once any non-empty red confirm value is copied, and that
            // decides whether the blue invoice is used.
            if (null != redConfirm) {
                isSetSpecialField = fillSpecialInfoFromRedConfirm(invoice, redConfirm, isSetSpecialField);
            }

            if (!isSetSpecialField && null != blueInvoice) {
                fillSpecialInfoFromBlueInvoice(invoice, blueInvoice);
            }

            // The original bill is matched by info code first and by blue invoice number second.
            DynamicObject bill = redConfirmNoBillMap.get(infoCode);
            if (null == bill) {
                bill = blueInvoiceNoBillMap.get(originalInvoiceNo);
            }

            if (null != bill) {
                fillSpecialInfoFromBill(invoice, bill);
            }
        }
    }

    /**
     * Header fields come from the bill only where the invoice value is empty. Item collections
     * take every non-empty bill value, overwriting the invoice's.
     */
    private static void fillSpecialInfoFromBill(DynamicObject invoice, DynamicObject bill) {
        setDefaultValueFromBill(bill, invoice, "landtaxno", "landtaxno");
        setDefaultValueFromBill(bill, invoice, "simpleaddress", "simpleaddress");
        setDefaultValueFromBill(bill, invoice, "detailaddress", "detailaddress");
        setDefaultValueFromBill(bill, invoice, "startleasedate", "startleasedate");
        setDefaultValueFromBill(bill, invoice, "endleasedate", "endleasedate");
        setDefaultValueFromBill(bill, invoice, "buildingname", "buildingname");
        setDefaultValueFromBill(bill, invoice, "crosscitysign", "crosscitysign");
        setDefaultValueFromBill(bill, invoice, "estateid", "estateid");
        setDefaultValueFromBill(bill, invoice, "areaunit", "areaunit");
        setDefaultValueFromBill(bill, invoice, "approvedprice", "approvedprice");
        setDefaultValueFromBill(bill, invoice, "actualturnover", "actualturnover");
        setDefaultValueFromBill(bill, invoice, "estatecode", "estatecode");
        setDefaultValueFromBill(bill, invoice, "crosscitytaxverifyno", "crosscitytaxverifyno");
        copySpecialItems(bill, invoice, "freights", false);
        copySpecialItems(bill, invoice, "estatesales", false);
        copySpecialItems(bill, invoice, "travelers", false);
        copySpecialItems(bill, invoice, "vehichevesselships", false);
    }

    /**
     * Emptiness follows isValueEmpty. When the invoice value is empty, the bill value is copied
     * even if it is empty too.
     */
    private static void setDefaultValueFromBill(DynamicObject bill, DynamicObject invoice, String billKey, String invoiceKey) {
        Object targetValue = invoice.get(invoiceKey);
        boolean isValueEmpty = isValueEmpty(targetValue);
        if (isValueEmpty) {
            Object soruceValue = bill.get(billKey);
            invoice.set(invoiceKey, soruceValue);
        }

    }

    /**
     * Header fields take every non-empty blue invoice value, overwriting the invoice's, and the
     * returned flag goes unused. Item collections are filled only where the invoice row's value is
     * empty.
     */
    private static void fillSpecialInfoFromBlueInvoice(DynamicObject invoice, DynamicObject blueInvoice) {
        boolean isSetSpecialField = false;
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice, "landtaxno", "landtaxno", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice, "simpleaddress", "simpleaddress", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice, "detailaddress", "detailaddress", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice, "startleasedate", "startleasedate", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice, "endleasedate", "endleasedate", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice, "buildingname", "buildingname", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice, "crosscitysign", "crosscitysign", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice, "estateid", "estateid", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice, "areaunit", "areaunit", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice, "approvedprice", "approvedprice", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice, "actualturnover", "actualturnover", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice, "estatecode", "estatecode", isSetSpecialField);
        isSetSpecialField = setValueIfEmpty(blueInvoice, invoice, "crosscitytaxverifyno", "crosscitytaxverifyno", isSetSpecialField);
        copySpecialItems(blueInvoice, invoice, "freights", true);
        copySpecialItems(blueInvoice, invoice, "estatesales", true);
        copySpecialItems(blueInvoice, invoice, "travelers", true);
        copySpecialItems(blueInvoice, invoice, "vehichevesselships", true);
    }

    /**
     * Copies rows by position. The target is padded with new rows when the source is longer; for
     * example, 3 source rows and 1 target row add 2. Extra target rows are left alone. Every
     * property of the source row type except id is considered, and only when the target row has
     * it. With isTargetEmptyFillValue true, only empty target values are filled. With false, every
     * non-empty source value overwrites the target.
     */
    private static void copySpecialItems(DynamicObject blueInvoice, DynamicObject invoice, String itemsKey, boolean isTargetEmptyFillValue) {
        DynamicObjectCollection sourceItems = blueInvoice.getDynamicObjectCollection(itemsKey);
        DynamicObjectCollection targetItems = invoice.getDynamicObjectCollection(itemsKey);
        int difference = sourceItems.size() - targetItems.size();
        int i;
        if (difference > 0) {
            for (i = 0; i < difference; ++i) {
                targetItems.addNew();
            }
        }

        for (i = 0; i < sourceItems.size(); ++i) {
            DynamicObject sourceItem = (DynamicObject) sourceItems.get(i);
            DynamicObject targetItem = (DynamicObject) targetItems.get(i);
            DataEntityPropertyCollection properties = sourceItem.getDataEntityType().getProperties();

            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                if (isTargetEmptyFillValue) {
                    if (!"id".equals(name)) {
                        Object targetValue = targetItem.get(name);
                        boolean isValueEmpty = isValueEmpty(targetValue);
                        if (isValueEmpty && targetItem.containsProperty(name)) {
                            targetItem.set(name, sourceItem.get(name));
                        }
                    }
                } else if (!"id".equals(name)) {
                    Object sourceValue = sourceItem.get(name);
                    boolean isValueEmpty = isValueEmpty(sourceValue);
                    if (!isValueEmpty && targetItem.containsProperty(name)) {
                        targetItem.set(name, sourceItem.get(name));
                    }
                }
            }
        }

    }

    /**
     * Counts as empty: null, a blank String, a Long or Integer equal to zero, and a BigDecimal for
     * which BigDecimalUtil.compareZero is true. Any other non-null value, such as a Date or
     * Boolean, is never empty.
     */
    private static boolean isValueEmpty(Object sourceValue) {
        boolean isValueEmpty = false;
        if (sourceValue instanceof BigDecimal && BigDecimalUtil.compareZero((BigDecimal) sourceValue)) {
            isValueEmpty = true;
        }

        if (sourceValue instanceof String && StringUtils.isBlank((String) sourceValue)) {
            isValueEmpty = true;
        }

        if (null == sourceValue) {
            isValueEmpty = true;
        }

        if (sourceValue instanceof Long && 0L == (Long) sourceValue) {
            isValueEmpty = true;
        }

        if (sourceValue instanceof Integer && 0 == (Integer) sourceValue) {
            isValueEmpty = true;
        }

        return isValueEmpty;
    }

    /**
     * Copies by specialtype. "E03" copies the header fields landtaxno through
     * crosscitytaxverifyno. "E04" copies freights rows, "E09" travelers rows and "E07"
     * vehichevesselships rows. Rows are handled only when the red confirm has some, and the
     * invoice's collection is padded by position. Any other type returns the incoming flag
     * unchanged.
     */
    private static boolean fillSpecialInfoFromRedConfirm(DynamicObject invoice, DynamicObject redConfirm, boolean isSetSpecialField) {
        String specialType = invoice.getString("specialtype");
        if ("E03".equals(specialType)) {
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice, "landtaxno", "landtaxno", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice, "simpleaddress", "simpleaddress", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice, "detailaddress", "detailaddress", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice, "startleasedate", "startleasedate", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice, "endleasedate", "endleasedate", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice, "buildingname", "buildingname", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice, "crosscitysign", "crosscitysign", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice, "estateid", "estateid", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice, "areaunit", "areaunit", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice, "approvedprice", "approvedprice", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice, "actualturnover", "actualturnover", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice, "estatecode", "estatecode", isSetSpecialField);
            isSetSpecialField = setValueIfEmpty(redConfirm, invoice, "crosscitytaxverifyno", "crosscitytaxverifyno", isSetSpecialField);
        }

        int difference;
        int i;
        DynamicObject sourceItem;
        DynamicObject targetItem;
        if ("E04".equals(specialType)) {
            DynamicObjectCollection freightItems = invoice.getDynamicObjectCollection("freights");
            DynamicObjectCollection confirmFreightItems = redConfirm.getDynamicObjectCollection("freights");
            difference = confirmFreightItems.size() - freightItems.size();
            // A red confirm with no rows leaves the invoice's rows as they are.
            if (confirmFreightItems.size() > 0) {
                if (difference > 0) {
                    for (i = 0; i < difference; ++i) {
                        freightItems.addNew();
                    }
                }

                for (i = 0; i < confirmFreightItems.size(); ++i) {
                    sourceItem = (DynamicObject) confirmFreightItems.get(i);
                    targetItem = (DynamicObject) freightItems.get(i);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "transporttype", "transporttype", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "startplace", "startplace", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "endplace", "endplace", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "licenseplate", "licenseplate", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "transportgoods", "transportgoods", isSetSpecialField);
                }
            }
        }

        if ("E09".equals(specialType)) {
            DynamicObjectCollection travelerItems = invoice.getDynamicObjectCollection("travelers");
            DynamicObjectCollection confirmTravelerItems = redConfirm.getDynamicObjectCollection("travelers");
            difference = confirmTravelerItems.size() - travelerItems.size();
            if (confirmTravelerItems.size() > 0) {
                if (difference > 0) {
                    for (i = 0; i < difference; ++i) {
                        travelerItems.addNew();
                    }
                }

                for (i = 0; i < confirmTravelerItems.size(); ++i) {
                    sourceItem = (DynamicObject) confirmTravelerItems.get(i);
                    targetItem = (DynamicObject) travelerItems.get(i);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "traveler", "traveler", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "travelercardtype", "travelercardtype", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "travelercardno", "travelercardno", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "traveldate", "traveldate", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "travelerstartplace", "travelerstartplace", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "travelerendplace", "travelerendplace", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "travelertransporttype", "travelertransporttype", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "travelerseatclass", "travelerseatclass", isSetSpecialField);
                }
            }
        }

        if ("E07".equals(specialType)) {
            DynamicObjectCollection shipItems = invoice.getDynamicObjectCollection("vehichevesselships");
            DynamicObjectCollection confirmShipItems = redConfirm.getDynamicObjectCollection("vehichevesselships");
            difference = confirmShipItems.size() - shipItems.size();
            if (confirmShipItems.size() > 0) {
                if (difference > 0) {
                    for (i = 0; i < difference; ++i) {
                        shipItems.addNew();
                    }
                }

                for (i = 0; i < confirmShipItems.size(); ++i) {
                    sourceItem = (DynamicObject) confirmShipItems.get(i);
                    targetItem = (DynamicObject) shipItems.get(i);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "policyno", "policyno", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "shipsno", "shipsno", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "perioddate", "perioddate", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "vehiclecode", "vehiclecode", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "vehiclevesselamount", "vehiclevesselamount", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "vehiclelateamount", "vehiclelateamount", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "vehicletotalamount", "vehicletotalamount", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "periodstartdate", "periodstartdate", isSetSpecialField);
                    isSetSpecialField = setValueIfEmpty(sourceItem, targetItem, "periodenddate", "periodenddate", isSetSpecialField);
                }
            }
        }

        return isSetSpecialField;
    }

    /**
     * Copies the source value whenever it is non-empty, regardless of the target, and returns
     * true. Otherwise it returns the incoming flag. Chained calls therefore stay true once any
     * copy happens: false, true, false across three fields ends true.
     */
    private static boolean setValueIfEmpty(DynamicObject redConfirm, DynamicObject invoice, String redConfirmKey, String invoiceFiledKey, boolean isSetNewValue) {
        Object sourceValue = redConfirm.get(redConfirmKey);
        boolean isValueEmpty = isValueEmpty(sourceValue);
        if (!isValueEmpty) {
            invoice.set(invoiceFiledKey, sourceValue);
            return true;
        } else if (isSetNewValue) {
            return isSetNewValue;
        } else {
            return false;
        }
    }

    /**
     * Acts only when the first invoice has a textfield1 property. For invoices whose systemsource
     * is "BILL_CENTER" and whose textfield1 is one of the two listed codes, systemsource is
     * replaced in memory by that code before the external handler runs. Exceptions are logged and
     * swallowed, so issuing is unaffected. Expects a non-empty list, which the caller ensures.
     */
    private static void callBackThirdApiSystem(List<DynamicObject> invoiceList) {
        try {
            boolean hasField = DynamicObjectUtil.checkDynamicObjectHasField(invoiceList.get(0), "textfield1");
            if (!hasField) {
                return;
            }

            for (DynamicObject dynamicObject : invoiceList) {
                String systemSource = dynamicObject.getString("systemsource");
                if ("BILL_CENTER".equals(systemSource)) {
                    String systemCode = dynamicObject.getString("textfield1");
                    LOGGER.info("callBackThirdApiSystem, systemSource:{}, systemCode:{}", systemSource, systemCode);
                    if ("FuShiImage".equals(systemCode) || "9999".equals(systemCode)) {
                        dynamicObject.set("systemsource", systemCode);
                        (new ExternalSystemDataHandler()).dealUpdateOpenInvoiceStatus(dynamicObject, null);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

    }

    /**
     * The target bill id of each composed relation is an invoice id; only the mergelable field is
     * loaded.
     */
    private static DynamicObject[] getAllInvoices(List<BillRelationDTO> invRelation) {
        List<Object> invoicePks = new ArrayList();

        for (BillRelationDTO billRelationDTO : invRelation) {
            invoicePks.add(billRelationDTO.gettBillId());
        }

        return BusinessDataServiceHelper.load("sim_vatinvoice", "mergelable", (new QFilter("id", "in", invoicePks.toArray())).toArray());
    }

    /**
     * Moves tax deviations onto the bill-to-merged relations, grouped by merged item id
     * (tDetailId), in two passes. First, each invoice relation with non-zero taxDeviation adjusts
     * the highest-tax relation of its merged item (sDetailId). Second, each merged item with
     * non-zero taxdeviation does the same. Tax drops and amount rises by the deviation, so their
     * sum stays unchanged: tax 13.00, amount 100.00 and deviation 0.02 give 12.98 and 100.02. For
     * negative taxes, the highest is the one nearest zero.
     */
    private static void doOriginalTaxDeviation(List<DynamicObject> mergeBills, List<BillRelationDTO> billRelationList, List<BillRelationDTO> invoiceRelationList) {
        Map<Long, List<BillRelationDTO>> billRelationMap = billRelationList.stream().collect(Collectors.groupingBy(BillRelationDTO::gettDetailId));
        List<BillRelationDTO> invoiceRelations = invoiceRelationList.stream().filter((relation) -> {
            return relation.getTaxDeviation().compareTo(BigDecimal.ZERO) != 0;
        }).collect(Collectors.toList());

        for (BillRelationDTO invoiceRelation : invoiceRelations) {
            List<BillRelationDTO> billRelations = billRelationMap.get(invoiceRelation.getsDetailId());
            if (!CollectionUtils.isEmpty(billRelations)) {
                billRelations.stream().max(Comparator.comparing(BillRelationDTO::getTax)).ifPresent((relation) -> {
                    relation.setTax(relation.getTax().subtract(invoiceRelation.getTaxDeviation()));
                    relation.setAmount(relation.getAmount().add(invoiceRelation.getTaxDeviation()));
                });
            }
        }

        for (DynamicObject mergeBill : mergeBills) {
            DynamicObjectCollection mergeBillItems = mergeBill.getDynamicObjectCollection("sim_original_bill_item");

            for (DynamicObject mergeBillItem : mergeBillItems) {
                BigDecimal taxdeviation = mergeBillItem.getBigDecimal("taxdeviation");
                if (taxdeviation.compareTo(BigDecimal.ZERO) != 0) {
                    List<BillRelationDTO> relations = billRelationMap.get(mergeBillItem.getLong("id"));
                    if (!CollectionUtils.isEmpty(relations)) {
                        relations.stream().max(Comparator.comparing(BillRelationDTO::getTax)).ifPresent((relation) -> {
                            relation.setTax(relation.getTax().subtract(taxdeviation));
                            relation.setAmount(relation.getAmount().add(taxdeviation));
                        });
                    }
                }
            }
        }
    }

    /**
     * Reports only merged bills with a negative total for which isFilledBlue is false and that
     * have relations. Each original bill inside is reported when billproperties is "1", or by
     * invoice type for all-E, normal and special; other types produce no entry. For special types
     * the message depends on applicant. An applicant matching neither code stores an empty
     * message, which still removes the bill in issueInvoice.
     */
    private static Map<Pair<Long, Long>, String> checkMerge(DynamicObject[] bills, MergeResponseDTO mergeResponseDTO, Map<Long, List<BillRelationDTO>> mergeRelationMap) {
        // Maps original bills by id, keeping the first on duplicate ids.
        Map<Long, DynamicObject> origBillMap = Arrays.stream(bills).collect(Collectors.toMap((k) -> {
            return k.getLong("id");
        }, (v) -> {
            return v;
        }, (v1, v2) -> {
            return v1;
        }));
        HashMap<Pair<Long, Long>, String> resultMap = Maps.newHashMapWithExpectedSize(bills.length);
        List<DynamicObject> mergeBills = mergeResponseDTO.getBills();

        for (DynamicObject mergeBill : mergeBills) {
            if (!BigDecimalUtil.lessZero(mergeBill.getBigDecimal("totalamount")) || BillHelper.isFilledBlue(mergeBill)) {
                continue;
            }

            List<BillRelationDTO> relations = mergeRelationMap.get(mergeBill.getLong("id"));
            if (CollectionUtils.isEmpty(relations)) {
                continue;
            }

            Set<Long> billIdSet = relations.stream().map(BillRelationDTO::getsBillId).collect(Collectors.toSet());

            for (Long billId : billIdSet) {
                DynamicObject bill = origBillMap.get(billId);
                if ("1".equals(bill.getString("billproperties"))) {
                    resultMap.put(Pair.of(billId, mergeBill.getLong("id")), String.format(ResManager.loadKDString("%s:正负数单据合并成负数单据失败。", "IssueInvoiceControlHelper_6", "imc-sim-service", new Object[0]), bill.getString("billno")));
                } else {
                    String invoiceType = bill.getString("invoicetype");
                    if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                        resultMap.put(Pair.of(billId, mergeBill.getLong("id")), String.format(ResManager.loadKDString("%1$s:正负数单据合并成负数单据失败，负数数电需要补充原蓝票信息。%2$s", "IssueInvoiceControlHelper_1", "imc-sim-service", new Object[0]), bill.getString("billno"), "<br>"));
                    } else if (InvoiceUtils.isNormalInvoice(invoiceType)) {
                        resultMap.put(Pair.of(billId, mergeBill.getLong("id")), String.format(ResManager.loadKDString("%1$s:正负数单据合并成负数单据失败，负数普票需要补充原蓝票发票代码号码。%2$s", "IssueInvoiceControlHelper_2", "imc-sim-service", new Object[0]), bill.getString("billno"), "<br>"));
                    } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                        String showTip = "";
                        String applicant = bill.getString("applicant");
                        if (StringUtils.isNotBlank(applicant)) {
                            if (RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode().equals(applicant)) {
                                showTip = String.format(ResManager.loadKDString("%1$s:购方申请的负数专票单据必须填写红字信息编号信息才能开票。%2$s", "IssueInvoiceControlHelper_3", "imc-sim-service", new Object[0]), bill.getString("billno"), "<br>");
                            } else if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
                                showTip = String.format(ResManager.loadKDString("%1$s:销方申请的负数专票单据必须填写红字信息表标号或原蓝票代码号码信息才能开票。%2$s", "IssueInvoiceControlHelper_4", "imc-sim-service", new Object[0]), bill.getString("billno"), "<br>");
                            }
                        } else {
                            showTip = String.format(ResManager.loadKDString("%1$s:负数专票单据必须填申请方以及【红字信息表编号/红字确认单】或原蓝票代码号码信息才能开票。%2$s", "IssueInvoiceControlHelper_5", "imc-sim-service", new Object[0]), bill.getString("billno"), "<br>");
                        }

                        resultMap.put(Pair.of(billId, mergeBill.getLong("id")), showTip);
                    }
                }
            }
        }

        return resultMap;
    }

    /**
     * Saves into "sim_bill_inv_relation".
     */
    public static List<DynamicObject> saveInvRelation(List<BillRelationDTO> invRelation) {
        return saveInvRelation(invRelation, "sim_bill_inv_relation");
    }

    /**
     * Creates one tableId object per relation by copying bean properties, and saves them in a
     * single call. An empty list saves nothing and returns an empty list.
     */
    public static List<DynamicObject> saveInvRelation(List<BillRelationDTO> invRelation, String tableId) {
        List<DynamicObject> relation = new ArrayList(invRelation.size());
        if (invRelation.size() > 0) {
            for (BillRelationDTO billRelationDTO : invRelation) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(tableId);
                DynamicObjectUtil.bean2DynamicObject(billRelationDTO, dynamicObject);
                relation.add(dynamicObject);
            }

            ImcSaveServiceHelper.save(relation);
        }

        return relation;
    }

    /**
     * Groups bills by jqbh and issues each group with that value as deviceNo, no terminalNo and an
     * empty account, so created invoices get an empty account. After each group, the first
     * non-empty failure message throws. Groups already issued keep their committed transactions,
     * and group order follows the HashMap. channelType is only logged.
     */
    public static void issueInvoice(DynamicObject[] bills, Integer autoInvoice, boolean isMergeBill, boolean isMergeBillDetail, String channelType) {
        if (bills.length <= 0) {
            throw new KDBizException(ResManager.loadKDString("申请单数据不存在。", "IssueInvoiceControlHelper_7", "imc-sim-service", new Object[0]));
        } else {
            LOGGER.info("issueInvoice, bills:{}, channelType:{}", bills.length, channelType);
            Map<String, List<DynamicObject>> billMap = Stream.of(bills).collect(Collectors.groupingBy((k) -> {
                return k.getString("jqbh");
            }));
            Set<Map.Entry<String, List<DynamicObject>>> entries = billMap.entrySet();

            for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                Map<String, Object> resultMap = issueInvoice(entry.getValue().toArray(new DynamicObject[0]), entry.getKey(), null, "", autoInvoice, isMergeBill, isMergeBillDetail);
                if (resultMap.containsKey("failedInfo")) {
                    // Only emptiness of each message is checked, so a bill reported with an empty
                    // message does not cause a throw.
                    Map<String, String> failedInfoMap = (Map) resultMap.get("failedInfo");

                    for (Map.Entry<String, String> entryObject : failedInfoMap.entrySet()) {
                        String message = entryObject.getValue();
                        if (StringUtils.isNotEmpty(message)) {
                            throw new KDBizException(message);
                        }
                    }
                }
            }

        }
    }

    @SdkDeprecated
    public static void issueInvoice(DynamicObject[] bills, Integer autoInvoice, boolean isMergeBill, boolean isMergeBillDetail) {
        if (bills.length <= 0) {
            throw new KDBizException(ResManager.loadKDString("申请单数据不存在。", "IssueInvoiceControlHelper_7", "imc-sim-service", new Object[0]));
        } else {
            Map<String, List<DynamicObject>> billMap = Stream.of(bills).collect(Collectors.groupingBy((k) -> {
                return k.getString("jqbh");
            }));
            Set<Map.Entry<String, List<DynamicObject>>> entries = billMap.entrySet();

            for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                issueInvoice(entry.getValue().toArray(new DynamicObject[0]), entry.getKey(), null, OpenApiInterfaceCodeEnum.BILL_PUSH.getCode(), autoInvoice, isMergeBill, isMergeBillDetail);
            }
        }
    }

    /**
     * Finds all non-cancelled add-invoice records that share a serial number with the given bills.
     * First it reads the serial numbers of those bills' non-cancelled records. Then it loads id
     * and originalbillid of every non-cancelled record, of any bill, with those serials. Returns
     * null when the bills have no such record.
     */
    public static DynamicObject[] findRelateInvoice(List<Long> pkList) {
        QFilter isCancelFilter = new QFilter("iscancel", "!=", BillRelateInvoicesConstant.IsCancelEnum.YES);
        DynamicObject[] dbRelate = BusinessDataServiceHelper.load("sim_bill_add_invoice", "serialno", (new QFilter("originalbillid", "in", pkList.toArray())).and(isCancelFilter).toArray());
        Set<String> typeSet = new HashSet(4);
        if (dbRelate != null && dbRelate.length > 0) {
            for (DynamicObject invoice : dbRelate) {
                typeSet.add(invoice.getString("serialno"));
            }
        }

        return typeSet.size() > 0 ? BusinessDataServiceHelper.load("sim_bill_add_invoice", String.join(",", "id", "originalbillid"), (new QFilter("serialno", "in", typeSet.toArray())).and(BillHelper.notCancelFilter()).toArray()) : null;
    }

    /**
     * Writes issued values back onto successful original bills and saves them all in one update. A
     * bill with any relation of push type "-1" is marked fully confirmed. Otherwise each item's
     * relations are summed and confirmamount grows by their amount, plus tax when hsbz is "1".
     * What was not issued goes to the deviation fields, and remaining values are zeroed. Example:
     * a tax-inclusive item with remaining 113 and tax 13, and one relation of 99.98 and 13.02,
     * gives amountdeviation +0.02, taxdeviation -0.02 and confirmamount +113.
     */
    public static void setOriginalBillByInvRelation(List<DynamicObject> origSuccessBills, List<BillRelationDTO> invRelations) {
        if (!CollectionUtils.isEmpty(origSuccessBills) && !CollectionUtils.isEmpty(invRelations)) {
            Map<Long, List<BillRelationDTO>> billRelationMap = invRelations.stream().collect(Collectors.groupingBy(BillRelationDTO::getsDetailId));

            for (DynamicObject origBill : origSuccessBills) {
                boolean isTax = "1".equals(origBill.getString("hsbz"));
                boolean isRelation = invRelations.stream().filter((relation) -> {
                    // Relations belong to this bill when sBillId equals the bill's primary key.
                    return relation.getsBillId().equals(origBill.getPkValue());
                }).anyMatch((relation) -> {
                    return "-1".equals(relation.getPushType());
                });
                if (isRelation) {
                    setOriginalAllConfirmed(origBill);
                } else {
                    BigDecimal confirmAmount = origBill.getBigDecimal("confirmamount");
                    BigDecimal mainTaxDeviation = origBill.getBigDecimal("maintaxdeviation");
                    DynamicObjectCollection items = origBill.getDynamicObjectCollection("sim_original_bill_item");

                    for (DynamicObject item : items) {
                        BigDecimal amountSum = BigDecimal.ZERO;
                        BigDecimal numSum = BigDecimal.ZERO;
                        BigDecimal taxSum = BigDecimal.ZERO;
                        List<BillRelationDTO> relations = billRelationMap.get(item.getLong("id"));
                        if (CollectionUtils.isNotEmpty(relations)) {
                            for (BillRelationDTO relation : relations) {
                                confirmAmount = confirmAmount.add(relation.getAmount().add(isTax ? relation.getTax() : BigDecimal.ZERO));
                                amountSum = amountSum.add(relation.getAmount());
                                numSum = numSum.add(relation.getNum());
                                taxSum = taxSum.add(relation.getTax());
                            }
                        }

                        // With tax-inclusive pricing the remaining amount includes tax, so the tax
                        // is removed before comparing with the issued net amount.
                        BigDecimal remainValidAmount = item.getBigDecimal("remainvalidamount").subtract(isTax ? item.getBigDecimal("remainvalidtax") : BigDecimal.ZERO);
                        item.set("amountdeviation", item.getBigDecimal("amountdeviation").add(remainValidAmount.subtract(amountSum)));
                        item.set("numdeviation", item.getBigDecimal("numdeviation").add(item.getBigDecimal("remainvalidnum").subtract(numSum)));
                        BigDecimal taxDeviation = item.getBigDecimal("remainvalidtax").subtract(taxSum);
                        item.set("taxdeviation", item.getBigDecimal("taxdeviation").add(taxDeviation));
                        item.set("remainvalidamount", BigDecimal.ZERO);
                        item.set("remainvalidtax", BigDecimal.ZERO);
                        item.set("remainvalidnum", BigDecimal.ZERO);
                        // Non-gift items with a zero amount get zeropushflag "1".
                        if (!item.getBoolean("gift") && item.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
                            item.set("zeropushflag", "1");
                        }

                        // The bill-level tax deviation accumulates every item's tax deviation.
                        mainTaxDeviation = mainTaxDeviation.add(taxDeviation);
                    }

                    origBill.set("maintaxdeviation", mainTaxDeviation);
                    origBill.set("confirmamount", confirmAmount);
                    origBill.set("confirmstate", "2");
                    foreignCurrencyDeviation(origBill);
                }
            }

            ImcSaveServiceHelper.update(origSuccessBills);
        }
    }

    /**
     * Acts only when fromcurr passes CurrencyHelper.isFrom. Each item with non-zero taxdeviation
     * gets fromtaxdeviation = fromtax × taxdeviation / tax. The division runs at scale 100 and the
     * result is rounded to the currency's amtprecision, both half-up (mode 4). The sum goes to
     * foreigntaxdifference. Example: fromtax 20, tax 10, deviation 0.03 and precision 2 give 0.06.
     */
    private static void foreignCurrencyDeviation(DynamicObject bill) {
        DynamicObject fromCurr = bill.getDynamicObject("fromcurr");
        if (CurrencyHelper.isFrom(fromCurr)) {
            BigDecimal formTaxDeviationSum = BigDecimal.ZERO;
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");

            for (DynamicObject item : items) {
                BigDecimal taxDeviation = item.getBigDecimal("taxdeviation");
                if (MathUtils.isNullOrZero(taxDeviation)) {
                    continue;
                }

                BigDecimal fromTax = item.getBigDecimal("fromtax");
                BigDecimal fromTaxDeviation = fromTax.multiply(taxDeviation.divide(item.getBigDecimal("tax"), 100, 4)).setScale(fromCurr.getInt("amtprecision"), 4);
                item.set("fromtaxdeviation", fromTaxDeviation);
                formTaxDeviationSum = formTaxDeviationSum.add(fromTaxDeviation);
            }

            bill.set("foreigntaxdifference", formTaxDeviationSum);
        }
    }

    /**
     * Sets confirmamount to totalamount for tax-inclusive bills (hsbz "1") and to invoiceamount
     * otherwise, and sets confirmstate "2". It zeroes every item's remaining amount, tax and
     * number and flags non-gift zero-amount items. The caller saves.
     */
    public static void setOriginalAllConfirmed(DynamicObject bill) {
        boolean isTax = "1".equals(bill.getString("hsbz"));
        bill.set("confirmamount", bill.getBigDecimal(isTax ? "totalamount" : "invoiceamount"));
        bill.set("confirmstate", "2");
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");

        for (DynamicObject item : items) {
            item.set("remainvalidamount", BigDecimal.ZERO);
            item.set("remainvalidtax", BigDecimal.ZERO);
            item.set("remainvalidnum", BigDecimal.ZERO);
            if (!item.getBoolean("gift") && item.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
                item.set("zeropushflag", "1");
            }
        }

    }

    /**
     * Reloads the bills from the database and copies comprehensivestatus and operatebatch from the
     * first passed bill onto all of them. If any relation lacks sDetailId, every bill is marked
     * fully confirmed. Otherwise each relation is subtracted from its item's remaining values and
     * added to confirmamount. Example: tax-inclusive remaining 113 minus a relation of 100 plus
     * tax 13 leaves 0, so confirmstate becomes "2"; any item left non-zero gives "1".
     */
    public static void setSplitOriginalBillByInvRelation(List<DynamicObject> origSuccessBills, List<BillRelationDTO> invRelation) {
        if (!CollectionUtils.isEmpty(origSuccessBills) && !CollectionUtils.isEmpty(invRelation)) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(origSuccessBills.stream().map((bill) -> {
                return bill.getLong("id");
            }).toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));

            for (DynamicObject original : bills) {
                original.set("comprehensivestatus", origSuccessBills.get(0).get("comprehensivestatus"));
                original.set("operatebatch", origSuccessBills.get(0).get("operatebatch"));
            }

            // Checked first because groupingBy below rejects a null key.
            if (invRelation.stream().anyMatch((relation) -> {
                return relation.getsDetailId() == null;
            })) {
                for (DynamicObject bill : bills) {
                    setOriginalAllConfirmed(bill);
                }

                ImcSaveServiceHelper.update(bills);
            } else {
                Map<Long, List<BillRelationDTO>> billRelationMap = invRelation.stream().collect(Collectors.groupingBy(BillRelationDTO::getsDetailId));

                for (DynamicObject origBill : bills) {
                    boolean isTax = "1".equals(origBill.getString("hsbz"));
                    BigDecimal confirmamount = origBill.getBigDecimal("confirmamount");
                    boolean isDetailAllConfirm = true;
                    DynamicObjectCollection items = origBill.getDynamicObjectCollection("sim_original_bill_item");

                    for (DynamicObject item : items) {
                        List<BillRelationDTO> relations = billRelationMap.get(item.getLong("id"));
                        BigDecimal remainValidAmount = item.getBigDecimal("remainvalidamount");
                        BigDecimal remainValidTax = item.getBigDecimal("remainvalidtax");
                        BigDecimal remainValidNum = item.getBigDecimal("remainvalidnum");
                        if (CollectionUtils.isNotEmpty(relations)) {
                            for (BillRelationDTO relation : relations) {
                                confirmamount = confirmamount.add(relation.getAmount().add(isTax ? relation.getTax() : BigDecimal.ZERO));
                                remainValidTax = remainValidTax.subtract(relation.getTax());
                                remainValidNum = remainValidNum.subtract(relation.getNum());
                                remainValidAmount = remainValidAmount.subtract(relation.getAmount().add(isTax ? relation.getTax() : BigDecimal.ZERO));
                            }
                        }

                        item.set("remainvalidamount", remainValidAmount);
                        item.set("remainvalidtax", remainValidTax);
                        item.set("remainvalidnum", remainValidNum);
                        // An item still counts as confirmed when either its remaining amount or
                        // its remaining amount plus tax is zero.
                        if (remainValidAmount.compareTo(BigDecimal.ZERO) != 0 && remainValidAmount.add(remainValidTax).compareTo(BigDecimal.ZERO) != 0) {
                            isDetailAllConfirm = false;
                        }
                    }

                    origBill.set("confirmamount", confirmamount);
                    if (isDetailAllConfirm) {
                        origBill.set("confirmstate", "2");
                    } else {
                        origBill.set("confirmstate", "1");
                    }
                }

                ImcSaveServiceHelper.update(bills);
            }
        }
    }

    /**
     * Links each red confirm bill to the match bills of negative merged bills. Split relations
     * targeting its mapped split record id, or else its own id, give the match bill ids; merge
     * relations then give the original bills behind them. Those bills get comprehensivestatus "41"
     * or "37" when uploadstatus is "1", depending on info codes, and "38" otherwise. Relation rows
     * are built, match items get sub-rows, and match amounts copy the red confirm's. Match bills
     * are saved per red confirm; relation rows are saved once at the end.
     */
    private static void saveMatchInvRelation(List<DynamicObject> matchBillList, List<BillRelationDTO> invRelationDOList, List<BillRelationDTO> matchRelation, Map<Long, Long> redConfirmId2RedInvoiceIdMap, List<DynamicObject> redConfirmList) {
        if (!CollectionUtils.isEmpty(invRelationDOList) && !CollectionUtils.isEmpty(redConfirmList)) {
            // Match bill ids equal merged bill ids, since createMatchBillByOriginalBill keeps the
            // merged bill's primary key.
            Set<Long> matchBillIds = matchBillList.stream().map((k) -> {
                return k.getLong("id");
            }).collect(Collectors.toSet());
            List<BillRelationDTO> matchBillRelation = matchRelation.stream().filter((relation) -> {
                return matchBillIds.contains(relation.gettBillId());
            }).collect(Collectors.toList());
            Map<Long, List<BillRelationDTO>> matchInvRelationMap = invRelationDOList.stream().filter((relation) -> {
                return matchBillIds.contains(relation.getsBillId());
            }).collect(Collectors.groupingBy(BillRelationDTO::gettBillId));
            List<DynamicObject> matchInvRelationList = new ArrayList(invRelationDOList.size());

            for (DynamicObject redConfirm : redConfirmList) {
                if (redConfirm == null) {
                    continue;
                }

                // A red confirm bill missing from the map looks up key 0, which finds nothing, so
                // the lookup by its own id is tried next.
                Long redInvoiceId = redConfirmId2RedInvoiceIdMap.getOrDefault(redConfirm.getLong("id"), 0L);
                List<BillRelationDTO> matchInvRelations = matchInvRelationMap.get(redInvoiceId);
                if (CollectionUtils.isEmpty(matchInvRelations)) {
                    matchInvRelations = matchInvRelationMap.get(redConfirm.getPkValue());
                    if (CollectionUtils.isEmpty(matchInvRelations)) {
                        continue;
                    }
                }

                Set<Long> matchBillIdSet = matchInvRelations.stream().map(BillRelationDTO::getsBillId).collect(Collectors.toSet());
                List<Long> billIdList = matchBillRelation.stream().filter((relation) -> {
                    return matchBillIdSet.contains(relation.gettBillId());
                }).map(BillRelationDTO::getsBillId).distinct().collect(Collectors.toList());
                if (CollectionUtils.isEmpty(billIdList)) {
                    continue;
                }

                DynamicObject[] bills = ImcBusinessDataServiceHelper.batchLoad("sim_original_bill", String.join(",", "infocode", "comprehensivestatus", "blueinvoiceno"), "id", billIdList);
                if (bills.length == 0) {
                    continue;
                }

                // Status, match target and the choice between blue invoice and red confirm
                // sub-rows all depend on whether any loaded original bill has an info code.
                boolean hasInfoCode = Arrays.stream(bills).anyMatch((bill) -> {
                    return StringUtils.isNotBlank(bill.getString("infocode"));
                });
                boolean applySuccess = "1".equals(redConfirm.getString("uploadstatus"));

                for (DynamicObject bill : bills) {
                    if (applySuccess) {
                        if (hasInfoCode) {
                            bill.set("comprehensivestatus", "41");
                        } else {
                            bill.set("comprehensivestatus", "37");
                        }
                    } else {
                        bill.set("comprehensivestatus", "38");
                    }
                }

                ImcSaveServiceHelper.update(bills);
                // The first load only finds which match bills exist; the second loads them with
                // their full type so their items can be edited.
                DynamicObject[] matchBills = BusinessDataServiceHelper.load("sim_match_bill", "id", (new QFilter("id", "in", matchBillIdSet)).toArray());
                if (matchBills.length == 0) {
                    continue;
                }

                matchBills = BusinessDataServiceHelper.load(Arrays.stream(matchBills).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("sim_match_bill"));

                for (BillRelationDTO matchInvRelation : matchInvRelations) {
                    DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_match_inv_relation");
                    DynamicObjectUtil.bean2DynamicObject(matchInvRelation, relation);
                    if (hasInfoCode) {
                        relation.set("matchtarget", "2");
                    } else {
                        relation.set("matchtarget", "3");
                    }

                    // Relation rows pointing at the split record are redirected to the red confirm
                    // bill. Every row takes sbillno from the first match bill and zero detail id
                    // and amounts.
                    if (relation.get("tbillid").equals(redInvoiceId)) {
                        relation.set("tbillid", redConfirm.getPkValue());
                    }

                    relation.set("sbillno", matchBills[0].getString("billno"));
                    relation.set("tdetailid", 0L);
                    relation.set("amount", 0L);
                    relation.set("tax", 0L);
                    relation.set("price", 0L);
                    relation.set("num", 0L);
                    relation.set("ttable", "sim_red_confirm_bill");
                    matchInvRelationList.add(relation);
                }

                DynamicObject blueInvoice = null;
                // The blue invoice is looked up only when no original bill has an info code. If it
                // is not found, match items get a red confirm sub-row instead.
                if (!hasInfoCode) {
                    blueInvoice = QueryServiceHelper.queryOne("sim_vatinvoice", String.join(",", "id", "invoicecode", "invoiceno", "invoiceamount", "totaltax"), InvoiceQFilterUtil.getInvoiceByCodeAndNo(redConfirm.getString("originalinvoicecode"), redConfirm.getString("originalinvoiceno")).toArray());
                }

                for (DynamicObject matchBill : matchBills) {
                    DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");

                    for (DynamicObject matchItem : items) {
                        matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                        if (blueInvoice == null) {
                            DynamicObjectCollection redConfirmItems = matchItem.getDynamicObjectCollection("confirmsubentryentity");
                            DynamicObject redConfirmItem = redConfirmItems.addNew();
                            redConfirmItem.set("confirminfocode", redConfirm.getString("number"));
                            redConfirmItem.set("redconfirmpk", redConfirm.getPkValue());
                            redConfirmItem.set("confirmoriinvoicecode", redConfirm.getString("originalinvoicecode"));
                            redConfirmItem.set("confirmoriinvoiceno", redConfirm.getString("originalinvoiceno"));
                        } else {
                            DynamicObjectCollection oriInvoiceItems = matchItem.getDynamicObjectCollection("subentryentity");
                            DynamicObject oriItem = oriInvoiceItems.addNew();
                            oriItem.set("oriinvoiceid", blueInvoice.getLong("id"));
                            oriItem.set("oriitemseq", -1);
                            oriItem.set("infocode", redConfirm.getString("number"));
                            oriItem.set("oriinvoicecode", blueInvoice.getString("invoicecode"));
                            oriItem.set("oriinvoiceno", blueInvoice.getString("invoiceno"));
                            oriItem.set("pushstatus", "1");
                            oriItem.set("oriitemamount", blueInvoice.getBigDecimal("invoiceamount"));
                            oriItem.set("oriitemtax", blueInvoice.getBigDecimal("totaltax"));
                        }
                    }

                    matchBill.set("matchamount", redConfirm.getBigDecimal("invoiceamount"));
                    matchBill.set("matchtax", redConfirm.getBigDecimal("totaltax"));
                    matchBill.set("matchtotalamount", redConfirm.getBigDecimal("totalamount"));
                    matchBill.set("pushdownamount", matchBill.get("applyamount"));
                    matchBill.set("pushdowntax", matchBill.get("applytax"));
                    matchBill.set("pushdowninvoicenum", 1);
                }

                ImcSaveServiceHelper.save(matchBills);
            }

            ImcSaveServiceHelper.save(matchInvRelationList);
        }
    }

    /**
     * Merged bills with a positive total become merge bills. The rest become match bills only when
     * they are all-E; zero counts as non-positive, and non-positive bills of other types get
     * neither. Returns the match bills.
     */
    private static List<DynamicObject> createMergeOrMatchBill(DynamicObject[] originalBillList, List<DynamicObject> mergeBillList, List<BillRelationDTO> invRelation, List<BillRelationDTO> billRelations) {
        List<DynamicObject> positiveBillList = new ArrayList(mergeBillList.size());
        List<DynamicObject> negativeBillList = new ArrayList(mergeBillList.size());

        for (DynamicObject mergeBill : mergeBillList) {
            if (mergeBill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0) {
                positiveBillList.add(mergeBill);
            } else if (InvoiceUtils.isAllEInvoice(mergeBill.getString("invoicetype"))) {
                negativeBillList.add(mergeBill);
            }
        }

        // The map holds the same objects as issueInvoice's bills array, so status changes made
        // through it are saved by the later original-bill update.
        Map<Long, DynamicObject> billId2BillMap = Arrays.stream(originalBillList).collect(Collectors.toMap((k) -> {
            return k.getLong("id");
        }, (v) -> {
            return v;
        }, (v1, v2) -> {
            return v1;
        }));
        // One operate batch per call, suffixed "blue" for merge bills and "red" for match bills.
        String operateBatch = (new AllEBillCommonCustomEvent()).getOperateBatch();
        saveMergeBill(billId2BillMap, positiveBillList, operateBatch, invRelation, billRelations);
        return saveMatchBill(billId2BillMap, negativeBillList, operateBatch, billRelations);
    }

    /**
     * Builds and saves one match bill per negative merged bill. Its original bills get
     * comprehensivestatus "35", matchstatus "1" and the red batch. Merge relations into these
     * merged bills get the merged bill number and are saved to "sim_matchbill_relation". Returns
     * an empty list when there are no negative bills.
     */
    private static List<DynamicObject> saveMatchBill(Map<Long, DynamicObject> billId2BillMap, List<DynamicObject> negativeBillList, String operateBatch, List<BillRelationDTO> billRelations) {
        if (CollectionUtils.isEmpty(negativeBillList)) {
            return new ArrayList(1);
        } else {
            Set<Long> negativeBillIds = negativeBillList.stream().map((k) -> {
                return k.getLong("id");
            }).collect(Collectors.toSet());
            List<BillRelationDTO> matchBillRelation = billRelations.stream().filter((relation) -> {
                return negativeBillIds.contains(relation.gettBillId());
            }).collect(Collectors.toList());
            // TreeMap from merged bill id to the ids of its original bills.
            Map<Long, Set<Long>> mergeIdToBillIdMap = matchBillRelation.stream().collect(Collectors.groupingBy(BillRelationDTO::gettBillId, TreeMap::new, Collectors.mapping(BillRelationDTO::getsBillId, Collectors.toSet())));
            List<DynamicObject> matchBills = new ArrayList(negativeBillList.size());
            Map<Long, String> mergeBillId2BillNoMap = new HashMap(negativeBillList.size());
            List<DynamicObject> originalBills = new ArrayList(negativeBillList.size());

            for (DynamicObject mergeBill : negativeBillList) {
                List<BillRelationDTO> relations = matchBillRelation.stream().filter((relation) -> {
                    return relation.gettBillId().equals(mergeBill.getLong("id"));
                }).collect(Collectors.toList());
                // A merged bill with no relations is given the whole match relation list, because
                // createMatchBillByOriginalBill reads the first relation's bill number.
                DynamicObject matchBill = createMatchBillByOriginalBill(mergeBill, operateBatch + "red", CollectionUtils.isEmpty(relations) ? matchBillRelation : relations);
                if (StringUtils.isNotBlank(mergeBill.getString("infocode"))) {
                    matchBill.set("matchtarget", "2");
                } else {
                    matchBill.set("matchtarget", "3");
                }

                matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                matchBill.set("pushdownstatus", "2");
                matchBill.set("matchtype", "0");
                matchBill.set("matchinvoicenum", 1);
                matchBill.set("batchstatus", "");
                matchBills.add(matchBill);
                mergeBillId2BillNoMap.put(mergeBill.getLong("id"), mergeBill.getString("billno"));
                Set<Long> originalBillIds = mergeIdToBillIdMap.get(mergeBill.getLong("id"));
                if (CollectionUtils.isNotEmpty(originalBillIds)) {
                    for (Long originalBillId : originalBillIds) {
                        DynamicObject originalBill = billId2BillMap.get(originalBillId);
                        originalBill.set("comprehensivestatus", "35");
                        originalBill.set("operatebatch", operateBatch + "red");
                        originalBill.set("matchstatus", "1");
                        originalBills.add(originalBill);
                    }
                }
            }

            (new MinusBillMatchHelper()).checkOriginalbillIsPush(originalBills);

            for (BillRelationDTO mergeRelation : matchBillRelation) {
                mergeRelation.settBillNo(mergeBillId2BillNoMap.get(mergeRelation.gettBillId()));
            }

            saveInvRelation(matchBillRelation, "sim_matchbill_relation");
            ImcSaveServiceHelper.save(matchBills);
            return matchBills;
        }
    }

    /**
     * Builds and saves one merge bill per positive merged bill, numbered by the first
     * comma-separated part of its billno; "B1,B2" gives "B1". Its original bills get
     * comprehensivestatus "02" unless already "08", plus the blue batch. Merge relations get the
     * merge bill number and go to "sim_mergebill_relation". Split relations out of these merged
     * bills take it as source number and go to "sim_merge_inv_relation".
     */
    private static void saveMergeBill(Map<Long, DynamicObject> billId2BillMap, List<DynamicObject> positiveBillList, String operateBatch, List<BillRelationDTO> invRelation, List<BillRelationDTO> billRelations) {
        if (!CollectionUtils.isEmpty(positiveBillList)) {
            Set<Long> positiveBillIds = positiveBillList.stream().map((k) -> {
                return k.getLong("id");
            }).collect(Collectors.toSet());
            List<BillRelationDTO> mergeBillRelation = billRelations.stream().filter((relation) -> {
                return positiveBillIds.contains(relation.gettBillId());
            }).collect(Collectors.toList());
            List<BillRelationDTO> mergeInvRelation = invRelation.stream().filter((relation) -> {
                return positiveBillIds.contains(relation.getsBillId());
            }).collect(Collectors.toList());
            Map<Long, Set<Long>> mergeIdToBillIdMap = mergeBillRelation.stream().collect(Collectors.groupingBy(BillRelationDTO::gettBillId, TreeMap::new, Collectors.mapping(BillRelationDTO::getsBillId, Collectors.toSet())));
            Map<Long, String> mergeBillId2BillNoMap = new HashMap(positiveBillList.size());
            List<DynamicObject> mergeBills = new ArrayList(positiveBillList.size());

            for (DynamicObject bill : positiveBillList) {
                DynamicObject mergeBill = (new AllEBillTabCustomEvent()).createMergeBill(bill, operateBatch);
                mergeBill.set("billno", bill.getString("billno").split(",")[0]);
                mergeBills.add(mergeBill);
                mergeBillId2BillNoMap.put(mergeBill.getLong("id"), mergeBill.getString("billno"));
                Set<Long> originalBillIds = mergeIdToBillIdMap.get(bill.getLong("id"));
                if (CollectionUtils.isNotEmpty(originalBillIds)) {
                    for (Long originalBillId : originalBillIds) {
                        DynamicObject originalBill = billId2BillMap.get(originalBillId);
                        if (!"08".equals(originalBill.get("comprehensivestatus"))) {
                            originalBill.set("comprehensivestatus", "02");
                        }

                        originalBill.set("operatebatch", operateBatch + "blue");
                    }
                }
            }

            // Merge bills are saved before their relation rows.
            ImcSaveServiceHelper.save(mergeBills);

            for (BillRelationDTO mergeRelation : mergeBillRelation) {
                mergeRelation.settBillNo(mergeBillId2BillNoMap.get(mergeRelation.gettBillId()));
            }

            saveInvRelation(mergeBillRelation, "sim_mergebill_relation");

            for (BillRelationDTO splitRelation : mergeInvRelation) {
                splitRelation.setsBillNo(mergeBillId2BillNoMap.get(splitRelation.getsBillId()));
            }

            saveInvRelation(mergeInvRelation, "sim_merge_inv_relation");
        }
    }

    /**
     * Copies the merged bill header, without items, into a new match bill, keeping the merged
     * bill's primary key and each item's primary key. billno is the first relation's source number
     * passed through getMergeBillNoFirst, so billRelations must not be empty. Apply amounts come
     * from the merged bill and creator is the current user. Match status and target are blanked
     * for the caller to set.
     */
    public static DynamicObject createMatchBillByOriginalBill(DynamicObject mergeBill, String matchBatch, List<BillRelationDTO> billRelations) {
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        DynamicObjectUtil.copyDynamicObjectWithOutItems(mergeBill, matchBill);
        matchBill.set("id", mergeBill.getPkValue());
        matchBill.set("billno", billRelations.get(0).getsBillNo());
        matchBill.set("matchbatch", matchBatch);
        matchBill.set("billno", MinusBillMatchHelper.getMergeBillNoFirst(matchBill.getString("billno")));
        DynamicObjectCollection mergeItems = mergeBill.getDynamicObjectCollection("sim_original_bill_item");
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");

        for (DynamicObject mergeItem : mergeItems) {
            DynamicObject matchItem = matchItems.addNew();
            DynamicObjectUtil.copyDynamicObjectWithOutItems(mergeItem, matchItem);
            matchItem.set("id", mergeItem.getPkValue());
        }

        matchBill.set("applyamount", mergeBill.getBigDecimal("invoiceamount"));
        matchBill.set("applytax", mergeBill.getBigDecimal("totaltax"));
        matchBill.set("applytotalamount", mergeBill.getBigDecimal("totalamount"));
        matchBill.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
        matchBill.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        matchBill.set("org", DynamicObjectUtil.getDynamicObjectLongValue(mergeBill.get("orgid")));
        matchBill.set("matchrule", null);
        matchBill.set("remark", mergeBill.getString("invoiceremark"));
        matchBill.set("pushdownstatus", "0");
        matchBill.set("matchtime", new Date());
        matchBill.set("matchstatus", "");
        matchBill.set("matchtarget", "");
        return matchBill;
    }

    /**
     * Applies to invoices with specialtype "E14" whose seller tax number passes the
     * EnterpriseHelper vehicle check. drawer is set from the bdm_einvoice_account entry matching
     * the seller tax number and the invoice account, when that drawer is not blank. Entries are
     * keyed by account, so the last row wins on duplicates. Changes stay in memory; issueInvoice
     * saves them afterwards.
     */
    private static void updateDrawerForMotorVehicle(List<DynamicObject> invoiceList) {
        if (!CollectionUtils.isEmpty(invoiceList)) {
            List<DynamicObject> vehicleInvoices = new ArrayList();

            for (DynamicObject invoice : invoiceList) {
                String specialType = invoice.getString("specialtype");
                String taxNo = invoice.getString("salertaxno");
                if ("E14".equals(specialType) && EnterpriseHelper.isLeQiSelfUseVehicle(taxNo)) {
                    vehicleInvoices.add(invoice);
                }
            }

            if (vehicleInvoices.isEmpty()) {
                return;
            }

            Set<String> taxNos = vehicleInvoices.stream().map((invoice) -> {
                return invoice.getString("salertaxno");
            }).collect(Collectors.toSet());
            QFilter filter = new QFilter("taxno", "in", taxNos);
            DynamicObject[] configs = BusinessDataServiceHelper.load("bdm_einvoice_account", "taxno,entryentity.account,entryentity.drawer,entryentity.kprzjlx", filter.toArray());
            Map<String, Map<String, DynamicObject>> configMap = new HashMap(configs.length);

            for (DynamicObject config : configs) {
                String configTaxNo = config.getString("taxno");
                DynamicObjectCollection items = config.getDynamicObjectCollection("entryentity");
                Map<String, DynamicObject> itemMap = new HashMap();

                for (DynamicObject item : items) {
                    itemMap.put(item.getString("account"), item);
                }

                configMap.put(configTaxNo, itemMap);
            }

            for (DynamicObject invoice : vehicleInvoices) {
                String taxNo = invoice.getString("salertaxno");
                String account = invoice.getString("account");
                if (configMap.containsKey(taxNo) && configMap.get(taxNo).containsKey(account)) {
                    DynamicObject configItem = configMap.get(taxNo).get(account);
                    String drawer = configItem.getString("drawer");
                    if (StringUtils.isNotBlank(drawer)) {
                        invoice.set("drawer", drawer);
                    }
                }
            }

        }
    }

    /**
     * Separates invoices with buyertype "4", the marker set on red confirm wait invoices. Without
     * such invoices, the whole list is returned. If the org's "sim_invoice_wait" equals the
     * TEMP_SAVE code and "suitable_splitmergeinv" is true, the "4" invoices get that status, are
     * saved and are left out; otherwise the whole list returns. Example: three invoices, one
     * marked "4", both parameters set, gives two.
     */
    public static List<DynamicObject> fixNeedApplyInvoice(List<DynamicObject> invoiceList, long orgId) {
        if (CollectionUtils.isEmpty(invoiceList)) {
            return invoiceList;
        } else {
            List<DynamicObject> splitMergeInvList = invoiceList.stream().filter((invoice) -> {
                return "4".equals(invoice.getString("buyertype"));
            }).collect(Collectors.toList());
            List<DynamicObject> submitInvList = invoiceList.stream().filter((invoice) -> {
                return !"4".equals(invoice.getString("buyertype"));
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(splitMergeInvList)) {
                return invoiceList;
            } else {
                String billStatusStr = SystemParameterHelper.getSimParameter(orgId, "sim_invoice_wait");
                boolean isIntoWaitInvoice = SystemParameterHelper.getSimParameterBoolean(orgId, "suitable_splitmergeinv");
                if (BillStatusEnum.TEMP_SAVE.getCode().equals(billStatusStr) && isIntoWaitInvoice) {
                    splitMergeInvList.forEach((invoice) -> {
                        invoice.set("issuebillstatus", billStatusStr);
                    });
                    ImcSaveServiceHelper.save(splitMergeInvList);
                } else {
                    submitInvList = invoiceList;
                }

                return submitInvList;
            }
        }
    }

    /**
     * Null or empty input is returned as is. Unless the org's "sim_invoice_wait" equals the
     * TEMP_SAVE code and "suitable_splitmergeinv" is true, an empty array is returned. With both
     * set, only invoices whose issuebillstatus is AUDIT_SUCCESS or NO_APPROVAL_REQUIRED are
     * returned.
     */
    public static DynamicObject[] fixNeedApplyRepeatInvoice(DynamicObject[] invoices, long orgId) {
        if (null != invoices && invoices.length != 0) {
            String billStatusStr = SystemParameterHelper.getSimParameter(orgId, "sim_invoice_wait");
            boolean isIntoWaitInvoice = SystemParameterHelper.getSimParameterBoolean(orgId, "suitable_splitmergeinv");
            DynamicObject[] submitInvList = new DynamicObject[0];
            if (BillStatusEnum.TEMP_SAVE.getCode().equals(billStatusStr) && isIntoWaitInvoice) {
                submitInvList = Arrays.stream(invoices).filter((invoice) -> {
                    return BillStatusEnum.AUDIT_SUCCESS.getCode().equals(invoice.getString("issuebillstatus")) || BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(invoice.getString("issuebillstatus"));
                }).toArray(DynamicObject[]::new);
            }

            return submitInvList;
        } else {
            return invoices;
        }
    }
}
