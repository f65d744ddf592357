/*
 * Answers the processing tab's paged queries for positive merge bills and negative match bills,
 * and its lookups of the invoices split from merge bills. Each answer is sent back to the custom
 * control under the same event name. Bill ids come from comma-separated lists in the page cache.
 * Each bill or invoice set is read from the cache first and taken from the database when it is
 * absent. On any exception a query logs it, shows the message and sends an error reply instead.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;

/**
 * 全电发票-原始单据工作台-处理tab：蓝字合并单、负数匹配单的分页查询及合并单拆分出的发票查询。
 * 数据取自工作台页面缓存（合并单、匹配单按id缓存，发票按 合并单id+"invoice" 缓存）；
 * 发票推送后重新进入工作台（repeatInit）时，发票已保存，按合并单与发票的关系（sim_merge_inv_relation）查询
 */
public class AllEBillProcessPositiveTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /**
     * Also used as the top-level key under which the page result is returned.
     */
    public static final String POSITIVE = "positive";

    public static final String NEGATIVE = "negative";

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        // Only these two event names are handled; any other name is ignored.
        switch (event) {
            case "process/positive/queryPositiveBill":
                queryPositiveOrNegativeBill(that, param, POSITIVE, event);
                break;
            case "process/positive/queryInvoiceByBillId":
                queryInvoiceByBillList(that, param, event);
                break;
            default:
                break;
        }
    }

    /**
     * 分页查询蓝字合并单或负数匹配单。
     * 参数 {pageIndex, pageSize, ...}，原样返回并加上 total、totalPage 及当页单据
     * （positiveBillList / negativeBillList，负数另返回全部匹配单id pks），放在 positive / negative 下
     *
     * @param that 工作台插件
     * @param param 前端参数
     * @param type positive 蓝字，negative 负数
     * @param eventKey 返回前端的事件
     */
    public void queryPositiveOrNegativeBill(AbstractFormPlugin that, String param, String type, String eventKey) {
        Map<String, Object> returnMap = new HashMap<>(4);
        try {
            // A blank parameter string is treated as an empty request, which then gets page 1 with
            // size 10.
            JSONObject json = StringUtils.isBlank(param) ? new JSONObject() : JSONObject.parseObject(param);
            // getInteger returns null for a missing key, so defaults fill only absent values. A
            // pageSize of 0 makes the totalPage division throw, and the catch turns that into an
            // error reply.
            if (json.getInteger("pageIndex") == null) {
                json.put("pageIndex", 1);
            }
            if (json.getInteger("pageSize") == null) {
                json.put("pageSize", 10);
            }
            boolean isPositive = POSITIVE.equals(type);
            List<String> idList = isPositive ? AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList(that)
                    : AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that);
            List<String> subIdList = getSubIdList(idList, json);
            // Copies the normalized request so the reply carries pageIndex and pageSize back.
            Map<String, Object> map = new HashMap<>(json);
            map.put("total", idList.size());
            // Ceiling division: 21 ids at page size 10 give (21-1)/10+1 = 3 pages, 20 ids give 2,
            // and no ids give 0 instead of 1.
            map.put("totalPage", idList.isEmpty() ? 0 : (idList.size() - 1) / json.getInteger("pageSize") + 1);
            if (isPositive) {
                map.put("positiveBillList", getPositiveBillList(that, subIdList));
            } else {
                map.put("negativeBillList", getNegativeBillList(that, subIdList));
                // Negative replies also carry every match bill id, not only the ids on the current
                // page.
                map.put("pks", idList);
            }
            returnMap.put(type, map);
            updateCustomControl(that, returnMap, eventKey);
        } catch (Exception e) {
            LOGGER.error("工作台查询单据失败", e);
            that.getView().showErrorNotification(e.getMessage());
            updateCustomControlError(that, returnMap, eventKey);
        }
    }

    /**
     * 查询合并单拆分出的发票。
     * 参数 {billId} 或 {billIds:[...]}，原样返回并加上 invoiceList（合并单id -> 发票列表）
     *
     * @param that 工作台插件
     * @param param 前端参数
     * @param eventKey 返回前端的事件
     */
    public void queryInvoiceByBillList(AbstractFormPlugin that, String param, String eventKey) {
        Map<String, Object> returnMap = new HashMap<>(4);
        try {
            JSONObject json = StringUtils.isBlank(param) ? new JSONObject() : JSONObject.parseObject(param);
            // Echoes every request field first, so invoiceList sits beside them in the reply.
            returnMap.putAll(json);
            List<String> billIds = new ArrayList<>(4);
            JSONArray billIdArr = json.getJSONArray("billIds");
            // billIds wins when both keys are sent. Each array element becomes its string form, so
            // numeric ids turn into their decimal text.
            if (billIdArr != null) {
                billIdArr.forEach(billId -> billIds.add(String.valueOf(billId)));
            } else if (StringUtils.isNotBlank(json.getString("billId"))) {
                billIds.add(json.getString("billId"));
            }
            // LinkedHashMap keeps request order. A repeated id is queried again and keeps its
            // first position.
            Map<String, List<Map<String, Object>>> invoiceMap = new LinkedHashMap<>(billIds.size());
            for (String billId : billIds) {
                invoiceMap.put(billId, getInvoiceList(that, billId));
            }
            returnMap.put("invoiceList", invoiceMap);
            updateCustomControl(that, returnMap, eventKey);
        } catch (Exception e) {
            LOGGER.error("工作台查询发票失败", e);
            that.getView().showErrorNotification(e.getMessage());
            updateCustomControlError(that, returnMap, eventKey);
        }
    }

    /**
     * 当页蓝字合并单：缓存中的合并单，缓存没有的（重新进入工作台时）从数据库加载
     */
    private List<Map<String, Object>> getPositiveBillList(AbstractFormPlugin that, List<String> subIdList) {
        List<DynamicObject> mergeBills = new ArrayList<>(subIdList.size());
        List<Long> dbIds = new ArrayList<>(4);
        for (String mergeBillId : subIdList) {
            String mergeBillStr = getPageCacheVal(that, mergeBillId);
            // Bills missing from the cache are collected for a single batch load. parseLong
            // requires each id to be numeric.
            if (StringUtils.isBlank(mergeBillStr)) {
                dbIds.add(Long.parseLong(mergeBillId));
                continue;
            }
            DynamicObject mergeBill = BusinessDataServiceHelper.newDynamicObject("sim_merge_bill");
            DynamicObjectUtil.json2DynamicObjectContainItems(JSONObject.parseObject(mergeBillStr), mergeBill, true);
            mergeBills.add(mergeBill);
        }
        if (!dbIds.isEmpty()) {
            DynamicObject[] dbBills = BusinessDataServiceHelper.load("sim_merge_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_merge_bill", true),
                    new QFilter("id", "in", dbIds).toArray());
            for (DynamicObject dbBill : dbBills) {
                mergeBills.add(dbBill);
            }
        }
        // 按页面上的顺序返回
        Map<String, DynamicObject> id2Bill = mergeBills.stream().collect(Collectors.toMap(
                bill -> String.valueOf(bill.getLong("id")), bill -> bill, (v1, v2) -> v1));
        // Restores page order, because cached bills were added before database bills. Ids found in
        // neither source are dropped.
        List<DynamicObject> orderedBills = subIdList.stream().map(id2Bill::get).filter(bill -> bill != null)
                .collect(Collectors.toList());
        List<Map<String, Object>> billList = getHandlerList(orderedBills);
        PriceHelper.convertMapPrice2Str(billList);
        // Builds extraRemark from the extra rows. For example, rows A=1 and B=2 give " A:1 B:2 ",
        // with a leading and a trailing space. Bills without extras get no extraRemark key.
        for (Map<String, Object> billMap : billList) {
            List<Map<String, Object>> extra = (List<Map<String, Object>>) billMap.get("extra");
            if (extra != null && !extra.isEmpty()) {
                StringBuilder extraRemarkBuilder = new StringBuilder(" ");
                for (Map<String, Object> extraItem : extra) {
                    extraRemarkBuilder.append(extraItem.get("extrainfoname")).append(":")
                            .append(extraItem.get("extrainfovalue")).append(" ");
                }
                billMap.put("extraRemark", extraRemarkBuilder.toString());
            }
        }
        return billList;
    }

    /**
     * 当页负数匹配单：缓存中的匹配单按第二页（负数处理页）的格式返回
     */
    private List<Map<String, Object>> getNegativeBillList(AbstractFormPlugin that, List<String> subIdList) {
        // One match bill can add several rows, since handleMatchBill returns a list. Ids no longer
        // cached are skipped rather than loaded from the database.
        List<Map<String, Object>> billList = new ArrayList<>(subIdList.size());
        AllEBillTabCustomEvent tabCustomEvent = new AllEBillTabCustomEvent();
        for (String matchBillId : subIdList) {
            DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, Long.parseLong(matchBillId));
            if (matchBill == null) {
                continue;
            }
            billList.addAll(tabCustomEvent.handleMatchBill(matchBill, true));
        }
        return billList;
    }

    /**
     * 合并单的发票：缓存中拆分出的发票；缓存没有的（发票已保存）按合并单与发票关系查询
     */
    private List<Map<String, Object>> getInvoiceList(AbstractFormPlugin that, String mergeBillId) {
        // Cached invoices are returned as their parsed JSON objects with no price conversion. Only
        // the database path below converts prices to strings.
        String invoiceStr = AllEBillWorkbenchCacheHelper.getCacheBillInvoiceStr(that, mergeBillId);
        if (StringUtils.isNotBlank(invoiceStr)) {
            JSONArray invoices = JSONArray.parseArray(invoiceStr);
            List<Map<String, Object>> invoiceList = new ArrayList<>(invoices.size());
            for (int i = 0; i < invoices.size(); i++) {
                invoiceList.add(invoices.getJSONObject(i));
            }
            return invoiceList;
        }
        // The relation table links a merge bill (sbillid) to invoice ids (tbillid). distinct drops
        // repeated links so each invoice loads once.
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_merge_inv_relation", "tbillid",
                new QFilter("sbillid", "=", Long.parseLong(mergeBillId)).toArray());
        List<Long> invoiceIds = relations.stream().map(relation -> relation.getLong("tbillid")).distinct()
                .collect(Collectors.toList());
        // With no relations the result is an empty list rather than null, so the reply still has
        // an entry for this bill.
        if (invoiceIds.isEmpty()) {
            return new ArrayList<>(1);
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                new QFilter("id", "in", invoiceIds).toArray());
        List<Map<String, Object>> invoiceList = DynamicObjectUtil.dynamicObjects2ListMap(invoices, true);
        PriceHelper.convertInvoicePrice2Str(invoiceList);
        return invoiceList;
    }
}
