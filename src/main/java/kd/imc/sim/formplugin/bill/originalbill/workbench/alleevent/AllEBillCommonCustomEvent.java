/*
 * Handles the custom events a workbench page raises when it is first entered, re-entered for a
 * reopen, or switched between its positive and negative tabs. customEvent dispatches by event
 * name. initData builds the first-load payload from the selected original bills; in the preview
 * step it also merges them and hands the merge result to AllEBillTabCustomEvent. repeatInit
 * rebuilds the page from an existing operation batch, either through match bills (negative tab) or
 * merge bills (positive tab). All steps share state through the page cache, with keys such as
 * currentTab, pks, mergebillPks, matchbillPks and currentOrg. They send their result to the
 * front-end control through updateCustomControl or updateCustomControlError, under the event name.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.BillComprehensiveStatusEnum;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.dto.bill.workbench.SplitOrMergeRuleDTO;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 处理进入工作台（初始化、重开、页签切换）的逻辑。
 */
public class AllEBillCommonCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {


    /**
     * Routes by event name. The argument string is passed on unchanged: it is the tip text for
     * common/tip, it is parsed as JSON for common/changeTab, and it is ignored for init. Unknown
     * event names reach the empty default and do nothing.
     */
    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        switch (event) {
            case "common/tip":
                that.getView().showTipNotification(param);
                break;
            case "init":
                initData(that);
                break;
            case "common/changeTab":
                changeTab(that, param);
                break;
            default:
        }
    }

    /**
     * Builds the init payload. Any exception, including the KDBizException raised for already used
     * bills, is logged, passed to handleExcepiton and reported to the control as an init error. A
     * merge failure is handled differently: it shows its own message box and returns without an
     * error update.
     */
    private void initData(AbstractFormPlugin that) {
        try {
            Map<String, Object> customParams = that.getView().getFormShowParameter().getCustomParams();
            // 标识工作台类型
            putPageCache(that, "workbenchtype", "invoicealleworkbench");
            // Runs before the repeatInit branch, so the tempSavePreview cache flag is set on both
            // entry paths; the preview branch below reads it back.
            tempSavePreview(that, customParams);
            // A repeatInit parameter sends control to the re-entry path, which does its own
            // querying and control update, so none of the first-load steps below run.
            if (customParams.containsKey("repeatInit")) {
                repeatInit(that, customParams);
                return;
            }
            // 兼容外部系统传入的参数
            externalSystemReplace(customParams);
            // pks is read as a JSON array whose items may be numbers or strings. Each item becomes
            // a Long through its string form, so a non-numeric item throws NumberFormatException
            // and lands in the outer catch.
            JSONArray pkValues = (JSONArray) customParams.get("pks");
            List<Long> billIds = pkValues.stream().map(pk -> Long.parseLong(String.valueOf(pk))).collect(Collectors.toList());
            // totalamount and itemcount must both be present: itemcount is unboxed into
            // queryBill's int parameter and totalamount is rounded there, so a missing value
            // throws into the outer catch.
            DynamicObjectCollection bills = queryBill(that, billIds, (BigDecimal) customParams.get("totalamount"), (Integer) customParams.get("itemcount"));
            // createBillProcessMap reads the org and seller tax number from the first row, so at
            // least one bill must be found among the first 100 ids; otherwise get(0) throws and
            // the outer catch reports the failure.
            Map<String, Object> map = createBillProcessMap(that, bills);
            //第一页数据（默认显示的数据）
            map.put("pageIndex", 1);
            map.put("pageSize", 100);
            // total counts every selected pk, while bills holds only the first page of at most
            // 100.
            map.put("total", pkValues.size());
            // 总页数
            map.put("totalPage", (pkValues.size() - 1) / (100) + 1);
            //蓝票预览阶段
            if ("preview".equals(customParams.get("step"))) {
                map.put("step", "preview");
                // Loads full objects with the merge query fields in descending originbillseq
                // order, because the used check and the merge need more than the first-page
                // columns. Unlike bills, this load is not limited to 100 ids.
                DynamicObject[] billArr = OriginalBillHelper.queryOriginalbillsByIds(billIds.toArray(), getMergeBillQueryField(), "originbillseq desc");
                // This is the flag written by tempSavePreview; a temporary save preview skips the
                // already issued check.
                boolean tempSavePriview = "1".equals(getPageCacheVal(that, "tempSavePreview"));
                //已开票校验
                if (!tempSavePriview) {
                    // checkBillUsed fills usedMap with tip text per key and uses userPkNameMap as
                    // an id to name lookup. If any entry exists, setCurrentDisplay is called with
                    // index 0 before the exception is thrown.
                    HashMap<String, StringBuilder> usedMap = new HashMap<>(bills.size());
                    HashMap<Long,String> userPkNameMap = new HashMap<>(bills.size());
                    for (DynamicObject bill : billArr) {
                        checkBillUsed(usedMap,userPkNameMap, bill);
                    }
                    // 抛出异常
                    if (!usedMap.isEmpty()) {
                        setCurrentDisplay(that, true, 0);
                        throw new KDBizException(generateTips(usedMap));
                    }
                }
                // 合并单据时校验单据是否完整
                boolean isMergeBill = (boolean) customParams.get("isMergeBill");
                if (isMergeBill) {
                    // The completeness check runs only when bills are merged.
                    BotpHelper.checkBillsComplete(billArr);
                }
                MergeResponseDTO mergeResponse;
                try {
                    MergeRequestDTO request = new MergeRequestDTO.Builder()
                            .mergeBill(isMergeBill)
                            .mergeBillDetail((boolean) customParams.get("isMergeDetail"))
                            .bills(billArr)
                            .build();
                    // BillMergeHelper returns the merge relations and a bill number map. Both are
                    // serialized into the page cache, together with the current account, so later
                    // preview events can reuse them.
                    mergeResponse = new BillMergeHelper().mergeBill(request);
                    // 页面缓存参数
                    putPageCache(that, "currentAccount", (String) customParams.get("account"));
                    putPageCache(that, "mergeRelations", SerializationUtils.toJsonString(mergeResponse.getRelations()));
                    putPageCache(that, "billNoMap", SerializationUtils.toJsonString(mergeResponse.getBillNoMap()));
                } catch (MsgException e) {
                    // A MsgException from the merge becomes a message box. The default text is
                    // used unless the error code is mergeMoreThanTaxControl, and the error message
                    // goes in as the detail. Display index 0 is then set and the method returns
                    // without sending the init payload.
                    String message = ResManager.loadKDString("单据存在明细超过税局允许尾差，请调整数据后开票。",
                            "AllEBillTabCustomEvent_0", "imc-sim-service");
                    if ("mergeMoreThanTaxControl".equals(e.getErrorCode())) {
                        message = ResManager.loadKDString("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【合并配置】中重新配置合并规则。",
                                "AllEBillTabCustomEvent_1", "imc-sim-service");
                    }
                    that.getView().showMessage(message, e.getErrorMsg(), MessageTypes.Commit);
                    setCurrentDisplay(that, true, 0);
                    return;
                }
                // createPreViewMap adds the merged preview data, keyed by the original bill ids as
                // strings.
                map.putAll(new AllEBillTabCustomEvent().createPreViewMap(that, mergeResponse, billIds.stream().map(Object::toString).collect(Collectors.toList())));
                map.put("currentTab", getPageCacheVal(that, "currentTab"));
                // 根据当前页签设置展示
                boolean isPositive = "positive".equals(getPageCacheVal(that, "currentTab"));
                if (isPositive) {
                    map.put("currentDisplay", 2);
                    setCurrentDisplay(that, true, 2, false);
                    setNegativeMaxIndex(that, 1);
                } else {
                    map.put("currentDisplay", 1);
                    setCurrentDisplay(that, false, 1, false);
                    setPositiveMaxIndex(that, 2);
                }

                getInvoiceCount(that);
            }
            // previewType is added on both the preview and non-preview paths.
            map.put("previewType", ImcConfigUtil.getValue("tempInvoicePreview", "previewType"));
            updateCustomControl(that, map, "init");
        } catch (Exception e) {
            LOGGER.error("进入工作台初始化失败", e);
            handleExcepiton(that, e);
            updateCustomControlError(that, null, "init");
        }
    }

    /**
     * Reads an optional boolean tempSavePreview parameter, where absent counts as false. The
     * result is cached as "1" or "0", and when it is true the issue_positive control is hidden.
     */
    private void tempSavePreview(AbstractFormPlugin that, Map<String, Object> customParams) {
        //临时预览处理
        boolean tempSavePreview = (customParams.get("tempSavePreview") != null && (boolean) customParams.get("tempSavePreview"));
        putPageCache(that, "tempSavePreview", tempSavePreview ? "1" : "0");
        if (tempSavePreview) {
            that.getView().setVisible(false, "issue_positive");
        }
    }

    /**
     * Queries only the first 100 of the given ids, in descending originbillseq order, but caches
     * every id as a comma list so later pages can be fetched. Each label is refreshed from its
     * cached value. The total amount is rounded half up to two places, so 12.345 is cached as
     * 12.35.
     */
    private DynamicObjectCollection queryBill(AbstractFormPlugin that, List<Long> pkList, BigDecimal totalAmount, int itemCount) {
        DynamicObjectCollection bills = QueryServiceHelper.query(
                "sim_original_bill",
                String.join(",", FIRST_PAGE_SELECT_FIELD, "mergerule.name as mergerulename"),
                new QFilter("id", "in", pkList.stream().limit(100).toArray()).toArray(),
                "originbillseq desc"
        );
        //界面单据数据设置
        putPageCache(that, "pks", pkList.stream().map(Object::toString).collect(Collectors.joining(",")));
        setBillCountLabel(that);
        putPageCache(that, "totalamountlabel", totalAmount.setScale(2, RoundingMode.HALF_UP).toString());
        setTotalAmountLabel(that);
        putPageCache(that, "itemcountlabel", String.valueOf(itemCount));
        setItemCountLabel(that);
        return bills;
    }

    /**
     * Rebuilds the workbench for an original bill that has already been through an operation. It
     * finds the match bills or merge bills of the bill's batch, caches the org and seller tax
     * number, assembles the rule lists, and delegates to the match or merge repeat builder.
     */
    private void repeatInit(AbstractFormPlugin that, Map<String, Object> customParams) {
        // 1. 获取当前单据数据
        Long pk = (Long) customParams.get("pk");
        DynamicObject originalBill = QueryServiceHelper.queryOne(
                "sim_original_bill",
                String.join(",", "comprehensivestatus", "orgid", "salertaxno", "operatebatch"),
                new QFilter("id", "=", pk).toArray());

        // 2. 查询对应单据列表
        /*
         * 这里存在两种情况
         * 1：负发票：按匹配批次查询匹配单
         * 2：正发票：按操作批次查询合并单
         */
        DynamicObjectCollection positveOrNegativeBills;
        // 2.1判断单据当前状态
        String operateBatch = (String) customParams.get("operatebatch");
        String billOperateBatch = originalBill.getString("operatebatch");
        // Caches the batch prefix up to and including the last underscore: ABC_001 gives ABC_, and
        // a batch with no underscore gives an empty string.
        putPageCache(that, "operatebatch", billOperateBatch.substring(0, billOperateBatch.lastIndexOf('_') + 1));
        boolean isMatchBill = true;

        // An explicit operatebatch parameter takes precedence. A batch ending in red is looked up
        // as a match batch, and any other batch as a merge bill originbillseq. Without the
        // parameter, the bill's own batch is combined with its relation rows.
        if (StringUtils.isNotBlank(operateBatch)) {
            // 以 red 结尾的批次为负发票
            if (operateBatch.endsWith("red")) {
                positveOrNegativeBills = QueryServiceHelper.query(
                        "sim_match_bill", "id",
                        new QFilter("matchbatch", "=", operateBatch).toArray());
            } else {
                isMatchBill = false;
                positveOrNegativeBills = QueryServiceHelper.query(
                        "sim_merge_bill", "id",
                        new QFilter("originbillseq", "=", operateBatch).toArray());
            }
        } else {
            // 1.先查询匹配关系
            DynamicObjectCollection relations = ImcQueryServiceHelper.queryDistinctCollection("sim_matchbill_relation", "tbillid", "sbillid", Collections.singletonList(pk));
            // 1.1 存在匹配关系则按匹配批次查询匹配单
            if (CollectionUtils.isNotEmpty(relations)) {
                // Match bills must carry the bill's stored batch and be among the target ids of
                // the relations whose source is this bill. The merge relation path runs only when
                // no match relation exists.
                positveOrNegativeBills = QueryServiceHelper.query(
                        "sim_match_bill", "id",
                        new QFilter("matchbatch", "=", billOperateBatch)
                                .and("id", "in", relations.stream()
                                        .map(relation -> relation.getLong("tbillid"))
                                        .distinct().toArray()).toArray());
            } else {
                // 2.查询合并关系
                isMatchBill = false;
                // Merge relations are found by source id, and the resulting merge bills must also
                // carry the bill's batch as their originbillseq.
                relations = QueryServiceHelper.query(
                        "sim_mergebill_relation",
                        "tbillid",
                        new QFilter("sbillid", "=", pk).toArray());
                // 2.1 查询合并单
                positveOrNegativeBills = QueryServiceHelper.query(
                        "sim_merge_bill", "id",
                        new QFilter("originbillseq", "=", billOperateBatch)
                                .and("id", "in", relations.stream()
                                        .map(relation -> relation.getLong("tbillid"))
                                        .distinct().toArray())
                                .toArray());

            }
        }
        // If neither path finds anything, a tip is shown and a repeatInit error update is sent;
        // the operatebatch prefix cached above stays in place.
        if (CollectionUtils.isEmpty(positveOrNegativeBills)) {
            that.getView().showTipNotification(ResManager.loadKDString("未查询到数据。",
                    "AllEBillCommonCustomEvent_0", "imc-sim-service"));
            updateCustomControlError(that, null, "repeatInit");
            return;
        }
        // 3. 查询信息

        List<Long> mergeOrMatchPks = positveOrNegativeBills.stream()
                .map(bill -> bill.getLong("id"))
                .collect(Collectors.toList());
        // 3.1机构
        long currentOrgId = originalBill.getLong("orgid");
        putPageCache(that, "currentOrg", String.valueOf(currentOrgId));
        putPageCache(that, "currentSalerTaxNo", originalBill.getString("salertaxno"));
        Map<String, Object> map = new HashMap<>(5);
        map.put("repeatInit", "repeatInit");
        // The repeatInit marker goes both into the payload and into the page cache.
        putPageCache(that, "repeatInit", "repeatInit");
        // 3.2当前数电账号是否展示
        new BillCommonCustomEvent().initAccount(originalBill.getString("salertaxno"), map);
        map.put("taxequipment", InvoiceConstant.DIFFF_06);
        map.put("limitAmounts", new LimitAmountsDTO(true));
        map.put("creditQuota", CacheHelper.get("creditQuota_" + originalBill.getString("salertaxno")));
        // 3.3.下拉框 规则信息
        map.put("splitrule", new ArrayList<>(1));
        // Every rule key and bills start empty, so the payload always carries them; only the lists
        // needed by the chosen path are filled below.
        map.put("redConfirmmatchrule", new ArrayList<>(1));
        map.put("matchrule", new ArrayList<>(1));
        map.put("bills", new ArrayList<>(1));
        map.put("mergerule", getMergeRules(currentOrgId));
        // 3.4 重开
        map.put("billTotal", mergeOrMatchPks.size());
        map.put("previewType", ImcConfigUtil.getValue("tempInvoicePreview", "previewType"));
        // isMatchBill stays true only on the two match bill paths.
        if (isMatchBill) {
            map.put("redConfirmmatchrule", getRedConfirmMatchRules(currentOrgId));
            map.put("matchrule", getMatchRules(currentOrgId));
            map.put("currentTab", "negative");
            createMatchBillRepeat(that, map, mergeOrMatchPks);
        } else {
            map.put("currentTab", "positive");
            map.put("splitrule", new BillCommonCustomEvent().getSplitRules(currentOrgId));
            createMergeBillBillRepeat(that, map, mergeOrMatchPks);
        }
    }

    /**
     * 二次负发票、全量重开
     */
    private void createMatchBillRepeat(AbstractFormPlugin that, Map<String, Object> map, List<Long> pks) {
        // 1.查询负发票信息
        DynamicObjectCollection mergeRelations = ImcQueryServiceHelper.query(
                "sim_matchbill_relation",
                PropertieUtil.getAllPropertiesSplitByComma("sim_matchbill_relation"),
                new QFilter("tbillid", "in", pks).toArray());
        // The original bill ids are the distinct sources of the match relations of these match
        // bills.
        List<Long> billIds = mergeRelations.stream().map(relation -> relation.getLong("sbillid")).distinct().collect(Collectors.toList());
        DynamicObjectCollection bills = QueryServiceHelper.query(
                "sim_original_bill",
                String.join(",", "comprehensivestatus"),
                new QFilter("id", "in", billIds).toArray());
        // 2. 当所有原单综合状态均为 09 时，直接展示开票结果
        if (bills.stream().allMatch(bill -> "09".equals(bill.getString("comprehensivestatus")))) {
            // allMatch is also true when no original bills are found. From here the code walks
            // from match bill to red confirmation bill to invoice via orderno; if any step finds
            // nothing, the method returns without updating the control.
            DynamicObjectCollection splitRelations = ImcQueryServiceHelper.queryDistinctCollection(
                    "sim_match_inv_relation", "tbillid", "sbillid", pks);
            if (CollectionUtils.isEmpty(splitRelations)) {
                return;
            }
            // 获取确认单
            DynamicObjectCollection redConfirms = QueryServiceHelper.query(
                    "sim_red_confirm_bill", "orderno", new QFilter("id", "in", splitRelations.stream().map(relation -> relation.getLong("tbillid")).toArray()).toArray());
            if (CollectionUtils.isEmpty(redConfirms)) {
                return;
            }
            // 获取发票
            DynamicObjectCollection invoices = QueryServiceHelper.query("sim_vatinvoice", "id", new QFilter("orderno", "in", redConfirms.stream().map(redConfirm -> redConfirm.getString("orderno")).toArray()).toArray());
            if (CollectionUtils.isEmpty(invoices)) {
                return;
            }
            // The invoice ids are cached as a comma list along with their count, then display
            // index 3 is set and the negative result detail is shown.
            List<String> invoiceIds = invoices.stream().map(invoice -> String.valueOf(invoice.getLong("id"))).distinct().collect(Collectors.toList());
            putPageCache(that, "redInvoiceIdPks", String.join(",", invoiceIds));
            putPageCache(that, "redInvoiceCount", String.valueOf(invoiceIds.size()));
            setCurrentDisplay(that, false, 3, false);
            // 跳转到负发票开票结果详情
            new AllEBillIssueResultTabCustomEvent().showDetail(that, "result/negative/showDetail", map);
            return;
        }
        // 部分重开，查询原单信息
        if (CollectionUtils.isNotEmpty(mergeRelations)) {
            // For a partial reopen, the amount and item count are summed over the original bills,
            // so bills of 100.00 and 50.50 with 3 and 2 items give 150.50 and 5. queryBill then
            // caches these sums for the labels and returns the first page for the payload.
            DynamicObjectCollection originalBillList = QueryServiceHelper.query(
                    "sim_original_bill",
                    String.join(",", "invoiceamount", "itemcount"),
                    new QFilter("id", "in", billIds).toArray());
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            int itemCount = 0;
            for (DynamicObject bill : originalBillList) {
                invoiceAmount = invoiceAmount.add(bill.getBigDecimal("invoiceamount"));
                itemCount = itemCount + bill.getInt("itemcount");
            }
            DynamicObjectCollection originalBills = queryBill(that,
                    billIds,
                    invoiceAmount,
                    itemCount);
            map.put("bills", DynamicObjectUtil.dynamicObjects2ListMap(originalBills, true));
        }
        Map<String, Object> returnMap = new HashMap<>(4);
        // The match bills are loaded in full so createNegativeReturn can build the negative
        // section from them.
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType("sim_match_bill"));
        new AllEBillTabCustomEvent().createNegativeReturn(that, returnMap, Arrays.stream(matchBills).collect(Collectors.toList()));
        String matchBillIds = Arrays.stream(matchBills).map(matchBill -> String.valueOf(matchBill.getLong("id"))).distinct().collect(Collectors.joining(","));
        // The relations are converted to BillRelationDTO and cached as JSON under mergeRelations,
        // the same key initData uses. The match bill ids are cached twice, under matchbillPks and
        // save_matchbillPks.
        List<BillRelationDTO> mergeRelationList = new ArrayList<>(mergeRelations.size());
        for (DynamicObject mergeRelation : mergeRelations) {
            mergeRelationList.add(DynamicObjectUtil.dynamicObject2Bean(BillRelationDTO.class, mergeRelation));
        }
        putPageCache(that, "mergeRelations", SerializationUtils.toJsonString(mergeRelationList));
        putPageCache(that, "matchbillPks", matchBillIds);
        putPageCache(that, "save_matchbillPks", matchBillIds);
        putPageCache(that, "currentTab", "negative");
        int curIndex;
        // Opens at display index 1 if any original bill status is in SECOND_NEGATIVE_PAGE_STATUS,
        // otherwise at 2. The page parameters for the negative tab and that index are then merged
        // into the payload before it is sent.
        curIndex = bills.stream().anyMatch(bill -> BillComprehensiveStatusEnum.SECOND_NEGATIVE_PAGE_STATUS.contains(bill.getString("comprehensivestatus"))) ? 1 : 2;
        setCurrentDisplay(that, false, curIndex, false);
        Map<String, Object> currenMap = getCurrentPageParams(getPageCacheVal(that, "currentTab"), curIndex);
        map.putAll(currenMap);
        updateCustomControl(that, map, "setCurrentDisplay");
    }

    /**
     * Reopens through merge bills: the target ids of their invoice relations are the blue invoice
     * ids, which are cached with their count, and the current tab is set to positive.
     */
    private void createMergeBillBillRepeat(AbstractFormPlugin that, Map<String, Object> map, List<Long> pks) {
        // 1. 获取蓝票id
        DynamicObjectCollection relations = QueryServiceHelper.query(
                "sim_merge_inv_relation",
                String.join(",", "tbillid", "sbillid"),
                new QFilter("sbillid", "in", pks).toArray());
        List<String> invoiceIds = relations.stream().map(relation -> String.valueOf(relation.getLong("tbillid"))).distinct().collect(Collectors.toList());
        putPageCache(that, "invoiceIdPks", String.join(",", invoiceIds));
        putPageCache(that, "blueInvoiceCount", String.valueOf(invoiceIds.size()));
        putPageCache(that, "currentTab", "positive");
        //全部发票已完成，则直接跳转重开结果界面
        DynamicObjectCollection invoices = QueryServiceHelper.query("sim_vatinvoice", "issuestatus", new QFilter("id", "in", invoiceIds.stream().map(Long::parseLong).toArray()).toArray());
        // 没有未开具状态的发票
        if (invoices.stream().noneMatch(invoice -> IssueStatusEnum.none.getCode().equals(invoice.getString("issuestatus")))) {
            setCurrentDisplay(that, true, 3, false);
            new AllEBillIssueResultTabCustomEvent().showDetail(that, "result/positive/showDetail", map);
            return;
        }
        // 重开逻辑统一回退到预览界面
        Map<String, Object> positiveBill = new HashMap<>(4);
        // Otherwise only the first page of 10 merge bills is resolved through getSubIdList and
        // loaded for the preview list.
        positiveBill.put("pageIndex", 1);
        positiveBill.put("pageSize", 10);
        List<Long> subIdList = getSubIdList(pks, JSONObject.parseObject(SerializationUtils.toJsonString(positiveBill)));
        DynamicObject[] positiveBillArr = BusinessDataServiceHelper.load(subIdList.toArray(), EntityMetadataCache.getDataEntityType("sim_merge_bill"));
        // "total" and totalPage both count every pk, e.g. 25 pks give total 25 and
        // (24 / 10) + 1 = 3.
        positiveBill.put("total", pks.size());
        positiveBill.put("totalPage", (pks.size() - 1) / (10) + 1);
        positiveBill.put("positiveBillList", getHandlerList(Arrays.stream(positiveBillArr).collect(Collectors.toList())));

        // 页面缓存参数
        putPageCache(that, "mergebillPks", pks.stream().map(String::valueOf).collect(Collectors.joining(",")));

        // 页面交互
        setCurrentDisplay(that, true, 2, true);
        map.put("positive", positiveBill);
        // The invoice count is sent as a string, matching the cached blueInvoiceCount.
        map.put("invoicecount", String.valueOf(invoiceIds.size()));
        updateCustomControl(that, map, "preview/positive/repeatInit");
    }

    /**
     * Builds the first-load payload from the first-page bills: display index 0, the bills as maps,
     * account info, and rule lists for the first bill's org. That org and the seller tax number
     * are also cached as currentOrg and currentSalerTaxNo. Unlike repeatInit, every rule list is
     * filled, and the match rules include the default entry.
     */
    private Map<String, Object> createBillProcessMap(AbstractFormPlugin that, DynamicObjectCollection bills) {
        Map<String, Object> map = new HashMap<>(5);
        map.put("currentDisplay", 0);
        map.put("bills", DynamicObjectUtil.dynamicObjects2ListMap(bills, true));
        // 规则查询
        long currentDataOrgId = DynamicObjectUtil.getDynamicObjectLongValue(bills.get(0).get("orgid"));
        putPageCache(that, "currentOrg", String.valueOf(currentDataOrgId));
        putPageCache(that, "currentSalerTaxNo", bills.get(0).getString("salertaxno"));
        // 当前数电账号是否展示
        new BillCommonCustomEvent().initAccount(bills.get(0).getString("salertaxno"), map);
        map.put("taxequipment", InvoiceConstant.DIFFF_06);
        map.put("limitAmounts", new LimitAmountsDTO(true));
        map.put("splitrule", new BillCommonCustomEvent().getSplitRules(currentDataOrgId));
        map.put("mergerule", getMergeRules(currentDataOrgId));
        map.put("redConfirmmatchrule", getRedConfirmMatchRules(currentDataOrgId));
        map.put("matchrule", getMatchRules(currentDataOrgId, true));
        map.put("currentDataOrgId", currentDataOrgId);
        // 纳税人查询
        map.put("creditQuota", CacheHelper.get("creditQuota_" + bills.get(0).getString("salertaxno")));
        return map;
    }

    /**
     * Switches tabs. param is JSON with tab and currentDisplay. The target tab must already have
     * its bill ids cached (mergebillPks for positive, matchbillPks for negative); otherwise an
     * error update echoes the JSON back. When leaving result display 3, a cached "0" under the
     * result detail key of the tab being left blocks the switch with a tip.
     */
    public void changeTab(AbstractFormPlugin that, String param) {
        JSONObject json = JSONObject.parseObject(param);
        boolean isPositive = "positive".equals(json.getString("tab"));
        Tab tab = that.getView().getControl("tabap");
        if (isPositive) {
            if (StringUtils.isBlank(getPageCacheVal(that, "mergebillPks"))) {
                updateCustomControlError(that, new HashMap<>(json), "common/changeTab");
                return;
            }
        } else {
            if (StringUtils.isBlank(getPageCacheVal(that, "matchbillPks"))) {
                updateCustomControlError(that, new HashMap<>(json), "common/changeTab");
                return;
            }
        }
        // getInteger is unboxed, so a missing currentDisplay throws.
        int curIndex = json.getInteger("currentDisplay");
        if (curIndex == 3) {
            String isAllIssue = getPageCacheVal(that, isPositive ? "result/negative/showDetail" : "result/positive/showDetail");
            if ("0".equals(isAllIssue)) {
                that.getView().showTipNotification(ResManager.loadKDString(
                        "当前“开票过程监控”中存在未开具完成的数据，请稍后切换。",
                        "OriginalBillAllEWorkbenchPlugin_11", "imc-sim-formplugin"));
                return;
            }
        }
        // The target tab reopens at its cached max index, read from the tab name plus MaxIndex,
        // for example positiveMaxIndex; a missing value makes parseInt throw. The target tab's
        // flex panel at that index is shown, the other tab's panel is hidden, tab_ plus the index
        // is activated, and the JSON is sent back with currentDisplay replaced.
        int maxIndex = Integer.parseInt(getPageCacheVal(that, json.getString("tab") + "MaxIndex"));
        putPageCache(that, "currentTab", json.getString("tab"));
        json.put("currentDisplay", maxIndex);
        that.getView().setVisible(!isPositive, "flex_negative_" + maxIndex);
        that.getView().setVisible(isPositive, "flex_positive_" + maxIndex);
        tab.activeTab("tab_" + maxIndex);
        updateCustomControl(that, new HashMap<>(json), "common/changeTab");
    }

    private List<SplitOrMergeRuleDTO> getMergeRules(long orgId) {
        // Merge rules come from bdm_merge_rule_strategy, without the default entry.
        return getRules("bdm_merge_rule_strategy", orgId);
    }

    private List<SplitOrMergeRuleDTO> getMatchRules(long orgId) {
        // Match rules without the default entry, as used by repeatInit.
        return getMatchRules(orgId, false);
    }

    private List<SplitOrMergeRuleDTO> getMatchRules(long orgId, boolean addDefaultSetting) {
        return getRules("bdm_match_ori_inv_setting", orgId, addDefaultSetting);
    }

    private List<SplitOrMergeRuleDTO> getRedConfirmMatchRules(long orgId) {
        // Red confirmation match rules come from bdm_match_redconfirm, without the default entry.
        return getRules("bdm_match_redconfirm", orgId);
    }

    private List<SplitOrMergeRuleDTO> getRules(String tableId, long orgId) {
        return getRules(tableId, orgId, false);
    }

    /**
     * Lists the enabled rules visible to the org through the base data filter, as id and name DTOs
     * with the id as a string. For bdm_match_ori_inv_setting, rules with matchstandard 2 are
     * excluded unless the config value ignore_workbench_filter is 1. With addDefaultSetting, the
     * systemDefaultMatchByRedReasonCode entry is placed first.
     */
    private List<SplitOrMergeRuleDTO> getRules(String tableId, long orgId, boolean addDefaultSetting) {
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(tableId, DynamicObjectUtil.getDynamicObjectLongValue(orgId));
        baseDataFilter = baseDataFilter.and("enable", "=", "1");
        // 匹配规则处理
        if ("bdm_match_ori_inv_setting".equals(tableId)) {
            if (!"1".equals(ImcConfigUtil.getValue("bdm_match_ori_inv_setting", "ignore_workbench_filter"))) {
                // 未配置忽略时，过滤掉 matchstandard 为 2 的规则
                baseDataFilter = baseDataFilter.and("matchstandard", "!=", "2");
            }
        }

        DynamicObjectCollection rules = QueryServiceHelper.query(tableId, String.join(",", "id", "name"), baseDataFilter.toArray());
        List<SplitOrMergeRuleDTO> list = new ArrayList<>(rules.size());
        if (addDefaultSetting) {
            list.add(new SplitOrMergeRuleDTO("systemDefaultMatchByRedReasonCode", ResManager.loadKDString("按红冲原因自动匹配",
                    "AllEBillCommonCustomEvent_1", "imc-sim-service")));
        }

        for (DynamicObject rule : rules) {
            list.add(new SplitOrMergeRuleDTO(String.valueOf(rule.getLong("id")), rule.getString("name")));
        }
        return list;
    }


}
