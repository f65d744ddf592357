/*
 * Shared base for workbench custom events on original bills: subclasses implement customEvent, and
 * the static and protected helpers here do the common work. The helpers build the merge query
 * field list and push results to the page's HTML control, tagged with eventKey and errCode.
 * Page-cache values are kept gzip-compressed and Base64-encoded. splitCacheBill splits each merged
 * bill into invoices under device or electronic limits, caches the merged bills, and gathers
 * relations and tax deviations that handleTaxDeviation later writes back onto bill maps. Other
 * helpers track which user holds a bill through a shared cache key, confirm exits, and validate
 * bills named by an external system.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRemoveBillDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.ZipUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByRuleServiceImpl;

import org.apache.commons.collections.CollectionUtils;

/**
 * 工作台自定义事件抽象类
 *
 */
public abstract class AbstractBillWorkbenchCustomEvent {
    /**
     * Used only to log failures caught while computing or applying tax deviations; those failures
     * are swallowed after logging.
     */
    private static Log LOGGER = LogFactory.getLog(AbstractBillWorkbenchCustomEvent.class);
    /**
     * Page-cache key holding the current organization id. splitCacheBill reads the same key as a
     * literal and parses it with Long.parseLong, so it must hold a numeric string written through
     * putPageCache.
     */
    public static final String CURRENT_ORG = "currentOrg";
    public static final String PAGE_AUTO_AMOUNT_SPLIT = "sim_split_amount_auto";
    public static final String PAGE_CUSTOM_AMOUNT_SPLIT = "sim_bill_split_by_amount";

    // 第一次查询字段集合
    protected static final String FIRST_PAGE_SELECT_FIELD = String.join(",", "id", "billno", "buyername"
            , "billdate", "invoicetype", "billproperties", "totalamount", "surplusamount", "surplustax"
            , "orgid", "salertaxno", "jqbh", "terminalno", "iselepaper", "itemcount");


    // 合并需要去除的字段
    protected static final Set<String> MERGE_BILL_REMOVE_FIELD = new ImmutableSet.Builder().
            add(new String[]{"currency", "exchangerate"}).
            add(new String[]{"billtype", "biztype", "redflushblue", "originbillseq", "oribuyername",
                    "oribuyerbank", "oribuyeraddr", "goodstype"}).
            add(new String[]{"sim_original_bill_item.goodsid", "sim_original_bill_item.materialtype", "sim_original_bill_item.issuedamount", "sim_original_bill_item.issuedtax", "sim_original_bill_item.issuedtotaltaxamounts", "sim_original_bill_item.origoodsname",}).
            add(new String[]{"sim_original_bill_item.orispecification", "sim_original_bill_item.oriunit", "sim_original_bill_item.oriunitprice", "sim_original_bill_item.discountrates", "sim_original_bill_item.orinum"}).
            add(new String[]{"sim_original_bill_item.deductedpk", "sim_original_bill_item.taxratecodeid", "sim_original_bill_item.combineamount", "sim_original_bill_item.amountdeviation", "sim_original_bill_item.numdeviation"}).
            add(new String[]{"sim_original_bill_item.expenseitem", "sim_original_bill_item.materielfield", "sim_original_bill_item.sourceinfocode", "sim_original_bill_item.sourceinfodetailid", "sim_original_bill_item.benchmark", "sim_original_bill_item.oritaxamount"}).
            add(new String[]{"sim_original_bill_item.combinenum", "sim_original_bill_item.fromprice", "sim_original_bill_item.fromamount", "sim_original_bill_item.fromissuedamount", "sim_original_bill_item.fromtax", "sim_original_bill_item.fromissuedtax"}).
            add(new String[]{"sim_original_bill_item.fromdiscountamount", "sim_original_bill_item.fromtaxdeviation", "sim_original_bill_item.fromtaxprice", "sim_original_bill_item.fromtaxamount", "sim_original_bill_item.fromissuedtaxamount", "sim_original_bill_item.combinelocalamount"}).
            add(new String[]{"sim_original_bill_item.modelnumrate", "sim_original_bill_item.oriissuednum", "sim_original_bill_item.issuednum", "sim_original_bill_item.blueinvoiceitemid", "sim_original_bill_item.orifromtaxamount", "sim_original_bill_item.pushnum"}).
            add(new String[]{"sim_original_bill_item.unpushnum", "sim_original_bill_item.pushlocalamt", "sim_original_bill_item.unpushlocalamt", "sim_original_bill_item.corebilltype", "sim_original_bill_item.corebillno", "sim_original_bill_item.corebillid", "sim_original_bill_item.unitfield_id"}).
            add(new String[]{"sim_original_bill_item.corebillentryid", "sim_original_bill_item.conbillentity", "sim_original_bill_item.conbillnumber", "sim_original_bill_item.conbillrownum", "sim_original_bill_item.conbillid", "sim_original_bill_item.conbillentryid"}).
            add(new String[]{"sim_original_bill_item.discountmode", "sim_original_bill_item.corebillentryseq", "sim_original_bill_item.unitfield", "sim_original_bill_item.unpushamt", "sim_original_bill_item.pushamt", "sim_original_bill_item.srcentryid", "sim_original_bill_item.conbillentity_id"}).
            add(new String[]{"sim_original_bill_item.sim_original_bill_item_lk", "sim_original_bill_item.goodsid_id", "sim_original_bill_item.materialtype_id", "sim_original_bill_item.taxratecodeid_id", "sim_original_bill_item.expenseitem_id", "sim_original_bill_item.materielfield_id"}).
            add(new String[]{"materialtypebase", "materialtypebase_id", "billtypebase", "billtypebase_id"}).
            add(new String[]{"confirmamount", "mainissuedamount", "billstatus", "auditor", "auditor_id", "auditdate", "auditsuggestion", "validstate"}).
            add(new String[]{"invoicedamount", "invoicedtax", "invoicedtotalamount", "invoicecode", "invoiceno", "issuetime", "invoicestatus", "abolishreason"}).
            add(new String[]{"salesorg", "salesorgbase_id", "settlementorg", "settlementorgbase_id", "capitalorg", "capitalorgbase_id", "customname", "creator", "creator_id"}).
            add(new String[]{"billtaxrate", "botptype", "botpparamconfig", "taxorg", "taxorg_id", "buyerpersonname", "priority", "createdate"}).
            add(new String[]{"foreigninvoiceamount", "foreignissuedamount", "foreigntax", "foreigntotalamount", "foreignissuedtotalamount", "foreignissuedtax", "foreigntaxdifference"}).
            add(new String[]{"fromcurr", "fromcurr_id", "tocurr", "tocurr_id", "exratetable", "quotation", "exrate", "exratetable_id"}).
            add(new String[]{"taxadjust", "plantaxamount", "planamount", "producttype", "pushbillname", "editable", "closestatus"}).
            add(new String[]{"pushlocalamount", "unpushlocalamount", "pushamount", "unpushamount", "mbenchemark"}).
            add(new String[]{"billhead_lk.id", "billhead_lk.seq", "billhead_lk.billhead_lk_stableid", "billhead_lk.billhead_lk_sbillid", "billhead_lk.billhead_lk_sid"}).
            add(new String[]{"orgid_id", "operator_id", "simpleaddress_id"}).
            build();


