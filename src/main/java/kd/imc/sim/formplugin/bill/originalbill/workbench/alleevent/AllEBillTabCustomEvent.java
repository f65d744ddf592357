/*
 * Handles the custom events of the all-electronic invoicing workbench tab. It merges the bills
 * held in the page cache and splits the merged result into positive rows and negative rows, which
 * are paged back to a custom control. Positive bills are copied into sim_merge_bill objects and
 * cached for issuing. Negative bills become match bills that are tied either to a red confirmation
 * bill or to an original blue invoice, checked against it, and saved in a transaction along with
 * updated original bills and relation rows. The page cache is the shared state: bill ids, labels,
 * current tab, operate batch, merge relations and serialized match bills are written there and
 * read back by later events, so mergeBill must run before the negative-side helpers.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRemoveBillDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Every helper takes the owning form plugin as that, so it can read and write that plugin's page
 * cache and drive its view.
 */
public class AllEBillTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {
    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        // Event names are matched literally, and unknown names are ignored. The
        // bill/changeMergeRule payload is only stored in the page cache under the event name
        // itself, for later readers.
        String event = e.getEventName();
        String param = e.getEventArgs();
        switch (event) {
            case "bill/changeMergeRule":
                putPageCache(that, "bill/changeMergeRule", param);
                break;
            case "bill/mergebill":
                mergeBill(that, param);
                break;
            case "bill/showOriginalBill":
                openOriginalBill(that, param);
                break;
            case "bill/removeBill":
                removeBill(that, param);
                break;
            case "bill/queryBill":
                queryBill(that, param);
                break;
            default:
                break;
        }
    }

    /**
     * Re-enters the result tab from page one. When no cached bill ids are left, it only shows a
     * tip. Otherwise both tabs' max indexes go back to 1 and the previously chosen tab is kept,
     * defaulting to positive when none is cached. The control then gets page 1 of that tab under
     * the event name bill/nextSetp.
     */
    public void nextStep(AbstractFormPlugin that) {
        // 缓存被清理时提示重新选取单据
        List<String> cacheBillIdList = AllEBillWorkbenchCacheHelper.getCacheBillIdList(that);
        if (CollectionUtils.isEmpty(cacheBillIdList)) {
            that.getView().showTipNotification(ResManager.loadKDString("当前无可开票单据，请退出工作台重新选取单据。"
                    , "BillTabCustomEvent_5", "imc-sim-service", new Object[0]));
            return;
        }
        setNegativeMaxIndex(that, 1);
        setPositiveMaxIndex(that, 1);

        String currentTab = getPageCacheVal(that, "currentTab");
        if (StringUtils.isBlank(currentTab)) {
            currentTab = "positive";
        }
        putPageCache(that, "currentTab", currentTab);
        setCurrentDisplay(that, "positive".equals(currentTab), 1, false);

        updateCustomControl(that,
                getCurrentPageParams(currentTab,1), "bill/nextSetp");
    }

    /**
     * 单据合并
     */
    public void mergeBill(AbstractFormPlugin that, String param) {
        // Main merge entry. The steps run in this order: the cached onlypositive shortcut, loading
        // the cached bills, the occupation check, the completeness check, the optional merge rule
        // override, the merge, building the preview map, occupation, and finally either the
        // removed-bill confirmation or the control update. Any other exception reaches the outer
        // catch, which logs it, passes it to handleExcepiton and leaves the first page shown.
        try {
            // When an onlypositive result has been stored as a big object, it is parsed as a JSON
            // map and replayed to the control unchanged, and no merge runs.
            String onlyPositive = that.getPageCache().getBigObject("onlypositive");
            if (StringUtils.isNotBlank(onlyPositive)){
                Map<String, Object> returnMap = SerializationUtils.fromJsonString(onlyPositive, Map.class);
                updateCustomControl(that, returnMap, "bill/mergebill");
                return;
            }

            List<String> pks = AllEBillWorkbenchCacheHelper.getCacheBillIdList(that);

            // Cached ids are strings and each is parsed to a long, so a non-numeric id ends in the
            // outer catch. Bills are loaded ordered by originbillseq descending.
            DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(pks.stream().map(Long::parseLong)
                    .toArray(), getMergeBillQueryField(), "originbillseq desc");

            // In temp-save preview mode (tempSavePreview equal to "1"), both this occupation check
            // and the occupation write after merging are skipped.
            boolean tempSavePriview = "1".equals(getPageCacheVal(that, "tempSavePreview"));
            if (!tempSavePriview){
                // 是否被占用校验
                HashMap<String, StringBuilder> usedMap = new HashMap<>(bills.length);
                HashMap<Long, String> userPkNameMap = new HashMap<>(bills.length);
                for (DynamicObject bill : bills) {
                    checkBillUsed(usedMap, userPkNameMap, bill);
                }
                if (usedMap.size() > 0) {
                    setCurrentDisplay(that, true, 0);
                    showErrMsgAndJumpFirstPage(that, generateTips(usedMap));
                    return;
                }
            }

            JSONObject json = JSONObject.parseObject(param);
            // getBoolean returns a boxed value, so a missing mergeBill key fails on unboxing and
            // is handled by the outer catch. BotpHelper.checkBillsComplete runs only when bills
            // are to be merged.
            boolean isMergeBill = json.getBoolean("mergeBill");
            if(isMergeBill) {
                BotpHelper.checkBillsComplete(bills);
            }

            // A non-zero mergeRuleId replaces the mergerule of every selected bill with the chosen
            // strategy before merging. A zero id, or a rule that cannot be loaded, leaves each
            // bill's own rule in place.
            if (DynamicObjectUtil.getDynamicObjectLongValue(json.get("mergeRuleId")) != 0){
                DynamicObject mergeRule = BusinessDataServiceHelper.loadSingle("bdm_merge_rule_strategy",
                        PropertieUtil.getAllPropertiesSplitByComma("bdm_merge_rule_strategy"), new QFilter("id","=",json.getLong("mergeRuleId")).toArray());
                if (mergeRule != null){
                    for (DynamicObject bill : bills) {
                        bill.set("mergerule", mergeRule);
                    }
                }
            }

            // 主子表合并
            MergeResponseDTO mergeResponse;
            try {
                MergeRequestDTO request = new MergeRequestDTO.Builder()
                        .mergeBill(isMergeBill)
                        .mergeBillDetail(json.getBoolean("mergeBillDetail"))
                        .bills(bills).build();
                // The relations and the bill number map from the merge response are serialized
                // into the page cache straight away, because later saving steps read the relations
                // back from the cache. currentAccount from the request is stored beside them.
                mergeResponse = new BillMergeHelper().mergeBill(request);

                putPageCache(that, "currentAccount", json.getString("currentAccount"));
                putPageCache(that, "mergeRelations", SerializationUtils.toJsonString(mergeResponse.getRelations()));
                putPageCache(that, "billNoMap", SerializationUtils.toJsonString(mergeResponse.getBillNoMap()));

            } catch (MsgException e){
                // A MsgException is shown as a commit-type message, with the error's detail text
                // as the second argument. The error code mergeMoreThanTaxControl switches to the
                // tax-control tail-difference text; any other code keeps the default text. Unlike
                // the KDBizException path, the cached tab and page indexes are left as they are.
                String message = ResManager.loadKDString("单据存在明细超过税局允许尾差，请调整数据后开票。",
                        "AllEBillTabCustomEvent_0",
                        "imc-sim-service", new Object[0]);
                if("mergeMoreThanTaxControl".equals(e.getErrorCode())){
                    message = ResManager.loadKDString("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【合并配置】中重新配置合并规则。",
                            "AllEBillTabCustomEvent_1",
                            "imc-sim-service", new Object[0]);
                }
                that.getView().showMessage(message, e.getErrorMsg(), MessageTypes.Commit);
                setCurrentDisplay(that, true, 0);
                return;
            } catch (KDBizException e){
                // 除了合并前置校验抛出异常外，其他情况全部跳转到第一页，并返回异常消息
                showErrMsgAndJumpFirstPage(that, e.getMessage());
                return;
            }

            // 处理数据返回
            Map<String, Object> returnMap = createPreViewMap(that, mergeResponse, pks);
            // 占用
            if (!tempSavePriview){
                // Records the current user against each source bill in the shared cache, using the
                // bill id followed by workbench as the key.
                String currentUserId = RequestContext.get().getUserId();
                for (String pk : pks) {
                    CacheHelper.put(pk + "workbench", currentUserId);
                }
            }

            // showMergeTips runs before the branch. When the merge reports removed bills,
            // onlyPositiveConfirm receives them together with the preview map and the first page
            // stays shown. Otherwise the preview map goes straight to the control.
            showMergeTips(that, isMergeBill, bills);
            List<MergeRemoveBillDTO> removeBills = mergeResponse.getRemoveBills();
            if (CollectionUtils.isNotEmpty(removeBills)) {
                onlyPositiveConfirm(that, bills, removeBills, pks, returnMap);
                setCurrentDisplay(that, true,0);
            } else {
                updateCustomControl(that, returnMap, "bill/mergebill");
            }
        }  catch (Exception e) {
            LOGGER.error("进入单据处理页面失败", e);
            handleExcepiton(that, e);
            setCurrentDisplay(that, true, 0);
        }
    }

    /**
     * Builds a payload with up to two keys, positive and negative, each holding page 1 (ten rows)
     * and paging totals. A new operate batch is cached first because getNegativeList reads
     * operatebatch to build the red batch, so this order must be kept.
     */
    Map<String, Object> createPreViewMap(AbstractFormPlugin that, MergeResponseDTO mergeResponse, List<String> pks) {
        String operateBatch = getOperateBatch();
        putPageCache(that, "operatebatch", operateBatch);

        // 返回合并结果
        List<DynamicObject> mergeBillList = mergeResponse.getBills();

        // 把合并后的单据进行蓝票和红票分组
        List<DynamicObject> negativeBillList = new ArrayList<>(mergeBillList.size());
        List<DynamicObject> positiveBillList = new ArrayList<>(mergeBillList.size());
        // Bills are split by sign. A totalamount above zero goes to the positive list, while zero
        // and negative totals both go to the negative list. For example, totals of 100, 0 and -50
        // give one positive bill and two negative bills.
        for (DynamicObject mergeBill : mergeBillList) {
            if (mergeBill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0) {
                positiveBillList.add(mergeBill);
            } else {
                negativeBillList.add(mergeBill);
            }
        }

        Map<String, Object> returnMap = new HashMap<>(4);
        // 蓝票
        if (CollectionUtils.isNotEmpty(positiveBillList)) {
            Map<String, Object> positiveBill = new HashMap<>(4);
            returnMap.put("positive", positiveBill);

            List<DynamicObject> positiveBills = mergeResponse.getBills();
            List<DynamicObject> mergeBills = new ArrayList<>(positiveBills.size());
            // Each positive merged bill is copied into a new sim_merge_bill under the shared
            // batch. The response's bill list is then replaced by these copies, so
            // splitCacheAllEBill receives only the converted positive bills. The response object
            // is changed in place.
            for (DynamicObject bill : positiveBillList) {
                DynamicObject mergeBill = createMergeBill(bill, operateBatch);
                mergeBills.add(mergeBill);
            }
            mergeResponse.setBills(mergeBills);

            positiveBill.putAll(splitCacheAllEBill(that, mergeResponse));

            // invoiceList and invoiceRelationMap from the split result are not sent to the client.
            positiveBill.remove("invoiceList");
            positiveBill.remove("invoiceRelationMap");
            positiveBill.put("pageIndex", 1);
            positiveBill.put("pageSize", 10);
            positiveBill.put("total", positiveBillList.size());
            // The page count is a ceiling division: 25 bills give 24/10+1 = 3 pages, and 10 bills
            // give 1. The list is never empty here, so there is always at least one page.
            positiveBill.put("totalPage", (positiveBillList.size() - 1) / 10 + 1);

            // Only the first ten bills are turned into row maps for page one.
            // PriceHelper.convertMapPrice2Str is applied to those rows before they are stored.
            List<Map<String, Object>> positiveBillMapList = getHandlerList(positiveBillList.stream()
                    .limit(10)
                    .collect(Collectors.toList()));
            PriceHelper.convertMapPrice2Str(positiveBillMapList);
            positiveBill.put("positiveBillList", positiveBillMapList);

            // 处理税差单据
            handleTaxDeviation((List) positiveBill.get("positiveBillList")
                    , (Map) positiveBill.remove("taxDeviationBillMap"));

            // The count and amount labels are cached and then pushed to the view. The amount is
            // the sum of invoiceamount rounded half-up to two places; for example, 10.005 plus 5
            // gives 15.01.
            putPageCache(that, "mergebillcountlabel", String.valueOf(positiveBillList.size()));
            putPageCache(that, "mergetotalamountlabel", positiveBillList.stream().map(billRow -> billRow.getBigDecimal("invoiceamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP).toString());
            setMergeBillAmountLabel(that);
            setMergeBillCountLabel(that);
            // mergebillPks holds the ids of the positive merged bills as they were before
            // conversion, joined with commas.
            putPageCache(that, "mergebillPks", positiveBillList.stream().map(billRow -> String.valueOf(billRow.getLong("id")))
                    .collect(Collectors.joining(",")));
        }

        // positive is the default tab. It switches to negative, showing page 1 of that tab, only
        // when there are no positive bills.
        putPageCache(that, "currentTab", "positive");
        if (CollectionUtils.isNotEmpty(negativeBillList)) {
            // 如果红票不为空且蓝票也为空，则默认显示红票页签
            if (CollectionUtils.isEmpty(positiveBillList)){
                putPageCache(that, "currentTab", "negative");
                setCurrentDisplay(that, false, 1);
            }
            createNegativeReturn(that, returnMap, negativeBillList);
        }

        // Adds extraRemark to each positive page-one row that has extra entries. The text starts
        // with a space and is followed by name:value pairs, each ending in a space; one entry with
        // name A and value 1 gives " A:1 ". Rows without extras get no such key.
        Map<String, Object> positiveMap = (Map<String, Object>)returnMap.get("positive");
        if( null != positiveMap){
            List<Map<String, Object>> positiveBillMapRows = (List<Map<String, Object>>)positiveMap.get("positiveBillList");
            for (Map<String, Object> billMap : positiveBillMapRows){
                StringBuilder extraRemarkBuilder = new StringBuilder(" ");
                List<Map<String, Object>> extra = (List<Map<String, Object>>)billMap.get("extra");
                if(null != extra && extra.size()>0){
                    for (Map<String, Object> extraItem : extra){
                        extraRemarkBuilder.append(extraItem.get("extrainfoname")).append(":").append(extraItem.get("extrainfovalue")).append(" ");
                    }
                    billMap.put("extraRemark",extraRemarkBuilder.toString());
                }
            }
        }

        // Records occupation in the same way as mergeBill does, again skipped in temp-save preview
        // mode.
        if (!"1".equals(getPageCacheVal(that, "tempSavePreview"))){
            // 占用
            String currentUserId = RequestContext.get().getUserId();
            for (String pk : pks) {
                CacheHelper.put(pk + "workbench", currentUserId);
            }
        }
        return returnMap;
    }

    /**
     * Shows the error, then removes currentTab and both max indexes, so the next entry through
     * nextStep starts from its defaults (positive tab, index 1). It then shows the first page.
     */
    private void showErrMsgAndJumpFirstPage(AbstractFormPlugin that, String message) {
        that.getView().showErrorNotification(message);
        that.getPageCache().remove("currentTab");
        that.getPageCache().remove("positiveMaxIndex");
        that.getPageCache().remove("negativeMaxIndex");
        setCurrentDisplay(that, true, 0);
    }

    /**
     * Calls the single-bill overload for each bill with one shared batch, and returns the list it
     * was given.
     */
    public List<DynamicObject> createMergeBill(List<DynamicObject> billList) {
        String operateBatch = getOperateBatch();
        for (DynamicObject bill : billList) {
            createMergeBill(bill, operateBatch);
        }
        return billList;
    }

    /**
     * Builds the sim_merge_bill copy used for issuing. originbillseq becomes the batch followed by
     * blue, the surplus fields start at the full amount and tax, and each item is reset to what
     * remains valid, with all issued figures set to zero. For example, remainvalidamount 113 and
     * remainvalidtax 13 give taxamount 113, tax 13 and amount 100. Other entries are copied last;
     * the item entry is excluded there because it was already copied and adjusted.
     */
    public DynamicObject createMergeBill(DynamicObject bill, String operateBatch) {
        DynamicObject mergeBill = BusinessDataServiceHelper.newDynamicObject("sim_merge_bill");
        DynamicObjectUtil.copyDynamicObject(bill, mergeBill, true, true, true);
        mergeBill.set("originbillseq", operateBatch + "blue");
        mergeBill.set("surplusamount", mergeBill.get("invoiceamount"));
        mergeBill.set("surplustax", mergeBill.get("totaltax"));
        DynamicObjectCollection items = mergeBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            item.set("tax", item.get("remainvalidtax"));
            item.set("taxamount", item.get("remainvalidamount"));
            item.set("amount", item.getBigDecimal("taxamount").subtract(item.getBigDecimal("tax")));
            item.set("num", item.getBigDecimal("remainvalidnum"));
            item.set("issuedamount", BigDecimal.ZERO);
            item.set("issuedtax", BigDecimal.ZERO);
            item.set("issuedtotaltaxamount", BigDecimal.ZERO);
            item.set("issuednum", BigDecimal.ZERO);
        }
        AbstractBillSplitServiceImpl.copyOtherEntry(bill, mergeBill,
                new HashSet<>(Collections.singletonList("sim_original_bill_item")));
        return mergeBill;
    }

    /**
     * negativeBillList must not be empty, because its first element decides whether the bills are
     * already sim_match_bill objects. Paging uses the same ten-row ceiling rule as the positive
     * side and counts bills, not the rows the conversion produces.
     */
    public void createNegativeReturn(AbstractFormPlugin that, Map<String, Object> returnMap, List<DynamicObject> negativeBillList) {
        // 按照单据id生成一张待匹配的红冲申请单
        Map<String, Object> negativeBill = new HashMap<>(4);
        returnMap.put("negative", negativeBill);
        negativeBill.put("pageIndex", 1);
        negativeBill.put("pageSize", 10);
        negativeBill.put("total", negativeBillList.size());
        negativeBill.put("totalPage", (negativeBillList.size() - 1) / 10 + 1);
        // getNegativeList converts every bill, not only page one, and matches and saves the
        // non-match bills, before the first ten rows are taken.
        List<Map<String, Object>> allNegativeMap = getNegativeList(that, negativeBillList);
        List<Map<String, Object>> negativeBillListMap = allNegativeMap.stream()
                .limit(10)
                .collect(Collectors.toList());
        negativeBill.put("negativeBillList", negativeBillListMap);

        boolean isMatchBill = "sim_match_bill".equals(negativeBillList.get(0)
                .getDataEntityType().getName());
        // For match bills, the total label is the sum of applyamount. For other bills, the total
        // is the sum of invoiceamount, matched starts at 0.00 and unmatched equals the total. For
        // example, -80 and -20 give a total of -100.00, matched 0.00 and unmatched -100.00.
        if (isMatchBill){
            putPageCache(that, "matchbillamountlabel", negativeBillList.stream()
                    .map(bill -> bill.getBigDecimal("applyamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP).toString());

        }else{
            BigDecimal totalAmount = negativeBillList.stream().map(bill -> bill.getBigDecimal("invoiceamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
            putPageCache(that, "matchbillamountlabel", totalAmount.toString());
            putPageCache(that, "matchamountlabel", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toString());
            putPageCache(that, "unmatchamountlabel", totalAmount.toString());
        }
        setMatchBillTotalAmount(that);
        setMatchBillMatchAmount(that);
        setMatchBillUnMatchAmount(that);

        // Duplicate ids are dropped before they are cached as matchbillPks and returned to the
        // client as pks.
        List<String> matchIds = negativeBillList.stream()
                .map(bill -> String.valueOf(bill.getLong("id")))
                .distinct()
                .collect(Collectors.toList());
        putPageCache(that, "matchbillPks", String.join(",",matchIds));
        negativeBill.put("pks", matchIds);
    }

    /**
     * Bills that are not yet match bills get a new match bill under the cached operate batch
     * followed by red. autoSpecifyMatchBill then runs with submit true, so matching and saving
     * happen during this conversion. Each match bill is serialized, encoded and stored under its
     * own id in one page-cache put after the loop. An exception thrown while matching propagates
     * out and stops the loop.
     */
    private List<Map<String, Object>> getNegativeList(AbstractFormPlugin that, List<DynamicObject> negativeBillList) {
        List<Map<String, Object>> matchBillList = new ArrayList<>(negativeBillList.size());
        boolean isMatchBill = "sim_match_bill".equals(negativeBillList.get(0)
                .getDataEntityType().getName());
        String operateBatch = getPageCacheVal(that, "operatebatch") + "red";
        Map<String, String> mergeCacheMap = new HashMap<>(negativeBillList.size());
        for (DynamicObject mergeBill : negativeBillList) {
            DynamicObject matchBill;
            if (isMatchBill){
                matchBill = mergeBill;
            }else {
                matchBill = MinusBillMatchHelper.createMatchBillByOriginalBill(mergeBill, operateBatch);
                autoSpecifyMatchBill(that, mergeBill, matchBill, true);
            }
            matchBillList.addAll(handleMatchBill(matchBill, true));
            // 生成的匹配单进行缓存
            mergeCacheMap.put(String.valueOf(matchBill.getLong("id")), encodeVal(SerializationUtils.toJsonString(matchBill)));
        }
        that.getPageCache().put(mergeCacheMap);
        return matchBillList;
    }

    /**
     * Overload that always submits.
     */
    public void autoSpecifyMatchBill(AbstractFormPlugin that, DynamicObject mergeBill, DynamicObject matchBill) {
        autoSpecifyMatchBill(that, mergeBill, matchBill, true);
    }

    /**
     * A red confirmation number in infocode takes precedence. The blue invoice path is used only
     * when infocode is blank and blueinvoiceno is set. When both are blank, the match bill is left
     * unmatched.
     */
    public void autoSpecifyMatchBill(AbstractFormPlugin that, DynamicObject mergeBill, DynamicObject matchBill, boolean submit) {
        String redConfirmBillNo = mergeBill.getString("infocode");
        if (StringUtils.isNotBlank(redConfirmBillNo)) {
            specifyRedConfirm(that, redConfirmBillNo, matchBill, submit);
        } else if (StringUtils.isNotBlank(mergeBill.getString("blueinvoiceno"))) {
            specifyOriInvoice(that, mergeBill, matchBill, submit);
        }
    }

    /**
     * Loads the red confirmation bill by number and compares figures at two decimals. The org's
     * negativebilldiff parameter chooses the rule. When it is zero, amount and tax must be exactly
     * equal. When it is non-zero, the amount is not compared and the tax difference must lie
     * within the tolerance. The total including tax must always be equal.
     */
    private void specifyRedConfirm(AbstractFormPlugin that, String redConfirmBillNo, DynamicObject matchBill, boolean submit) {
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                String.join(",", "originalinvoicecode", "originalinvoiceno", "occupystatus",
                        "invoiceamount", "totaltax", "totalamount"),
                new QFilter("number", "=", redConfirmBillNo).toArray());
        if (redConfirm == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s对应的红字确认单编号%2$s不存在。",
                            "AllEBillTabCustomEvent_4",
                            "imc-sim-service",
                            new Object[0]),
                    matchBill.getString("billno"), redConfirmBillNo));
        }
        BigDecimal applyAmount = matchBill.getBigDecimal("applyamount").setScale(2, RoundingMode.HALF_UP);
        BigDecimal redConfirmAmount = redConfirm.getBigDecimal("invoiceamount").setScale(2, RoundingMode.HALF_UP);
        BigDecimal negativeBillDiff = SystemParameterHelper.getSimParameterBigDecimal(DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")), "negativebilldiff");
        if (MathUtils.isZero(negativeBillDiff) && applyAmount.compareTo(redConfirmAmount) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票申请单和红字确认单金额不一致。单据编号%1$s，单据金额%2$s，红字确认单编号%3$s，红字确认单金额%4$s。",
                            "AllEBillTabCustomEvent_5",
                            "imc-sim-service",
                            new Object[0]),
                    matchBill.getString("billno"), applyAmount, redConfirmBillNo, redConfirmAmount));
        }
        BigDecimal applyTax = matchBill.getBigDecimal("applytax").setScale(2, RoundingMode.HALF_UP);
        BigDecimal redConfirmTax = redConfirm.getBigDecimal("totaltax").setScale(2, RoundingMode.HALF_UP);
        if (MathUtils.isZero(negativeBillDiff)) {
            if (applyTax.compareTo(redConfirmTax) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("开票申请单和红字确认单税额不一致。单据编号%1$s，单据税额%2$s，红字确认单编号%3$s，红字确认单税额%4$s。",
                                "AllEBillTabCustomEvent_6",
                                "imc-sim-service",
                                new Object[0]),
                        matchBill.getString("billno"), applyTax, redConfirmBillNo, redConfirmTax));
            }
        } else {
            // The tolerance check uses magnitudes only. Example: with tolerance 0.06, red
            // confirmation tax -12.30 and match tax -12.25, the difference is 0.05; 0.06 minus
            // 0.05 is not below zero, so it passes. A difference of 0.07 would throw.
            BigDecimal configDiff = negativeBillDiff.abs();
            BigDecimal redConfirmDiff = redConfirmTax.abs().subtract(applyTax.abs()).abs();
            if (configDiff.subtract(redConfirmDiff).compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据：%1$s，合计税额与红字确认单存在税额差异为：%2$s，允许容差范围±%3$s",
                                "AllEBillTabCustomEvent_17",
                                "imc-sim-service",
                                new Object[0]),
                        matchBill.getString("billno"), redConfirmDiff, configDiff));
            }
        }
        BigDecimal applyTotalAmount = matchBill.getBigDecimal("applytotalamount").setScale(2, RoundingMode.HALF_UP);
        BigDecimal redConfirmTotalAmount = redConfirm.getBigDecimal("totalamount").setScale(2, RoundingMode.HALF_UP);
        if (applyTotalAmount.compareTo(redConfirmTotalAmount) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票申请单和红字确认单价税合计不一致。单据编号%1$s，单据价税合计%2$s，红字确认单编号%3$s，红字确认单价税合计%4$s。",
                            "AllEBillTabCustomEvent_7",
                            "imc-sim-service",
                            new Object[0]),
                    matchBill.getString("billno"), applyTotalAmount, redConfirmBillNo, redConfirmTotalAmount));
        }

        // After the checks, every item is marked matched and gets one confirmation sub-row that
        // points to the red confirmation bill and its original invoice. The header's matched
        // figures are copied from the red confirmation bill, not from the match bill.
        matchBill.set("matchtarget", "2");
        matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
        matchBill.set("matchtype", "0");
        matchBill.set("matchinvoicenum", 1);

        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            DynamicObjectCollection redConfirmItems = item.getDynamicObjectCollection("confirmsubentryentity");
            DynamicObject redConfirmItem = redConfirmItems.addNew();
            redConfirmItem.set("confirminfocode", redConfirm.getString("number"));
            redConfirmItem.set("redconfirmpk", redConfirm.getPkValue());
            redConfirmItem.set("confirmoriinvoicecode", redConfirm.getString("originalinvoicecode"));
            redConfirmItem.set("confirmoriinvoiceno", redConfirm.getString("originalinvoiceno"));
        }

        matchBill.set("matchamount", redConfirm.getBigDecimal("invoiceamount"));
        matchBill.set("matchtax", redConfirm.getBigDecimal("totaltax"));
        matchBill.set("matchtotalamount", redConfirm.getBigDecimal("totalamount"));

        // With submit, saving runs in a required transaction. A failure is logged, shown on the
        // view, rolled back and rethrown, so it reaches the caller.
        if (submit) {
            try (TXHandle tx = TX.required()) {
                try {
                    saveSpecifyRedConfirm(that, matchBill, redConfirm);
                } catch (Throwable ex) {
                    LOGGER.error("提交开票异常", ex);
                    that.getView().showErrorNotification(ex.getMessage());
                    tx.markRollback();
                    throw ex;
                }
            }
        }
    }

    /**
     * Sets occupystatus of the red confirmation bill to 1 and saves it together with the match
     * bill. It then updates the original bills and adds the match bill id to save_matchbillPks
     * (without duplicates). All of this runs inside the caller's transaction.
     */
    private void saveSpecifyRedConfirm(AbstractFormPlugin that, DynamicObject matchBill, DynamicObject redConfirm) {
        redConfirm.set("occupystatus", "1");
        ImcSaveServiceHelper.update(redConfirm);
        ImcSaveServiceHelper.save(matchBill);
        // 更新单据状态
        setBillComprehensiveStatusByManually(that, matchBill, true);
        // 更新匹配单号到缓存
        List<String> saveIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(that);
        saveIdList.add(String.valueOf(matchBill.getLong("id")));
        putPageCache(that, "save_matchbillPks", saveIdList.stream().distinct().collect(Collectors.joining(",")));
    }

    /**
     * Makes sure the match bill id is in matchbillPks. It then keeps only the relations from
     * getCacheMatchBillRelations whose target id equals this match bill's id, with duplicates
     * removed by the relation objects' equality. isRedConfirm only selects the comprehensive
     * status that is written later.
     */
    private void setBillComprehensiveStatusByManually(AbstractFormPlugin that, DynamicObject matchBill, boolean isRedConfirm) {
        List<String> matchBillIdList = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that);
        if (!matchBillIdList.contains(String.valueOf(matchBill.getLong("id")))) {
            matchBillIdList.add(String.valueOf(matchBill.getLong("id")));
            putPageCache(that, "matchbillPks", String.join(",", matchBillIdList));
        }
        List<BillRelationDTO> mergeRelations = AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(that);
        List<BillRelationDTO> relations = mergeRelations.stream()
                .filter(relation -> relation.gettBillId().equals(matchBill.getLong("id")))
                .distinct().collect(Collectors.toList());
        saveRelationAndUpdateOriginalBill(matchBill, relations, isRedConfirm);
    }

    /**
     * Updates every source bill named in relations. Each gets the match bill's matchbatch, a
     * matched status, comprehensive status 41 for the red confirmation path or 33 otherwise, and
     * confirmstate 2. confirmamount is taken from totalamount when hsbz is "1", and from
     * invoiceamount otherwise. Remaining valid amount, tax and quantity on all items are set to
     * zero. checkOriginalbillIsPush runs before the save. After that, handleRelationZero runs and
     * one sim_matchbill_relation row is saved per relation, stamped with the match bill number.
     */
    public void saveRelationAndUpdateOriginalBill(DynamicObject matchBill, List<BillRelationDTO> relations, boolean isRedConfirm) {
        DynamicObject[] originalBills = BusinessDataServiceHelper.load(
                relations.stream().map(BillRelationDTO::getsBillId).toArray(),
                EntityMetadataCache.getDataEntityType("sim_original_bill"));
        // 更新单据状态
        for (DynamicObject bill : originalBills) {
            bill.set("operatebatch", matchBill.getString("matchbatch"));
            bill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            bill.set("comprehensivestatus", isRedConfirm ? "41" : "33");
            bill.set("confirmstate", "2");
            bill.set("confirmamount", bill.get("1".equals(bill.getString("hsbz")) ? "totalamount" : "invoiceamount"));
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                item.set("remainvalidamount", BigDecimal.ZERO);
                item.set("remainvalidtax", BigDecimal.ZERO);
                item.set("remainvalidnum", BigDecimal.ZERO);
            }
        }
        new MinusBillMatchHelper().checkOriginalbillIsPush(Arrays.stream(originalBills).collect(Collectors.toList()));
        ImcSaveServiceHelper.save(originalBills);

        new MinusBillMatchHelper().handleRelationZero(Collections.singletonList(matchBill), relations);
        // 保存新的关联关系
        List<DynamicObject> relationList = new ArrayList<>(relations.size());
        for (BillRelationDTO relation : relations) {
            relation.settBillNo(matchBill.getString("billno"));
            DynamicObject relationObj = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
            DynamicObjectUtil.bean2DynamicObject(relation, relationObj);
            relationList.add(relationObj);
        }
        ImcSaveServiceHelper.save(relationList);
    }

    /**
     * Ties the match bill to the blue invoice given by blueinvoicecode and blueinvoiceno. Figures
     * are compared at two decimals and by magnitude: the amount must be within remainredamount and
     * the tax within canredtaxamount. When the amount and tax equal the invoice's full figures,
     * the whole invoice is linked; otherwise items are linked by original sequence number.
     */
    private void specifyOriInvoice(AbstractFormPlugin that, DynamicObject mergeBill, DynamicObject matchBill, boolean submit) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                String.join(",", "invoicecode", "invoiceno", "occupystatus", "invoiceamount", "totaltax", "totalamount", "remainredamount", "canredtaxamount", "items.id", "items.seq", "items.itemremainredamount", "items.itemremainredtax", "items.goodsname", "items.specification", "items.unit"),
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno")).toArray());
        if (invoice == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s对应的原蓝票不存在。原蓝票代码%2$s，原蓝票号码%3$s。",
                            "AllEBillTabCustomEvent_8",
                            "imc-sim-service",
                            new Object[0]),
                    matchBill.getString("billno"), mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno")));
        }

        BigDecimal applyAmount = matchBill.getBigDecimal("applyamount").setScale(2, RoundingMode.HALF_UP);
        BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceamount").setScale(2, RoundingMode.HALF_UP);
        BigDecimal remainRedAmount = invoice.getBigDecimal("remainredamount").setScale(2, RoundingMode.HALF_UP);
        BigDecimal applyTax = matchBill.getBigDecimal("applytax").setScale(2, RoundingMode.HALF_UP);
        BigDecimal totalTax = invoice.getBigDecimal("totaltax").setScale(2, RoundingMode.HALF_UP);
        BigDecimal canRedTax = invoice.getBigDecimal("canredtaxamount").setScale(2, RoundingMode.HALF_UP);

        // Example: an applyamount of -120.00 against a remainredamount of 100.00 compares 120 with
        // 100 and throws.
        if (applyAmount.abs().compareTo(remainRedAmount) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("暂不支持开票申请单金额大于蓝票金额，请重新选择蓝票。单据编号%1$s，单据金额%2$s，原蓝票代码%3$s，原蓝票号码%4$s，原蓝票金额%5$s。",
                            "AllEBillTabCustomEvent_9",
                            "imc-sim-service",
                            new Object[0]),
                    matchBill.getString("billno"), applyAmount, mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno"), remainRedAmount));
        }
        if (applyTax.abs().compareTo(canRedTax) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("暂不支持开票申请单金额大于蓝票金额，请重新选择蓝票。单据编号“%1$s”，单据金额：%2$s；原蓝票代码“%3$s”，原蓝票号码“%4$s”，原蓝票金额：%5$s。",
                            "AllEBillTabCustomEvent_10",
                            "imc-sim-service",
                            new Object[0]),
                    matchBill.getString("billno"), applyTax, mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno"), canRedTax));
        }

        // For this red reason, a full red is required: the amount must equal both invoiceamount
        // and remainredamount, so an invoice that was already partly reversed is refused. The
        // message shows the invoice figure that differs, checking invoiceamount first; the tax
        // check follows the same pattern.
        if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode().equals(mergeBill.getString("redreason"))) {
            if (applyAmount.abs().compareTo(invoiceAmount) != 0 || applyAmount.abs().compareTo(remainRedAmount) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("指定蓝票金额与开票申请单金额不匹配，红冲原因为开票有误时，仅支持蓝票全额红冲，请重新选择蓝票。单据编号%1$s，单据金额%2$s，原蓝票代码%3$s，原蓝票号码%4$s，原蓝票金额%5$s。",
                                "AllEBillTabCustomEvent_11",
                                "imc-sim-service",
                                new Object[0]),
                        matchBill.getString("billno"), applyAmount, mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno"), applyAmount.abs().compareTo(invoiceAmount) != 0 ? invoiceAmount : remainRedAmount));
            }
            if (applyTax.abs().compareTo(totalTax) != 0 || applyTax.abs().compareTo(canRedTax) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("指定蓝票税额与开票申请单税额不匹配，红冲原因为开票有误时，仅支持蓝票全额红冲，请重新选择蓝票。单据编号%1$s，单据税额%2$s，原蓝票代码%3$s，原蓝票号码%4$s，原蓝票税额%5$s。",
                                "AllEBillTabCustomEvent_12",
                                "imc-sim-service",
                                new Object[0]),
                        matchBill.getString("billno"), applyTax, mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno"), applyTax.abs().compareTo(totalTax) != 0 ? totalTax : canRedTax));
            }
        }
        DynamicObjectCollection matchBillItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        DynamicObjectCollection billItems;
        // In the full-match case, every item gets one sub-row for the whole invoice. It carries
        // oriitemseq -1 and the invoice's total amount and tax, not the item's own share.
        if (applyAmount.abs().compareTo(invoiceAmount) == 0 && applyTax.abs().compareTo(totalTax) == 0) {
            matchBill.set("matchtarget", "3");
            for (DynamicObject item : matchBillItems) {
                item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                DynamicObjectCollection oriItems = item.getDynamicObjectCollection("subentryentity");
                DynamicObject oriItem = oriItems.addNew();
                oriItem.set("oriinvoiceid", invoice.getPkValue());
                oriItem.set("oriitemseq", -1);
                oriItem.set("oriinvoicecode", invoice.getString("invoicecode"));
                oriItem.set("oriinvoiceno", invoice.getString("invoiceno"));
                oriItem.set("pushstatus", "-1");
                oriItem.set("oriitemamount", invoice.getBigDecimal("invoiceamount"));
                oriItem.set("oriitemtax", invoice.getBigDecimal("totaltax"));
            }
        } else {
            // Partial path. When specialtype is empty or "00" and no row carries an original
            // sequence, the method returns here. In that case no sub-rows are added, the header
            // match fields are not set and nothing is saved. Otherwise every row needs a sequence
            // that is non-zero and unique.
            billItems = mergeBill.getDynamicObjectCollection("sim_original_bill_item");
            if (("".equals(mergeBill.getString("specialtype")) || "00".equals(mergeBill.getString("specialtype")))
                    && billItems.stream().allMatch(item -> item.getInt("originalseq") == 0)) {
                return;
            }
            if (billItems.stream().anyMatch(item -> item.getInt("originalseq") == 0)) {
                throw new KDBizException(String.format(ResManager.loadKDString("“部分红冲”时，请填写“原蓝票序号”，原蓝票序号从1开始，单据编号%1$s，原蓝票代码%2$s，原蓝票号码%3$s。",
                                "AllEBillTabCustomEvent_14",
                                "imc-sim-service",
                                new Object[0]),
                        matchBill.getString("billno"), mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno")));
            }
            Set<Integer> originSeqSet = billItems.stream().map(item -> item.getInt("originalseq")).collect(Collectors.toSet());
            // Duplicates are found by comparing sizes: rows with sequences 1, 2 and 2 give a set
            // of two against three rows, so the method throws.
            if (billItems.size() != originSeqSet.size()) {
                throw new KDBizException(String.format(ResManager.loadKDString("原蓝票明细序号请勿重复，单据编号%1$s，原蓝票代码%2$s，原蓝票号码%3$s。",
                                "AllEBillTabCustomEvent_13",
                                "imc-sim-service",
                                new Object[0]),
                        matchBill.getString("billno"), mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno")));
            }
            // Match bill rows and merged bill rows are paired by position, so both entries must
            // have the same count and order. Each row's sequence must exist on the invoice. The
            // row's amount and tax magnitudes must not exceed that invoice row's remaining red
            // amount and tax.
            Map<Integer, DynamicObject> invoiceDetailSeqMap = RedConfirmBillHelper.getInvoiceDetailSeqMap(invoice);
            for (int i = 0; i < matchBillItems.size(); i++) {
                DynamicObject matchBillItem = matchBillItems.get(i);
                DynamicObject billItem = billItems.get(i);
                int originalSeq = billItem.getInt("originalseq");
                DynamicObject invoiceItem = invoiceDetailSeqMap.get(originalSeq);
                if (invoiceItem == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("原蓝票不存在序号为%1$s的明细行。单据编号%2$s，原蓝票代码%3$s，原蓝票号码%4$s。",
                                    "AllEBillTabCustomEvent_15",
                                    "imc-sim-service",
                                    new Object[0]),
                            originalSeq, matchBill.getString("billno"), mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno")));
                }
                if (matchBillItem.getBigDecimal("amount").abs().compareTo(invoiceItem.getBigDecimal("itemremainredamount")) > 0
                        || matchBillItem.getBigDecimal("tax").abs().compareTo(invoiceItem.getBigDecimal("itemremainredtax")) > 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("明细行%1$s的“红冲金额”大于“原蓝票明细行金额”。单据编号“%2$s”，原蓝票代码“%3$s”，原蓝票号码“%4$s”。",
                                    "AllEBillTabCustomEvent_16",
                                    "imc-sim-service",
                                    new Object[0]),
                            originalSeq, matchBill.getString("billno"), mergeBill.getString("blueinvoicecode"), mergeBill.getString("blueinvoiceno")));
                }
                matchBillItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                DynamicObjectCollection oriItems = matchBillItem.getDynamicObjectCollection("subentryentity");
                DynamicObject oriItem = oriItems.addNew();
                oriItem.set("oriinvoiceid", invoice.getPkValue());
                oriItem.set("oriitemid", invoiceItem.get("id"));
                oriItem.set("oriitemseq", originalSeq);
                oriItem.set("oriitemgoodsname", invoiceItem.get("goodsname"));
                oriItem.set("oriitemspecification", invoiceItem.get("specification"));
                oriItem.set("oriitemunit", invoiceItem.get("unit"));
                oriItem.set("oriinvoicecode", mergeBill.get("blueinvoicecode"));
                oriItem.set("oriinvoiceno", mergeBill.get("blueinvoiceno"));
                // The linked figures are stored negated, which makes the red row's negative values
                // positive; for example, an amount of -50.00 is recorded as 50.00.
                oriItem.set("oriitemamount", matchBillItem.getBigDecimal("amount").negate());
                oriItem.set("oriitemtax", matchBillItem.getBigDecimal("tax").negate());
                oriItem.set("oriitemnum", matchBillItem.getBigDecimal("num").negate());
                oriItem.set("oritaxrate", matchBillItem.get("taxrate"));
                oriItem.set("oriitemunitprice", matchBillItem.get("unitprice"));
                oriItem.set("oriitemtaxunitprice", matchBillItem.get("taxunitprice"));
                oriItem.set("pushstatus", "-1");
            }
        }

        // These header fields are set on both the full and the partial path. The matched figures
        // come from the merged bill's totals.
        matchBill.set("matchtarget", "3");
        matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
        matchBill.set("matchtype", "0");
        matchBill.set("matchinvoicenum", 1);
        matchBill.set("redreason", mergeBill.getString("redreason"));

        matchBill.set("matchamount", mergeBill.getBigDecimal("invoiceamount"));
        matchBill.set("matchtax", mergeBill.getBigDecimal("totaltax"));
        matchBill.set("matchtotalamount", mergeBill.getBigDecimal("totalamount"));

        // As in the red confirmation path, a failure here is rolled back and then rethrown, so it
        // reaches the caller.
        if (submit) {
            try (TXHandle tx = TX.required()) {
                try {
                    saveSpecifyOriInvoice(that, matchBill, invoice);
                } catch (Throwable ex) {
                    LOGGER.error("提交开票异常", ex);
                    tx.markRollback();
                    throw ex;
                }

            }
        }
    }

    /**
     * Sets occupystatus of the invoice to 1, updates the invoice, and passes it to
     * WideInvoiceSevice before the match bill is saved. It then updates the original bills with
     * the non-red-confirmation status and adds the match bill id to save_matchbillPks.
     */
    private void saveSpecifyOriInvoice(AbstractFormPlugin that, DynamicObject matchBill, DynamicObject invoice) {
        invoice.set("occupystatus", "1");
        ImcSaveServiceHelper.update(invoice);

        // 发票先占用
        WideInvoiceSevice.dealOneWideInvoiceOccupyStatus(invoice);

        ImcSaveServiceHelper.save(matchBill);
        // 更新单据状态
        setBillComprehensiveStatusByManually(that, matchBill, false);
        // 更新匹配单号到缓存
        List<String> saveIdList = AllEBillWorkbenchCacheHelper.getSavedMatchBillIdList(that);
        saveIdList.add(String.valueOf(matchBill.getLong("id")));
        putPageCache(that, "save_matchbillPks", saveIdList.stream().distinct().collect(Collectors.joining(",")));
    }

    /**
     * The item entry is removed from the header map. With isSecondPage, the result is a single map
     * carrying match figures and linked documents. Otherwise there is one row per distinct linked
     * blue invoice and one per distinct red confirmation number, and each row is a copy of the
     * header plus that document's details.
     */
    public List<Map<String, Object>> handleMatchBill(DynamicObject matchBill, boolean isSecondPage) {
        Map<String, Object> matchBillMap = DynamicObjectUtil.dynamicObjectToMap(matchBill, true);
        matchBillMap.remove("sim_original_bill_item");

        if (isSecondPage) {
            return secondPageReturn(matchBill, matchBillMap);
        } else {
            Map<String, Map<String, Object>> redConfirmItemListMap = new HashMap<>(4);
            DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
            Map<String, DynamicObject> redConfirmMap = new HashMap<>(items.size());
            for (DynamicObject item : items) {
                String originalRedInvoiceType = item.getString("originalinvoicetype");
                DynamicObjectCollection oriInvoiceItems = item.getDynamicObjectCollection("subentryentity");
                for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
                    String oriInvoiceCode = oriInvoiceItem.getString("oriinvoicecode");
                    String oriInvoiceNo = oriInvoiceItem.getString("oriinvoiceno");
                    // Code and number are joined with a fixed separator to form the key, so an
                    // invoice pair is listed only once even when several items link to it.
                    if (redConfirmItemListMap.containsKey(oriInvoiceCode + "\u25cf\u25c6\u25a0" + oriInvoiceNo)) {
                        continue;
                    }
                    Map<String, Object> redconfirmMap = new HashMap<>(4);
                    matchBillMap.forEach(redconfirmMap::put);
                    redconfirmMap.put("originalinvoicecode", oriInvoiceItem.getString("oriinvoicecode"));
                    redconfirmMap.put("originalinvoiceno", oriInvoiceItem.getString("oriinvoiceno"));
                    String redConfirmInvoiceType = (String) redconfirmMap.get("invoicetype");
                    if (StringUtils.isNotBlank(originalRedInvoiceType)) {
                        redConfirmInvoiceType = originalRedInvoiceType;
                    }
                    // An item-level originalinvoicetype overrides the header type before it is
                    // turned into a description. The red reason text comes from the first enum
                    // value whose bill code matches the match bill's redreason.
                    redconfirmMap.put("invoicetype", InvoiceType.getDescription(redConfirmInvoiceType));
                    String number = oriInvoiceItem.getString("infocode");
                    redconfirmMap.put("number", number);
                    Arrays.stream(RedConfirmBillRedReasonEnum.values())
                            .filter(e -> e.getBillCode().equals(matchBill.getString("redreason")))
                            .findFirst().ifPresent(k -> redconfirmMap.put("redreason", k.getDesc()));
                    // redConfirmMap works as a cache for this call, so each confirmation number is
                    // queried at most once.
                    DynamicObject redConfirm = getRedConfirm(redConfirmMap, number);
                    if (redConfirm != null) {
                        redconfirmMap.put("invoiceamount", redConfirm.getString("invoiceamount"));
                        redconfirmMap.put("confirmstatus", redConfirm.getString("confirmstatus"));
                        redconfirmMap.put("enteridentity", redConfirm.getString("enteridentity"));
                        redconfirmMap.put("failreason", redConfirm.getString("failreason"));
                    }
                    redConfirmItemListMap.put(oriInvoiceCode + "\u25cf\u25c6\u25a0" + oriInvoiceNo, redconfirmMap);
                }

                // Confirmation sub-rows are keyed by confirmation number alone. Here the red
                // reason is read from the red confirmation bill itself rather than from the match
                // bill.
                DynamicObjectCollection matchConfirmItems = item.getDynamicObjectCollection("confirmsubentryentity");
                for (DynamicObject matchConfirmItem : matchConfirmItems) {
                    String number = matchConfirmItem.getString("confirminfocode");
                    if (redConfirmItemListMap.containsKey(number)) {
                        continue;
                    }
                    Map<String, Object> redconfirmMap = new HashMap<>(4);
                    matchBillMap.forEach(redconfirmMap::put);
                    redconfirmMap.put("invoicetype", InvoiceType.getDescription((String) redconfirmMap.get("invoicetype")));
                    redconfirmMap.put("number", number);
                    DynamicObject redConfirm = getRedConfirm(redConfirmMap, number);
                    if (redConfirm != null) {
                        redconfirmMap.put("originalinvoicecode", redConfirm.getString("originalinvoicecode"));
                        redconfirmMap.put("originalinvoiceno", redConfirm.getString("originalinvoiceno"));
                        redconfirmMap.put("redreason", RedReasonEnum.getDescriptionByEleTypeCode(redConfirm.getString("redreason")));
                        redconfirmMap.put("invoiceamount", redConfirm.getString("invoiceamount"));
                        redconfirmMap.put("confirmstatus", redConfirm.getString("confirmstatus"));
                        redconfirmMap.put("enteridentity", redConfirm.getString("enteridentity"));
                        redconfirmMap.put("failreason", redConfirm.getString("failreason"));
                    }
                    redConfirmItemListMap.put(number, redconfirmMap);
                }
            }

            return new ArrayList<>(redConfirmItemListMap.values());
        }
    }

    /**
     * matchpercent is |matchamount| times 100 divided by |applyamount|, cut down to two places;
     * matched -30 against applied -120 gives 25.00%. unmatchamount adds |matchamount| to the
     * signed applyamount, so -120 plus 30 gives -90.00.
     */
    private List<Map<String, Object>> secondPageReturn(DynamicObject matchBill, Map<String, Object> matchBillMap) {
        matchBillMap.put("matchpercent", matchBill.getBigDecimal("matchamount").abs()
                .multiply(new BigDecimal("100"))
                .divide(matchBill.getBigDecimal("applyamount").abs(), 2, RoundingMode.DOWN)
                .toString() + "%");
        matchBillMap.put("unmatchamount",
                matchBill.getBigDecimal("applyamount")
                        .add(matchBill.getBigDecimal("matchamount").abs()).setScale(2, RoundingMode.HALF_UP).toString());
        List<Map<String, Object>> invoiceOrRedConfirmList = new ArrayList<>(4);
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Map<String, DynamicObject> blueInvoiceMap = new HashMap<>(items.size());
        Map<String, DynamicObject> redConfirmMap = new HashMap<>(items.size());

        String matchTarget = matchBill.getString("matchtarget");
        Map<String, BigDecimal> invoice2AmountMap = new HashMap<>(4);
        // The matched amount per invoice is built only when matchtarget is 0 or 3. For 0, the
        // oriitemamount of every sub-row of that invoice is added up. For 3, only the first
        // sub-row's amount is kept: two items each holding 1000.00 give 1000.00, not 2000.00.
        if ("0".equals(matchTarget) || "3".equals(matchTarget)) {
            for (DynamicObject item : items) {
                DynamicObjectCollection oriInvoiceItems = item.getDynamicObjectCollection("subentryentity");
                for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
                    String invoiceCode = oriInvoiceItem.getString("oriinvoicecode");
                    String invoiceNo = oriInvoiceItem.getString("oriinvoiceno");
                    BigDecimal amount = invoice2AmountMap.get(invoiceCode + "\u25cf\u25c6\u25a0" + invoiceNo);
                    if (amount == null) {
                        invoice2AmountMap.put(invoiceCode + "\u25cf\u25c6\u25a0" + invoiceNo, oriInvoiceItem.getBigDecimal("oriitemamount"));
                    } else if ("0".equals(matchTarget)) {
                        invoice2AmountMap.put(invoiceCode + "\u25cf\u25c6\u25a0" + invoiceNo, amount.add(oriInvoiceItem.getBigDecimal("oriitemamount")));
                    }
                }
            }
        }

        // One row is produced per distinct blue invoice. blueInvoiceMap serves both as the seen
        // set and as the lookup cache filled by getInvoice. Pairs whose code and number are both
        // blank are never stored, so they repeat.
        for (DynamicObject item : items) {
            DynamicObjectCollection oriInvoiceItems = item.getDynamicObjectCollection("subentryentity");
            for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
                String invoiceCode = oriInvoiceItem.getString("oriinvoicecode");
                String invoiceNo = oriInvoiceItem.getString("oriinvoiceno");
                if (blueInvoiceMap.containsKey(invoiceCode + "\u25cf\u25c6\u25a0" + invoiceNo)) {
                    continue;
                }
                Map<String, Object> oriInvoiceItemMap = new HashMap<>(4);
                oriInvoiceItemMap.put("originalinvoicecode", invoiceCode);
                oriInvoiceItemMap.put("originalinvoiceno", invoiceNo);
                oriInvoiceItemMap.put("number", oriInvoiceItem.getString("infocode"));
                oriInvoiceItemMap.put("buyername", matchBill.getString("buyername"));
                DynamicObject invoice = getInvoice(invoiceCode, invoiceNo, blueInvoiceMap);
                if (invoice != null) {
                    BigDecimal matchAmount = invoice2AmountMap.get(invoiceCode + "\u25cf\u25c6\u25a0" + invoiceNo);
                    matchAmount = matchAmount == null ? BigDecimal.ZERO : matchAmount;
                    oriInvoiceItemMap.put("oriinvoicetype", InvoiceType.getDescription(invoice.getString("invoicetype")));
                    oriInvoiceItemMap.put("matchamount", matchAmount);
                    oriInvoiceItemMap.put("totalamount", "");
                    // isallred is true when the invoice amount equals the matched amount exactly.
                    // When there is no matched amount, zero is used instead.
                    oriInvoiceItemMap.put("isallred", invoice.getBigDecimal("invoiceamount")
                            .compareTo(matchAmount) == 0);
                }
                DynamicObject redConfirm = getRedConfirm(redConfirmMap, oriInvoiceItem.getString("infocode"));
                if (redConfirm != null) {
                    oriInvoiceItemMap.put("confirmstatus", redConfirm.getString("confirmstatus"));
                }
                invoiceOrRedConfirmList.add(oriInvoiceItemMap);
            }

            DynamicObjectCollection matchConfirmItems = item.getDynamicObjectCollection("confirmsubentryentity");
            // One row is produced per distinct confirmation number. The map is updated after each
            // lookup, even with null, so a missing bill is not queried again and its number is not
            // listed twice.
            for (DynamicObject matchConfirmItem : matchConfirmItems) {
                String infoCode = matchConfirmItem.getString("confirminfocode");
                if (redConfirmMap.containsKey(infoCode)) {
                    continue;
                }
                Map<String, Object> matchConfirmItemMap = new HashMap<>(4);
                String invoiceCode = matchConfirmItem.getString("confirmoriinvoicecode");
                String invoiceNo = matchConfirmItem.getString("confirmoriinvoiceno");
                matchConfirmItemMap.put("originalinvoicecode", invoiceCode);
                matchConfirmItemMap.put("originalinvoiceno", invoiceNo);
                matchConfirmItemMap.put("number", matchConfirmItem.getString("confirminfocode"));
                matchConfirmItemMap.put("buyername", matchBill.getString("buyername"));
                DynamicObject redConfirm = getRedConfirm(redConfirmMap, matchConfirmItem.getString("confirminfocode"));
                if (redConfirm != null) {
                    matchConfirmItemMap.put("confirmstatus", redConfirm.getString("confirmstatus"));
                    matchConfirmItemMap.put("matchamount", redConfirm.getBigDecimal("invoiceamount").setScale(2, RoundingMode.HALF_UP));
                    // A red confirmation counts as a full red when the magnitude of its amount
                    // equals originalinvoiceamount.
                    boolean isAllRed = redConfirm.getBigDecimal("invoiceamount").abs()
                            .compareTo(redConfirm.getBigDecimal("originalinvoiceamount")) == 0;
                    matchConfirmItemMap.put("isallred", isAllRed);
                }
                redConfirmMap.put(infoCode, redConfirm);
                DynamicObject invoice = getInvoice(invoiceCode, invoiceNo, blueInvoiceMap);
                if (invoice != null) {
                    matchConfirmItemMap.put("oriinvoicetype", InvoiceType.getDescription(invoice.getString("invoicetype")));
                    matchConfirmItemMap.put("totalamount", "");
                }
                invoiceOrRedConfirmList.add(matchConfirmItemMap);
            }
        }
        matchBillMap.put("invoiceOrRedConfirm", invoiceOrRedConfirmList);

        return Collections.singletonList(matchBillMap);
    }

    /**
     * Lookup keyed by code, separator and number. When both code and number are blank, it returns
     * null without querying. A query miss is also stored as null, so the caller's containsKey then
     * treats the pair as already seen.
     */
    private DynamicObject getInvoice(String invoiceCode, String invoiceNo, Map<String, DynamicObject> blueInvoiccMap) {
        DynamicObject invoice = null;
        if (StringUtils.isNotBlank(invoiceCode) || StringUtils.isNotBlank(invoiceNo)) {
            invoice = blueInvoiccMap.get(invoiceCode + "\u25cf\u25c6\u25a0" + invoiceNo);
            if (invoice == null) {
                invoice = QueryServiceHelper.queryOne("sim_vatinvoice",
                        String.join(",", "invoicetype", "remainredamount", "invoicestatus", "invoiceamount"),
                        InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
            }
            blueInvoiccMap.put(invoiceCode + "\u25cf\u25c6\u25a0" + invoiceNo, invoice);
        }
        return invoice;
    }

    /**
     * Same caching, keyed by red confirmation number. A blank number returns null and is not
     * stored.
     */
    private DynamicObject getRedConfirm(Map<String, DynamicObject> redConfirmMap, String number) {
        DynamicObject redConfirm = null;
        if (StringUtils.isNotBlank(number)) {
            redConfirm = redConfirmMap.get(number);
            if (redConfirm == null) {
                redConfirm = QueryServiceHelper.queryOne("sim_red_confirm_bill",
                        String.join(",", "redreason", "invoiceamount", "originalinvoiceamount", "confirmstatus", "enteridentity", "failreason", "originalinvoicecode", "originalinvoiceno"),
                        new QFilter("number", "=", number).toArray());
            }
            redConfirmMap.put(number, redConfirm);
        }
        return redConfirm;
    }

    /**
     * At least one bill must remain, so the request is refused when only one id is cached. Any
     * exception, such as a missing payload field, only reports failure to the control, with no
     * message shown.
     */
    private void removeBill(AbstractFormPlugin that, String param) {
        try {
            JSONObject json = JSONObject.parseObject(param);

            List<String> cacheBillIdList = AllEBillWorkbenchCacheHelper.getCacheBillIdList(that);

            if (cacheBillIdList.size() == 1) {
                that.getView().showTipNotification(
                        ResManager.loadKDString("请至少保留一个开票申请单。", "AllEBillTabCustomEvent_2", "imc-sim-service", new Object[0]));
                updateCustomControlError(that, null, "bill/removeBill");
                return;
            }

            removeBillCalcAmount(that, json, cacheBillIdList);
            updateCustomControl(that, null, "bill/removeBill");
        } catch (Exception e) {
            updateCustomControlError(that, null, "bill/removeBill");
        }
    }

    /**
     * Rewrites pks without the removed id and subtracts that bill's figures from the cached
     * labels. For example, a total of 300.00 minus 120.5 gives 179.50, and an item count of 12
     * minus 3 gives 9. Both labels must already be in the cache as numbers.
     */
    private void removeBillCalcAmount(AbstractFormPlugin that, JSONObject json, List<String> cacheBillIdList) {
        putPageCache(that, "pks", cacheBillIdList.stream().filter(pk -> !pk.equals(json.getString("id")))
                .collect(Collectors.joining(",")));
        setBillCountLabel(that);
        BigDecimal totalAmount = new BigDecimal(getPageCacheVal(that, "totalamountlabel"))
                .subtract(json.getBigDecimal("totalamount"))
                .setScale(2, RoundingMode.HALF_UP);
        putPageCache(that, "totalamountlabel", totalAmount.toString());
        setTotalAmountLabel(that);

        int itemCount = json.getInteger("itemcount");
        putPageCache(that, "itemcountlabel", String.valueOf(Integer.parseInt(getPageCacheVal(that, "itemcountlabel")) - itemCount));
        setItemCountLabel(that);
    }

    /**
     * getSubIdList picks the ids to query. total and totalPage are based on all cached ids, not on
     * the filtered rows; 25 ids with pageSize 10 give 3 pages. The request fields are echoed back
     * along with the new keys, and the DataSet is closed by try-with-resources.
     */
    private void queryBill(AbstractFormPlugin that, String param) {
        JSONObject json = JSONObject.parseObject(param);
        List<Long> pkList = AllEBillWorkbenchCacheHelper.getCacheBillIdList(that)
                .stream().map(Long::parseLong).collect(Collectors.toList());
        List<Long> subIdList = getSubIdList(pkList, json);

        Map<String, Object> map = new HashMap<>(json);
        try (DataSet ds = queryBillDataSet(json, subIdList)) {
            DynamicObjectCollection bills = ORMUtil.toDynamicObjectCollection(ds, "sim_original_bill");
            map.put("total", pkList.size());
            map.put("totalPage", (pkList.size() - 1) / json.getInteger("pageSize") + 1);
            map.put("bills", DynamicObjectUtil.dynamicObjects2ListMap(bills, true));
            updateCustomControl(that, map, "bill/queryBill");
        } catch (Exception e) {
            that.getView().showErrorNotification(e.getMessage());
            updateCustomControlError(that, map, "bill/queryBill");
        }
    }

    /**
     * Restricts the query to the given ids and adds contains-style like filters for billno and
     * buyername when they are present. Rows are ordered by originbillseq descending and include
     * the merge rule name.
     */
    private DataSet queryBillDataSet(JSONObject json, List<Long> subIdList) {
        ORM orm = ORM.create();
        QFilter qFilter = new QFilter("id", "in", subIdList);
        String billNo = json.getString("billno");
        if (StringUtils.isNotBlank(billNo)) {
            qFilter.and("billno", "like", "%" + billNo + "%");
        }

        String buyerName = json.getString("buyername");
        if (StringUtils.isNotBlank(buyerName)) {
            qFilter.and("buyername", "like", "%" + buyerName + "%");
        }
        return orm.queryDataSet("AllEBillTabCustomEvent.queryBill", "sim_original_bill",
                String.join(",", FIRST_PAGE_SELECT_FIELD, "mergerule.name as mergerulename"), qFilter.toArray(),
                "originbillseq desc");
    }

    /**
     * Opens the original bill read-only in a new main tab, tagged with source workbench, but only
     * after checking that the id is present and that the bill exists.
     */
    private void openOriginalBill(AbstractFormPlugin that, String pk) {
        if (StringUtils.isBlank(pk)) {
            that.getView().showTipNotification(ResManager.loadKDString("查无此单据。",
                    "AllEBillTabCustomEvent_3",
                    "imc-sim-service",
                    new Object[0]));
            return;
        }
        if (!QueryServiceHelper.exists("sim_original_bill", Long.valueOf(pk))) {
            that.getView().showTipNotification(ResManager.loadKDString("查无此单据。",
                    "AllEBillTabCustomEvent_3",
                    "imc-sim-service",
                    new Object[0]));
            return;
        }
        // 弹出原始单据页面
        BillShowParameter listParam = new BillShowParameter();
        listParam.setPkId(pk);
        listParam.setStatus(OperationStatus.VIEW);
        listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listParam.setFormId("sim_original_bill");
        listParam.setCustomParam("source", "workbench");
        that.getView().showForm(listParam);
    }

}
