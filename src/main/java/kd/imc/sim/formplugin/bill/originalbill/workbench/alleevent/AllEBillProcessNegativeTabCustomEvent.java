/*
 * Handles the custom events raised by the negative-bill processing tab of the workbench: querying,
 * invoice specification, auto-match, cancel-match, editing and select-all. Match bills are held in
 * the page cache as JSON keyed by their id, and handlers compare them with rows in sim_match_bill
 * before acting. Cancelling takes two calls: beforeCancelMatch stores the selected ids under
 * "cancelIds" and opens a confirm, and cancelMatch later reads that key. saveMatchInvioce runs
 * saveMatchBill inside a new transaction while holding bill locks, and nextStep needs every cached
 * bill saved and checks red-confirmation totals and tax tolerance before switching display.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MatchBillRequest;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.task.AutoBillMatchTask;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.match.MatchBillRedHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * all-e单据工作台-负数单据–匹配(处理.负数处理Tab)事件
 *
 */
public class AllEBillProcessNegativeTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /**
     * Selects a handler by event name and passes the raw argument string through; querying
     * delegates to the positive tab's shared query with the "negative" flag. A KDBizException
     * thrown by any check or handler is shown as a tip, so a failed check stops the rest of that
     * case. Other exception types are not caught here.
     */
    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        try {
            switch (event) {
                // 查询负数单据
                case "process/negative/queryNegativeBill":
                    (new AllEBillProcessPositiveTabCustomEvent()).queryPositiveOrNegativeBill(
                            that, param, "negative", "process/negative/queryNegativeBill");
                    break;
                // 发票指定
                case "process/negative/invSpecify":
                    // The three checks run in this order and each throws on failure, so the
                    // specify dialog opens only when the batch status, the cancellation state and
                    // the other-user match state all pass.
                    checkMatchBillIsDealingOrWaiting(that, param);
                    checkBillIsOtherCanceld(that, param);
                    checkBillIsOtherMatched(that, param);
                    openInvoiceSpecifyPage(that, param);
                    break;
                // 自动匹配
                case "process/negative/autoMatch":
                    checkMatchBillIsDealingOrWaiting(that, param);
                    checkBillIsOtherCanceld(that, param);
                    checkBillIsOtherMatched(that, param);
                    negativeAutoMatch(that, param);
                    break;
                // 取消匹配
                case "process/negative/cancelMatch":
                    // Cancel runs only the batch-status and cancellation checks, not
                    // checkBillIsOtherMatched, before the confirmation step.
                    checkMatchBillIsDealingOrWaiting(that, param);
                    checkBillIsOtherCanceld(that, param);
                    beforeCancelMatch(that, param);
                    break;
                // 编辑
                case "process/negative/modifyMatchBill":
                    // Here the event argument is used directly as the match bill primary key
                    // string.
                    modifyMatchBill(that, param);
                    break;
                case "process/negative/selectAll":
                    negativeSelectAll(that, param);
                    break;
                // Event names not listed above are ignored without any message.
                default:
                    break;
            }
        } catch (KDBizException ex) {
            that.getView().showTipNotification(ex.getMessage());
        }
    }

    /**
     * Does nothing when no match bill is selected; otherwise checkBatchStatus throws if any
     * selected bill is still being processed asynchronously.
     */
    public void checkMatchBillIsDealingOrWaiting(AbstractFormPlugin that, String param) {
        Set<Long> matchBillIdSet = getSelectMatchBill(that, param);
        if (matchBillIdSet.size() == 0) {
            return;
        }
        checkBatchStatus(matchBillIdSet);
    }

    /**
     * 校验匹配单的批次的状态
     *
     * @param matchBillIdSet 匹配单id集合
     */
    public void checkBatchStatus(Set<Long> matchBillIdSet) {
        // Only ids that already exist in sim_match_bill are returned, so selected bills that exist
        // only in the page cache always pass. The first row whose batchstatus is in
        // BillHelper.dealBatchStatusSet throws, naming its bill number and the description of that
        // status.
        DynamicObjectCollection matchBills = QueryServiceHelper.query("sim_match_bill",
                String.join(",", "id", "batchstatus", "billno"),
                new QFilter("id", "in", matchBillIdSet).toArray());
        for (DynamicObject matchBill : matchBills) {
            if (BillHelper.dealBatchStatusSet.contains(matchBill.getString("batchstatus"))) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("单据%1$s的异步处理状态为%2$s，暂不支持该操作,请稍后再试。",
                                "AllEBillProcessNegativeTabCustomEvent_201", "imc-sim-service"),
                                matchBill.getString("billno"),
                                BillHelper.getBatchStatusDescription(matchBill.getString("batchstatus"))));
            }
        }
    }

    /**
     * 校验单据处理状态是否已被处理
     */
    private void checkBillIsOtherMatched(AbstractFormPlugin that, String param) {
        // Bills whose id is in the saved-id list are skipped, because their source bills were
        // persisted by this workbench itself; only the unsaved ones are compared against source
        // bills confirmed elsewhere.
        Set<Long> matchBillIdSet = getSelectMatchBill(that, param);
        if (matchBillIdSet.size() == 0) {
            return;
        }
        // 获取匹配单与流水单关系, 关系中包含所有未保存的流水单
        List<BillRelationDTO> mergeRelations = AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(that);

        // 保存到数据库中的匹配单
        List<String> saveIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(that);
        for (Long matchBillId : matchBillIdSet) {
            // The saved list holds ids as strings, so the Long id is converted before contains;
            // comparing the Long directly would never match.
            if (saveIdList.contains(String.valueOf(matchBillId))) {
                continue;
            }
            checkBillIsOtherMatched(that, matchBillId, mergeRelations);
        }
    }

    /**
     * Collects the distinct source bill numbers whose relation targets this match bill; with none
     * there is nothing to check. Example: relations for match bill 10 with source numbers A, A, B
     * give [A, B], and if B has confirmstate "2" in the current org the exception lists B.
     */
    private void checkBillIsOtherMatched(AbstractFormPlugin that, Long matchBillId, List<BillRelationDTO> mergeRelations) {
        List<String> billNos = mergeRelations.stream().filter(relation -> matchBillId.equals(relation.gettBillId())).map(BillRelationDTO::getsBillNo).distinct().collect(Collectors.toList());
        if (CollectionUtils.isEmpty(billNos)) {
            return;
        }
        // Any source bill in the current org with one of these numbers and a confirmstate other
        // than "0" counts as already handled; all such numbers are joined with commas in the
        // message.
        QFilter qFilter = new QFilter("orgid", "=", AllEBillWorkbenchCacheHelper.getCurrentOrg(that))
                .and("billno", "in", billNos)
                .and("confirmstate", "!=", "0");
        DynamicObjectCollection originalBill = QueryServiceHelper.query("sim_original_bill", "billno", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(originalBill)) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”已被其他用户匹配，无法再次匹配，请重新进入“工作台”处理。", "AllEBillProcessNegativeTabCustomEvent_20", "imc-sim-service"),
                    originalBill.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(",")))
            );
        }
    }

    /**
     * 校验勾选的匹配单状态是否已被处理
     *
     */
    private void checkBillIsOtherCanceld(AbstractFormPlugin that, String param) {
        // Reads the selection from the event argument and delegates to the set-based check.
        Set<Long> matchBillIdSet = getSelectMatchBill(that, param);
        checkBillIsOtherCanceld(that, matchBillIdSet);

    }
    /**
     * 校验勾选的匹配单状态是否已被处理
     *
     */
    public void checkBillIsOtherCanceld(AbstractFormPlugin that, Set<Long> matchBillIdSet) {
        // For each selected id, compares the database row with the cached copy: a differing status
        // or match time throws, and a bill missing from the database throws only if the cache
        // still holds a status for it.
        if (matchBillIdSet.size() == 0) {
            return;
        }
        DynamicObjectCollection matchBills = QueryServiceHelper.query("sim_match_bill",
                String.join(",", "id", "matchstatus", "matchtime", "billno"),
                new QFilter("id", "in", matchBillIdSet).toArray());
        // If the query returned the same id twice, the merge function keeps the first row.
        Map<Long, DynamicObject> dbMatchBillMap = matchBills.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
        for (Long matchBillId : matchBillIdSet) {
            DynamicObject dbMatchBill = dbMatchBillMap.get(matchBillId);
            // The cached bill is dereferenced without a null check, so every selected id must have
            // a cached copy.
            DynamicObject cacheMatchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, matchBillId);
            if (dbMatchBill != null) {
                // 比较匹配单当前匹配状态, 数据库与缓存中不一致则提示
                if (!dbMatchBill.getString("matchstatus").equals(cacheMatchBill.getString("matchstatus"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%s”已被其他用户匹配或取消匹配，请重新进入“工作台”处理。", "AllEBillProcessNegativeTabCustomEvent_19", "imc-sim-service"),
                            cacheMatchBill.getString("billno")));
                }
                // 比较匹配单最后操作时间, 数据库与缓存中不一致则提示
                Date dbMatchTime = dbMatchBill.getDate("matchtime");
                Date workbenchMatchTime = cacheMatchBill.getDate("matchtime");
                // Times are compared as "yyyy-MM-dd HH:mm:ss" strings, so differences below one
                // second are ignored: 10:15:30.120 and 10:15:30.900 both pass. If either time is
                // null the bill is treated as changed and the next line throws.
                if (dbMatchTime != null && workbenchMatchTime != null && (DateUtils.format(dbMatchTime, "yyyy-MM-dd HH:mm:ss").equals(DateUtils.format(workbenchMatchTime, "yyyy-MM-dd HH:mm:ss")))) {
                    continue;
                }
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%s”已被其他用户匹配或取消匹配，请重新进入“工作台”处理。", "AllEBillProcessNegativeTabCustomEvent_19", "imc-sim-service"),
                        cacheMatchBill.getString("billno")));
            } else {
                // 匹配单可能取消了匹配, 工作台缓存中表示为已取消
                if (StringUtils.isNotBlank(cacheMatchBill.getString("matchstatus"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%s”已“取消匹配”，请重新进入“工作台”进行处理。", "AllEBillProcessNegativeTabCustomEvent_18", "imc-sim-service"), cacheMatchBill.getString("billno")));
                }
            }
        }
    }

    /**
     * 负数自动匹配
     */
    private void negativeAutoMatch(AbstractFormPlugin that, String param) {
        // 源单据id为空，自动匹配不执行
        Set<Long> matchBillIdSet = getSelectMatchBill(that, param);
        // With nothing selected, an error is shown and no task or dialog is started.
        if (matchBillIdSet.size() == 0) {
            that.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "AllEBillProcessNegativeTabCustomEvent_3", "imc-sim-service"));
            return;
        }
        List<String> matchBillListStr = Lists.newArrayListWithCapacity(0);
        int manuallySize = 0;
        // 判断选中数据中是否存在红字原因为空的数据，若存在，进行询问用户红字原因
        Set<Long> redReasonEmptySet = Sets.newHashSetWithExpectedSize(0);
        for (Long id : matchBillIdSet) {
            // Each selected bill is rebuilt from its cached JSON only to read its fields; the raw
            // JSON string, not the object, is what the background task receives.
            String matchBillStr = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, String.valueOf(id));
            DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
            DynamicObjectUtil.json2DynamicObjectContainItems(JSONObject.parseObject(matchBillStr), matchBill, true);
            String systemSource = matchBill.getString("systemsource");
            // A single bill whose system source passes isSystemSourceFi but not isFromAr aborts
            // the whole auto-match with a tip, even if other selected bills qualify.
            if (CallbackHelperUtil.isSystemSourceFi(systemSource) && !BotpHelper.isFromAr(systemSource)) {
                that.getView().showTipNotification(ResManager.loadKDString("暂不支持上游推送的单据执行自动匹配，请手动指定红字确认单或蓝票。", "AllEBillPreviewNegativeTabCustomEvent_16", "imc-sim-service"));
                return;
            }
            String matchTarget = matchBill.getString("matchtarget");
            // Targets "2" and "3" are counted as manually specified and left out; every other
            // value, blank included, is queued, and queued bills with an empty red reason are also
            // recorded by id.
            if ("2".equals(matchTarget) || "3".equals(matchTarget)) {
                manuallySize++;
            } else {
                if (StringUtils.isEmpty(matchBill.getString("redreason"))) {
                    redReasonEmptySet.add(id);
                }
                matchBillListStr.add(matchBillStr);
            }

        }
        // Reached when every selected bill was manually specified.
        if (matchBillListStr.size() == 0) {
            // 自动匹配的数据数量为0返回
            that.getView().showErrorNotification(ResManager.loadKDString("暂无自动匹配的数据。", "AllEBillPreviewNegativeTabCustomEvent_14", "imc-sim-service"));
            return;
        }
        // 后台任务入参
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(0);
        // The same map is used for the red-reason dialog and for the background task, so both
        // receive identical inputs.
        params.put("matchBills", matchBillListStr);
        // The event argument must be a JSON object here; its blueconfig and redconfig values are
        // passed on as strings.
        JSONObject configObject = JSONObject.parseObject(param);
        params.put("blueConfig", configObject.getString("blueconfig"));
        params.put("redConfig", configObject.getString("redconfig"));
        params.put("redReasonEmptySet", redReasonEmptySet);
        params.put("manuallySize", manuallySize);
        // 入参加入当前登录用户所属组织
        params.put("currentDataOrgId", getPageCacheVal(that, "currentOrg"));
        // allSize counts every selected bill, including the manually specified ones.
        params.put("allSize", matchBillIdSet.size());

        // If any queued bill lacks a red reason, the sim_choose_matchconfig dialog opens with
        // callback id "chooseRedReason" and the task is not started in this call.
        if (redReasonEmptySet.size() != 0) {
            ViewUtil.openDialog(that, "", params, "sim_choose_matchconfig", "chooseRedReason");
            return;
        }
        // 初始化并提交后台任务
        if (manuallySize != 0) {
            // Example: 5 selected with 2 manually specified gives "manually specified 2,
            // auto-matchable 3" before the task is dispatched.
            that.getView().showTipNotification(
                    String.format(ResManager.loadKDString("已手工指定%1$s条数据，可自动匹配%2$s条。", "AllEBillPreviewNegativeTabCustomEvent_15", "imc-sim-service"),
                            manuallySize, matchBillIdSet.size() - manuallySize));
        }
        // Dispatches AutoBillMatchTask with the collected params; the label shown to the user is
        // the localized "auto match" text.
        new AutoBillMatchTask().formDispatchTaskFromSim(that, params, ResManager.loadKDString("自动匹配", "OriginalBillAllEWorkbenchProcessPlugin_2", "imc-sim-formplugin"), AutoBillMatchTask.class.getName());
    }

    /**
     * 取消匹配前校验, 匹配单已经操作
     */
    private void beforeCancelMatch(AbstractFormPlugin that, String param) {
        // Cancel proceeds if at least one selected bill has a cached status of success, partial
        // success or failure, or if any selected id exists in sim_match_bill. It then stores the
        // ids joined by commas under "cancelIds" and opens a confirm with id "cancel_match";
        // cancelMatch runs later from that confirm's result.
        Set<Long> matchBillIdSet = getSelectMatchBill(that, param);
        if (matchBillIdSet.size() == 0) {
            that.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AllEBillProcessNegativeTabCustomEvent_3", "imc-sim-service"));
            return;
        }
        boolean isContainsMatch = false;
        DynamicObject matchBill;
        // The loop stops at the first bill with a matched-type status, since one is enough to
        // allow cancelling.
        for (Long matchBillId : matchBillIdSet) {
            matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, matchBillId);
            String matchStatus = matchBill.getString("matchstatus");
            // 包含已匹配状态的才确认是否取消匹配单关联发票信息
            if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchStatus)
                    || MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchStatus)
                    || MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode().equals(matchStatus)) {
                isContainsMatch = true;
                break;
            }
        }
        // 匹配单如果均未保存状态, 无法根据状态判断, 则查询匹配单是否存在, 如果存在按照保存状态处理
        if (!isContainsMatch) {
            // A bill saved to the database may have a blank cached status, so existence of any
            // selected id is also accepted.
            if (QueryServiceHelper.exists("sim_match_bill", new QFilter("id", "in", matchBillIdSet).toArray())) {
                isContainsMatch = true;
            }
        }

        // 全部都不是匹配状态, 无需取消
        if (!isContainsMatch) {
            // Neither check found a matched or saved bill, so there is nothing to cancel.
            that.getView().showTipNotification(ResManager.loadKDString("仅匹配成功的单据，允许取消匹配。", "AllEBillProcessNegativeTabCustomEvent_21", "imc-sim-service"));
            return;
        }

        // 缓存一下要取消匹配的匹配单id
        putPageCache(that, "cancelIds", matchBillIdSet.stream().map(String::valueOf).collect(Collectors.joining(",")));
        // 弹窗提示取消匹配
        ViewUtil.openNormalConfirm(that, ResManager.loadKDString("确认取消单据与“蓝字发票”或“红字确认单”关联？", "AllEBillProcessNegativeTabCustomEvent_4", "imc-sim-service"), "cancel_match");
    }

    /**
     * 取消匹配
     *
     */
    public void cancelMatch(AbstractFormPlugin that) {
        // Relies on beforeCancelMatch having stored "cancelIds"; a blank or non-numeric value
        // makes Long.parseLong throw.
        String cancelIds = getPageCacheVal(that, "cancelIds");
        Set<Long> matchBillIdSet = Splitter.on(",").trimResults().splitToList(cancelIds).stream().map(Long::parseLong).collect(Collectors.toSet());
        // 取消匹配数据库中的数据
        DynamicObjectCollection matchBills = QueryServiceHelper.query("sim_match_bill",
                String.join(",", "id", "matchtarget"), new QFilter("id", "in", matchBillIdSet).toArray());
        // Only ids present in the database go through the cancel_match operation. On failure the
        // error is logged and shown, and the method returns before touching the page cache.
        if (matchBills.size() != 0) {
            OperationResult operationResult = OperationServiceHelper.executeOperate("cancel_match", "sim_match_bill",
                    matchBills.stream().map(matchBill -> matchBill.getLong("id")).toArray(), (OperateOption) null);
            if (!operationResult.isSuccess()) {
                LOGGER.info("负数开票申请单取消匹配" + OperationConstant.getErrorMsg(operationResult));
                that.getView().showErrorNotification(OperationConstant.getErrorMsg(operationResult));
                return;
            }
        }
        // Every match bill of the workbench, not only the cancelled ones, is checked; those still
        // in the database are reloaded in full and re-cached so the cache reflects the state after
        // the operation.
        List<Long> allMatchBillIds = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that)
                .stream().map(Long::parseLong).collect(Collectors.toList());
        DynamicObjectCollection existsMatchBills = QueryServiceHelper.query("sim_match_bill",
                "id",
                new QFilter("id", "in", allMatchBillIds).toArray());
        if (CollectionUtils.isNotEmpty(existsMatchBills)) {
            DynamicObject[] bills = BusinessDataServiceHelper.load(existsMatchBills.stream()
                            .map(bill ->  bill.getLong("id")).toArray(),
                    EntityMetadataCache.getDataEntityType("sim_match_bill"));
            for (DynamicObject bill : bills) {
                putPageCache(that, String.valueOf(bill.getLong("id")), SerializationUtils.toJsonString(bill));
            }
        }
        // 工作台没有匹配单直接取消匹配
        allMatchBillIds.removeAll(existsMatchBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList()));
        // 恢复数据库不存在的匹配单的状态
        List<BillRelationDTO> matchRelationList = AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(that);
        // Each workbench bill missing from the database, selected or not, is reset to an unmatched
        // state in the cache.
        for (Long allMatchBillId : allMatchBillIds) {
            notExsitMatchBillCancel(that, matchRelationList, allMatchBillId);
        }
        // 保存后取消匹配时, 从保存的缓存中移除
        String savedMatchBillIds = getPageCacheVal(that, "save_matchbillPks");
        // Ids no longer in the database are dropped from "save_matchbillPks". Example: saved
        // "1,2,3" with 1 and 3 still stored becomes "1,3"; order may change because the ids pass
        // through a set.
        if (StringUtils.isNotBlank(savedMatchBillIds)) {
            Set<Long> savedMatchBillIdList = Splitter.on(",").splitToStream(savedMatchBillIds).map(Long::parseLong).collect(Collectors.toSet());
            allMatchBillIds.forEach(savedMatchBillIdList::remove);
            putPageCache(that, "save_matchbillPks", savedMatchBillIdList.stream().map(Object::toString).collect(Collectors.joining(",")));
        }
        // 刷新定位单据
        updateCustomControl(that, null, "process/negative/invSpecify/return");
        // Shown after the tab is refreshed through the "process/negative/invSpecify/return"
        // control update.
        that.getView().showSuccessNotification(ResManager.loadKDString("取消匹配成功。", "AllEBillProcessNegativeTabCustomEvent_2", "imc-sim-service"));

    }

    /**
     * Resets the cached copy of a match bill to unmatched: clears both sub-entries of every item,
     * marks items UN_PROCESS, zeroes match amounts and count, and blanks rule, config, type,
     * target, status and time. The red reason is kept only if the first related source bill has a
     * non-blank red reason in the database; otherwise it stays blank. The result is written back
     * to the page cache under the bill id.
     */
    public void notExsitMatchBillCancel(AbstractFormPlugin that, List<BillRelationDTO> matchRelationList, Long matchBillId) {
        DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, matchBillId);
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            item.getDynamicObjectCollection("subentryentity").clear();
            item.getDynamicObjectCollection("confirmsubentryentity").clear();
            item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
        }
        matchBill.set("pushdownstatus", "0");
        matchBill.set("matchamount", BigDecimal.ZERO);
        matchBill.set("matchtax", BigDecimal.ZERO);
        matchBill.set("matchtotalamount", BigDecimal.ZERO);
        matchBill.set("matchinvoicenum", BigDecimal.ZERO);
        matchBill.set("matchrule", 0L);
        matchBill.set("matchconfig", 0L);
        matchBill.set("matchtype", "");
        matchBill.set("matchtarget", "");
        matchBill.set("matchstatus", "");
        matchBill.set("matchtime", null);
        // Captured before blanking so it can be put back when the source bill still carries a red
        // reason.
        String redReason = matchBill.getString("redreason");
        matchBill.set("redreason", "");
        List<BillRelationDTO> relations = matchRelationList.stream().filter(relation -> relation.gettBillId().equals(matchBillId)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(relations)) {
            // Only the first relation for this match bill is consulted, even when several source
            // bills are linked.
            DynamicObject bill = QueryServiceHelper.queryOne("sim_original_bill", "redreason",new QFilter("id", "=", relations.get(0).getsBillId()).toArray());
            if (bill != null) {
                if (StringUtils.isNotBlank(bill.getString("redreason"))) {
                    matchBill.set("redreason", redReason);
                }
            }
        }
        putPageCache(that, String.valueOf(matchBillId), SerializationUtils.toJsonString(matchBill));
    }

    /**
     * 编辑匹配单
     *
     */
    private void modifyMatchBill(AbstractFormPlugin that, String pk) {
        // Blank pk shows a tip; a pk not found in sim_match_bill means the bill was never
        // specified or auto-matched.
        if (StringUtils.isBlank(pk)) {
            that.getView().showTipNotification(ResManager.loadKDString("传入数据为空。", "AllEBillProcessNegativeTabCustomEvent_0", "imc-sim-service"));
            return;
        }
        // 获取匹配单
        if (!QueryServiceHelper.exists("sim_match_bill", Long.valueOf(pk))) {
            that.getView().showTipNotification(ResManager.loadKDString("未手工指定或自动匹配，请先操作。", "AllEBillProcessNegativeTabCustomEvent_1", "imc-sim-service"));
            return;
        }
        // 检验单据是否已经被其他人取消匹配
        Set<Long> ids = new HashSet<>(4);
        ids.add(Long.parseLong(pk));
        checkBillIsOtherCanceld(that, ids);
        DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, Long.parseLong(pk));
        String systemSource = matchBill.getString("systemsource");
        // Same system-source rule as auto-match: such bills cannot be edited from the workbench.
        if (CallbackHelperUtil.isSystemSourceFi(systemSource) && !BotpHelper.isFromAr(systemSource)) {
            that.getView().showTipNotification(ResManager.loadKDString("暂不支持上游推送的单据编辑，请手动指定红字确认单或蓝票。", "AllEBillPreviewNegativeTabCustomEvent_17", "imc-sim-service"));
            return;
        }
        // Stores the edited id under "modifyId" for use after the modal form closes.
        putPageCache(that, "modifyId", pk);
        // 编辑单据库的数据
        BillShowParameter listParam = new BillShowParameter();
        listParam.setPkId(pk);
        listParam.setStatus(OperationStatus.EDIT);
        listParam.getOpenStyle().setShowType(ShowType.Modal);
        listParam.setFormId("sim_match_bill");
        // The close callback id equals the event name, so the closing form returns through the
        // same event key.
        listParam.setCloseCallBack(new CloseCallBack(that, "process/negative/modifyMatchBill"));
        listParam.setCustomParam("source", "workbench");
        that.getView().showForm(listParam);

    }

    /**
     * 打开发票指定页面
     *
     */
    private void openInvoiceSpecifyPage(AbstractFormPlugin that, String param) {
        // Sorts the selection by cached target: "0" or "1" count as auto-matched, "2" or "3" are
        // skipped and not counted, and all others are offered. Example: targets 0, 2 and blank
        // give autoMatchSize 1 and one offered bill, and the tip reports 1 and 3 − 1 = 2.
        Set<Long> matchBillIdSet = getSelectMatchBill(that, param);
        if (matchBillIdSet.size() == 0) {
            that.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AllEBillProcessNegativeTabCustomEvent_3", "imc-sim-service"));
            return;
        }
        List<DynamicObject> matchBillList = new ArrayList<>(matchBillIdSet.size());
        int autoMatchSize = 0;
        for (Long matchBillId : matchBillIdSet) {
            DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, matchBillId);
            String matchTarget = matchBill.getString("matchtarget");
            if ("0".equals(matchTarget) || "1".equals(matchTarget)) {
                autoMatchSize++;
            } else if (!"2".equals(matchTarget) && !"3".equals(matchTarget)) {
                matchBillList.add(matchBill);
            }
        }
        // When nothing is offered, the dialog is not opened.
        if (matchBillList.size() == 0) {
            that.getView().showTipNotification(ResManager.loadKDString("无可手工指定的数据。", "AllEBillPreviewNegativeTabCustomEvent_12", "imc-sim-service"));
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("orgid", AllEBillWorkbenchCacheHelper.getCurrentOrg(that));
        params.put("data", matchBillList);
        // Opens sim_invoice_specify with the current org and the offered bills; its result returns
        // under callback id "specify".
        ViewUtil.openDialog(that, null, params, "sim_invoice_specify", "specify", true);
        if (autoMatchSize != 0) {
            that.getView().showTipNotification(String.format(
                    ResManager.loadKDString("已自动匹配%1s条数据，可手工指定%2$s条。", "AllEBillPreviewNegativeTabCustomEvent_13", "imc-sim-service"), autoMatchSize, matchBillIdSet.size() - autoMatchSize));
        }
    }

    /**
     * 保存手工指定的数据
     */
    public void saveMatchInvioce(AbstractFormPlugin that, List<DynamicObject> matchRedConfirmList, boolean isSaveAndClose) {
        // The "matchBill_begin_save" page-cache flag stops a second save while one is running; it
        // is set before locking and removed in the outer finally, so it is cleared even when
        // locking throws.
        if (StringUtils.isNotBlank(getPageCacheVal(that, "matchBill_begin_save"))) {
            that.getView().showTipNotification(ResManager.loadKDString("开票单正在提交开票操作，请稍后重试", "BillPreviewTabCustomEvent_2", "imc-sim-service"));
            return;
        }
        putPageCache(that, "matchBill_begin_save", "matchBill_begin_save");
        List<BillRelationDTO> mergeRelations = AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(that);
        // Locks cover the distinct source bill numbers of every relation in the workbench, not
        // only those being saved.
        List<String> billNos = mergeRelations.stream().map(BillRelationDTO::getsBillNo).distinct().collect(Collectors.toList());
        // A fresh batch number plus the org makes a value unique to this call, and the same value
        // is used to release the locks.
        String lockCacheVal = UUID.getBatchNumber() + AllEBillWorkbenchCacheHelper.getCurrentOrg(that);
        try {
            // 获取锁
            BillOperationLockUtil.getBillsLock(billNos, true, AllEBillWorkbenchCacheHelper.getCurrentOrg(that), lockCacheVal);
            // 记录保存前的页面缓存, 事务回滚时恢复
            Map<String, String> cacheBackup = new HashMap<>(8);
            // Null values are recorded too, so restorePageCache removes keys that did not exist
            // before the save.
            for (String key : Arrays.asList("save_matchbillPks", "matchamountlabel", "unmatchamountlabel")) {
                cacheBackup.put(key, that.getPageCache().get(key));
            }
            // Each bill's own cache entry is backed up, since saveMatchBill rewrites it.
            if (matchRedConfirmList != null) {
                for (DynamicObject matchBill : matchRedConfirmList) {
                    String key = String.valueOf(matchBill.getLong("id"));
                    cacheBackup.put(key, that.getPageCache().get(key));
                }
            }
            //直接开启事务,在此处开启的事务,避免事务嵌套
            TXHandle tx = TX.requiresNew();
            try {
                // After a successful save both amount labels are reset to "0.00" and then the two
                // setter methods run to fill them from the saved state.
                saveMatchBill(that, mergeRelations, matchRedConfirmList, isSaveAndClose);
                //保存成功后需要触发工作台头部更新匹配金额并重新绑定界面匹配金额、未匹配金额等~根据保存后的信息事件分别更新
                putPageCache(that, "matchamountlabel", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                putPageCache(that, "unmatchamountlabel", BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                setMatchBillMatchAmount(that);
                setMatchBillUnMatchAmount(that);
            } catch (Exception e) {
                LOGGER.error("提交开票异常", e);
                that.getView().showErrorNotification(e.getMessage());
                //标记回滚
                tx.markRollback();
                restorePageCache(that, cacheBackup);
            } finally {
                // Closing the handle ends the transaction, committing unless markRollback was
                // called.
                tx.close();
            }
        } finally {
            // Runs whether or not the transaction block threw, clearing the flag and releasing the
            // locks with the same value used to take them.
            that.getPageCache().remove("matchBill_begin_save");
            // 释放锁
            BillOperationLockUtil.unOperationLook(AllEBillWorkbenchCacheHelper.getCurrentOrg(that).toString(), billNos, lockCacheVal);
        }
    }

    /**
     * A null backup value means the key was absent, so it is removed rather than stored as null.
     */
    private void restorePageCache(AbstractFormPlugin that, Map<String, String> cacheBackup) {
        for (Map.Entry<String, String> entry : cacheBackup.entrySet()) {
            if (entry.getValue() == null) {
                that.getPageCache().remove(entry.getKey());
            } else {
                that.getPageCache().put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Splits the incoming bills into new ones, saved through MinusBillMatchHelper with their
     * source bills, and already-saved ones, replaced by delete-then-save. Already-saved bills are
     * only re-cached, not updated, when isSaveAndClose is true. Every incoming bill is written to
     * the page cache.
     */
    private void saveMatchBill(AbstractFormPlugin that, List<BillRelationDTO> mergeRelations, List<DynamicObject> matchBillList, boolean isSaveAndClose) {
        List<Long> matchBillIdList = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that).stream().map(Long::valueOf).collect(Collectors.toList());
        Map<Long, String> matchBillStatus = new HashMap<>(matchBillIdList.size());
        // Null or empty input returns before any cache or database change.
        if (matchBillList == null || matchBillList.size() == 0) {
            return;
        }
        List<String> saveIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(that);
        List<DynamicObject> saveList = new ArrayList<>(matchBillList.size());
        List<DynamicObject> updateList = new ArrayList<>(matchBillList.size());
        for (DynamicObject matchBill : matchBillList) {
            matchBillIdList.remove(Long.valueOf(matchBill.getLong("id")));
            // 状态
            matchBillStatus.put(matchBill.getLong("id"), matchBill.getString("matchstatus"));
            // A blank red reason defaults to the INVOICE_ERR code before either save path.
            if (StringUtils.isBlank(matchBill.getString("redreason"))) {
                matchBill.set("redreason", RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
            }
            // 保存中已经存在, 结束处理
            if (saveIdList.contains(String.valueOf(matchBill.getLong("id")))) {
                if (!isSaveAndClose) {
                    updateList.add(matchBill);
                }
            } else {
                //校验, 保存数据是否已被其他人处理
                checkBillIsOtherMatched(that, matchBill.getLong("id"), mergeRelations);
                // An existing match time is kept; only a missing one is filled with
                // MinusBillMatchHelper.getMatchTime().
                if (matchBill.getDate("matchtime") == null) {
                    matchBill.set("matchtime", MinusBillMatchHelper.getMatchTime());
                }
                saveList.add(matchBill);
            }
            putPageCache(that, String.valueOf(matchBill.getLong("id")), SerializationUtils.toJsonString(matchBill));
        }
        if (CollectionUtils.isNotEmpty(saveList)) {
            // 构建参数
            MinusBillMatchHelper matchHelper = new MinusBillMatchHelper();
            // 执行保存
            MatchBillRequest matchBillRequest = new MatchBillRequest();
            // Source bills are loaded through the relations that target the new match bills, so
            // their item rows come along.
            List<Long> saveIdSet = saveList.stream().map(matchBill -> matchBill.getLong("id")).collect(Collectors.toList());
            // 原始单据加载时需要关联各个单据的行数据
            DynamicObject[] originalBills = BusinessDataServiceHelper.load(
                    mergeRelations.stream().filter(relation -> saveIdSet.contains(relation.gettBillId())).map(BillRelationDTO::getsBillId).toArray(),
                    EntityMetadataCache.getDataEntityType("sim_original_bill")
            );
            matchBillRequest.setNoMatchOriginalBills(Arrays.stream(originalBills).collect(Collectors.toList()));
            matchBillRequest.setRelations(mergeRelations.stream().filter(relation -> saveIdSet.contains(relation.gettBillId())).collect(Collectors.toList()));

            // Every loaded source bill gets the cached operate batch plus "red"; for example
            // "B001" becomes "B001red".
            String operateBatch = getPageCacheVal(that, "operatebatch") + "red";
            for (DynamicObject bill : matchBillRequest.getNoMatchOriginalBills()) {
                bill.set("operatebatch", operateBatch);
            }
            // The match bills are saved by the helper with their statuses, and the source bills
            // changed on that path are then saved.
            matchHelper.saveCreateMatchBills(saveList, matchBillRequest, matchBillStatus);
            ImcSaveServiceHelper.save(originalBills);
            // 保存成功的数据id，缓存到页面中，下次保存不保存
            saveIdList.addAll(saveIdSet.stream().map(String::valueOf).collect(Collectors.toList()));
            putPageCache(that, "save_matchbillPks", saveIdList.stream().distinct().collect(Collectors.joining(",")));
        }

        // Already-saved bills are replaced by deleting their rows and saving the edited objects
        // with the same ids.
        if (CollectionUtils.isNotEmpty(updateList)) {
            // 先删除后修改
            Set<Long> updateIds = updateList.stream().map(matchBill -> matchBill.getLong("id")).collect(Collectors.toSet());
            // 匹配单与流水单关系
            Set<BillRelationDTO> relations = mergeRelations.stream().filter(r -> updateIds.contains(r.gettBillId())).collect(Collectors.toSet());
            // 匹配单与流水单id关系：匹配单id-流水单id[]
            Map<Long, Set<Long>> matchBill2Bill = new HashMap<>(relations.size());
            for (BillRelationDTO relation : relations) {
                // Groups source bill ids by the match bill that targets them, so statuses can be
                // applied per match bill.
                Set<Long> billIds = matchBill2Bill.computeIfAbsent(relation.gettBillId(), k -> new HashSet<>());
                billIds.add(relation.getsBillId());
            }
            // 加载原始单据
            DynamicObject[] originalBills = BusinessDataServiceHelper.load(
                    relations.stream().map(BillRelationDTO::getsBillId).toArray(),
                    EntityMetadataCache.getDataEntityType("sim_original_bill")
            );
            for (DynamicObject bill : originalBills) {
                // Each related source bill gets confirmstate "2", a confirmamount taken from
                // totalamount when hsbz is "1" and from invoiceamount otherwise, and zero
                // remaining valid amount, tax and quantity on every item.
                bill.set("confirmstate", "2");
                bill.set("confirmamount", bill.get("1".equals(bill.getString("hsbz")) ? "totalamount" : "invoiceamount"));
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    item.set("remainvalidamount", BigDecimal.ZERO);
                    item.set("remainvalidtax", BigDecimal.ZERO);
                    item.set("remainvalidnum", BigDecimal.ZERO);
                }
            }
            // 单据id与单据map
            Map<Long, DynamicObject> billId2BillMap = Arrays.stream(originalBills).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v1));
            // 保存匹配单与单据的关联关系后赋值单据信息
            Set<Map.Entry<Long, Set<Long>>> entries = matchBill2Bill.entrySet();
            BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
            for (Map.Entry<Long, Set<Long>> entry : entries) {
                // The status comes from the cached match bill, which the loop above has just
                // rewritten, and is copied to each of its source bills before their comprehensive
                // status is set.
                DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, entry.getKey());
                Set<Long> billIds = entry.getValue();
                List<DynamicObject> bills = new ArrayList<>(billIds.size());
                // 根据单据id找单据信息
                for (Long billId : billIds) {
                    bills.add(billId2BillMap.get(billId));
                }
                for (DynamicObject bill : bills) {
                    bill.set("matchstatus", matchBill.get("matchstatus"));
                }
                if (CollectionUtils.isNotEmpty(bills)) {
                    // 匹配单是否全部匹配后，根据匹配单状态遍历单据中该匹配单的非冲减状态
                    // 全部匹配,负数已冲减,正数已冲抵;部分匹配,负数单的匹配金额小于单据金额,负数处理完成
                    billComprehensiveStatusHelper.setBillsComprehensiveStatusByMatchBill(matchBill, bills.toArray(new DynamicObject[0]));
                }
            }
            // 删除与保存匹配单
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_match_bill"), updateIds.toArray());
            // Deletion runs first so saving the same ids writes fresh rows; the modified source
            // bills are saved after the match bills.
            ImcSaveServiceHelper.save(updateList);
            ImcSaveServiceHelper.save(originalBills);
        }
    }

    /**
     * 原有逻辑调用不变, 默认自动上传红字确认单
     *
     * @param that 表单界面
     *
     */
    @Deprecated
    public void nextStep(AbstractFormPlugin that) {
        // Keeps the old signature and always uploads red confirmations automatically.
        nextStep(that, true);
    }

    /**
     * 进入下一步
     *
     * @param that 原始单据工作台插件
     */
    public void nextStep(AbstractFormPlugin that, boolean autoUploadRedConfirm) {
        // Every cached match bill must be saved before moving on; equal list sizes are taken as
        // that condition.
        List<String> idList = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that);
        List<String> savedIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(that);
        if (idList.size() != savedIdList.size()) {
            that.getView().showTipNotification(ResManager.loadKDString("未手工指定或自动匹配，请先操作。", "AllEBillProcessNegativeTabCustomEvent_1", "imc-sim-service"));
            return;
        }
        // 忽略在缓存中存在, 但数据库中不存在的数据(认为被取消匹配)
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(
                idList.stream().map(Long::parseLong).toArray(),
                EntityMetadataCache.getDataEntityType("sim_match_bill"));
        // 处理被取消的单据, 忽略
        if (matchBills.length != savedIdList.size()) {
            // Saved ids that still load from the database are removed, and the rest are reported
            // by their cached bill numbers as cancelled elsewhere.
            List<String> dbMatchBILLIds = Arrays.stream(matchBills).map(matchBill -> String.valueOf(matchBill.getPkValue())).collect(Collectors.toList());
            savedIdList.removeIf(dbMatchBILLIds::contains);
            String cancelBillNos = savedIdList.stream().map(matchBillId -> AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, Long.parseLong(matchBillId)).getString("billno")).collect(Collectors.joining(","));
            that.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号“%s”已“取消匹配”，请重新进入“工作台”进行处理。", "AllEBillProcessNegativeTabCustomEvent_18", "imc-sim-service"), cancelBillNos));
            return;
        }
        // 如果没有匹配单信息则不允许下一步
        boolean noMatch = Arrays.stream(matchBills).noneMatch(matchBill -> MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))
                || MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchBill.getString("matchstatus")));
        // At least one loaded bill must be matched successfully or partially.
        if (noMatch) {
            that.getView().showTipNotification(ResManager.loadKDString("没有“已匹配”数据，请先匹配再进入下一步。", "AllEBillProcessNegativeTabCustomEvent_5", "imc-sim-service"));
            return;
        }
        //负数不需要生成红票，传入空列表即可
        List<DynamicObject> redInvoice = new ArrayList<>(1);
        List<DynamicObject> redConfirms;
        try {
            // Negative bills need no red invoices, so an empty list is passed; any exception is
            // shown as a tip and stops the step.
            redConfirms = new MatchBillRedHelper().batchMatchBillRed(matchBills, redInvoice, getPageCacheVal(that, "currentAccount"), null, true);
        } catch (Exception e) {
            that.getView().showTipNotification(e.getMessage());
            return;
        }

        //校验匹配单价税合计与红字确认单价税合计是否一致
        ArrayList<String> arrayList=new ArrayList<>();
        // For each match bill, the confirmation codes in every item's confirmsubentryentity select
        // red confirm bills whose totalamount sum must equal matchtotalamount. compareTo ignores
        // scale, so 100.00 and 100 match. A bill with no red confirm found is skipped.
        for (DynamicObject matchBill : matchBills) {
            // The list is reused, so it is cleared for each match bill.
            arrayList.clear();
            DynamicObjectCollection simOriginalBillItem = matchBill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject dynamicObject : simOriginalBillItem) {
                DynamicObjectCollection confirmsubentryentity = dynamicObject.getDynamicObjectCollection("confirmsubentryentity");
                for (DynamicObject redConfirmItem : confirmsubentryentity) {
                    arrayList.add(redConfirmItem.getString("confirminfocode"));
                }
            }
            BigDecimal matchJSHJ = matchBill.getBigDecimal("matchtotalamount");
            QFilter qFilter = new QFilter("number", "in", arrayList);
            DynamicObject[] redConfirmList = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                    "totalamount",
                    qFilter.toArray());
            if (redConfirmList.length>0) {
                BigDecimal totalRedConfirmJSHJ = BigDecimal.ZERO;
                for (DynamicObject redConfirm : redConfirmList) {
                    totalRedConfirmJSHJ=totalRedConfirmJSHJ.add(redConfirm.getBigDecimal("totalamount"));
                }
                if (matchJSHJ.subtract(totalRedConfirmJSHJ).compareTo(BigDecimal.ZERO)!=0) {
                    that.getView().showTipNotification(ResManager.loadKDString("负数开票申请单价税合计与红字确认单价税合计不一致", "AllEBillProcessNegativeTabCustomEvent_25", "imc-sim-service"));
                    return;
                }
            }
        }
        //负数处理需判断原负数票税额合计与自动生成的红字确认单合计税额是否一致
        BigDecimal negativeBillDiff = SystemParameterHelper.getSimParameterBigDecimal(DynamicObjectUtil.getDynamicObjectLongValue(matchBills[0].get("org")), "negativebilldiff");
        // The tolerance is read for the org of the first match bill only; a zero tolerance skips
        // the tax comparison entirely.
        if (!MathUtils.isZero(negativeBillDiff)) {
            // An empty "negativeBillDiffAllE" key means the tax check runs; a set key skips it and
            // is removed, so the next call checks again.
            if (StringUtils.isEmpty(that.getPageCache().get("negativeBillDiffAllE"))){
                ArrayList<String> objects = new ArrayList<>();
                StringBuilder stringBuilder = new StringBuilder();
                for (DynamicObject matchBill : matchBills) {
                    objects.clear();
                    DynamicObjectCollection simOriginalBillItem = matchBill.getDynamicObjectCollection("sim_original_bill_item");
                    for (DynamicObject dynamicObject : simOriginalBillItem) {
                        DynamicObjectCollection confirmsubentryentity = dynamicObject.getDynamicObjectCollection("confirmsubentryentity");
                        for (DynamicObject redConfirmItem : confirmsubentryentity) {
                            objects.add(redConfirmItem.getString("confirminfocode"));
                        }
                    }
                    BigDecimal matchTax = matchBill.getBigDecimal("matchtax");
                    QFilter qFilter = new QFilter("number", "in", objects);
                    DynamicObject[] redConfirmList = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                            "totaltax",
                            qFilter.toArray());
                    if (redConfirmList.length > 0) {
                        BigDecimal totalRedAmount = BigDecimal.ZERO;
                        for (DynamicObject redConfirm : redConfirmList) {
                            BigDecimal redTax = redConfirm.getBigDecimal("totaltax");
                            totalRedAmount = totalRedAmount.add(redTax);
                        }
                        //单据配置差额
                        BigDecimal configDiff = negativeBillDiff.abs();
                        // The difference is taken on absolute values. Example: tolerance 0.06 and
                        // match tax −13.00: red total −13.05 gives 0.05, collected as a warning;
                        // −13.10 gives 0.10, above tolerance, and throws.
                        BigDecimal redConfirmDiff = totalRedAmount.abs().subtract(matchTax.abs()).abs();
                        if (configDiff.subtract(redConfirmDiff).compareTo(BigDecimal.ZERO) < 0) {
                            String error = String.format(ResManager.loadKDString("单据：%1$s,合计税额与红字确认单税额差异已超过容差范围，存在税额差异为%2$s,允许容差范围±%3$s,单据税额%4$s,红字确认单税额%5$s", "BillHelper_13", "imc-sim-common", new Object[0])
                                    , matchBill.getString("billno"), redConfirmDiff.stripTrailingZeros().toPlainString(), configDiff, matchTax.stripTrailingZeros().toPlainString(), totalRedAmount.stripTrailingZeros().toPlainString());
                            // This exception is not caught in nextStep and goes to the caller,
                            // before any display change.
                            throw new KDBizException(error);
                        } else if (redConfirmDiff.compareTo(BigDecimal.ZERO) != 0) {
                            String error = String.format(ResManager.loadKDString("单据：%1$s,合计税额与红字确认单存在税额差异为%2$s,允许容差范围±%3$s,单据税额%4$s,红字确认单税额%5$s", "BillHelper_12", "imc-sim-common", new Object[0])
                                    , matchBill.getString("billno"), redConfirmDiff.stripTrailingZeros().toPlainString(), configDiff.stripTrailingZeros().toPlainString(), matchTax.stripTrailingZeros().toPlainString(), totalRedAmount.stripTrailingZeros().toPlainString());
                            stringBuilder.append(error).append("\n");
                        }
                    }
                }
                // Any collected difference opens a confirm with id "negativeBillDiffAllE" listing
                // each bill, and the step stops here.
                if (stringBuilder.length() > 0) {
                    ViewUtil.openConfirm("negativeBillDiffAllE", ResManager.loadKDString("以下开票申请单与红字确认单存在税额尾差，是否继续?", "InvoiceOriginalBillCallBack_10", "imc-sim-formplugin"), that,
                            ResManager.loadKDString("取消", "InvoiceBatchPlugin_27", "imc-sim-formplugin"), ResManager.loadKDString("确认", "InvoiceBatchPlugin_28", "imc-sim-formplugin"), stringBuilder.toString());
                    return;
                }
            }else {
                that.getPageCache().remove("negativeBillDiffAllE");
            }
        }
        // Switches to display 2 and sets "nextstep_negative_1_submit" to "1" before the red
        // confirmations are handled.
        setCurrentDisplay(that, false, 2);
        putPageCache(that, "nextstep_negative_1_submit", "1");
        // With auto-upload the red confirmations are submitted; otherwise each bill's
        // comprehensive status is set and the bill is re-cached under its id.
        if (autoUploadRedConfirm) {
            submitAndWriteInfoCode2MatchBill(that, redConfirms);
        } else {
            BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
            for (DynamicObject matchBill : matchBills) {
                billComprehensiveStatusHelper.setBillComprehensiveStatusByMatchBill(matchBill);
                putPageCache(that, String.valueOf(matchBill.getLong("id")), SerializationUtils.toJsonString(matchBill));
            }
        }

    }
}