    /**
     * Builds the select list for loading merged bills: every sim_original_bill property, minus
     * MERGE_BILL_REMOVE_FIELD, plus three configured lists, with field order kept. Configured head
     * fields are added as given and detail fields with the entry prefix, each only when absent. A
     * detail setting "remark,taxrate" adds sim_original_bill_item.remark and
     * sim_original_bill_item.taxrate unless they are already there.
     */
    public static String getMergeBillQueryField() {
        // Copies into an ArrayList because Guava's splitToList returns an unmodifiable list, and
        // removeAll below needs a mutable one.
        List<String> fieldList = new ArrayList<>(Splitter.on(",").splitToList(PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true)));
        fieldList.removeAll(MERGE_BILL_REMOVE_FIELD);

        // Entries of missing_field are appended as given, without the presence check used for the
        // head and detail lists, and can restore a field removed above.
        String missingField = ImcConfigUtil.getValue("bdm_merge_bill", "missing_field");
        if (StringUtils.isNotBlank(missingField)) {
            fieldList.addAll(Splitter.on(",").splitToList(missingField));
        }

        String billDetailFields = ImcConfigUtil.getValue(CacheKeyEnum.BDM_MERGE_BILL_DETAIL_FIELD.getConfigType(), CacheKeyEnum.BDM_MERGE_BILL_DETAIL_FIELD.getConfigKey());
        String billHeadFields = ImcConfigUtil.getValue(CacheKeyEnum.BDM_MERGE_BILL_HEAD_FIELD.getConfigType(), CacheKeyEnum.BDM_MERGE_BILL_HEAD_FIELD.getConfigKey());

        if (StringUtils.isNotBlank(billHeadFields)) {
            String[] headFields = billHeadFields.split(",");
            for (String headField : headFields) {
                if (!fieldList.contains(headField)) {
                    fieldList.add(headField);
                }
            }
        }

