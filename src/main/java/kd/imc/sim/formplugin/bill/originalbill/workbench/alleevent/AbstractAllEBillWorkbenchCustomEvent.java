/*
 * Shared base for the workbench custom events. Static helpers keep the displayed tab and the
 * largest tab index per side in the page cache, copy cached values into summary labels, and page
 * or resolve the selected match-bill ids. The central path, splitCacheAllEBill, takes each merged
 * bill, attaches the current org and an optional split rule, and splits it into invoices. It also
 * collects tax-deviation data for positive totals and writes the bill, its invoices, its relations
 * and its invoice count into the page cache under keys built from the bill id. getInvoiceCount
 * later reads those count keys back, so it depends on splitCacheAllEBill having run for the cached
 * merge-bill ids.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.OriginalBillAllEWorkbenchConstant;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByRuleServiceImpl;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;

/**
 * 描述 : 原始单据工作台-全电工作台-自定义操作父类
 */
public abstract class AbstractAllEBillWorkbenchCustomEvent extends AbstractBillWorkbenchCustomEvent implements OriginalBillAllEWorkbenchConstant {

    protected static final Log LOGGER = LogFactory.getLog(AbstractAllEBillWorkbenchCustomEvent.class);

    public static final String CURRENT_SALER_TAXNO = "currentSalerTaxNo";
    public static final String CURRENT_DISPLAY = "currentDisplay";

    /**
     * Action name pushed to the front-end custom control whenever setCurrentDisplay dispatches.
     */
    protected static final String SET_CURRENT_DISPLAY = "setCurrentDisplay";

    /**
     * 设置蓝票最大的下标
     * @param that
     * @param curIndex
     */
    public static void setPositiveMaxIndex(AbstractFormPlugin that,int curIndex){
        setMaxIndex(that,curIndex,"positiveMaxIndex");
    }

    /**
     * 设置红票的最大的下标
     * @param that
     * @param curIndex
     */
    public static void setNegativeMaxIndex(AbstractFormPlugin that,int curIndex){
        setMaxIndex(that,curIndex,"negativeMaxIndex");
    }

    /**
     * 设置maxindex
     *
     * @param that
     * @param curIndex
     * @param key
     */
    private static void setMaxIndex(AbstractFormPlugin that,int curIndex,String key){
        // The cached value only grows. For example, with 3 cached, curIndex 1 leaves 3 stored and
        // curIndex 5 stores 5. A blank or absent cache value means curIndex is stored as it is.
        String maxIndexStr = getPageCacheVal(that,key);
        if(StringUtils.isNotBlank(maxIndexStr)){
             int maxIndex = Integer.parseInt(maxIndexStr);
             if(curIndex<maxIndex){
                curIndex=maxIndex;
             }
        }
        putPageCache(that,key,String.valueOf(curIndex));
    }

    /**
     * 获取新的批次号码
     * @return
     */
    public String getOperateBatch(){
        // UUID.getBatchNumber is called on every call, so each call returns a new batch string;
        // the string always ends with an underscore.
        return "kppch_"+ UUID.getBatchNumber()+"_0001_";
    }

    /**
     * 设置当前展示的
     * @param that
     * @param isPositive
     * @param curIndex
     */
    public static void setCurrentDisplay(AbstractFormPlugin that,Boolean isPositive,int curIndex){
        // Delegates with dispatchWeb set to true, so the front-end control is notified every time.
        setCurrentDisplay(that,isPositive,curIndex,true);
    }

    /**
     * 设置当前展示的
     * @param that
     * @param isPositive
     * @param curIndex
     */
    public static void setCurrentDisplay(AbstractFormPlugin that,Boolean isPositive,int curIndex,boolean dispatchWeb){
        // Control keys are built from curIndex, so index 2 activates tab_2. The positive and
        // negative flex panels with the same index are then shown opposite each other.
        Tab tab = that.getView().getControl("tabap");
        tab.activeTab("tab_" + curIndex);
        // Only the maximum for the side being shown is updated; the cached maximum of the other
        // side is left as it is.
        if(isPositive){
            setPositiveMaxIndex(that,curIndex);
        }else {
            setNegativeMaxIndex(that,curIndex);
        }
        that.getView().setVisible(isPositive, "flex_positive_" + curIndex);
        that.getView().setVisible(!isPositive, "flex_negative_" + curIndex);
        if(dispatchWeb){
            // Sends the cached main tab together with curIndex. Passing dispatchWeb as false
            // updates only the server-side view and pushes no event.
            updateCustomControl(that, getCurrentPageParams(getPageCacheVal(that,"currentTab"),curIndex), SET_CURRENT_DISPLAY);
        }
    }

