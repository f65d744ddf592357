/*
 * Shared helpers for the workbench processing and preview tabs that turn front-end JSON into
 * invoice, red-info and red-confirmation objects and their relations to original bills. json2Array
 * drives the preview path: it converts each merge bill's invoice JSON through
 * convertJsonToInvoiceOrRedInfo and collects relations through getInvoiceRelations. Unless the
 * preview was already saved, it also builds original-bill relations and fills blank invoice fields
 * from the source bills. saveInvoiceData persists the returned map. Many helpers read or write
 * page-cache entries (invRelations, mergeRelations, limitAmounts, tempCacheInfoCode, one entry per
 * merge bill) through AbstractBillWorkbenchCustomEvent, so those entries must be written before
 * these calls.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillInvoiceRelationHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

/**
 * 开票工作台处理页、预览页的通用方法：确认框、默认拆分规则、预览发票数据转换与保存、拆分规则使用次数
 */
public class BillProcessTabUtil {

    /**
     * 预览发票与合并单明细的关联关系在请求中的键
     */
    private static final String[] RELATION_KEYS = {"invoiceRelationMap", "invRealtion", "invRelation"};

    /**
     * 表头金额字段
     */
    private static final String[] HEAD_AMOUNT_FIELDS = {"invoiceamount", "totaltax", "totalamount", "deduction"};

    /**
     * 明细金额字段
     */
    private static final String[] ITEM_AMOUNT_FIELDS = {"num", "unitprice", "taxunitprice", "amount", "tax", "taxamount"};

    private BillProcessTabUtil() {
    }

    /**
     * 弹出带自定义按钮名称的确认框
     *
     * @param that       插件
     * @param msg        提示信息
     * @param okText     确认按钮名称
     * @param cancelText 取消按钮名称
     * @param callBackId 回调标识
     */
    public static void confrimCheck(AbstractFormPlugin that, String msg, String okText, String cancelText, String callBackId) {
        // The callback id comes first, and the cancel text is passed before the ok text in
        // ViewUtil.openConfirm's argument order.
        ViewUtil.openConfirm(callBackId, msg, that, cancelText, okText, "");
    }

