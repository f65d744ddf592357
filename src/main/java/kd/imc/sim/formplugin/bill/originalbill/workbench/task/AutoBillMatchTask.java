/*
 * Runs automatic matching of negative bills as a background job. execute restores the request from
 * the inline params map or from the compressed upload, and holds a distributed lock per data org.
 * It then loads the red-confirm and blue-invoice match configs and rebuilds sim_match_bill objects
 * from JSON, dropping those already matched successfully. autoMatchDataFormat routes each bill to
 * red-confirm matching, blue-invoice matching or straight to the result list, reporting progress
 * as it goes. Each early exit and the final result go back through feedbackCustomdata as a map
 * with "success" and "errMsg"; on success it also carries the result bills as JSON strings.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.match.RedConfirmMatchHelper;

public class AutoBillMatchTask extends AbstractJobTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Progress starts at 0 before the request is read, since reading a compressed request can
        // retry for several seconds.
        feedbackProgress(0, ResManager.loadKDString("开始自动匹配", "AutoBillMatchTask_0", "imc-sim-formplugin", new Object[0]), null);
        // 获取任务传递选择蓝票和红票单据
        Map<String, Object> request;
        // A Map means the request was stored inline. Otherwise the value is the file URL that
        // createJobInfoAndDispatch writes for requests over 1 MiB.
        if (map.get("request") instanceof Map) {
            request = (Map<String, Object>) map.get("request");
        } else{
            //单独获取请求参数
            String requestStr = getRequestByFileUrl(map.get("request").toString());
            request = (Map<String, Object>) JSONObject.parse(requestStr);
        }

        // The key is currentDataOrgId followed by a fixed string, so any lock created with the
        // same key for the same org contends with this one. The try-with-resources releases the
        // lock after matching or any early return.
        try (DLock lock = DLock.create(request.get("currentDataOrgId") + "kd.imc.sim.schedule.bill.NegativeBillMatchTask", ResManager.loadKDString("匹配蓝票锁", "NegativeBillMatchTask_1", "imc-sim-formplugin", new Object[0]))) {
            // If the lock is not obtained within the tryLock wait, the task reports failure and
            // does no matching.
            if (!lock.tryLock(1000L)) {
                Map<String, Object> result = new HashMap();
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.format(ResManager.loadKDString("组织“%s”正在“自动匹配”，请“匹配”完成后再进行操作。", "AutoBillMatchTask_1", "imc-sim-formplugin", new Object[0]), RequestContext.get().getOrgId()));
                this.feedbackCustomdata(result);
                return;
            }

            // Filled only in the default-by-red-reason mode, keyed by the red reason codes "1",
            // "3" and "4".
            Map<String, DynamicObject> blueConfigMap = Maps.newHashMapWithExpectedSize(3);
            // 配置信息
            Object redPK = request.get("redConfig");
            Object bluePK = request.get("blueConfig");
            // Both config ids are required even in the default-by-red-reason mode, where the blue
            // id is a marker value rather than a primary key.
            if (StringUtils.isBlank(redPK) || StringUtils.isBlank(bluePK)) {
                Map<String, Object> result = new HashMap();
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.format(ResManager.loadKDString("未找到匹配蓝票/匹配红字确认单规则，请先配置。", "AutoBillMatchTask_5", "imc-sim-formplugin", new Object[0]), RequestContext.get().getOrgId()));
                this.feedbackCustomdata(result);
                return;
            }
            DynamicObject blueConfig = null;
            boolean isBlueConfigMap = false;
            // This marker value loads one config per red reason for the data org instead of a
            // single blue config, leaving blueConfig null. currentDataOrgId must then parse as a
            // long.
            if ("systemDefaultMatchByRedReasonCode".equals(bluePK.toString())){
                long currentDataOrgId = Long.parseLong(request.get("currentDataOrgId").toString());
                blueConfigMap.put("1",BillMatchHelper.checkCtrlConfig("1",currentDataOrgId));
                blueConfigMap.put("3",BillMatchHelper.checkCtrlConfig("3",currentDataOrgId));
                blueConfigMap.put("4",BillMatchHelper.checkCtrlConfig("4",currentDataOrgId));
                isBlueConfigMap = true;
            }else {
                blueConfig = BusinessDataServiceHelper.loadSingle(bluePK, "bdm_match_ori_inv_setting");
            }
            DynamicObject redConfig = BusinessDataServiceHelper.loadSingle(redPK, "bdm_match_redconfirm");
            String redReason = (String) request.get("redReason");
            // matchBills is a list of JSON strings, each copied with its entries into a new
            // sim_match_bill object.
            List<String> matchBillListStr = (List<String>) request.get("matchBills");
            List<DynamicObject> matchBillList = Lists.newArrayListWithCapacity(0);
            for (String matchBillStr : matchBillListStr) {
                DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
                DynamicObjectUtil.json2DynamicObjectContainItems(JSONObject.parseObject(matchBillStr), matchBill, true);
                // Bills already at MATCH_SUCCESS are dropped so they are not matched again.
                if (!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))) {
                    matchBillList.add(matchBill);
                }
            }
            // This check also keeps matchBillList non-empty, which calculateProcess relies on to
            // avoid dividing by zero.
            if (matchBillList.size() == 0) {
                Map<String, Object> result = new HashMap();
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.format(ResManager.loadKDString("匹配完成，无需再次匹配。", "AutoBillMatchTask_4", "imc-sim-formplugin", new Object[0]), RequestContext.get().getOrgId()));
                this.feedbackCustomdata(result);
                return;
            }
            this.autoMatchDataFormat(redConfig, blueConfig, redReason, matchBillList,blueConfigMap,isBlueConfigMap,null);
        }
    }

    /**
     * Sorts the bills into three lists, runs red-confirm matching and then blue-invoice matching,
     * and reports every bill that reached the result list. Bills in no list at the end are absent
     * from the feedback.
     */
    private void autoMatchDataFormat(DynamicObject redConfig, DynamicObject blueConfig, String redReason, List<DynamicObject> matchBillList,
                                     Map<String, DynamicObject> blueConfigMap, boolean isBlueConfigMap,List<DynamicObject> matchBillLogList) {
        int num = 1;
        // The first report uses num = 1; with 4 bills that gives 1 * 100 / 4 = 25.
        this.feedbackProgress(this.calculateProcess(num, matchBillList.size()), String
                .format(ResManager.loadKDString("共%1$s个单据，第%2$s个单据", "AutoBillMatchTask_2", "imc-sim-formplugin", new Object[0]), matchBillList
                        .size(), num), null);
        // 匹配蓝票单据
        List<DynamicObject> matchBillBlueList = Lists.newArrayListWithCapacity(0);
        // 匹配红字确认单单据
        List<DynamicObject> matchBillRedList = Lists.newArrayListWithCapacity(0);
        // 待开票单据
        List<DynamicObject> matchBillSuccessList = Lists.newArrayListWithCapacity(0);
        // 设置配置信息
        for (DynamicObject matchBill : matchBillList) {
            // Every bill gets the red config. A request-level red reason fills in only where the
            // bill has none, so the routing below sees a reason on each bill whenever either
            // source had one.
            matchBill.set("matchConfig", redConfig);
            if (StringUtils.isEmpty(matchBill.getString("redreason"))) {
                matchBill.set("redreason", redReason);
            }
        }
        // 筛选单据
        for (DynamicObject matchBill : matchBillList) {
            // 不符合开具原因
            if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode().equals(matchBill.getString("redreason"))) {
                matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode()); //匹配失败
                matchBill.set("matchtarget", "0");
                matchBill.set("matchtype", "1");
                matchBillSuccessList.add(matchBill);
                continue;
            }
            // 部分成功 && 匹配蓝字
            if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))
                    && "0".equals(matchBill.getString("matchtarget"))) {
                matchBillBlueList.add(matchBill);
                continue;
            }
            // 手动指定蓝票号码
            if (StringUtils.isNotBlank(matchBill.getString("blueinvoiceno"))) {
                matchBillBlueList.add(matchBill);
                continue;
            }
            // 匹配红票
            matchBillRedList.add(matchBill);
        }

        // 存在红字确认单配置信息
        if (redConfig != null) {
            // 匹配红字确认单
            RedConfirmMatchHelper redConfirmMatchHelper = new RedConfirmMatchHelper();
            redConfirmMatchHelper.matchRedConfirm(matchBillRedList);
            // 过滤
            for (DynamicObject matchBill : matchBillRedList) {
                if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))
                        || MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))) {
                    matchBillSuccessList.add(matchBill);
                } else {
                    matchBillBlueList.add(matchBill);
                }
            }
        } else {
            // 获取数据中的单据
            for (DynamicObject matchBill : matchBillRedList) {
                // Without a red-confirm config, every bill left for red matching goes to blue
                // matching except a part-success one whose target is red ("1").
                if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))
                        && "1".equals(matchBill.getString("matchtarget"))) {
                    // Such bills are dropped from every list, so they are neither matched nor
                    // returned.
                    continue;
                }
                matchBillBlueList.add(matchBill);
            }
        }

        // 蓝票匹配
        if (matchBillSuccessList.size() != 0) {
            // num jumps to the count already in the result list. With 10 bills and 3 results,
            // progress reads 3 * 100 / 10 = 30.
            num = matchBillSuccessList.size();
            this.feedbackProgress(this.calculateProcess(num, matchBillList.size()), String
                    .format(ResManager.loadKDString("共%1$s个单据，第%2$s个单据", "AutoBillMatchTask_2", "imc-sim-formplugin", new Object[0]), matchBillList
                            .size(), num), null);
        }
        // Blue matching runs only with a single blue config or the per-reason map; otherwise
        // matchBillBlueList is never processed.
        if (blueConfig != null || isBlueConfigMap) {
            MinusBillMatchHelper minusBillMatchHelper = new MinusBillMatchHelper();
            MinusBillMatchConfig minusBillMatchConfig = null;
            if(!isBlueConfigMap){
                // In single-config mode the config is built once; in map mode it is rebuilt per
                // bill below.
                minusBillMatchConfig = buildMatchConfigByDynamicObject(blueConfig);
            }
            // This single set is handed to every bill's DTO and to updateMatchBill. Whatever ids
            // it holds after the loop are marked as occupied.
            Set<Long> oriInvoiceIdSet = new HashSet<>(matchBillBlueList.size());
            List<String> isvExtFieldList = minusBillMatchHelper.getIsvExtFieldList();
            for (DynamicObject matchBillDynamic : matchBillBlueList) {
                // Progress is reported before num is incremented, so each bill's report shows the
                // count before it.
                this.feedbackProgress(this.calculateProcess(num, matchBillList.size()), String
                        .format(ResManager.loadKDString("共%1$s个单据，第%2$s个单据", "AutoBillMatchTask_2", "imc-sim-formplugin", new Object[0]), matchBillList
                                .size(), num), null);
                num++;
                if (isBlueConfigMap) {
                    DynamicObject config = blueConfigMap.get(matchBillDynamic.getString("redreason"));
                    // A bill whose red reason is not "1", "3" or "4" is skipped: it is not matched
                    // and not returned.
                    if (config == null) {
                        continue;
                    }
                    minusBillMatchConfig = AutoBillMatchTask.buildMatchConfigByDynamicObject(config);
                }
                MinusBillDTO minusBillDTO = minusBillMatchHelper.createMinusBillByMatchBill(minusBillMatchConfig, matchBillDynamic);
                minusBillDTO.setMergebillId(matchBillDynamic.getLong("id"));
                minusBillDTO.setConfig(minusBillMatchConfig);
                // The bill's own red reason is used only when the DTO built from it has none.
                if (StringUtils.isEmpty(minusBillDTO.getRedreason())) {
                    minusBillDTO.setRedreason(matchBillDynamic.getString("redreason"));
                }
                minusBillDTO.setMatchInvoiceIds(oriInvoiceIdSet);
                minusBillMatchHelper.match(minusBillDTO);
                // Target "0" and type "1" are set after matching whatever its outcome, and the
                // bill is then returned with the others.
                matchBillDynamic.set("matchtarget", "0");
                matchBillDynamic.set("matchtype", "1");
                minusBillMatchHelper.updateMatchBill(isvExtFieldList, minusBillDTO, matchBillDynamic, oriInvoiceIdSet);
                matchBillSuccessList.add(matchBillDynamic);
            }
            // The occupy-status update on sim_vatinvoice runs only when some invoice id was
            // collected.
            if (!CollectionUtils.isEmpty(oriInvoiceIdSet)){
                // 更新蓝票占用状态
                minusBillMatchHelper.updateInvoiceOccupyStatus(oriInvoiceIdSet, "1", "sim_vatinvoice");
            }
        }

        Map<String, Object> result = new HashMap(3);
        List<String> matchBillSuccessListStr = Lists.newArrayListWithCapacity(0);
        for (DynamicObject dynamicObject : matchBillSuccessList) {
            matchBillSuccessListStr.add(SerializationUtils.toJsonString(dynamicObject));
        }
        // "success" is true even if some bills failed to match; each bill's own status tells the
        // outcome.
        result.put("success", Boolean.TRUE);
        result.put("matchBillList", matchBillSuccessListStr);
        result.put("errMsg", ResManager.loadKDString("匹配完成", "AutoBillMatchTask_3", "imc-sim-formplugin", new Object[0]));
        this.feedbackCustomdata(result);
    }

    /**
     * 计算自动匹配进度
     * @param num
     * @param size
     * @return
     */
    private int calculateProcess(int num, int size) {
        // Integer division truncates, so 1 of 3 gives 33. The caller guarantees size is above
        // zero.
        return num * 100 / size;
    }

    /**
     * 构建蓝字配置受原始发票
     * @param matchConfig
     * @return
     */
    public static MinusBillMatchConfig buildMatchConfigByDynamicObject(DynamicObject matchConfig) {
        // Copies a blue match setting into a MinusBillMatchConfig, used both for the single config
        // and for each per-reason config.
        MinusBillMatchConfig config = new MinusBillMatchConfig();
        config.setId(matchConfig.getLong("id"));
        config.setStart(matchConfig.getInt("starttime"));
        config.setEnd(matchConfig.getInt("endtime"));
        config.setTimeType(matchConfig.getString("timerange"));
        config.setUnitPriceAffectType(matchConfig.getString("deviationtype"));
        config.setUnitPriceAffect(matchConfig.getBigDecimal("deviation"));
        config.setBlueOrder(matchConfig.getString("redrule"));
        config.setMatchSkp(matchConfig.getBoolean("canredtaxcontrol"));
        config.setIgnorePrice(matchConfig.getBoolean("ignoreprice"));
        config.setDiscountMatchPrice(matchConfig.getBoolean("discountmatchprice"));
        config.setMatchMultiRow(matchConfig.getBoolean("matchmulti"));
        config.setQuantityLimit(matchConfig.getInt("quantitylimit"));
        config.setHeadField(matchConfig.getString("invoicematchkey"));
        config.setItemField(matchConfig.getString("itemmatchkey"));
        // Amount is the match standard unless "matchstandard" is "2", so a blank or other value
        // also means true.
        config.setAmountStandard("2".equals(matchConfig.getString("matchstandard")) ? false : true);
        // A blank field falls back to "itemremainredamount" here and to "unitprice" on the next
        // line.
        config.setMatchAmountField(StringUtils.isBlank(matchConfig.getString("discountmatchamount")) ? "itemremainredamount" : matchConfig.getString("discountmatchamount"));
        config.setMatchPriceField(StringUtils.isBlank(matchConfig.getString("matchpricetype")) ? "unitprice" : matchConfig.getString("matchpricetype"));
        config.setMatchValueAddedTaxuses(matchConfig.getString("valueaddedtaxuses"));
        config.setMatchCreditingStatus(matchConfig.getString("creditingstatus"));
        config.setMatchExciseTaxPurposes(matchConfig.getString("excisetaxpurposes"));
        config.setBlueItemCanMatchMultiRow(matchConfig.getBoolean("matchmultinega"));
        config.setAllowTaxDiff(matchConfig.getBoolean("allowtaxdiff"));
        config.setForceRetention(matchConfig.getBoolean("forceretention"));
        return config;
    }
}