    /**
     * 获取当前发票主tab和子tab
     * @param currentTab
     * @param curIndex
     * @return
     */
    public static Map<String, Object> getCurrentPageParams(String currentTab,int curIndex   ){
        Map<String, Object> param=new HashMap<>(4);
        param.put("currentTab", currentTab);
        param.put(CURRENT_DISPLAY, curIndex);
        return param;
    }

    /**
     * 设置单据数量标签
     *
     * @param that
     */
    protected void setBillCountLabel(AbstractFormPlugin that) {
        Label billCountLabel = that.getControl("billcountlabel");
        // The count is the size of the cached bill-id list, not a cached text value as in the
        // label setters below.
        billCountLabel.setText(String.valueOf(AllEBillWorkbenchCacheHelper.getCacheBillIdList(that).size()));
    }

    /**
     * 设置合计金额标签（单据总金额）
     *
     * @param that
     */
    protected void setTotalAmountLabel(AbstractFormPlugin that) {
        // The label setters below all follow one pattern: the page-cache value stored under the
        // label's own key is copied into the label, and a control that is not found is skipped.
        Label totalAmountLabel = that.getControl("totalamountlabel");
        if (totalAmountLabel != null) {
            totalAmountLabel.setText(getPageCacheVal(that, "totalamountlabel"));
        }
    }

    /**
     * 设置单据项目明细数量标签（单据总项目明细数量）
     *
     * @param that
     */
    protected void setItemCountLabel(AbstractFormPlugin that) {
        Label itemCountLabel = that.getControl("itemcountlabel");
        if (itemCountLabel != null) {
            itemCountLabel.setText(getPageCacheVal(that, "itemcountlabel"));
        }
    }

    /**
     * 设置待开票金额标签（待开票总金额）
     *
     * @param that
     */
    protected void setMergeBillAmountLabel(AbstractFormPlugin that) {
        Label mergeBillAmountLabel = that.getControl("mergetotalamountlabel");
        if (mergeBillAmountLabel != null) {
            mergeBillAmountLabel.setText(getPageCacheVal(that, "mergetotalamountlabel"));
        }
    }

    /**
     * 设置待开票数量标签（待开票总数量）
     *
     * @param that
     */
    protected void setMergeBillCountLabel(AbstractFormPlugin that) {
        Label mergeBillCountLabel = that.getControl("mergebillcountlabel");
        if (mergeBillCountLabel != null) {
            mergeBillCountLabel.setText(getPageCacheVal(that, "mergebillcountlabel"));
        }
    }

    /**
     * 设置进销明细处理明细-溯源后的发票列表总金额
     *
     * @param that
     */
    protected void setMatchBillTotalAmount(AbstractFormPlugin that) {
        Label matchBillTotalAmountLabel = that.getControl("matchbillamountlabel");
        if (matchBillTotalAmountLabel != null) {
            matchBillTotalAmountLabel.setText(getPageCacheVal(that, "matchbillamountlabel"));
        }
    }

    /**
     * 设置进销明细处理明细-红冲匹配的总金额
     *
     * @param that
     */
    protected void setMatchBillMatchAmount(AbstractFormPlugin that) {
        Label matchBillMatchAmountLabel = that.getControl("matchamountlabel");
        if (matchBillMatchAmountLabel != null) {
            matchBillMatchAmountLabel.setText(getPageCacheVal(that, "matchamountlabel"));
        }
    }

    /**
     * 设置进销明细处理明细-待匹配的总金额
     *
     * @param that
     */
    protected void setMatchBillUnMatchAmount(AbstractFormPlugin that) {
        Label matchBillUnMatchAmountLabel = that.getControl("unmatchamountlabel");
        if (matchBillUnMatchAmountLabel != null) {
            matchBillUnMatchAmountLabel.setText(getPageCacheVal(that, "unmatchamountlabel"));
        }
    }

    /**
     * 设置发票处理明细-已处理过的红字确认单
     *
     * @param that
     */
    protected void setProcessRelateRedconfirm(AbstractFormPlugin that) {
        Label matchBillUnMatchAmountLabel = that.getControl("processrelateredconfirm");
        if (matchBillUnMatchAmountLabel != null) {
            // Like the other setters, it reads the cache entry whose key equals the control key.
            matchBillUnMatchAmountLabel.setText(getPageCacheVal(that, "processrelateredconfirm"));
        }
    }