    /**
     * 记录工作台中已选用的红字信息表编号（页面缓存 tempCacheInfoCode，逗号分隔）
     *
     * @param that      插件
     * @param infoCodes 红字信息表编号，逗号分隔
     * @param isRemove  true 移除这些编号，false 加入
     */
    public static void setSelectInfoCodes(AbstractFormPlugin that, String infoCodes, boolean isRemove) {
        if (StringUtils.isBlank(infoCodes)) {
            return;
        }
        // Cached and new codes share a LinkedHashSet, so codes keep first-seen order and
        // duplicates collapse. For example, cache "A,B" plus input "B, C" gives "A,B,C", and
        // removing "A" from that gives "B,C". Input codes are trimmed; cached ones are taken as
        // stored.
        String cached = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "tempCacheInfoCode");
        Set<String> codes = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(cached)) {
            codes.addAll(Arrays.asList(cached.split(",")));
        }
        for (String infoCode : infoCodes.split(",")) {
            if (StringUtils.isBlank(infoCode)) {
                continue;
            }
            if (isRemove) {
                codes.remove(infoCode.trim());
            } else {
                codes.add(infoCode.trim());
            }
        }
        // Removing every code writes an empty string back rather than deleting the cache key.
        AbstractBillWorkbenchCustomEvent.putPageCache(that, "tempCacheInfoCode", String.join(",", codes));
    }

    /**
     * 系统预置的拆分规则：编码 - 名称
     */
    public static Map<String, String> getDefaultRuleMap() {
        // Built fresh on every call in a fixed insertion order. updateSplitUseCount uses it to
        // name the preset rules without a database lookup.
        Map<String, String> defaultRuleMap = new LinkedHashMap<>(8);
        defaultRuleMap.put("imc_no_split", ResManager.loadKDString("不拆分", "BillProcessTabUtil_0", "imc-sim-service"));
        defaultRuleMap.put("imc_split_by_detail", ResManager.loadKDString("按明细拆分", "BillProcessTabUtil_1", "imc-sim-service"));
        defaultRuleMap.put("imc_split_by_amount", ResManager.loadKDString("按金额拆分", "BillProcessTabUtil_2", "imc-sim-service"));
        defaultRuleMap.put("imc_split_by_invoice_quantity", ResManager.loadKDString("按张数拆分", "BillProcessTabUtil_3", "imc-sim-service"));
        return defaultRuleMap;
    }

    /**
     * 预览发票转为待保存的发票、红字信息表及关联关系
     * <p>jsonArs：invoices（合并单id - 发票数组）、invBill（原始单据）、jqbh、terminalno、currentAccount、previewDataSave，
     * 以及发票与合并单明细的关联关系（invoiceRelationMap，缺少时取页面缓存 invRelations；都没有时按整单关联）。
     * 红字信息表单据（负数税控专票）生成红字信息表，其余生成发票。预览数据未保存过时，同时生成原始单据与发票的关联关系，
     * 并更新原始单据的开票申请状态。</p>
     *
     * @return invoiceList 发票，redInfoList 红字信息表，sim_bill_inv_relation 原始单据与发票的关联关系
     */
    public static Map<String, List<DynamicObject>> json2Array(AbstractFormPlugin that, JSONObject jsonArs) {
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(4);
        List<DynamicObject> invoiceList = new ArrayList<>(8);
        List<DynamicObject> redInfoList = new ArrayList<>(1);
        JSONObject invoices = jsonArs.getJSONObject("invoices");
        // A null relation set is allowed: it makes every invoice fall back to a whole-bill
        // relation in getInvoiceRelations.
        JSONObject relationJson = getRelationJson(that, jsonArs);
        List<BillRelationDTO> invRelations = new ArrayList<>(8);
        if (invoices != null) {
            for (String mergeBillId : invoices.keySet()) {
                // Each merge bill is rebuilt from the page-cache entry keyed by its id. If that
                // entry is missing, the bill counts as not red-info, so its invoices become
                // sim_vatinvoice objects.
                DynamicObject mergeBill = getCacheMergeBill(that, mergeBillId);
                boolean isRedInfo = mergeBill != null && BillHelper.isRedInfo(mergeBill);
                JSONArray invoiceArr = invoices.getJSONArray(mergeBillId);
                // This merge bill's relations are re-parsed into fresh BillRelationDTO objects,
                // which getInvoiceRelations later edits in place.
                List<BillRelationDTO> mergeBillRelations = relationJson == null || relationJson.getJSONArray(mergeBillId) == null
                        ? new ArrayList<>(0) : JSONArray.parseArray(relationJson.getJSONArray(mergeBillId).toJSONString(), BillRelationDTO.class);
                for (int i = 0; i < invoiceArr.size(); i++) {
                    JSONObject invoiceJson = invoiceArr.getJSONObject(i);
                    // jqbh and terminalno from the request are written onto every invoice,
                    // overwriting any value the invoice carried. The account is set only when
                    // currentAccount is not blank.
                    invoiceJson.put("jqbh", jsonArs.getString("jqbh"));
                    invoiceJson.put("terminalno", jsonArs.getString("terminalno"));
                    if (StringUtils.isNotBlank(jsonArs.getString("currentAccount"))) {
                        invoiceJson.put("account", jsonArs.getString("currentAccount"));
                    }
                    DynamicObject target = BusinessDataServiceHelper.newDynamicObject(isRedInfo ? "sim_red_info" : "sim_vatinvoice");
                    convertJsonToInvoiceOrRedInfo(invoiceJson, target);
                    if (isRedInfo) {
                        redInfoList.add(target);
                    } else {
                        // Only sim_vatinvoice targets get a creation time here; red-info objects
                        // are added without one.
                        target.set("createtime", new Date());
                        invoiceList.add(target);
                    }
                    invRelations.addAll(getInvoiceRelations(target, mergeBillId, mergeBillRelations, isRedInfo));
                }
            }
        }
        resultMap.put("invoiceList", invoiceList);
        resultMap.put("redInfoList", redInfoList);

        // Relations are built only when previewDataSave is not true (a missing flag counts as not
        // saved) and at least one relation exists. Otherwise the result map has no
        // sim_bill_inv_relation key.
        Boolean previewDataSave = jsonArs.getBoolean("previewDataSave");
        if (!Boolean.TRUE.equals(previewDataSave) && !invRelations.isEmpty()) {
            String mergeRelationStr = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "mergeRelations");
            List<BillRelationDTO> mergeRelations = StringUtils.isBlank(mergeRelationStr) ? new ArrayList<>(0)
                    : JSONArray.parseArray(mergeRelationStr, BillRelationDTO.class);
            // The cached mergeRelations and the invoice relations are combined by
            // BillInvoiceRelationHelper.mergeRelation. The code below reads the result as original
            // bill (sBillId) to invoice (tBillId), both for filling fields and for choosing the
            // bills to update.
            List<BillRelationDTO> billInvRelations = BillInvoiceRelationHelper.mergeRelation(mergeRelations, invRelations);
            DynamicObject[] bills = loadOriginalBills(jsonArs.getJSONArray("invBill"));
            List<DynamicObject> allInvoices = new ArrayList<>(invoiceList);
            allInvoices.addAll(redInfoList);
            fillInvoiceInfoFromBill(bills, billInvRelations, allInvoices);
            // Only original bills that appear as a source in the combined relations are passed on
            // for the status update. Bills listed in invBill but without a relation are left out.
            Set<Long> successBillIds = billInvRelations.stream().map(BillRelationDTO::getsBillId).collect(Collectors.toSet());
            List<DynamicObject> successBills = Arrays.stream(bills).filter(bill -> successBillIds.contains(bill.getLong("id")))
                    .collect(Collectors.toList());
            IssueInvoiceControlHelper.setOriginalBillByInvRelation(successBills, billInvRelations);
            List<DynamicObject> relationList = new ArrayList<>(billInvRelations.size());
            for (BillRelationDTO relation : billInvRelations) {
                DynamicObject relationObj = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
                // Each relation DTO is copied into a new sim_bill_inv_relation object. Nothing is
                // saved here; saveInvoiceData saves these rows under their key.
                DynamicObjectUtil.bean2DynamicObject(relation, relationObj);
                relationList.add(relationObj);
            }
            resultMap.put("sim_bill_inv_relation", relationList);
        }
        return resultMap;
    }

    /**
     * 保存开票数据：发票、红字信息表（走保存操作），以及按实体标识放入的其他数据（合并单、关联关系等）；
     * 键 relations 的关联关系已由生成方保存，不再保存
     */
    public static void saveInvoiceData(Map<String, List<DynamicObject>> dataMap) {
        // invoiceList is saved through ImcSaveServiceHelper.save. redInfoList runs the platform
        // save operation, and a failed result throws a KDBizException with the operation message.
        // That stops the remaining saves, while the invoices saved just before are not undone by
        // this method.
        List<DynamicObject> invoiceList = dataMap.get("invoiceList");
        if (invoiceList != null && !invoiceList.isEmpty()) {
            ImcSaveServiceHelper.save(invoiceList);
        }
        List<DynamicObject> redInfoList = dataMap.get("redInfoList");
        if (redInfoList != null && !redInfoList.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate("save", "sim_red_info",
                    redInfoList.toArray(new DynamicObject[0]), OperateOption.create());
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
        }
        // Every other key except relations is saved as-is, in map iteration order; for example,
        // json2Array's sim_bill_inv_relation rows are saved here. For the HashMap json2Array
        // returns, that order is not fixed.
        for (Map.Entry<String, List<DynamicObject>> entry : dataMap.entrySet()) {
            String key = entry.getKey();
            if ("invoiceList".equals(key) || "redInfoList".equals(key) || "relations".equals(key)) {
                continue;
            }
            List<DynamicObject> rows = entry.getValue();
            if (rows != null && !rows.isEmpty()) {
                ImcSaveServiceHelper.save(rows);
            }
        }
    }

    /**
     * 更新拆分规则的使用次数（sim_split_use：orgid、rulecode、rulename、usecount），工作台按使用次数排列拆分规则
     *
     * @param treatmentShowBillList 工作台处理的单据（各单据的 splitrule 在未统一指定规则时使用）
     * @param splitRule             工作台统一选用的拆分规则编码
     * @param orgId                 组织id
     * @return 待保存的使用次数记录
     */
    public static List<DynamicObject> updateSplitUseCount(String treatmentShowBillList, String splitRule, long orgId) {
        // A workbench-wide rule counts once. Only when there is none does each bill's own
        // splitrule count, one per bill, e.g. bills with rules A, A and B give A=2, B=1. Array
        // entries that are not objects, and blank rules, are skipped.
        Map<String, Integer> useCounts = new LinkedHashMap<>(4);
        if (StringUtils.isNotBlank(splitRule)) {
            useCounts.put(splitRule, 1);
        } else if (StringUtils.isNotBlank(treatmentShowBillList)) {
            JSONArray bills = JSONArray.parseArray(treatmentShowBillList);
            for (int i = 0; i < bills.size(); i++) {
                Object bill = bills.get(i);
                if (bill instanceof JSONObject && StringUtils.isNotBlank(((JSONObject) bill).getString("splitrule"))) {
                    useCounts.merge(((JSONObject) bill).getString("splitrule"), 1, Integer::sum);
                }
            }
        }
        List<DynamicObject> updates = new ArrayList<>(useCounts.size());
        Map<String, String> defaultRuleMap = getDefaultRuleMap();
        for (Map.Entry<String, Integer> entry : useCounts.entrySet()) {
            String ruleCode = entry.getKey();
            // Each rule's sim_split_use row is loaded by org and rule code. A missing row is
            // created with a new global id and count 0. It is named from the preset map, else from
            // the org's split rule, else with the rule code itself.
            DynamicObject splitUse = BusinessDataServiceHelper.loadSingle("sim_split_use",
                    "id,orgid,rulecode,rulename,usecount",
                    new QFilter("orgid", "=", orgId).and("rulecode", "=", ruleCode).toArray());
            if (splitUse == null) {
                splitUse = BusinessDataServiceHelper.newDynamicObject("sim_split_use");
                splitUse.set("id", DBServiceHelper.genGlobalLongId());
                splitUse.set("orgid", orgId);
                splitUse.set("rulecode", ruleCode);
                String ruleName = defaultRuleMap.get(ruleCode);
                if (ruleName == null) {
                    DynamicObject rule = SplitRuleHelper.getRuleByCode(orgId, ruleCode);
                    ruleName = rule == null ? ruleCode : rule.getString("name");
                }
                splitUse.set("rulename", ruleName);
                splitUse.set("usecount", 0);
            }
            // The increment is added to the stored count, e.g. a stored 5 plus two bills gives 7.
            // The returned objects are not saved by this method.
            splitUse.set("usecount", splitUse.getInt("usecount") + entry.getValue());
            updates.add(splitUse);
        }
        return updates;
    }

    /**
     * 发票（或红字信息表）JSON 转为实体数据：表头、明细及其他分录；金额转为数值，明细补齐序号、价税合计、
     * 商品简称及零税率标识
     */
    public static void convertJsonToInvoiceOrRedInfo(JSONObject invoiceJson, DynamicObject invoice) {
        // Head and entry fields are copied from the JSON first. id and orgid are then set again
        // through toLong, so a numeric string such as "123" becomes 123L.
        DynamicObjectUtil.json2DynamicObjectContainItems(invoiceJson, invoice, true);
        invoice.set("id", toLong(invoiceJson.get("id")));
        // An id that toLong reads as 0 (missing, blank or non-numeric) is replaced with a new
        // global id. Item ids below follow the same rule.
        if (invoice.getLong("id") == 0L) {
            invoice.set("id", DBServiceHelper.genGlobalLongId());
        }
        if (invoiceJson.containsKey("orgid")) {
            invoice.set("orgid", toLong(invoiceJson.get("orgid")));
        }
        // Head amounts are converted only when the key is present in the JSON, so an absent amount
        // keeps whatever the copy left.
        for (String field : HEAD_AMOUNT_FIELDS) {
            if (invoiceJson.containsKey(field)) {
                invoice.set(field, BigDecimalUtil.transDecimal(invoiceJson.get(field)));
            }
        }
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            item.set("id", toLong(item.get("id")) == 0L ? DBServiceHelper.genGlobalLongId() : toLong(item.get("id")));
            // seq is reset to the 0-based position, ignoring any seq from the JSON.
            item.set("seq", i);
            for (String field : ITEM_AMOUNT_FIELDS) {
                Object value = item.get(field);
                // Null and empty-string item values are left as they are instead of being
                // converted.
                if (value != null && !"".equals(value)) {
                    item.set(field, BigDecimalUtil.transDecimal(value));
                }
            }
            // A null or zero tax-inclusive amount is recomputed as amount plus tax, e.g. 100.00 +
            // 13.00 = 113.00. This needs amount and tax to be non-null at this point.
            if (MathUtils.isNullOrZero(item.getBigDecimal("taxamount"))) {
                item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
            }
            SimpleGoodsNameUtil.handlerSimpleGoodsName(item);
            ZeroTaxMarkUtil.handlerZeroTaxMark(item);
        }
    }

    /**
     * 按原始单据补齐发票中为空的信息（购方联系方式、开票人等），取关联的第一张原始单据的值
     *
     * @param bills       原始单据
     * @param invRelation 原始单据与发票的关联关系
     * @param invoiceList 发票
     */
    public static void fillInvoiceInfoFromBill(DynamicObject[] bills, List<BillRelationDTO> invRelation, List<DynamicObject> invoiceList) {
        if (bills == null || invoiceList == null || invRelation == null) {
            return;
        }
        // Bills are indexed by id; when two bills share an id, the first one is kept.
        Map<Long, DynamicObject> billMap = Arrays.stream(bills).collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (v1, v2) -> v1));
        String[] fields = {"buyeremail", "buyerphone", "buyeraddr", "buyerbank", "drawer", "payee", "reviewer", "systemsource", "billsourcetype"};
        for (DynamicObject invoice : invoiceList) {
            // An invoice's source bills are those whose relation targets the invoice id, in
            // relation order and without duplicates. For each listed field still blank on the
            // invoice, the first source bill with a non-blank value supplies it. An invoice with
            // no matching relation is left unchanged.
            List<DynamicObject> sourceBills = invRelation.stream()
                    .filter(relation -> Objects.equals(relation.gettBillId(), invoice.getLong("id")))
                    .map(relation -> billMap.get(relation.getsBillId())).filter(Objects::nonNull).distinct()
                    .collect(Collectors.toList());
            if (sourceBills.isEmpty()) {
                continue;
            }
            for (String field : fields) {
                if (StringUtils.isNotBlank(invoice.getString(field))) {
                    continue;
                }
                for (DynamicObject bill : sourceBills) {
                    if (StringUtils.isNotBlank(bill.getString(field))) {
                        invoice.set(field, bill.get(field));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 负数数电单据生成的红字发票转为红字确认单：
     * 发票已关联红字确认单编号时取已有的红字确认单，否则按发票新建（金额为负数，待上传）；
     * 指向该红字发票的关联关系改为指向红字确认单并保存
     *
     * @param invRelationDOList 原始单据与发票的关联关系
     * @param redInvoice        红字发票
     * @param blueInvoice       原蓝票，为空时按红字发票上的原发票信息
     * @param redReason         红冲原因，为空时取红字发票的
     * @param account           开票账号，为空时取红字发票的
     * @param updateRelation    是否改写并保存关联关系
     * @return 红字确认单
     */
    public static DynamicObject warpRedAllEInvoiceData(List<DynamicObject> invRelationDOList, DynamicObject redInvoice,
                                                       DynamicObject blueInvoice, String redReason, String account, boolean updateRelation) {
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(redInvoice.get("orgid"));
        DynamicObject redConfirm = null;
        // An existing red confirmation bill is looked up by the red invoice's infocode within its
        // org. A new one is built from the red invoice only when there is no infocode or nothing
        // is found.
        if (StringUtils.isNotBlank(redInvoice.getString("infocode"))) {
            redConfirm = RedConfirmHelper.loadConfirmBill(redInvoice.getString("infocode"), orgId);
        }
        if (redConfirm == null) {
            redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
            // After the red invoice is copied, the bill and every item get new global ids, so the
            // copy does not share ids with the invoice. Number, confirm status, invoice number and
            // issue status are then cleared or reset, and upload status is set to 0.
            DynamicObjectUtil.copyDynamicObject(redInvoice, redConfirm);
            redConfirm.set("id", DBServiceHelper.genGlobalLongId());
            for (DynamicObject item : redConfirm.getDynamicObjectCollection("items")) {
                item.set("id", DBServiceHelper.genGlobalLongId());
            }
            redConfirm.set("org", orgId);
            redConfirm.set("useorg", orgId);
            redConfirm.set("createorg", orgId);
            redConfirm.set("number", "");
            redConfirm.set("confirmstatus", "");
            redConfirm.set("uploadstatus", "0");
            redConfirm.set("invoiceno", "");
            redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());
            String invoiceType = redInvoice.getString("invoicetype");
            // An invoice type that InvoiceUtils.isAllEInvoice accepts is kept as it is. Any other
            // type is mapped through InvoiceType.blueTypeToAllEType.
            redConfirm.set("invoicetype", InvoiceUtils.isAllEInvoice(invoiceType) ? invoiceType : InvoiceType.blueTypeToAllEType(invoiceType));
            // Original-invoice fields are set only when a blue invoice is given. Otherwise,
            // whatever the copy brought over from the red invoice stays.
            if (blueInvoice != null) {
                redConfirm.set("originalinvoicecode", blueInvoice.getString("invoicecode"));
                redConfirm.set("originalinvoiceno", blueInvoice.getString("invoiceno"));
                redConfirm.set("originalissuetime", blueInvoice.get("issuetime"));
                redConfirm.set("originalinvoicetype", blueInvoice.getString("invoicetype"));
                redConfirm.set("originalinvoiceamount", blueInvoice.get("invoiceamount"));
                redConfirm.set("originaltotaltax", blueInvoice.get("totaltax"));
            }
            // redReason and account replace the copied values only when they are not blank.
            if (StringUtils.isNotBlank(redReason)) {
                redConfirm.set("redreason", redReason);
            }
            if (StringUtils.isNotBlank(account)) {
                redConfirm.set("account", account);
            }
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
            redConfirm.set("enteridentity", "0");
            redConfirm.set("returnstatus", "2");
            redConfirm.set("enable", "1");
            redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "10"));
            redConfirm.set("createtime", new Date());
        }
        // Only relations whose tbillid equals the red invoice id are pointed at the confirmation
        // bill, and only those are saved. A bill that was loaded is used unchanged, and a newly
        // built bill is not saved by this method.
        if (updateRelation && invRelationDOList != null) {
            List<DynamicObject> changed = new ArrayList<>(invRelationDOList.size());
            for (DynamicObject relation : invRelationDOList) {
                if (relation.getLong("tbillid") == redInvoice.getLong("id")) {
                    relation.set("tbillid", redConfirm.getLong("id"));
                    relation.set("tbillno", redConfirm.getString("billno"));
                    relation.set("ttable", "sim_red_confirm_bill");
                    changed.add(relation);
                }
            }
            if (!changed.isEmpty()) {
                ImcSaveServiceHelper.update(changed);
            }
        }
        return redConfirm;
    }

    /**
     * 拆分处理页下一步：校验并整理手工处理后的发票（data：单据id - 发票数组）。
     * 明细补齐价税合计，发票重算合计金额；发票金额超过所用票种限额时提示并返回空。
     *
     * @return treatmentInvoiceList 整理后的发票，billIds 所选单据
     */
    public static Map<String, Object> processnextstep(AbstractFormPlugin that, JSONObject request) {
        Map<String, Object> processMap = new HashMap<>(8);
        JSONObject data = request.getJSONObject("data");
        // Null or empty data shows a tip and returns an empty map, which callers can tell apart
        // from a result because it lacks both keys.
        if (data == null || data.isEmpty()) {
            that.getView().showTipNotification(ResManager.loadKDString("没有需要开具的发票。", "BillProcessTabUtil_4", "imc-sim-service"));
            return processMap;
        }
        // Per-type limits come from the limitAmounts page cache. Without that entry the map is
        // empty, and no limit is checked.
        String limitAmountStr = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "limitAmounts");
        Map<String, BigDecimal> limitMap = StringUtils.isBlank(limitAmountStr) ? new HashMap<>(0)
                : AbstractBillSplitServiceImpl.getLimitMap(JSONObject.parseObject(limitAmountStr, LimitAmountsDTO.class));
        // The true flag makes this JSONObject keep insertion order, so bills come out in the order
        // of the request.
        JSONObject treatment = new JSONObject(true);
        for (String billId : data.keySet()) {
            JSONArray invoices = data.getJSONArray(billId);
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                BigDecimal invoiceAmount = BigDecimal.ZERO;
                BigDecimal totalTax = BigDecimal.ZERO;
                JSONArray items = invoice.getJSONArray("items");
                if (items != null) {
                    // Each item's taxamount and seq are rewritten, and amount and tax are summed
                    // into the invoice totals. For example, items of 100/13 and 50/6.5 give
                    // invoiceamount 150, totaltax 19.5 and totalamount 169.5.
                    for (int j = 0; j < items.size(); j++) {
                        JSONObject item = items.getJSONObject(j);
                        BigDecimal amount = BigDecimalUtil.transDecimal(item.get("amount"));
                        BigDecimal tax = BigDecimalUtil.transDecimal(item.get("tax"));
                        item.put("taxamount", amount.add(tax));
                        item.put("seq", j);
                        invoiceAmount = invoiceAmount.add(amount);
                        totalTax = totalTax.add(tax);
                    }
                }
                invoice.put("invoiceamount", invoiceAmount);
                invoice.put("totaltax", totalTax);
                invoice.put("totalamount", invoiceAmount.add(totalTax));
                BigDecimal limit = limitMap.get(invoice.getString("invoicetype"));
                // The absolute untaxed amount is compared, so negative invoices are checked by
                // size; a null or zero limit means no check. On the first amount over its limit,
                // an error is shown and an empty map returned. The request JSON has already been
                // modified by then.
                if (!MathUtils.isNullOrZero(limit) && invoiceAmount.abs().compareTo(limit) > 0) {
                    that.getView().showErrorNotification(String.format(ResManager.loadKDString("发票金额%1$s超过%2$s的限额%3$s，请调整后再操作。",
                            "BillProcessTabUtil_5", "imc-sim-service"), invoiceAmount.toPlainString(),
                            InvoiceType.getDescription(invoice.getString("invoicetype")), limit.toPlainString()));
                    return new HashMap<>(0);
                }
            }
            treatment.put(billId, invoices);
        }
        processMap.put("treatmentInvoiceList", treatment);
        // billIds is passed through from the request unchanged.
        processMap.put("billIds", request.get("billIds"));
        return processMap;
    }

    /**
     * 货物运输服务发票：运输明细未指定对应的发票明细时，按顺序对应到发票明细（明细少于运输明细时对应最后一行）
     */
    public static void setFreightsItemId(JSONObject invoiceJson) {
        JSONArray freights = invoiceJson.getJSONArray("freights");
        JSONArray items = invoiceJson.getJSONArray("items");
        if (freights == null || freights.isEmpty() || items == null || items.isEmpty()) {
            return;
        }
        // Freight i takes the id of item i. With 2 items and 4 freights, for example, freights 3
        // and 4 both take the second item's id. A freight that already has an itemid keeps it.
        for (int i = 0; i < freights.size(); i++) {
            JSONObject freight = freights.getJSONObject(i);
            if (StringUtils.isBlank(freight.getString("itemid"))) {
                freight.put("itemid", items.getJSONObject(Math.min(i, items.size() - 1)).getString("id"));
            }
        }
    }

    /**
     * 数电预览发票保存前的处理：前端临时生成的发票（id 不是数字）换成新的发票id、明细id和流水号，并改写指向它的拆分关系；
     * 发票单号为空时取合并单对应的新单号；发票按在合并单中的顺序设置拆分序号
     *
     * @param invoiceJson    发票
     * @param invRelationArr 合并单与发票的拆分关系
     * @param billNoMap      合并单单号 - 发票单号
     * @param index          发票在合并单中的序号（从1开始）
     */
    public static void handleSplitByDetail(JSONObject invoiceJson, JSONArray invRelationArr, JSONObject billNoMap, int index) {
        String oldInvoiceId = invoiceJson.getString("id");
        Map<String, String> itemIdMap = new HashMap<>(8);
        // A temporary id is any id that toLong reads as 0, such as blank or non-numeric. Only then
        // are the invoice id, orderno, and every item id and seq replaced. Old item ids are mapped
        // to the new ones for rewriting the relations.
        if (toLong(oldInvoiceId) == 0L) {
            invoiceJson.put("id", String.valueOf(DBServiceHelper.genGlobalLongId()));
            invoiceJson.put("orderno", UUID.next());
            JSONArray items = invoiceJson.getJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String newItemId = String.valueOf(DBServiceHelper.genGlobalLongId());
                    itemIdMap.put(item.getString("id"), newItemId);
                    item.put("id", newItemId);
                    item.put("seq", i);
                }
            }
        }
        // A blank billno is filled from billNoMap: the first entry whose comma-separated key
        // contains the invoice's batchbelong supplies it. When batchbelong is blank, the first
        // entry supplies it. For example, the key "M1,M2" matches batchbelong "M2".
        if (StringUtils.isBlank(invoiceJson.getString("billno")) && billNoMap != null) {
            String mergeBillNo = invoiceJson.getString("batchbelong");
            for (Map.Entry<String, Object> entry : billNoMap.entrySet()) {
                if (StringUtils.isBlank(mergeBillNo) || Arrays.asList(entry.getKey().split(",")).contains(mergeBillNo)) {
                    invoiceJson.put("billno", entry.getValue());
                    break;
                }
            }
        }
        invoiceJson.put("splitorder", index);
        if (invRelationArr == null) {
            return;
        }
        // Relations pointing at the old invoice id get the new id and billno. tdetailid is
        // remapped only when it matches an old item id. With a numeric invoice id, itemIdMap stays
        // empty and detail ids are kept.
        for (int i = 0; i < invRelationArr.size(); i++) {
            JSONObject relation = invRelationArr.getJSONObject(i);
            if (!Objects.equals(relation.getString("tbillid"), oldInvoiceId)) {
                continue;
            }
            relation.put("tbillid", invoiceJson.getString("id"));
            relation.put("tbillno", invoiceJson.getString("billno"));
            String newItemId = itemIdMap.get(relation.getString("tdetailid"));
            if (newItemId != null) {
                relation.put("tdetailid", newItemId);
            }
        }
    }

    /**
     * 原始单据按税额尾差调整关联关系：拆分时发票明细的尾差、合并单明细的尾差，
     * 转到对应合并单明细上税额最大的原始单据关联关系上（税额减尾差、金额加尾差，价税合计不变）
     *
     * @param originalBillList 原始单据
     * @param mergeBillArr     合并单（JSON，明细含 taxdeviation）
     * @param allInvoiceJson   合并单id - 发票数组
     * @param mergeRelations   原始单据与合并单的关联关系（被改写）
     * @param splitRelations   合并单与发票的拆分关联关系
     */
    public static void doOriginalTaxDeviation(List<DynamicObject> originalBillList, JSONArray mergeBillArr, JSONObject allInvoiceJson,
                                              List<BillRelationDTO> mergeRelations, List<BillRelationDTO> splitRelations) {
        // Original-bill relations are grouped by the merge-bill detail they target; relations
        // without a detail id are dropped. Deviations from the split relations and from the
        // merge-bill items are applied to these same DTO objects, so both adjustments add up on
        // the same relation.
        Map<Long, List<BillRelationDTO>> billRelationMap = mergeRelations.stream()
                .filter(relation -> relation.gettDetailId() != null)
                .collect(Collectors.groupingBy(BillRelationDTO::gettDetailId));
        for (BillRelationDTO splitRelation : splitRelations) {
            BigDecimal taxDeviation = splitRelation.getTaxDeviation();
            if (MathUtils.isNullOrZero(taxDeviation)) {
                continue;
            }
            moveTaxDeviation(billRelationMap.get(splitRelation.getsDetailId()), taxDeviation);
        }
        if (mergeBillArr == null) {
            return;
        }
        for (int i = 0; i < mergeBillArr.size(); i++) {
            JSONObject mergeBill = mergeBillArr.getJSONObject(i);
            // A merge bill without sim_original_bill_item entries is skipped. Each item's
            // deviation is matched to its group by the item id read through toLong, and zero
            // deviations are skipped.
            JSONArray items = mergeBill == null ? null : mergeBill.getJSONArray("sim_original_bill_item");
            if (items == null) {
                continue;
            }
            for (int j = 0; j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                BigDecimal taxDeviation = BigDecimalUtil.transDecimal(item.get("taxdeviation"));
                if (taxDeviation.signum() != 0) {
                    moveTaxDeviation(billRelationMap.get(toLong(item.get("id"))), taxDeviation);
                }
            }
        }
    }

    /**
     * Picks the relation with the largest tax (the earliest one on ties) and moves the deviation
     * from tax to amount. For example, tax 13.02, amount 99.98 and deviation 0.02 give tax 13.00
     * and amount 100.00, keeping the sum at 113.00. A null or empty list changes nothing.
     */
    private static void moveTaxDeviation(List<BillRelationDTO> relations, BigDecimal taxDeviation) {
        if (relations == null || relations.isEmpty()) {
            return;
        }
        relations.stream().max(Comparator.comparing(relation -> BigDecimalUtil.transDecimal(relation.getTax())))
                .ifPresent(relation -> {
                    relation.setTax(BigDecimalUtil.transDecimal(relation.getTax()).subtract(taxDeviation));
                    relation.setAmount(BigDecimalUtil.transDecimal(relation.getAmount()).add(taxDeviation));
                });
    }

    /**
     * Request keys are tried in the order invoiceRelationMap, invRealtion, invRelation, and an
     * empty object counts as absent. After that, the invRelations page-cache entry is tried, and a
     * blank entry gives null.
     */
    private static JSONObject getRelationJson(AbstractFormPlugin that, JSONObject jsonArs) {
        for (String key : RELATION_KEYS) {
            JSONObject relationJson = jsonArs.getJSONObject(key);
            if (relationJson != null && !relationJson.isEmpty()) {
                return relationJson;
            }
        }
        String cached = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "invRelations");
        return StringUtils.isBlank(cached) ? null : JSONObject.parseObject(cached);
    }

    /**
     * 合并单按其id放在页面缓存中（压缩编码后的 JSON）
     */
    private static DynamicObject getCacheMergeBill(AbstractFormPlugin that, String mergeBillId) {
        // A blank cache entry gives null. Otherwise the JSON is copied into a new
        // sim_original_bill, and every head amount field is passed through
        // BigDecimalUtil.transDecimal, whether or not the JSON contained it.
        String mergeBillStr = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, mergeBillId);
        if (StringUtils.isBlank(mergeBillStr)) {
            return null;
        }
        DynamicObject mergeBill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        DynamicObjectUtil.json2DynamicObjectContainItems(JSONObject.parseObject(mergeBillStr), mergeBill, true);
        for (String field : HEAD_AMOUNT_FIELDS) {
            mergeBill.set(field, BigDecimalUtil.transDecimal(mergeBill.get(field)));
        }
        return mergeBill;
    }

    /**
     * 发票与合并单明细的关联关系：取请求中指向该发票的关系，没有时按整单关联（推送类型 -1）
     */
    private static List<BillRelationDTO> getInvoiceRelations(DynamicObject invoice, String mergeBillId,
                                                             List<BillRelationDTO> mergeBillRelations, boolean isRedInfo) {
        String tTable = isRedInfo ? "sim_red_info" : "sim_vatinvoice";
        // Matching relations are edited in place: tBillNo is always set from the invoice, while
        // the target table and org are filled only when missing.
        List<BillRelationDTO> relations = mergeBillRelations.stream()
                .filter(relation -> Objects.equals(relation.gettBillId(), invoice.getLong("id")))
                .collect(Collectors.toList());
        for (BillRelationDTO relation : relations) {
            relation.settBillNo(invoice.getString("billno"));
            if (StringUtils.isBlank(relation.gettTable())) {
                relation.settTable(tTable);
            }
            if (relation.getOrgId() == null) {
                relation.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")));
            }
        }
        // Without a match, one relation links the whole merge bill to the invoice. It has detail
        // ids of 0, the invoice amount and tax, two zero amounts, the target table and -1. A
        // merge-bill id that is not numeric becomes 0 through toLong.
        if (relations.isEmpty()) {
            BillRelationDTO relation = new BillRelationDTO(toLong(mergeBillId), "", 0L, invoice.getLong("id"),
                    invoice.getString("billno"), 0L, invoice.getBigDecimal("invoiceamount"), invoice.getBigDecimal("totaltax"),
                    BigDecimal.ZERO, BigDecimal.ZERO, tTable, "-1", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")));
            relations.add(relation);
        }
        return relations;
    }

    private static DynamicObject[] loadOriginalBills(JSONArray invBills) {
        if (invBills == null || invBills.isEmpty()) {
            return new DynamicObject[0];
        }
        // Every array element must be a JSONObject. Ids are read through toLong, so an element
        // without a numeric id asks for id 0; a null or empty array loads nothing.
        Object[] ids = invBills.stream().map(bill -> toLong(((JSONObject) bill).get("id"))).toArray();
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("sim_original_bill"));
    }

    /**
     * Returns 0 for null, blank or unparsable input, and callers treat 0 as having no id. Numeric
     * values are truncated, e.g. "12.9" and 12.9 both give 12.
     */
    private static long toLong(Object value) {
        if (value == null || StringUtils.isBlank(value)) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return new BigDecimal(value.toString().trim()).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
