/*
 * Sets up the invoice workbench and handles its shared custom events: tips, closing,
 * initialisation and confirmation prompts. On "init" it loads the submitted original bills and
 * builds a data map with the device, terminal or account choices, limits and split rules. In the
 * preview step it also checks that no other user holds the bills, merges and splits them into
 * draft invoices and adds red-invoice remarks. It then marks the bills as held by the current
 * user. The map goes to the custom control, and the results that later steps read are stored in
 * the page cache (limits, merge relations, statistics).
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.bill.workbench.SplitOrMergeRuleDTO;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.dto.BillPreviewStatisticsDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 工作台通用自定义事件
 */
public class BillCommonCustomEvent extends AbstractBillWorkbenchCustomEvent {

    private static final Log LOGGER = LogFactory.getLog(BillCommonCustomEvent.class);

    /**
     * Dispatches on the event name; the event argument string is passed through unparsed, and any
     * name not listed does nothing.
     */
    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        switch (event) {
            case "common/tip":
                that.getView().showTipNotification(param);
                break;
            case "close":
                closeWorkBench(that, param);
                break;
            case "init":
                initData(that);
                break;
            case "common/show_confirm":
                showConfirm(that, param);
            default:
                break;
        }
    }

    /**
     * The order of steps matters: the base map is built first, the preview step may override and
     * extend it, and only then is it sent to the control. Statistics are computed after the send
     * and read from the same map. Any exception other than a MsgException from the merge ends in
     * the outer catch, which reports it and sends an error update instead of data.
     */
    private void initData(AbstractFormPlugin that) {
        try {
            Map<String, Object> customParams = that.getView().getFormShowParameter().getCustomParams();
            externalSystemReplace(customParams);
            String step = (String) customParams.get("step");
            String jqbh = (String) customParams.get("jqbh");
            String terminalNo = (String) customParams.get("terminalNo");
            String pageSource = (String) customParams.get("pageSource");
            JSONArray pkValues = (JSONArray) customParams.get("pks");
            // Ids are turned into longs through their string form, so numeric strings and numbers
            // both work; a non-numeric id throws and reaches the outer catch. The preview step and
            // the "pratiques" page source need the wider merge field set, while other entries load
            // only the first-page fields. Rows are ordered by originbillseq descending.
            DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(
                    pkValues.stream().map(id -> Long.parseLong(String.valueOf(id))).toArray(),
                    "preview".equals(step) || "pratiques".equals(pageSource) ? getMergeBillQueryField() : FIRST_PAGE_SELECT_FIELD,
                    "originbillseq desc");
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("提交到工作台的单据数量为 : " + pkValues.size());
            }
            Map<String, Object> map = createBillProcessMap(that, bills, jqbh, terminalNo);
            HashMap<String, StringBuilder> usedMap = new HashMap<>();
            HashMap<Long, String> userPkNameMap = new HashMap<>();
            // The hold check runs over every bill before any merging, so one held bill stops the
            // whole preview rather than part of it.
            if ("preview".equals(step)) {
                String currentUserId = RequestContext.get().getUserId();
                for (DynamicObject bill : bills) {
                    // 校验单据是否被占用,组合提示内容
                    checkBillUsed(usedMap, userPkNameMap, bill);
                }
                // All holds are collected into a single tip first, so the user sees every held
                // bill at once; the thrown exception is caught below, and no bill is marked as
                // held.
                if (usedMap.size() > 0) {
                    String tips = generateTips(usedMap);
                    throw new KDBizException(tips);
                }

                // Both flags must be present, because createPreViewMap takes primitive booleans
                // and a missing flag fails while unboxing.
                Boolean isMergeBill = (Boolean) customParams.get("isMergeBill");
                Boolean isMergeDetail = (Boolean) customParams.get("isMergeDetail");
                // Display 2 replaces the 0 set in createBillProcessMap.
                map.put("currentDisplay", 2);
                map.put("isMergeBill", isMergeBill);
                map.put("isMergeDetail", isMergeDetail);
                map.put("terminalNo", terminalNo);
                try {
                    String account = (String) customParams.get("account");
                    if (StringUtils.isNotBlank(account)) {
                        map.put("currentAccount", account);
                    }
                    map.putAll(createPreViewMap(that, bills, isMergeBill, isMergeDetail, jqbh));
                } catch (MsgException e) {
                    String  message = ResManager.loadKDString("单据存在明细超过税控尾差，请调整数据后开票。", "BillCommonCustomEvent_0", "imc-sim-service");;
                    if ("mergeMoreThanTaxControl".equals(e.getErrorCode())) {
                        message = ResManager.loadKDString("单据的明细合并后超过税控允许的尾差，无法合并，请重新勾选单据或在【发票拆合设置】中重新配置合并规则。",
                                "BillCommonCustomEvent_1", "imc-sim-service");
                    }
                    that.getView().showMessage(message, e.getErrorMsg(), MessageTypes.Commit);
                    updateCustomControlError(that, map, "init");
                    return;
                }
                // The hold is written only after a successful merge, keyed by the bill pk plus
                // "workbench" and valued with the user id. This is the same key that checkBillUsed
                // reads on the next entry.
                for (DynamicObject bill : bills) {
                    // 标记单据被当前用户占用
                    CacheHelper.put(bill.getPkValue() + "workbench", currentUserId);
                }
                dealRedRemarkAndItem(map);
            }
            // This path shows display 1 with the unmerged bills in place of any merge result, and
            // records the workbench type in the page cache.
            if ("pratiques".equals(pageSource)) {
                map.put("currentDisplay", 1);
                map.put("mergeBill", convertDynamicBills2Json(bills));
                map.put("previewType", ImcConfigUtil.getValue("tempInvoicePreview", "previewType"));
                putPageCache(that, "workbenchtype", "partiallyopen");
            }
            updateCustomControl(that, map, "init");
            if ("preview".equals(step)) {
                // The invoice list comes from the entries that createPreViewMap merged into the
                // map.
                Map<String, List<Map<String, Object>>> invoiceList = (Map<String, List<Map<String, Object>>>) map.get("invoiceList");
                // 预览统计
                statisticsInvoice(that, invoiceList);
                // 打开预览统计
                openPreviewStatistics(that);
            }
        } catch (Exception e) {
            LOGGER.error("进入工作台初始化失败", e);
            handleExcepiton(that, e);
            updateCustomControlError(that, null, "init");
        }
    }

    /**
     * Totals the preview invoices per invoice type across all bills. For example, two invoices of
     * one type with amounts 100 and 50 give count 2 and amount 150. The values go to the page
     * cache as a JSON array, in no fixed order because a HashMap is used.
     */
    private void statisticsInvoice(AbstractFormPlugin that, Map<String, List<Map<String, Object>>> invoiceList) {
        Collection<List<Map<String, Object>>> invoices = invoiceList.values();
        Map<Object, BillPreviewStatisticsDTO> map = new HashMap<>(4);
        for (List<Map<String, Object>> billInvoice : invoices) {
            for (Map<String, Object> invoice : billInvoice) {
                BillPreviewStatisticsDTO previewStatistics = map.computeIfAbsent(invoice.get("invoicetype"), k -> new BillPreviewStatisticsDTO());
                previewStatistics.setInvoiceType((String) invoice.get("invoicetype"));
                previewStatistics.setInvoiceCount(previewStatistics.getInvoiceCount() + 1);
                previewStatistics.setInvoiceAmount(previewStatistics.getInvoiceAmount().add(BigDecimalUtil.getJsonBigDecimalVal(invoice.get("invoiceamount"))));
                previewStatistics.setTotalTax(previewStatistics.getTotalTax().add(BigDecimalUtil.getJsonBigDecimalVal(invoice.get("totaltax"))));
                previewStatistics.setTotalAmount(previewStatistics.getTotalAmount().add(BigDecimalUtil.getJsonBigDecimalVal(invoice.get("totalamount"))));
            }
        }
        putPageCache(that, "sim_preview_statistics", JSONObject.toJSONString(map.values()));
    }

    /**
     * Works on the preview invoices in place. Each invoice gets its tax flags aligned for discount
     * rows and may get a red-invoice remark or apply reason. Nothing happens when the map holds no
     * invoice list.
     */
    private void dealRedRemarkAndItem(Map<String, Object> map) {
        Map<String, List<Map<String, Object>>> invoiceListMap = (Map<String, List<Map<String, Object>>>) map.get("invoiceList");
        if (invoiceListMap == null) {
            return;
        }
        Set<Map.Entry<String, List<Map<String, Object>>>> entries = invoiceListMap.entrySet();
        for (Map.Entry<String, List<Map<String, Object>>> entry : entries) {
            List<Map<String, Object>> invoices = entry.getValue();
            for (Map<String, Object> invoiceMap : invoices) {
                List<Map<String, Object>> items = (List<Map<String, Object>>) invoiceMap.get("items");
                // A row of type "1" copies its tax-policy, zero-tax and preferential marks from
                // the row just before it, so such a row is expected to follow the row it belongs
                // to.
                for (int i = 0; i < items.size(); i++) {
                    Map<String, Object> currentRow = items.get(i);
                    if ("1".equals(currentRow.get("rowtype"))) {
                        Map<String, Object> lastRow = items.get(i - 1);
                        currentRow.put("zzstsgl", lastRow.get("zzstsgl"));
                        currentRow.put("zerotaxmark", lastRow.get("zerotaxmark"));
                        currentRow.put("taxpremark", lastRow.get("taxpremark"));
                    }
                }

                String oriInvoiceCode = (String) invoiceMap.get("originalinvoicecode");
                String oriInvoiceNo = (String) invoiceMap.get("originalinvoiceno");
                String infoCode = (String) invoiceMap.get("infocode");
                String infoSerialNo = (String) invoiceMap.get("infoserialno");
                // A missing remark becomes an empty string, so the contains checks and
                // concatenation below never see null.
                String remark = invoiceMap.get("remark") == null ? "" : (String) invoiceMap.get("remark");
                // 金额小于0的红字确认单
                Object invoiceType = invoiceMap.get("invoicetype");
                Object totalamount = invoiceMap.get("totalamount");
                boolean isRedInfo = false;
                // A red info case is a special invoice type with a negative total. The total must
                // be a BigDecimal here or the cast fails.
                if (InvoiceUtils.isSpecialInvoice(String.valueOf(invoiceType)) && null != totalamount) {
                    isRedInfo = BigDecimalUtil.lessZero((BigDecimal) totalamount);
                }
                boolean isRedConfirm = false;
                // A red confirmation case needs an all-electronic invoice type that carries both
                // an info code and an original invoice number.
                if (InvoiceUtils.isAllEInvoice(String.valueOf(invoiceType))
                        && StringUtils.isNotBlank(infoCode)
                        && StringUtils.isNotBlank(oriInvoiceNo)) {
                    isRedConfirm = true;
                }
                // 由确认单主动开出的红字发票/红字发票，去源发票号码/代码为空，带出信息编号并查出原始发票号码/代码
                if (StringUtils.isBlank(oriInvoiceCode) && StringUtils.isNotBlank(infoCode)
                        && StringUtils.isNotBlank(infoSerialNo)) {
                    // Source "6" is excluded and only the first matching red info record is used.
                    // When nothing matches, the code and number stay as they were, which may leave
                    // them blank and skip the remark below.
                    QFilter filter = new QFilter("infoserialno", "=", infoSerialNo).and("infosource", "!=", "6")
                            .and("infocode", "=", infoCode);
                    DynamicObject[] infoArray = BusinessDataServiceHelper.load(
                            "sim_red_info", "invoicecode,invoiceno,originalinvoicecode,originalinvoiceno",
                            filter.toArray());
                    if (infoArray.length > 0) {
                        oriInvoiceCode = infoArray[0].getString("originalinvoicecode");
                        oriInvoiceNo = infoArray[0].getString("originalinvoiceno");
                    }
                }
                // The red remark is added only once: if the marker text already appears in the
                // apply reason (or, for the remark branch, in either field), nothing is appended.
                // This keeps a repeated preview from doubling the text. Red info invoices receive
                // it in the apply reason, and all others receive it in the remark.
                if (StringUtils.isNotBlank(oriInvoiceCode) && StringUtils.isNotBlank(oriInvoiceNo)) {
                    String redRemark = RemarkTemplateHelper.getRedInvoiceRemarkTemplate(oriInvoiceCode, oriInvoiceNo);
                    String applyreason = invoiceMap.get("applyreason") == null ? "" : (String) invoiceMap.get("applyreason");
                    if (isRedInfo && !applyreason.contains("对应正数发票代码")) {
                        invoiceMap.put("applyreason", applyreason + redRemark);
                        invoiceMap.put("addPreviewApplyReason", redRemark);
                    } else if ( !applyreason.contains("对应正数发票代码")
                            && !remark.contains("对应正数发票代码")) {
                        invoiceMap.put("remark", remark + redRemark);
                        invoiceMap.put("addPreviewApplyReason", redRemark);
                    }
                }
                // This builds on the remark read before the step above, so if both steps apply,
                // the confirmation remark replaces the remark and the preview reason set there.
                if (isRedConfirm) {
                    String redConfirmRemark = RemarkTemplateHelper.generateRedAllEleRemark(infoCode, oriInvoiceNo);
                    invoiceMap.put("remark", redConfirmRemark + remark);
                    invoiceMap.put("addPreviewApplyReason", redConfirmRemark);
                }
            }
        }
    }

    /**
     * 组装发票基础数据
     * @return map
     */
    private Map<String, Object> createBillProcessMap(AbstractFormPlugin that, DynamicObject[] bills, String jqbh, String terminalNo) {
        // The first bill stands for the whole batch for organisation, seller tax number, invoice
        // type and device, so an empty selection throws here.
        Map<String, Object> map = new HashMap<>(5);
        // 当前展示的页面
        map.put("currentDisplay", 0);
        // 初始化单据原始数据
        map.put("bills", DynamicObjectUtil.dynamicObjects2ListMap(bills, true));
        long currenDataOrgId = DynamicObjectUtil.getDynamicObjectLongValue(bills[0].get("orgid"));
        putPageCache(that, "currentOrg", String.valueOf(currenDataOrgId));
        putPageCache(that, "currentSalerTaxNo", bills[0].getString("salertaxno"));
        LimitAmountsDTO limitAmountsDTO;
        // 判断开票点是否是电子
        if (InvoiceUtils.isAllEInvoice(bills[0].getString("invoicetype")) || AllEleAuthHelper.isElePaper(bills[0].getString("iselepaper"))) {
            limitAmountsDTO = new LimitAmountsDTO(true);
            initAccount(bills[0].getString("salertaxno"), map);
        } else {
            DynamicObject orgDynamicObject = TaxUtils.getOrgDynamicObject(currenDataOrgId);
            jqbh = initJqbh(orgDynamicObject, jqbh, bills[0].getString("jqbh"), map);
            initTerminalNo(orgDynamicObject, jqbh, terminalNo, bills[0].getString("terminalno"), map);
            DynamicObject devObj = EquipmentUtil.getDevByCode(currenDataOrgId, jqbh);
            limitAmountsDTO = new LimitAmountsDTO(devObj);
        }
        // 单据明细项目最大尾差
        map.put("taxequipment", new BillMergeHelper().getItemsMaxTaxDiff(bills[0], jqbh));
        map.put("limitAmounts", limitAmountsDTO);
        putPageCache(that, "limitAmounts", JSONObject.toJSONString(limitAmountsDTO));
        // 当前单据组织对应的拆分规则
        map.put("splitrule", getSplitRules(currenDataOrgId));
        // The credit quota is read from the cache under the seller tax number; it is whatever was
        // stored there, possibly null.
        map.put("creditQuota", CacheHelper.get("creditQuota_" + bills[0].getString("salertaxno")));
        return map;
    }

    /**
     * 默认展示默认有限的开票点
     *
     * 或者默认绑定的控制器
     *
     *
     * @param orgDynamicObject 组织
     * @param selectJqbh 默认加载的设备编号
     * @param billJqbh 单据上保存的设备编号
     * @param map 返回的map
     * @return 选中的设备编号
     */
    public String initJqbh(DynamicObject orgDynamicObject, String selectJqbh, String billJqbh, Map<String, Object> map) {
        // 获取设备编号
        Map<String, String> bindDevMap = EquipmentUtil.getBindDevList(orgDynamicObject, null);
        // The device is chosen in this order: the passed selection, then the bill's saved device,
        // then the organisation's default device, then the first bound device. For example, with
        // nothing passed, an empty bill value and no default, the first value of bindDevMap is
        // used.
        map.put("jqbhs", bindDevMap);
        if (StringUtils.isBlank(selectJqbh)) {
            selectJqbh = billJqbh;
            if (StringUtils.isBlank(selectJqbh)) {
                // 1、默认有限选取默认的设备
                String devno = orgDynamicObject.getString("defaultdev");
                if (StringUtils.isNotBlank(devno)) {
                    selectJqbh = devno;
                } else {
                    // 2、默认取开票组织绑定的设备的第一个
                    selectJqbh = bindDevMap.values().stream().findFirst().orElse(null);
                }
            }
        }
        // A chosen device is kept only if it matches a bound device value ignoring case. Otherwise
        // the first bound device is used, or null when none are bound.
        boolean isEnable = false;
        //判断当前默认展示的开票点是否被停用
        for (Map.Entry<String, String> entry : bindDevMap.entrySet()) {
            String value = entry.getValue();
            if (value.equalsIgnoreCase(selectJqbh)) {
                isEnable = true;
                break;
            }
        }
        if (!isEnable) {
            selectJqbh = bindDevMap.values().stream().findFirst().orElse(null);
        }
        //设置默认展示开票点
        if (StringUtils.isNotBlank(selectJqbh)) {
            map.put("currentJqbh", selectJqbh);
        }
        return selectJqbh;
    }

    /**
     * 初始化终端号
     * @param orgDynamicObject 组织
     * @param selectJqbh 默认选择的设备编号或者单据上保存的
     * @param selectTerminalNo 选择的终端号
     * @param billTerminalNo 单据上保存的终端号
     * @param map 返回的map
     */
    private void initTerminalNo(DynamicObject orgDynamicObject, String selectJqbh, String selectTerminalNo, String billTerminalNo, Map<String, Object> map) {
        if (StringUtils.isNotBlank(selectJqbh)) {
            // 获取开票点终端号
            List<String> bindTerminalList = new ArrayList<>(4);
            selectTerminalNo = StringUtils.isBlank(selectTerminalNo) ? billTerminalNo : selectTerminalNo;
            String taxNo = orgDynamicObject.getDynamicObject("epinfo").getString("number");
            DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(selectJqbh, taxNo);
            // Terminals are listed only for equipment of type "8"; any other type leaves an empty
            // list. When no terminal is chosen or saved, the first listed terminal is chosen.
            if(equipment != null && "8".equals(equipment.getString("equipmenttype"))){
                bindTerminalList = EquipmentUtil.getTerminanMapListByDevNo(selectJqbh, taxNo);
            }
            if (bindTerminalList != null && bindTerminalList.size() > 0 && StringUtils.isEmpty(selectTerminalNo)) {
                // 默认取控制器绑定的终端号的第一个
                selectTerminalNo = bindTerminalList.get(0);
            }
            map.put("terminalNos", bindTerminalList);
        }
        // This is written even when no device was resolved, in which case the passed terminal
        // number is kept.
        map.put("terminalNo", selectTerminalNo);
    }

    /**
     * No account data is set for the channel that isLqptChannel detects. Otherwise the current
     * account is the pair key, and the account map is inverted so each value becomes a key.
     * Duplicate values would make the collector throw.
     */
    public void initAccount(String salerTaxNo, Map<String, Object> map){
        DynamicObject account = AllEleAuthHelper.getAccountByTaxNo(salerTaxNo);
        if (!EnterpriseHelper.isLqptChannel(salerTaxNo)) {
            Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(account, true);
            map.put("currentAccount", accountList.getKey());
            map.put("accountMap", accountList.getValue().entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getValue,Map.Entry::getKey)));
        }
    }

    /**
     * Merges the bills with the chosen flags and device, and stores the merge relations and
     * bill-number map in the page cache. It then splits the merged result into the default invoice
     * list and adjusts the tax deviation on the combined map. A MsgException from merging
     * propagates to initData.
     */
    private Map<String, Object> createPreViewMap(AbstractFormPlugin that, DynamicObject[] bills, boolean isMergeBill, boolean isMergeDetail, String jqbh) {
        Map<String, Object> map = new HashMap<>(4);
        MergeRequestDTO request = new MergeRequestDTO.Builder().mergeBill(isMergeBill).mergeBillDetail(isMergeDetail).setJqbh(jqbh).bills(bills).build();
        MergeResponseDTO mergeResponse = new BillMergeHelper().mergeBill(request);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("工作台合并后的单据数量为 : " + mergeResponse.getBills().size());
        }
        map.put("mergeBill", dealMergeBill(mergeResponse.getBills()));

        // If any bill has source type "B", the preview back button is hidden.
        if (Arrays.stream(bills).anyMatch(bill -> "B".equals(bill.getString("billsourcetype")))) {
            // B类单据，隐藏预览返回按钮
            map.put("hidePreback", Boolean.TRUE);
        }
        // 缓存预览数据
        putPageCache(that, "mergeRelations", JSONObject.toJSONString(mergeResponse.getRelations()));
        putPageCache(that, "billNoMap", JSONObject.toJSONString(mergeResponse.getBillNoMap()));
        // 默认展示的发票列表
        map.putAll(splitCacheBill(that, mergeResponse, jqbh, null));
        // 处理税差
        handleTaxDeviation(map);
        return map;
    }

    /**
     * Changes the loaded bills in place before converting them to maps. For tax-exclusive bills,
     * the remaining amount becomes amount plus tax, for example 100 + 13 = 113, so later matching
     * always compares tax-inclusive amounts.
     */
    private Map<String, Object> convertDynamicBills2Json(DynamicObject[] bills) {

        Map<String, Object> mergeBillMap = new HashMap<>(4);
        for (DynamicObject bill : bills) {
            boolean isTax = "1".equals(bill.getString("hsbz"));
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (int i = 0; i < items.size(); i++) {
                DynamicObject item = items.get(i);
                //导入的是含税的数据，单价录入为带税金额
                /*
                remainvalidamount剩余可开金额变成剩余可开含税金额，含税一定要设置剩余可开含税金额，不含税要设置剩余可开不含税金额，否则后续无法匹配
                 */
                if (!isTax) {
                    BigDecimal taxAmount = item.getBigDecimal("remainvalidamount").add(item.getBigDecimal("remainvalidtax"));
                    item.set("remainvalidamount", taxAmount);
                }
                // 转换一下行类型，修改为预览默认的行类型(必须修改)
                String rowType = item.getString("rowtype");
                //明细需要转换为汇总，因为预览的时候会处理明细
                if ("2".equals(rowType)) {
                    item.set("rowtype", "0");
                } else if ("1".equals(rowType)) {
                    DynamicObject beDiscountItem = items.get(i - 1);
                    beDiscountItem.set("rowtype", "2");
                }
            }
        }
        List<Map<String, Object>> list = DynamicObjectUtil.dynamicObjects2ListMap(bills, true);
        mergeBillMap.put("bills", list);
        return mergeBillMap;
    }

    /**
     * 获取拆分规则
     * @param orgId 组织id
     * @return 拆分规则列表
     */
    public List<SplitOrMergeRuleDTO> getSplitRules(Long orgId) {
        // Builds the rule list in this order: rules by use count descending, then default rules
        // not yet listed, then the remaining organisation rules. Each organisation rule that
        // matches a use record is removed from splitRule so it is not added again at the end.
        List<SplitOrMergeRuleDTO> splitRuleList = new ArrayList<>(10);
        DynamicObjectCollection splitRule = SplitRuleHelper.getRuleByOrg(orgId);
        QFilter numberFilter = new QFilter("orgid", "=", orgId);
        DynamicObject[] descDynamic = BusinessDataServiceHelper.load(
                "sim_split_use", PropertieUtil.getAllPropertiesSplitByComma("sim_split_use"),
                numberFilter.toArray(), "usecount desc");
        Map<String, String> defaultRuleMap = BillProcessTabUtil.getDefaultRuleMap();
        Set<String> usedRuleSet = new HashSet<>();
        for (DynamicObject object : descDynamic) {
            String ruleCode = object.getString("rulecode");
            if (StringUtils.isBlank(ruleCode)) {
                continue;
            }
            Iterator<DynamicObject> iterator = splitRule.iterator();
            boolean isFind = false;
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                if (dynamicObject.getString("number").equals(ruleCode)) {
                    usedRuleSet.add(ruleCode);
                    splitRuleList.add(new SplitOrMergeRuleDTO(dynamicObject.getString("number"), dynamicObject.getString("name")));
                    isFind = true;
                    iterator.remove();
                }
            }
            // A use record with no matching organisation rule is listed only if it is a default
            // rule not already added, using the name stored on the record.
            if (!isFind && defaultRuleMap.containsKey(ruleCode)) {
                if (!usedRuleSet.contains(ruleCode)) {
                    splitRuleList.add(new SplitOrMergeRuleDTO(object.getString("rulecode"), object.getString("rulename")));
                }
                usedRuleSet.add(ruleCode);
            }
        }
        // Defaults missing from the list are added with their default names.
        defaultRuleMap.forEach((defaultRuleCode, ruleName) -> {
            SplitOrMergeRuleDTO rule = splitRuleList.stream().filter(o -> o.getRuleCode().equals(defaultRuleCode)).findFirst().orElse(null);
            if (rule == null) {
                splitRuleList.add(new SplitOrMergeRuleDTO(defaultRuleCode, ruleName));
            }
        });
        if (!CollectionUtils.isEmpty(splitRule)) {
            for (DynamicObject obj : splitRule) {
                splitRuleList.add(new SplitOrMergeRuleDTO(obj.getString("number"), obj.getString("name")));
            }
        }
        return splitRuleList;
    }

    /**
     * 提示用户确认操作
     * @param that this
     * @param param 确认参数
     */
    private void showConfirm(AbstractFormPlugin that, String param) {
        // The raw parameter is stored in the page cache under the same key that is passed as the
        // confirm callback id, and only the "content" field is shown.
        JSONObject jsonArs = JSONObject.parseObject(param);
        String content = jsonArs.getString("content");
        putPageCache(that, "common/show_confirm", param);
        ViewUtil.openNormalConfirm(that, content, "common/show_confirm");
    }
}