    /**
     * 设置发票处理明细-已处理的金额
     *
     * @param that
     */
    protected void setProcessRelateAmount(AbstractFormPlugin that) {
        Label matchBillUnMatchAmountLabel = that.getControl("processrelateamount");
        if (matchBillUnMatchAmountLabel != null) {
            matchBillUnMatchAmountLabel.setText(getPageCacheVal(that, "processrelateamount"));
        }
    }

    /**
     * 进行分页查询
     *
     * @param pkList     id清单
     * @param json       包含pageIndex和pageSize的json
     * @return<T>
     */
    protected <T> List<T> getSubIdList(List<T> pkList, JSONObject json) {
        // pageIndex is one-based. pageIndex 3 with pageSize 20 skips 40 ids and returns up to the
        // next 20; a page past the end yields an empty list.
        int pageSize = json.getInteger("pageSize");
        return pkList.stream().skip((json.getInteger("pageIndex") - 1) * pageSize).limit(pageSize)
            .collect(Collectors.toList());
    }

    /**
     * 获取选中匹配单中的进销明细单
     *
     * @param that
     * @param param
     * @return<DynamicObject> 匹配单中的进销明细单
     */
    protected DynamicObjectCollection getMatchBillList(AbstractFormPlugin that, String param) {
        Set<Long> selectMatchBill = getSelectMatchBill(that, param);
        // An empty selection returns an empty collection without running a query.
        if(selectMatchBill.size() == 0){
            return new DynamicObjectCollection();
        }
        // Only id and matchtarget are loaded for the selected match bills.
        return QueryServiceHelper.query("sim_match_bill", String.join(",", "id", "matchtarget"),
            new QFilter("id", "in", selectMatchBill).toArray());
    }

