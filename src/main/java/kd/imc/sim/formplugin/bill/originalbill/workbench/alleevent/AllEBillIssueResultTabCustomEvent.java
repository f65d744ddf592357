/*
 * Handles the issue-result tab's custom events: showing positive or negative results, and
 * resubmitting selected invoices. Both paths query the latest invoice rows from sim_vatinvoice and
 * turn them into maps. They count the rows whose status is ok or failed, then push the list, a
 * completion flag, the cached invoice count and an optional credit quota to the front-end control
 * under the event key. A resubmission sends the loaded invoices to the MQ helper and then
 * redisplays the results, choosing the positive or negative view from the first invoice's total.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

/**
 * 开票信息
 */
public class AllEBillIssueResultTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        // Event names other than the three handled ones are ignored.
        switch (eventName) {
            case "result/positive/showDetail":
            case "result/negative/showDetail":
                showDetail(that, eventName, new HashMap<>(4));
                break;
            case "result/reIssue":
                reIssue(that,eventArgs);
                break;
            default:
                break;
        }
    }

    private void reIssue(AbstractFormPlugin that,String id) {
        List<Long> idList;
        // An argument that fails to parse falls back to an empty id list instead of throwing.
        try{
            idList = JSONArray.parseArray(id,Long.class);
        }catch (Exception ignore){
            idList = new ArrayList<>(1);
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", String.join(",", IssueInvoiceMqHelper.submitMqField, "totalamount"), new QFilter("id", "in", idList).toArray());
        if(invoices!=null&&invoices.length>0){
            IssueInvoiceMqHelper.submitInvoice2MQ(invoices);
            // Only the first invoice's total picks the view: above zero shows the positive result,
            // and zero or below shows the negative one.
            showDetail(that,invoices[0].getBigDecimal("totalamount").compareTo(BigDecimal.ZERO)>0?"result/positive/showDetail":"result/negative/showDetail",new HashMap<>(4));
        }
    }

    /**
     * These fields are queried for display and also serve as the whitelist that createInvoiceMap
     * keeps when clearMapKey is true.
     */
    private static final ImmutableSet<String> showDetialSet = new ImmutableSet.Builder<String>().add("issuestatus","billno","invoiceno","totalamount").add("invoicetype","buyername","result","id").build();

    void showDetail(AbstractFormPlugin that, String eventKey, Map<String, Object> map) {
        List<Long> ids;
        // Positive and negative results read separate cached invoice-id lists.
        if (eventKey.equals("result/positive/showDetail")) {
            ids = AllEBillWorkbenchCacheHelper.getCacheInvoiceIdList(that, "invoiceIdPks");
        } else {
            ids = AllEBillWorkbenchCacheHelper.getCacheInvoiceIdList(that, "redInvoiceIdPks");
        }
        //直接查询数据库获取最新的开票结果
        DynamicObjectCollection invoices = QueryServiceHelper.query("sim_vatinvoice", String.join(",", showDetialSet), new QFilter("id", "in", ids).toArray());
        // showDetail passes clearMapKey as false, so the full queried maps are sent.
        getIssueResultMap(that,invoices.toArray(new DynamicObject[0]),false,eventKey,map);
    }

    static void getIssueResultMap(AbstractFormPlugin that, DynamicObject[] invoices, boolean clearMapKey, String eventKey, Map<String, Object> rMap) {
        List<Map<String,Object>> invoiceList = new ArrayList<>(invoices.length);
        int issueCount = 0;
        for (DynamicObject invoice : invoices) {
            invoiceList.add(createInvoiceMap(invoice,clearMapKey));
            String  issueStatus = invoice.getString("issuestatus");
            if (IssueStatusEnum.ok.getCode().equals(issueStatus)|| IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                issueCount++;
            }
        }
        //开具成功或失败的数量等于发票数量 说明开票完成
        rMap.put("isComplete",issueCount==invoices.length);
        rMap.put("result",invoiceList);
        putPageCache(that,  eventKey, issueCount == invoices.length ? "1" : "0");
        //从缓存中获取发票数量
        if (eventKey.equals("result/positive/showDetail")) {
            rMap.put("invoicecount", getPageCacheVal(that, "blueInvoiceCount"));
        } else {
            rMap.put("invoicecount", getPageCacheVal(that, "redInvoiceCount"));
        }

        // The credit quota is read from the shared cache by seller tax number, and is added only
        // when that number is present.
        if(StringUtils.isNotBlank(AllEBillWorkbenchCacheHelper.getCurrentSellerTaxNo(that))){
            rMap.put("creditQuota", CacheHelper.get("creditQuota_" + AllEBillWorkbenchCacheHelper.getCurrentSellerTaxNo(that)));
        }
        updateCustomControl(that, rMap,eventKey);
    }
    @SuppressWarnings("unchecked")
    private static Map<String,Object> createInvoiceMap(DynamicObject invoice,boolean clearMapKey){
        Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(invoice,true);
        if(!clearMapKey){
            return invoiceMap;
        }
        //必须重新new对象，否则会报错
        Set<String> keys = new HashSet<>(invoiceMap.keySet());
        for (String key : keys) {
            if(!showDetialSet.contains(key)){
                invoiceMap.remove(key);
            }
        }
        return invoiceMap;
    }
}