        if (StringUtils.isNotBlank(billDetailFields)) {
            String[] detailFields = billDetailFields.split(",");
            for (String detailField : detailFields) {
                String itemKey = "sim_original_bill_item." + detailField;
                if (!fieldList.contains(itemKey)) {
                    fieldList.add(itemKey);
                }
            }
        }
        return String.join(",", fieldList);
    }


    /**
     * Binds showDataMap to the custom HTML control with a success errCode. The control name comes
     * from the page cache and falls back to workbench.
     */
    public static void updateCustomControl(AbstractFormPlugin that, Map<String, Object> showDataMap, String eventKey) {
        ViewUtil.bindDataToHtml(that, createReturnMap(eventKey, showDataMap, true), getUserControlName(that));
    }

    /**
     * Same binding as updateCustomControl but tagged with the failure errCode, so the front end
     * can tell the two apart by errCode alone.
     */
    public static void updateCustomControlError(AbstractFormPlugin that, Map<String, Object> showDataMap, String eventKey) {
        ViewUtil.bindDataToHtml(that, createReturnMap(eventKey, showDataMap, false), getUserControlName(that));
    }

    /**
     * Writes eventKey and errCode into the caller's own map and returns it, so the caller's map is
     * changed in place. A null map is replaced by a new one holding just these two keys.
     */
    private static Map<String, Object> createReturnMap(String eventKey, Map<String, Object> showDataMap, boolean isSuccess) {
        if (showDataMap == null) {
            showDataMap = new HashMap<>(4);
        }
        showDataMap.put("eventKey", eventKey);
        showDataMap.put("errCode", isSuccess ? ErrorType.SUCCESS.getCode() : ErrorType.FAIL.getCode());
        return showDataMap;
    }


    /**
     * eventArgs 转为实体
     *
     * @param eventArgs 工作台返回参数
     */
    public abstract void customEvent(AbstractFormPlugin that, CustomEventArgs eventArgs);


    /**
     * pageCache 方法封装
     */
    public static void putPageCache(AbstractFormPlugin that, String key, String value) {
        // A null plugin makes this a no-op.
        if (that == null) {
            return;
        }
        // Blank values are stored uncompressed so getPageCacheVal can return them untouched.
        // closeWorkBench relies on this to clear a key by writing an empty string.
        if (StringUtils.isBlank(value)) {
            that.getPageCache().put(key, value);
            return;
        }
        that.getPageCache().put(key, encodeVal(value));
    }

    /**
     * Gzips the UTF-8 bytes, then Base64-encodes them so the compressed binary fits in the
     * string-valued page cache; decodeVal is the exact inverse.
     */
    protected static String encodeVal(String val) {
        return Base64.getEncoder().encodeToString(ZipUtil.gzipStr(val, StandardCharsets.UTF_8.name()));
    }

    /**
     * Reads a value written by putPageCache. A null plugin gives an empty string, a blank stored
     * value comes back as stored (possibly null), and anything else is decoded.
     */
    public static String getPageCacheVal(AbstractFormPlugin that, String key) {
        if (that == null) {
            return "";
        }
        String cacheVal = that.getPageCache().get(key);
        if (StringUtils.isBlank(cacheVal)) {
            return cacheVal;
        }
        // A non-blank value that was not written in the encoded form fails here, since Base64
        // decoding rejects malformed input.
        return decodeVal(that.getPageCache().get(key));
    }

    /**
     * Reverses encodeVal: Base64 decode, then gunzip as UTF-8.
     */
    protected static String decodeVal(String val) {
        byte[] tempContent = Base64.getDecoder().decode(val);
        return ZipUtil.gunzipStr(tempContent, StandardCharsets.UTF_8.name());
    }

    /**
     * 尝试解压缩前端传入的 args。
     * 如果 args 不是压缩格式，直接返回原值。
     *
     * @param args 前端传入的参数字符串
     * @return 解压缩后的字符串，或原始字符串（如果不是压缩格式）
     */
    public static String tryDecompressArgs(String args) {
        // Blank input is returned unchanged.
        if (StringUtils.isBlank(args)) {
            return args;
        }
        try {
            // A compressed payload is a JSON object whose encoding is gzip and whose compressed
            // field holds Base64 gzip data. Input that is not such an object, including plain text
            // that fails to parse, is returned as received, and so is input whose decoding throws.
            JSONObject json = JSONObject.parseObject(args);
            if (json == null || !"gzip".equals(json.getString("encoding"))
                    || !StringUtils.isNotBlank(Boolean.valueOf(json.containsKey("compressed")))) {
                return args;
            }
            byte[] tempContent = Base64.getDecoder().decode(json.getString("compressed"));
            String decoded = ZipUtil.gunzipStr(tempContent, StandardCharsets.UTF_8.name());
            // An empty decompression result falls back to the original string, so callers get the
            // input back rather than a blank.
            return StringUtils.isNotBlank(decoded) ? decoded : args;
        } catch (Exception e) {
            // JSON 解析失败或解码失败，返回原值
            return args;
        }
    }

    /**
     * The workbenchtype page-cache entry names the HTML control to bind to; without it the control
     * named workbench is used.
     */
    private static String getUserControlName(AbstractFormPlugin that) {
        String pageSource = getPageCacheVal(that, "workbenchtype");
        if (StringUtils.isBlank(pageSource)) {
            return "workbench";
        }
        return pageSource;
    }

    /**
     * 异常处理
     *
     * @param that 插件
     * @param e    异常
     */
    public static void handleExcepiton(AbstractFormPlugin that, Exception e) {
        // MsgException carries its text in getErrorMsg and other exceptions in getMessage; either
        // is shown as an error notification.
        if (e instanceof MsgException) {
            that.getView().showErrorNotification(((MsgException) e).getErrorMsg());
        } else {
            that.getView().showErrorNotification(e.getMessage());
        }
    }


    /**
     * 工作台缓存的单据其他人是否正在使用过
     *
     * @param pk 单据id
     * @return true 单据被其他人占用，false 单据没被其他人占用
     */
    protected boolean checkWorkbenchCache(Object pk) {
        // The shared cache maps the bill pk followed by workbench, e.g. key 1001workbench, to the
        // id of the user holding the bill. No entry means the bill is free, and an entry naming
        // the current user is not a conflict.
        String userId = CacheHelper.get(pk + "workbench");
        if (StringUtils.isBlank(userId)) {
            return false;
        }
        return !userId.equals(RequestContext.get().getUserId());
    }

    /**
     * 清除工作台缓存
     *
     * @param param 单据列表
     */
    protected void clearWorkbenchCache(String param) {
        // param is JSON that must contain a pks array; its string ids are passed to
        // BillHelper.clearWorkbench.
        JSONObject json = JSONObject.parseObject(param);
        List<String> pks = json.getJSONArray("pks").toJavaList(String.class);
        BillHelper.clearWorkbench(pks.toArray());
    }

    /**
     * 关闭画面（判断是否给父界面数据）
     *
     * @param that  插件
     * @param param 前端参数
     */
    protected void closeWorkBench(AbstractFormPlugin that, String param) {
        // curIndex selects the exit prompt; when curIndex is missing, no prompt is shown and only
        // the cache entry is cleared.
        JSONObject json = JSONObject.parseObject(param);
        Integer curIndex = json.getInteger("curIndex");
        // When curIndex is 3 the parent is told to refresh before any prompt, so it refreshes even
        // if the user then cancels the exit.
        if (curIndex != null && curIndex == 3) {
            that.getView().returnDataToParent("refresh");
        }
        // Clears tempCacheInfoCode through the blank-value path of putPageCache.
        putPageCache(that, "tempCacheInfoCode", "");
        if (curIndex != null) {
            switch (curIndex) {
                case 0:
                    // Index 0 asks a plain exit question. Every confirm here answers under the
                    // callback id workbrach_checkout.
                    BillProcessTabUtil.confrimCheck(that, ResManager.loadKDString("是否退出工作台？", "AbstractBillWorkbenchCustomEvent_0", "imc-sim-service"), ResManager.loadKDString("确认退出", "AbstractBillWorkbenchCustomEvent_1", "imc-sim-service"), ResManager.loadKDString("取消", "AbstractBillWorkbenchCustomEvent_2", "imc-sim-service"), "workbrach_checkout");
                    break;
                case 1:
                case 2:
                    // Indexes 1 and 2 warn that the data will not be saved on exit.
                    BillProcessTabUtil.confrimCheck(that, ResManager.loadKDString("退出工作台后，数据不被保存，确认退出？", "AbstractBillWorkbenchCustomEvent_3", "imc-sim-service"), ResManager.loadKDString("确认退出", "AbstractBillWorkbenchCustomEvent_1", "imc-sim-service"), ResManager.loadKDString("取消", "AbstractBillWorkbenchCustomEvent_2", "imc-sim-service"), "workbrach_checkout");
                    break;
                case 3:
                    // When the result is complete, the view returns refresh and closes at once
                    // without asking.
                    if (json.getBoolean("resultIsComplete")) {
                        that.getView().returnDataToParent("refresh");
                        that.getView().close();
                    } else {
                        // %1$s becomes a blank line and %2$s a single line break, splitting the
                        // message into paragraphs that point to where the issued data can be
                        // found.
                        BillProcessTabUtil.confrimCheck(that, String.format(ResManager.loadKDString("退出后您可以在对应页面查看数据。%1$s" +
                                        "1、蓝字发票、红字普票、红字专票（带信息表编号）可以在 待开发票 -> 待开发票 中发起开票；%2$s" +
                                        "2、申请红字信息表:在 发票红冲 -> 红字信息表 中查看；", "AbstractBillWorkbenchCustomEvent_4", "imc-sim-service")
                                , "\r\n\r\n", "\r\n")
                                , ResManager.loadKDString("确认退出", "AbstractBillWorkbenchCustomEvent_1", "imc-sim-service")
                                , ResManager.loadKDString("取消", "AbstractBillWorkbenchCustomEvent_2", "imc-sim-service"), "workbrach_checkout");
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 拆分缓存结果头信息
     *
     * @param mergeResponse 合并缓存单据信息
     * @param jqbh          机器编号
     * @return key invoiceList: 发票信息, billNoMap: 单号信息, invoiceRelationMap: 发票关联信息, taxDeviationBillMap: 尾差信息
     */
    public static Map<String, Object> splitCacheBill(AbstractFormPlugin that, MergeResponseDTO mergeResponse,
                                                     String jqbh, SplitRequestDTO splitRequest) {
        // Splits each merged bill of mergeResponse into invoices, one pass per bill, reusing and
        // refilling a single SplitRequestDTO. It needs the currentOrg page-cache value and at
        // least one merged bill; the first bill alone decides the limit amounts for all of them.
        // Results are keyed by merged bill id as a string.
        Map<String, Object> returnMap = new HashMap<>(4);
        long currentOrgId = Long.parseLong(getPageCacheVal(that, "currentOrg"));
        LimitAmountsDTO limitAmountsDTO;
        // Paper-style invoices take their limits from the tax device jqbh of the current org;
        // fully electronic or electronic-paper invoices use the LimitAmountsDTO(true) limits.
        if (!InvoiceUtils.isAllEInvoice(mergeResponse.getBills().get(0).getString("invoicetype"))
               && !AllEleAuthHelper.isElePaper(mergeResponse.getBills().get(0).getString("iselepaper"))) {
            DynamicObject devObj = EquipmentUtil.getDevByCode(currentOrgId, jqbh);
            limitAmountsDTO = new LimitAmountsDTO(devObj);
        } else {
            limitAmountsDTO = new LimitAmountsDTO(true);
        }
        Map<String, List<Map<String, Object>>> invoiceMap = new HashMap<>(4);
        Map<String, List<Map<String, Object>>> invoiceRelationMap = new HashMap<>(4);
        Map<String, JSONObject> taxDeviationBillMap = new HashMap<>(4);
        // Without a caller request, a default one with num 1 is used, which also makes mergeLabel
        // fall back to each bill's own label.
        if (splitRequest == null) {
            splitRequest = new SplitRequestDTO();
            splitRequest.setNum(1);
        }
        Map<String, DynamicObject> ruleMap = new HashMap<>(10);
        Map<String, String> mergeCacheMap = new HashMap<>(mergeResponse.getBills().size());
        for (DynamicObject mergeBill : mergeResponse.getBills()) {
            // The current org overwrites each merged bill's orgid before splitting.
            mergeBill.set("orgid", currentOrgId);
            splitRequest.setBill(mergeBill);
            // With a num other than 1 and fixed numbering, every invoice lacking a label gets
            // label 1; otherwise it inherits the merged bill's mergelable.
            String mergeLabel = (splitRequest.getNum() != 1 && splitRequest.getFixedNumber()) ? "1" : mergeBill.getString("mergelable");
            splitRequest.setLimitAmounts(limitAmountsDTO);
            splitRequest.setBillNoMap(mergeResponse.getBillNoMap());
            splitRequest.setInvoiceContent(mergeResponse.getInvoiceContent());
            String ruleCode = splitRequest.getBill().getString("splitrule");
            // Rule objects are looked up only for non-blank codes outside DEFAULT_RULE.
            if (StringUtils.isNotBlank(ruleCode)
                    && !SplitByRuleServiceImpl.DEFAULT_RULE.contains(ruleCode)) {
                // ruleMap caches lookups within this call, keyed by org id concatenated with the
                // code (org 100 and code R01 give 100R01), so bills sharing a rule load it once.
                DynamicObject rule = ruleMap.get(currentOrgId + ruleCode);
                if (rule == null) {
                    rule = SplitRuleHelper.getRuleByCode(currentOrgId, ruleCode);
                }
                ruleMap.put(currentOrgId + ruleCode, rule);
                splitRequest.setRuleObj(rule);
            }
            SplitResponseDTO splitResponse = BillSplitHelper.splitBill(splitRequest);
            // 设置合并标签
            setMergeLabel(splitResponse, mergeLabel);

            List<Map<String, Object>> invoiceListMap = DynamicObjectUtil.dynamicObjectslist2ListMap(splitResponse.getInvoices());
            // Red-info bills also get their invoice content prepared and cached by
            // dealInvoiceContent.
            if (BillHelper.isRedInfo(mergeBill)) {
                dealInvoiceContent(that, mergeBill, invoiceListMap);
            }
            BigDecimal totalamount = mergeBill.getBigDecimal("totalamount");
            // Tax deviations are gathered only for bills with a positive total amount. An empty
            // result, as after a caught failure, is left out of the map.
            if (totalamount.compareTo(BigDecimal.ZERO) > 0) {
                JSONObject taxDeviationBill = handleSplitTaxDeviation(splitResponse.getRelations(), mergeBill,
                        mergeResponse.getRelations());
                if (taxDeviationBill.size() != 0) {
                    taxDeviationBillMap.put(taxDeviationBill.getString("id"), taxDeviationBill);
                }
            }
            allEleSpecialData(mergeBill, invoiceListMap);
            // orgid is added as a string to each invoice map.
            invoiceListMap.forEach(o -> o.put("orgid", currentOrgId + ""));
            invoiceMap.put(String.valueOf(mergeBill.getLong("id")), invoiceListMap);
            invoiceRelationMap.put(String.valueOf(mergeBill.getLong("id")), relations2ListMap(splitResponse.getRelations()));
            // 合并单据压缩后批量放入页面缓存
            mergeCacheMap.put(String.valueOf(mergeBill.getLong("id")),
                    Base64.getEncoder()
                            .encodeToString(ZipUtil.gzipStr(SerializationUtils.toJsonString(DynamicObjectUtil.dynamicObject2Map(mergeBill)),
                                    StandardCharsets.UTF_8.name())));
        }
        // One batch put writes all merged bills after the loop.
        that.getPageCache().put(mergeCacheMap);
        returnMap.put("invoiceList", invoiceMap);
        returnMap.put("billNoMap", mergeResponse.getBillNoMap());
        returnMap.put("invoiceRelationMap", invoiceRelationMap);
        returnMap.put("taxDeviationBillMap", taxDeviationBillMap);
        return returnMap;
    }

    /**
     * Wraps the converted bills under bills; handleTaxDeviation(Map) expects exactly this shape
     * under its mergeBill key.
     */
    protected Map<String, Object> dealMergeBill(List<DynamicObject> mergeBillList) {
        Map<String, Object> mergeBillMap = new HashMap<>(4);
        mergeBillMap.put("bills", getHandlerList(mergeBillList));
        return mergeBillMap;
    }


    /**
     * Converts bills to maps in order; one-row special invoice types also get the region name as
     * simpleaddress_name.
     */
    protected List<Map<String, Object>> getHandlerList(List<DynamicObject> mergeBillList) {
        List<Map<String, Object>> list = new ArrayList<>(mergeBillList.size());
        for (DynamicObject mergeBill : mergeBillList) {
            Map<String, Object> mergeBillMap = DynamicObjectUtil.dynamicObjectToMap(mergeBill, true);
            String specialType = mergeBill.getString("specialtype");
            if (InvoiceSpecialType.allEleSpecialOneRow(specialType)) {
                mergeBillMap.put("simpleaddress_name", getAddressName(mergeBill));
            }
            list.add(mergeBillMap);
        }
        return list;
    }

    /**
     * Adjusts split invoice maps for special invoice types. One-row types receive the bill's
     * region name on every invoice, and type E09 has each traveler's traveldate turned into a
     * formatted string. Other types are left as they are.
     */
    public static void allEleSpecialData(DynamicObject mergeBill, List<Map<String, Object>> invoiceListMap) {
        String specialType = mergeBill.getString("specialtype");
        if (InvoiceSpecialType.allEleSpecialOneRow(specialType)) {
            String addressName = getAddressName(mergeBill);
            for (Map<String, Object> invoice : invoiceListMap) {
                invoice.put("simpleaddress_name", addressName);
            }
        } else if ("E09".equals(specialType)) {
            // 出行人的出行日期格式化为字符串
            for (Map<String, Object> invoice : invoiceListMap) {
                // travelers must be a list of maps and traveldate a Date, or the casts fail;
                // absent or empty lists are skipped.
                List<Map<String, Object>> travelerList = (List<Map<String, Object>>) invoice.get("travelers");
                if (CollectionUtils.isNotEmpty(travelerList)) {
                    for (Map<String, Object> traveler : travelerList) {
                        Date travelDate = (Date) traveler.get("traveldate");
                        if (travelDate != null) {
                            traveler.put("traveldate", DateUtils.format(travelDate));
                        }
                    }
                }
            }
        }
    }

    /**
     * simpleaddress may already be a loaded object or just its pk, and a pk is loaded from the
     * bdm_admindivision cache. A missing or unresolved region gives an empty name.
     */
    protected static String getAddressName(DynamicObject mergeBill) {
        String addressName = "";
        Object simpleAddressObj = mergeBill.get("simpleaddress");
        if (simpleAddressObj != null) {
            DynamicObject simpleAddress;
            if (simpleAddressObj instanceof DynamicObject) {
                simpleAddress = (DynamicObject) simpleAddressObj;
            } else {
                simpleAddress = BusinessDataServiceHelper.loadSingleFromCache(simpleAddressObj, "bdm_admindivision");
            }
            if (simpleAddress != null) {
                addressName = simpleAddress.getString("name");
            }
        }
        return addressName;
    }

    /**
     * Prepares invoice content for a red-info bill. The bill's split field is copied to every
     * invoice as invoiceContent. mergekey picks what is cached under the bill id plus
     * invoiceContent1 or invoiceContent2, e.g. 88invoiceContent1. At least one invoice is needed,
     * since the first one is used.
     */
    protected static void dealInvoiceContent(AbstractFormPlugin that, DynamicObject mergeBill, List<Map<String, Object>> invoiceListMap) {
        // A non-blank infocode is registered as a selected info code before anything else.
        if (StringUtils.isNotBlank(mergeBill.getString("infocode"))) {
            BillProcessTabUtil.setSelectInfoCodes(that, mergeBill.getString("infocode"), false);
        }
        String invoiceContent = mergeBill.getString("split");
        for (Map<String, Object> invoice : invoiceListMap) {
            invoice.put("invoiceContent", invoiceContent);
        }
        String invoiceContentChange = mergeBill.getString("mergekey");
        long mergeBillId = mergeBill.getLong("id");
        // mergekey -1: only content mode 2 caches the first invoice, unchanged, as
        // invoiceContent2; nothing else is written.
        if ("-1".equals(invoiceContentChange)) {
            if ("2".equals(invoiceContent)) {
                putPageCache(that, mergeBillId + "invoiceContent2", SerializationUtils.toJsonString(invoiceListMap.get(0)));
            }
            return;
        }
        Map<String, Object> invoice = invoiceListMap.get(0);
        // A shallow copy of the first invoice, overlaid below with buyer address and bank,
        // applyreason taken from invoiceremark, and the bill's drawer, reviewer and payee.
        Map<String, Object> issueByBillInvoice = new HashMap<>(invoice.size());
        issueByBillInvoice.putAll(invoice);
        issueByBillInvoice.put("buyeraddr", mergeBill.getString("buyeraddr"));
        issueByBillInvoice.put("buyerbank", mergeBill.getString("buyerbank"));
        issueByBillInvoice.put("applyreason", mergeBill.getString("invoiceremark"));
        issueByBillInvoice.put("drawer", mergeBill.getString("drawer"));
        issueByBillInvoice.put("reviewer", mergeBill.getString("reviewer"));
        issueByBillInvoice.put("payee", mergeBill.getString("payee"));
        // The first invoice is cached as invoiceContent1 before case 1 may overwrite it, so
        // invoiceContent1 keeps the split result.
        putPageCache(that, mergeBillId + "invoiceContent1", SerializationUtils.toJsonString(invoice));
        switch (invoiceContentChange) {
            // mergekey 0: invoiceContent2 is the copy with the bill header fields but the split
            // items.
            case "0":
                putPageCache(that, mergeBillId + "invoiceContent2", SerializationUtils.toJsonString(issueByBillInvoice));
                break;
            // mergekey 1: the copy also takes items rebuilt from the bill entries. In content mode
            // 2 the first invoice in the list is replaced in place by this copy, so the list
            // handed back to splitCacheBill carries the bill-based content.
            case "1":
                issueByBillInvoice.put("items", dealItems(mergeBill.getDynamicObjectCollection("sim_original_bill_item")));
                if ("2".equals(invoiceContent)) {
                    invoice.clear();
                    invoice.putAll(issueByBillInvoice);
                }
                putPageCache(that, mergeBillId + "invoiceContent2", SerializationUtils.toJsonString(issueByBillInvoice));
                break;
            default:
                break;
        }

    }

    /**
     * Rebuilds invoice items from bill entries using their remaining valid quantity, tax and
     * amount, giving each item a new global id and a seq counted from 0.
     */
    protected static JSONArray dealItems(DynamicObjectCollection billItems) {
        int seq = 0;
        JSONArray invoiceItems = new JSONArray();
        for (DynamicObject billItem : billItems) {
            JSONObject item = new JSONObject();
            item.put("id", String.valueOf(DBServiceHelper.genGlobalLongId()));
            item.put("seq", seq++);
            item.put("taxpremark", billItem.getString("policylogo"));
            item.put("zzstsgl", billItem.getString("policycontants"));
            item.put("taxrate", billItem.getString("taxrate"));
            item.put("goodscode", billItem.getString("goodscode"));
            item.put("num", billItem.getBigDecimal("remainvalidnum"));
            item.put("unitprice", billItem.getBigDecimal("unitprice"));
            item.put("taxunitprice", billItem.getBigDecimal("taxunitprice"));
            item.put("unit", billItem.getString("unit"));
            item.put("tax", billItem.getBigDecimal("remainvalidtax"));
            item.put("taxamount", billItem.getBigDecimal("remainvalidamount"));
            // remainvalidamount is tax-inclusive, so the net amount is that value minus
            // remainvalidtax: 113.00 with tax 13.00 gives 100.00.
            item.put("amount", billItem.getBigDecimal("remainvalidamount").subtract(billItem.getBigDecimal("remainvalidtax")));
            item.put("specification", billItem.getString("specification"));
            item.put("billsourceid", billItem.getString("billsourceid"));
            //设置简称
            String goodsSimpleName = billItem.getString("goodssimplename");
            String goodsName = billItem.getString("goodsname");

            // With both names present and goodsname not already starting with *, the simple name
            // is wrapped in * and prefixed to the name: simple name Device and name Laptop give
            // *Device* and *Device*Laptop. Otherwise both names pass through unchanged.
            if (StringUtils.isNotBlank(goodsSimpleName) && StringUtils.isNotBlank(goodsName) && !goodsName.startsWith("*")) {

                goodsSimpleName = goodsSimpleName.startsWith("*") ? goodsSimpleName : '*' + goodsSimpleName + '*';
                item.put("simplegoodsname", goodsSimpleName);
                item.put("goodsname", goodsSimpleName + goodsName);
            } else {
                item.put("simplegoodsname", billItem.getString("goodssimplename"));
                item.put("goodsname", billItem.getString("goodsname"));
            }

            String rowType = billItem.getString("rowtype");
            // Entry rowtype 2 becomes invoice rowtype 0; all other rows get no rowtype key of
            // their own here.
            if ("2".equals(rowType)) {
                item.put("rowtype", "0");
            } else if ("1".equals(rowType)) {
                // 折扣行的上一行为被折扣行
                JSONObject beDiscountItem = invoiceItems.getJSONObject(seq - 2);
                beDiscountItem.put("rowtype", "2");
            }
            // seq - 1 equals the array's current size, so this places the item at the end.
            invoiceItems.set(seq - 1, item);
        }
        return invoiceItems;
    }

    /**
     * Fully electronic invoices with a negative invoice amount lose any merge label. Other
     * invoices keep a non-blank label and otherwise take mergeLabel. A fully electronic invoice of
     * -50 gets an empty label whatever mergeLabel is.
     */
    protected static void setMergeLabel(SplitResponseDTO splitResponse, String mergeLabel) {
        List<DynamicObject> invoices = splitResponse.getInvoices();
        for (DynamicObject invoice : invoices) {
            if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))
                    && invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
                invoice.set("mergelable", "");
            } else if (StringUtils.isBlank(invoice.getString("mergelable"))) {
                invoice.set("mergelable", mergeLabel);
            }
        }
    }

    /**
     * Flattens relations into maps for the front end, with ids as strings; amount, tax, num, price
     * and taxDeviation are kept as returned.
     */
    public static List<Map<String, Object>> relations2ListMap(List<BillRelationDTO> relations) {
        List<Map<String, Object>> list = new ArrayList<>(relations.size());
        for (BillRelationDTO relation : relations) {
            Map<String, Object> map = new HashMap<>();
            map.put("sbillid", String.valueOf(relation.getsBillId()));
            map.put("sbillno", relation.getsBillNo());
            map.put("sdetailid", String.valueOf(relation.getsDetailId()));
            map.put("tbillid", String.valueOf(relation.gettBillId()));
            map.put("tbillno", relation.gettBillNo());
            map.put("tdetailid", String.valueOf(relation.gettDetailId()));
            map.put("amount", relation.getAmount());
            map.put("tax", relation.getTax());
            map.put("num", relation.getNum());
            map.put("price", relation.getPrice());
            map.put("ttable", relation.gettTable());
            map.put("pushtype", relation.getPushType());
            map.put("taxDeviation", relation.getTaxDeviation());
            list.add(map);
        }
        return list;
    }

    /**
     * Combines two sources of tax deviation for one merged bill: split relations grouped by source
     * entry id, and merge relations keyed by target entry id. Each entry's value is the sum of
     * both; a merge value of 0.01 plus split values of 0.02 and -0.01 gives 0.02. Entries where
     * both sums are zero are omitted. maintaxdeviation is the sum over the listed entries.
     */
    protected static JSONObject handleSplitTaxDeviation(List<BillRelationDTO> invRelations, DynamicObject bill, List<BillRelationDTO> billRelations) {
        JSONObject json = new JSONObject();
        try {
            Map<Long, List<BillRelationDTO>> invRelationTaxDeviationMap = invRelations.stream().collect(
                    Collectors.groupingBy(BillRelationDTO::getsDetailId));

            // Only merge relations targeting this bill count, and zero or null deviations are
            // dropped; if one entry appears twice, the first value wins.
            List<BillRelationDTO> mergeBillRelations = billRelations.stream().filter(relation -> relation.gettBillId().equals(bill.getLong("id"))).collect(Collectors.toList());
            Map<Long, BigDecimal> billRelationTaxDeviationMap = mergeBillRelations.stream()
                    .filter(relation -> !MathUtils.isNullOrZero(relation.getTaxDeviation()))
                    .collect(Collectors.toMap(BillRelationDTO::gettDetailId, BillRelationDTO::getTaxDeviation, (v1, v2) -> v1));

            JSONArray itemTaxDeviations = new JSONArray();
            DynamicObjectCollection mergeItems = bill.getDynamicObjectCollection("sim_original_bill_item");
            BigDecimal taxDeviationSum = BigDecimal.ZERO;
            for (DynamicObject mergeItem : mergeItems) {
                long mergeItemId = mergeItem.getLong("id");
                List<BillRelationDTO> relations = invRelationTaxDeviationMap.get(mergeItemId);
                BigDecimal taxDeviation = relations.stream().map(BillRelationDTO::getTaxDeviation).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal billItemTaxDeviation = billRelationTaxDeviationMap.getOrDefault(mergeItemId, BigDecimal.ZERO);
                if (taxDeviation.compareTo(BigDecimal.ZERO) == 0 && billItemTaxDeviation.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                billItemTaxDeviation = billItemTaxDeviation.add(taxDeviation);
                JSONObject itemTaxDeviation = new JSONObject();
                itemTaxDeviation.put("id", String.valueOf(mergeItemId));
                itemTaxDeviation.put("taxdeviation", billItemTaxDeviation);
                itemTaxDeviations.add(itemTaxDeviation);
                taxDeviationSum = taxDeviationSum.add(billItemTaxDeviation);
            }
            // Fields are written only after the loop, so any exception leaves the object empty,
            // which splitCacheBill then skips.
            json.put("id", String.valueOf(bill.getLong("id")));
            json.put("maintaxdeviation", taxDeviationSum);
            json.put("sim_original_bill_item", itemTaxDeviations);
        } catch (Exception e) {
            LOGGER.error("设置尾差失败", e);
        }
        return json;
    }

    /**
     * Takes taxDeviationBillMap out of map, so it is not passed on, and applies it to the bills
     * list under mergeBill; failures are logged and ignored.
     */
    protected void handleTaxDeviation(Map<String, Object> map) {
        try {
            Map<String, Object> mergeBillMap = (Map<String, Object>) map.get("mergeBill");
            List<Map<String, Object>> mergeBills = (List<Map<String, Object>>) mergeBillMap.get("bills");
            handleTaxDeviation(mergeBills, (Map<String, JSONObject>) map.remove("taxDeviationBillMap"));
        } catch (Exception e) {
            LOGGER.error("设置尾差失败", e);
        }

    }

    /**
     * For each bill map whose string id has an entry, sets the taxdeviation of each matching entry
     * and the header maintaxdeviation; bills without an entry are untouched.
     */
    protected void handleTaxDeviation(List<Map<String, Object>> mergeBills, Map<String, JSONObject> taxDeviationBillMap) {
        for (Map<String, Object> mergeBill : mergeBills) {
            String mergeBillId = (String) mergeBill.get("id");
            JSONObject taxDeviationBill = taxDeviationBillMap.get(mergeBillId);
            if (taxDeviationBill == null) {
                continue;
            }
            JSONArray taxDeviationArr = taxDeviationBill.getJSONArray("sim_original_bill_item");
            // Entry ids must be unique within one bill, since toMap rejects duplicate keys.
            Map<String, BigDecimal> taxDeviationMap = taxDeviationArr.stream().map(json -> (JSONObject) json)
                    .collect(Collectors.toMap(k -> k.getString("id"), v -> v.getBigDecimal("taxdeviation")));
            List<Map<String, Object>> items = (List<Map<String, Object>>) mergeBill.get("sim_original_bill_item");
            for (Map<String, Object> item : items) {
                // The lookup uses the entry id as stored in the map, so it matches only when that
                // id is a string.
                BigDecimal taxDeviation = taxDeviationMap.get(item.get("id"));
                if (taxDeviation != null) {
                    item.put("taxdeviation", taxDeviation);
                }
            }
            mergeBill.put("maintaxdeviation", taxDeviationBill.getBigDecimal("maintaxdeviation"));
        }
    }

    /**
     * Builds the same shape as the taxDeviationBillMap from splitCacheBill, but from a saved
     * bill's stored deviations, so handleTaxDeviation can apply it unchanged. Unlike
     * handleSplitTaxDeviation, it lists every entry, including zero ones.
     */
    public static Map<String, Object> queryMergeDeviation(DynamicObject originalBill) {
        Map<String, JSONObject> taxDeviationBillMap = new HashMap<>();
        JSONArray itemTaxDeviations = new JSONArray();
        DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject item : items) {
            JSONObject itemTaxDeviation = new JSONObject();
            itemTaxDeviation.put("id", String.valueOf(item.getLong("id")));
            itemTaxDeviation.put("taxdeviation", item.getBigDecimal("taxdeviation"));
            itemTaxDeviations.add(itemTaxDeviation);
        }
        JSONObject json = new JSONObject();
        json.put("id", String.valueOf(originalBill.getLong("id")));
        json.put("maintaxdeviation", originalBill.getBigDecimal("maintaxdeviation"));
        json.put("sim_original_bill_item", itemTaxDeviations);
        taxDeviationBillMap.put(String.valueOf(originalBill.getLong("id")), json);
        Map<String, Object> returnMap = new HashMap<>(4);
        returnMap.put("taxDeviationBillMap", taxDeviationBillMap);
        return returnMap;
    }

    /**
     * Shows the preview statistics unless the current user has a sim_preview_setting row whose
     * show value is not 1; having no row counts as showing.
     */
    public static void openPreviewStatistics(AbstractFormPlugin that) {
        String userId = RequestContext.get().getUserId();
        DynamicObject showStatistics =
                QueryServiceHelper.queryOne("sim_preview_setting", "show", new QFilter("userid", "=", Long.parseLong(userId)).toArray());
        if (showStatistics == null || "1".equals(showStatistics.getString("show"))) {
            openPreviewStatisticsPage(that);
        }
    }

    protected static void openPreviewStatisticsPage(AbstractFormPlugin that) {
        String cacheStatistics = getPageCacheVal(that, "sim_preview_statistics");
        // Nothing opens when no statistics are cached; the value passed to the dialog is the
        // decoded text.
        if (StringUtils.isBlank(cacheStatistics)) {
            return;
        }
        Map<String, Object> map = new HashMap<>(4);
        map.put("statistics", cacheStatistics);
        ViewUtil.openDialog(that, map, "sim_preview_statistics", null);
    }

    /**
     * Records a bill held by another user. usedMap maps that user's name to bill numbers in
     * brackets, e.g. [B001][B002], and userPkNameMap caches id-to-name lookups across calls. Bills
     * that are free or held by the current user add nothing.
     */
    protected void checkBillUsed(HashMap<String, StringBuilder> usedMap, HashMap<Long, String> userPkNameMap, DynamicObject bill) {
        if (this.checkWorkbenchCache(bill.getPkValue())) {
            // checkWorkbenchCache has already confirmed this cached value is non-blank, and it
            // must be a numeric user id.
            long userPk = Long.parseLong(CacheHelper.get(bill.getPkValue() + "workbench"));
            String userName;
            if (!userPkNameMap.containsKey(userPk)) {
                Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userPk);
                userName = (String) userInfo.get("name");
                userPkNameMap.put(userPk, userName);
            } else {
                userName = userPkNameMap.get(userPk);
            }
            StringBuilder billNoBuilder = usedMap.get(userName);
            if (null == billNoBuilder) {
                billNoBuilder = new StringBuilder();
                usedMap.put(userName, billNoBuilder);
            }
            billNoBuilder.append('[').append(bill.getString("billno")).append(']');
        }
    }

    /**
     * Writes one line per user, each ending with the system line separator; the order follows the
     * HashMap and is not fixed.
     */
    protected String generateTips(HashMap<String, StringBuilder> usedMap) {
        StringBuilder tips = new StringBuilder();
        for (Map.Entry<String, StringBuilder> entry : usedMap.entrySet()) {
            String userName = entry.getKey();
            StringBuilder billNos = entry.getValue();
            tips.append(ResManager.loadKDString("用户", "AbstractBillWorkbenchCustomEvent_5", "imc-sim-service")).append(userName)
                    .append(ResManager.loadKDString("占用了单据：", "AbstractBillWorkbenchCustomEvent_6", "imc-sim-service"))
                    .append(billNos).append(System.lineSeparator());
        }
        return tips.toString();
    }

    /**
     * Saves returnMap as a big object under onlypositive before asking, so the handler of the
     * onlypositive confirmation can resume with it.
     */
    protected void onlyPositiveConfirm(AbstractFormPlugin that, DynamicObject[] bills, List<MergeRemoveBillDTO> removeBills, List<String> pks, Map<String, Object> returnMap) {
        that.getPageCache().putBigObject("onlypositive", SerializationUtils.toJsonString(returnMap));
        // Totals are summed and rounded to 2 decimals, half up. With 5 pks totalling 500.00 and 2
        // removed bills totalling 120.00, the message reports 3 bills and 380.00 left to issue.
        BigDecimal totalAmount = Arrays.stream(bills).map(b -> b.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
        BigDecimal removeAmount = removeBills.stream().map(MergeRemoveBillDTO::getTotalAmount).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
        ViewUtil.openMsgConfirm(that, String.format(ResManager.loadKDString("本次共提交%1$s个单据，价税合计%2$s元，其中%3$s个单据、价税合计%4$s元无法被冲抵，本次不支持开票，可开票单据%5$s个，价税合计%6$s元，是否继续开票？"
                        , "AbstractBillWorkbenchCustomEvent_7", "imc-sim-service")
                , pks.size(), totalAmount, removeBills.size(), removeAmount, pks.size() - removeBills.size(), totalAmount.subtract(removeAmount))
                , String.format(ResManager.loadKDString("无法冲抵、本次不支持开票的单据编号:%1$s%2$s", "AbstractBillWorkbenchCustomEvent_8", "imc-sim-service")
                        , System.lineSeparator(), removeBills.stream().map(MergeRemoveBillDTO::getBillNo).collect(Collectors.joining(System.lineSeparator()))), "onlypositive");
    }

    /**
     * Checks only a merge of more than one bill. The first bill whose system source is XKQJ shows
     * a tip and ends the check; the tip does not stop the caller.
     */
    public void showMergeTips(AbstractFormPlugin that, boolean isMergeBill, DynamicObject[] bills) {
        if (!isMergeBill || bills.length <= 1) {
            return;
        }
        for (DynamicObject bill : bills) {
            String systemSource = bill.getString("systemsource");
            if ("XKQJ".equals(systemSource)) {
                that.getView().showTipNotification(ResManager.loadKDString("从销售发票单下推的开票申请单，暂不支持单据合并开票。", "AbstractBillWorkbenchCustomEvent_10", "imc-sim-service"));
                return;
            }
        }
    }



    /**
     * 外部系统传入参数
     *
     * @param customParams 前端参数
     */
    protected void externalSystemReplace(Map<String, Object> customParams) {
        // Replaces front-end params from an external system: an org number plus comma-separated
        // bill numbers become pks, totalamount and itemcount in customParams. If both inputs are
        // blank, the params stay as they are.
        String orgNumber = (String) customParams.get("orgNumber");
        String billNos = (String) customParams.get("billNos");
        if (StringUtils.isBlank(orgNumber) && StringUtils.isBlank(billNos)) {
            return;
        }
        JSONArray pks = new JSONArray();
        // The org is looked up by number; an unknown org aborts with an error naming it.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "",
                new QFilter("number", "=", orgNumber).toArray());
        if (org == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未引入组织“%s”。您可以前往“发票云>基础资料>企业管理>企业列表”中引入组织。",
                    "AbstractBillWorkbenchCustomEvent_11", "imc-sim-service"), orgNumber));
        }
        List<String> billNoList = Splitter.on(",").splitToList(billNos);
        String billSource = (String) customParams.get("billSource");
        // At most 30 bill numbers per call, duplicates counted, except when billSource is XKQJ.
        if (!"XKQJ".equals(billSource) && billNoList.size() > 30) {
            throw new KDBizException(ResManager.loadKDString("单次最多支持30个单据。", "AbstractBillWorkbenchCustomEvent_12", "imc-sim-service"));
        }
        QFilter qFilter = new QFilter("orgid", "=", org.getPkValue()).and("billno", "in", billNoList);
        DynamicObject[] originalBills = BusinessDataServiceHelper.load("sim_original_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                qFilter.toArray());
        // Numbers that match no bill are not reported; only zero matches overall is an error.
        if (originalBills.length == 0) {
            throw new KDBizException(ResManager.loadKDString("未查询到单据数据。", "AbstractBillWorkbenchCustomEvent_13", "imc-sim-service"));
        }
        // Any bill that is already applied (confirmstate 2), not in valid state 0, closed
        // (closestatus 1) or failing invoice validation aborts the whole batch.
        for (DynamicObject bill : originalBills) {
            if ("2".equals(bill.getString("confirmstate"))) {
                throw new KDBizException(ResManager.loadKDString("“已申请”状态的“单据”不能进行处理，请重新选择。", "AbstractBillWorkbenchCustomEvent_14", "imc-sim-service"));
            }
            if (!"0".equals(bill.getString("validstate"))) {
                throw new KDBizException(ResManager.loadKDString("只有“正常”状态的“单据”才能进行处理，请重新选择。", "AbstractBillWorkbenchCustomEvent_15", "imc-sim-service"));
            }
            if ("1".equals(bill.getString("closestatus"))) {
                throw new KDBizException(ResManager.loadKDString("只支持处理关闭状态为“未关闭”的单据，请重新选择。", "AbstractBillWorkbenchCustomEvent_16", "imc-sim-service"));
            }
            ApiResult apiResult = BillValidaterHelper.validBillInvoice(bill, false, new BillCheckProcessDto(true, true));
            if (!apiResult.getSuccess()) {
                throw new KDBizException(apiResult.getMessage());
            }
        }
        // pks holds the pk values of the loaded bills.
        Arrays.stream(originalBills).forEach(bill -> pks.add(bill.getPkValue()));
        customParams.put("pks", pks);
        // The sums cover loaded bills only: bills of 100.00 with 2 items and 50.00 with 1 item
        // give 150.00 and 3.
        BigDecimal totalAmount = BigDecimal.ZERO;
        int itemCount = 0;
        for (DynamicObject alleBill : originalBills) {
            totalAmount = totalAmount.add(alleBill.getBigDecimal("totalamount"));
            itemCount += alleBill.getInt("itemcount");
        }
        customParams.put("totalamount", totalAmount);
        customParams.put("itemcount", itemCount);
    }
}