    /**
     * 获取选中的匹配单的id
     *
     * @param that
     * @param param{pks[Long],all}
     * @return<Long> 匹配单id
     */
    protected  Set<Long> getSelectMatchBill(AbstractFormPlugin that, String param) {
        // When all is true, every match-bill id cached for the page is used, parsed from strings.
        // Otherwise the explicit pks array is used, each element parsed through toString, so
        // numeric and string JSON values both work. Duplicate ids collapse into one entry in the
        // Set.
        JSONObject jsonObject = JSONObject.parseObject(param);
        Boolean isAllSelect = jsonObject.getBoolean("all");
        Set<Long> matchBillIdSet;
        if (isAllSelect) {
            //全选
            matchBillIdSet = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that).stream().map(Long::parseLong).collect(Collectors.toSet());
        } else {
            matchBillIdSet = jsonObject.getJSONArray("pks").stream().map(billId -> Long.parseLong(billId.toString())).collect(Collectors.toSet());
        }
        return matchBillIdSet;
    }


    /**
     * 全电拆分合并后，缓存拆分结果
     * @param that
     * @param mergeResponse
     * @return
     */
    public static Map<String,Object> splitCacheAllEBill(AbstractFormPlugin that, MergeResponseDTO mergeResponse){
        // A fresh request with num 1 means the fixed-number branch of mergeLabel never applies on
        // this path.
        SplitRequestDTO splitRequest = new SplitRequestDTO();
        splitRequest.setNum(1);
        return splitCacheAllEBill(that, mergeResponse, splitRequest);
    }

    /**
     * 全电拆分合并后，缓存拆分逻辑
     * @param that
     * @param mergeResponse
     */
    public static Map<String,Object> splitCacheAllEBill(AbstractFormPlugin that, MergeResponseDTO mergeResponse, SplitRequestDTO splitRequest) {
        long currentOrgId = AllEBillWorkbenchCacheHelper.getCurrentOrg(that);
        Map<String,List<Map<String,Object>>> invoiceMap = new HashMap<>(4);
        Map<String,JSONObject> taxDeviationBillMap = new HashMap<>(4);
        LimitAmountsDTO limitAmountsDTO = new LimitAmountsDTO(true);
        Map<String, DynamicObject> ruleMap = new HashMap<>(10);
        Map<String,List<Map<String,Object>>> invoiceRelationMap = new HashMap<>(4);
        // Collects every cache entry so the page cache is written once, in a single put after the
        // loop.
        Map<String,String> mergeCacheMap = new HashMap<>(mergeResponse.getBills().size());
        //以待开票为维度进行拆分、组装、缓存，赋予待开票租户、批次、拆分规则信息
        for (DynamicObject mergeBill : mergeResponse.getBills()) {
            // The org id is set before splitting and serializing, so both the split and the cached
            // bill carry it.
            mergeBill.set("orgid",currentOrgId);
            splitRequest.setBill(mergeBill);
            //如果是固定份数 合并单只对应一张发票，所以其mergeLabel值为1
            String mergeLabel = splitRequest.getNum() != 1 && splitRequest.getFixedNumber() ? "1" : mergeBill.getString("mergelable");
            splitRequest.setLimitAmounts(limitAmountsDTO);
            splitRequest.setBillNoMap(mergeResponse.getBillNoMap());
            //如果开票规则存在，则获取开票规则
            String ruleCode = splitRequest.getBill().getString("splitrule");
            // Codes listed in SplitByRuleServiceImpl.DEFAULT_RULE skip the rule lookup. Other
            // codes are fetched per org and code and then reused through ruleMap for later bills
            // that carry the same code.
            if (StringUtils.isNotBlank(ruleCode) && !SplitByRuleServiceImpl.DEFAULT_RULE.contains(ruleCode)) {
                DynamicObject rule = ruleMap.get(currentOrgId + ruleCode);
                if (rule == null) {
                    //从数据库获取
                    rule = SplitRuleHelper.getRuleByCode(currentOrgId, ruleCode);
                }
                ruleMap.put(currentOrgId+ruleCode , rule);
                splitRequest.setRuleObj(rule);
            }
            SplitResponseDTO splitResponse = BillSplitHelper.splitBill(splitRequest);
            // The merge label is applied to the split result before its invoices are converted to
            // maps.
            setMergeLabel(splitResponse,mergeLabel);
            List<Map<String, Object>> invoiceListMap = DynamicObjectUtil.dynamicObjectslist2ListMap(splitResponse.getInvoices());
            //正数单据处理拆分后的税差
            BigDecimal totalamount = mergeBill.getBigDecimal("totalamount");
            // Tax deviation is handled only for a strictly positive total. A zero or negative
            // total skips it, and an empty JSON result is not recorded.
            if(totalamount.compareTo(BigDecimal.ZERO)>0) {
                JSONObject taxDeviationBill = handleSplitTaxDeviation(splitResponse.getRelations(),mergeBill,mergeResponse.getRelations());
                if(taxDeviationBill.size() != 0){
                    taxDeviationBillMap.put(taxDeviationBill.getString("id"),taxDeviationBill);
                }

            }

            //处理字段
            allEleSpecialData(mergeBill,invoiceListMap);

            //为发票设置组织id
            invoiceListMap.forEach(invoice->{
                // The org id is stored as a string on each invoice map, whereas the merge bill
                // holds it as a long.
                invoice.put("orgid",currentOrgId+"");
            });
            invoiceMap.put(String.valueOf(mergeBill.getLong("id")),invoiceListMap);

            //页面缓存
            long mergeBillId = mergeBill.getLong("id");
            // Cache layout per bill: the bare id holds the encoded merge bill. The id followed by
            // invoice, relation and count holds the invoice list, the relations and the invoice
            // count.
            mergeCacheMap.put(String.valueOf(mergeBillId), encodeVal(SerializationUtils.toJsonString(DynamicObjectUtil.dynamicObject2Map(mergeBill))));
            //拼装发票明细项目字段，放在一个字段，前端显示用（全电专有）
            for(Map<String,Object> invMap:invoiceListMap){
                // Builds one display string from the extra items: a leading space, then each item
                // as name:value followed by a space, so two items give " a:1 b:2 ". Invoices with
                // a null or empty extra list get no extraRemark.
                List<Map<String, Object>> extra = (List<Map<String, Object>>)invMap.get("extra");
                if(null!=extra&&extra.size()>0){
                    StringBuilder extraRemarkBuilder=new StringBuilder(" ");
                    for(Map<String,Object> extraItem:extra){
                        extraRemarkBuilder.append(extraItem.get("extrainfoname")).append(":").append(extraItem.get("extrainfovalue")).append(" ");
                    }
                    invMap.put("extraRemark",extraRemarkBuilder.toString());
                }
            }

            // The returned relations are converted to a list of maps, while the cache stores the
            // raw relations as JSON.
            invoiceRelationMap.put(String.valueOf(mergeBill.getLong("id")), relations2ListMap(splitResponse.getRelations()));

            // Prices are turned into strings before serialization. The list already placed in
            // invoiceMap is the same list object, so the returned invoices carry string prices
            // too.
            PriceHelper.convertInvoicePrice2Str(invoiceListMap);
            mergeCacheMap.put(mergeBillId+"invoice", encodeVal(SerializationUtils.toJsonString(invoiceListMap)));
            mergeCacheMap.put(mergeBillId+"relation", encodeVal(JSONObject.toJSONString(splitResponse.getRelations())));
            // getInvoiceCount sums these count entries across the cached merge bills.
            mergeCacheMap.put(mergeBillId+"count", encodeVal(String.valueOf(invoiceListMap.size())));

        }
        that.getPageCache().put(mergeCacheMap);
        // The caller receives the invoices, relations and tax-deviation data, each keyed by
        // merge-bill id.
        Map<String,Object> returnMap = new HashMap<>(4);
        returnMap.put("invoiceList",invoiceMap);
        returnMap.put("invoiceRelationMap",invoiceRelationMap);
        returnMap.put("taxDeviationBillMap",taxDeviationBillMap);
        return returnMap;

    }

    /**
     * 红冲全选，将缓存中的匹配单id推送到前端
     *
     * @param that
     */
    protected void negativeSelectAll(AbstractFormPlugin that, String param) {
        Map<String, Object> params = new HashMap<>(4);
        // Pushes the cached match-bill ids unchanged; param is not read.
        params.put("pks", AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that));
        updateCustomControl(that, params, "process/negative/selectAll");
    }

    /**
     * 提交红字确认单
     *
     * @param that
     * @param redConfirms
     */
    protected void submitAndWriteInfoCode2MatchBill(AbstractFormPlugin that, List<DynamicObject> redConfirms) {
        List<DynamicObject> successObj = new ArrayList<>(redConfirms.size());
        // 提交红字确认单
        for (DynamicObject redConfirm : redConfirms) {
            // A null ApiResult counts as success. Only those confirmations get an email and take
            // part in the assignment at the end.
            ApiResult submit = RedConfirmBillHelper.submit(redConfirm);
            if (submit == null) {
                successObj.add(redConfirm);
                // 发送邮件
                RedConfirmBillMailHelper.sendEmailImm(redConfirm);
            }
        }

        // 将红字确认单信息回写至匹配单
        NegativeBillMatchHelper negativeBillMatchHelper = new NegativeBillMatchHelper();
        // Every confirmation passed in is written back to the match bills, not only the successful
        // ones.
        DynamicObject[] bills = negativeBillMatchHelper.writeInfoCode2MatchBill(redConfirms);

        // 处理完毕，重新获取红冲单的[全局状态]进行存储
        BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
        // 将重新计算后的匹配单结果缓存
        for (DynamicObject matchBill : bills) {
            // Each returned match bill gets its status recomputed first and is then cached as JSON
            // under its own id.
            billComprehensiveStatusHelper.setBillComprehensiveStatusByMatchBill(matchBill);
            putPageCache(that, String.valueOf(matchBill.getLong("id")), SerializationUtils.toJsonString(matchBill));
        }

        if (successObj.size() > 0){
            // The org and applicant of the first successful confirmation are used for the whole
            // successful list.
            new RedConfirmBillHelper().assignRedConfirm(DynamicObjectUtil.getDynamicObjectLongValue(successObj.get(0).get("org")), successObj.get(0).getString("applicant"),successObj);
        }
    }

    /**
     * Sums the cached per-bill counts for every cached merge-bill id, treating blank entries as
     * zero. It caches the total as blueInvoiceCount, which the result tab reads for positive
     * invoices.
     */
    int getInvoiceCount(AbstractFormPlugin that) {
        List<String> mergeBillId = AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList(that);
        int invoiceCount = 0;
        for (String billId : mergeBillId) {
            String billInvoiceCount = getPageCacheVal(that, billId + "count");
            if(StringUtils.isNotBlank(billInvoiceCount)){
                invoiceCount += Integer.parseInt(billInvoiceCount);
            }
        }
        putPageCache(that, "blueInvoiceCount", String.valueOf(invoiceCount));
        return invoiceCount;
    }
}
