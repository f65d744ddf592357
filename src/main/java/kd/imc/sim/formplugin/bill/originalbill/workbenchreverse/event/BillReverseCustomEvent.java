/*
 * Drives the reverse workbench's red-flush or void page in two steps. On init it reads
 * invoice-to-bill pairs from the form's show parameters, builds one reverse bill per invoice
 * through WorkbenchReverseHelper, and stores the reverse bills and the original-to-reverse
 * relations in the page cache; the bill_reopen operation skips this and starts from reverse bills
 * that already exist. On next step it reads those cached reverse bills back, merges the user's
 * edits for a partial red flush, and creates reissue bills, rewriting the relations so original
 * bills point at the reissue bills. Each step ends by pushing a result map to the front end
 * through updateCustomControl.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto.BillInfo;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto.ReverseBillRelationDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.helper.WorkbenchReverseHelper;

/**
 * 逆向工作台冲销单页面事件
 */
public class BillReverseCustomEvent extends AbstractBillWorkbenchCustomEvent {

    protected static final Log log = LogFactory.getLog(BillReverseCustomEvent.class);

    @Override
    public void customEvent(AbstractFormPlugin that, CustomEventArgs e) {
        // The loading mask is shown before dispatch and hidden in finally, so it is cleared even
        // when a handler throws; unknown event names do nothing.
        try {
            that.getView().showLoading(new LocaleString());
            String event = e.getEventName();
            switch (event) {
                case "reverseBill/init":
                    // 生成数据
                    initData(that);
                    break;
                case "reverseBill/nextStep":
                    // 第二步获取数据返回给第三步
                    nextStep(that, e.getEventArgs());
                    break;
                default:
                    break;
            }
        } finally {
            that.getView().hideLoading();
        }

    }

    private void initData(AbstractFormPlugin that) {
        // 标记工作台类型
        putPageCache(that, "workbenchtype", "reverseworkbench");
        // invoicePairList is a JSON array of objects whose key/value direction depends on
        // operateKey: for bill_reopen each key is a reverse bill id and the value an original bill
        // id, otherwise each key is an original bill id and the value an invoice id.
        JSONArray pairList = (JSONArray) that.getView().getFormShowParameter().getCustomParam("invoicePairList");
        String operateKey = (String) that.getView().getFormShowParameter().getCustomParam("operateKey");
        if ("bill_reopen".equals(operateKey)) {
            onlyReOpenWorkBench(that, pairList);
            return;
        }

        // Groups original bill ids by invoice id, so several bills invoiced together share one
        // entry and get a single reverse bill.
        Map<Object, Set<Object>> invoiceBillsMap = fillRelation(pairList);

        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                new QFilter("id", "in", invoiceBillsMap.keySet()).toArray());
        // Bill ids from every invoice's set are flattened into one IN filter.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                new QFilter("id", "in", invoiceBillsMap.values().stream().flatMap(Collection::stream).toArray()).toArray());

        Map<Object, DynamicObject> billMap = Maps.newHashMapWithExpectedSize(bills.length);
        Map<Object, BillInfo> billInfoMap = Maps.newHashMapWithExpectedSize(bills.length);
        // billMap supplies the bill used to build each reverse bill and the org of each relation;
        // billInfoMap becomes the bill list shown on the page.
        for (DynamicObject bill : bills) {
            // 创建元信息
            BillInfo billInfo = createBillInfo(bill);
            billInfoMap.put(bill.getPkValue(), billInfo);
            billMap.put(bill.getPkValue(), bill);
        }

        ArrayList<ReverseBillRelationDTO> oriBill2NewBillRelations = new ArrayList<>();
        ArrayList<DynamicObject> reverseBills = new ArrayList<>();
        // 冲销单 <冲销单id,冲销单数据>
        HashMap<String, Object> invoicePkMap = new HashMap<>();
        for (DynamicObject invoice : invoices) {
            Set<Object> billIds = invoiceBillsMap.get(invoice.getPkValue());
            // The reverse bill is built from a single element of the invoice's bill set; for a
            // one-to-one pair that is the invoice's only bill.
            DynamicObject bill = billMap.get(billIds.toArray()[0]);

            // 创建冲销单
            DynamicObject reverseBill = WorkbenchReverseHelper.createReverseBill(bill, invoice, operateKey);
            reverseBills.add(reverseBill);
            Map<String, Object> newInvoiceMap = DynamicObjectUtil.dynamicObjectToMap(reverseBill, true);
            // Keyed by the new reverse bill's id as a string, the same id the relations below
            // carry.
            invoicePkMap.put(String.valueOf(reverseBill.getLong("id")), newInvoiceMap);

            // Every original bill of the invoice is linked to the same reverse bill with relation
            // type "0"; e.g. bills 11 and 12 on invoice 7 give two relations, both pointing at the
            // reverse bill created for invoice 7.
            for (Object billId : billIds) {
                DynamicObject oriBill = billMap.get(billId);
                // 关联原始单于冲销单
                ReverseBillRelationDTO relation = new ReverseBillRelationDTO((Long) billId,
                        reverseBill.getLong("id"),
                        oriBill.getDynamicObject("orgid").getLong("id"), "0");
                oriBill2NewBillRelations.add(relation);
            }
        }
        // 所有冲销单和原始单的关系 id集合
        that.getPageCache().put("billReverseBillRelation", JSONObject.toJSONString(oriBill2NewBillRelations));
        that.getPageCache().put("reverseBillList", SerializationUtils.toJsonString(reverseBills));

        // 回显给前端 <原始单据id,冲销单id>
        HashMap<String, Set<String>> oriBill2RedBillMap = new HashMap<>();
        for (ReverseBillRelationDTO oriBill2NewBillRelation : oriBill2NewBillRelations) {
            // Sets collect the ids, so a bill paired with more than one invoice lists each of its
            // reverse bills.
            Set<String> redBillPkSet = oriBill2RedBillMap.computeIfAbsent(String.valueOf(oriBill2NewBillRelation.getsBillId()), k -> new HashSet<>(4));
            redBillPkSet.add(String.valueOf(oriBill2NewBillRelation.gettBillId()));
        }

        // 回显给前端 前端更新customParam信息
        Map<String, Object> map = new HashMap<>(4);
        map.put("bills", billInfoMap.values());
        map.put("billRedInvoice", invoicePkMap);
        map.put("billReverseRelation", oriBill2RedBillMap);
        // currentDisplay picks the front-end panel (flush for red flush, invalid for voiding) and
        // visibleReopen whether the reopen step is offered; any other operateKey leaves both keys
        // out of the map.
        if ("bill_red".equals(operateKey)) {
            map.put("currentDisplay", "flush");
            map.put("visibleReopen", Boolean.FALSE);
        } else if ("bill_red_reopen".equals(operateKey)) {
            map.put("currentDisplay", "flush");
            map.put("visibleReopen", Boolean.TRUE);
        } else if ("bill_invalid".equals(operateKey)) {
            map.put("currentDisplay", "invalid");
            map.put("visibleReopen", Boolean.FALSE);
        } else if ("bill_invalid_reopen".equals(operateKey)) {
            map.put("currentDisplay", "invalid");
            map.put("visibleReopen", Boolean.TRUE);
        }
        updateCustomControl(that, map, "reverseBill/init");

    }

    /**
     * Entry for bill_reopen: the reverse bills already exist, so it rebuilds the
     * original-to-reverse relations from the pair list, using the orgid custom param as the org of
     * every relation, and goes straight to building reissue bills.
     */
    private void onlyReOpenWorkBench(AbstractFormPlugin that, JSONArray pairList) {
        // 直接到重开页面的操作

        Object orgObj = that.getView().getFormShowParameter().getCustomParam("orgid");
        // 1. 解析参数
        List<ReverseBillRelationDTO> billReverseBillRelationList = new ArrayList<>(pairList.size());
        for (int i = 0; i < pairList.size(); i++) {
            JSONObject reversebillPk2BillPk = pairList.getJSONObject(i);
            // 注意这里的泛型问题，解析出来的实体对象的主键类型已经是解析成了Long型数据,因为是自定义解析
            Set<Map.Entry<String, Object>> entries = reversebillPk2BillPk.entrySet();
            // Here the key is the reverse bill id and the value the original bill id, the opposite
            // of fillRelation's pairs; the (long) cast needs the parsed value to be a Long object.
            for (Map.Entry<String, Object> entry : entries) {
                // 冲红单的主键
                long reverseBillPk = Long.parseLong(entry.getKey());
                // 原始单据主键
                long billPk = (long) entry.getValue();
                // orgObj is parsed through toString for each relation, so the orgid param must be
                // present and numeric or this throws.
                billReverseBillRelationList.add(new ReverseBillRelationDTO((Long) billPk, (Long) reverseBillPk,
                        (Long) Long.parseLong(orgObj.toString()), "0"));
            }
        }

        // 2. 构建自定义参数
        DynamicObject[] reverseBills = BusinessDataServiceHelper.load(billReverseBillRelationList.stream().map(ReverseBillRelationDTO::gettBillId).toArray(),
                EntityMetadataCache.getDataEntityType("sim_original_bill"));

        // Reverse bills are turned into the same JSON form that nextStep reads from the page
        // cache, so createReopenView handles both paths alike.
        JSONArray jsonArray = new JSONArray();
        for (DynamicObject reverseBill : reverseBills) {
            jsonArray.add(JSONObject.parseObject(SerializationUtils.toJsonString(reverseBill)));
        }

        // 3. 回显给前端
        Map<String, Object> reopenView = createReopenView(jsonArray, billReverseBillRelationList, that);
        reopenView.put("currentDisplay", "reopen");
        reopenView.put("visibleReopen", Boolean.TRUE);

        // 原始单显示
        DynamicObject[] bills = BusinessDataServiceHelper.load(billReverseBillRelationList.stream().map(ReverseBillRelationDTO::getsBillId).toArray(),
                EntityMetadataCache.getDataEntityType("sim_original_bill"));
        Map<Object, BillInfo> billInfoMap = Maps.newHashMapWithExpectedSize(bills.length);
        for (DynamicObject bill : bills) {
            // 创建元信息
            BillInfo billInfo = createBillInfo(bill);
            billInfoMap.put(bill.getPkValue(), billInfo);
        }

        // bills is added after createReopenView, whose map does not contain this key.
        reopenView.put("bills", billInfoMap.values());
        updateCustomControl(that, reopenView, "reverseBill/init");

    }

    /**
     * Copies only the fields shown in the page's bill list; the id is sent as a string.
     */
    private BillInfo createBillInfo(DynamicObject bill) {
        BillInfo billInfo = new BillInfo();
        billInfo.setBillPk(String.valueOf(bill.getLong("id")));
        billInfo.setBillNo(bill.getString("billno"));
        billInfo.setInvoiceAmount(bill.getBigDecimal("invoiceamount"));
        billInfo.setTotalTax(bill.getBigDecimal("totaltax"));
        billInfo.setTotalAmount(bill.getBigDecimal("totalamount"));
        return billInfo;
    }

    /**
     * Turns the pair array into invoice id to original bill ids. Each key must be a numeric string
     * and each value a Long object. Example: [{"11":7},{"12":7},{"13":8}] gives {7:[11,12],
     * 8:[13]}.
     */
    private Map<Object, Set<Object>> fillRelation(JSONArray pairList) {
        // 一对一的关系，正常是一个发票id对应一个原始单据id
        // 多对多的关系，通过发票id，对应多个原始单据id
        Map<Object, Set<Object>> invoiceBillsMap = Maps.newHashMapWithExpectedSize(pairList.size());
        for (int i = 0; i < pairList.size(); i++) {
            JSONObject billPk2InvPk = pairList.getJSONObject(i);
            Set<Map.Entry<String, Object>> entries = billPk2InvPk.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                // 原始单据的主键
                long billPk = Long.parseLong(entry.getKey());
                // 发票单据主键
                long invPk = (long) entry.getValue();
                Set<Object> billIdSet = invoiceBillsMap.computeIfAbsent(invPk, k -> new HashSet<>());
                billIdSet.add(Long.valueOf(billPk));
            }
        }
        return invoiceBillsMap;
    }


    /**
     * paramStr carries the user's edited reverse bills as a JSON array; it is used only when the
     * cached bills are a red flush.
     */
    private void nextStep(AbstractFormPlugin that, String paramStr) {
        try {
            // 拿到红冲或者作废的数据
            String reverseBillStr = that.getPageCache().get("reverseBillList");
            JSONArray reverseBillArr = JSONObject.parseArray(reverseBillStr);
            // Red flush is decided by the first cached reverse bill alone; a missing or empty
            // cached list fails here and lands in the catch below.
            boolean isRedFlush = "B".equals(reverseBillArr.getJSONObject(0).getString("billsourcetype"));

            // 部分红冲下一步的处理逻辑
            if (isRedFlush) {
                // 当冲红类型为部分冲红的时候，对于发票中的一些数据需要从前端提交的数据中获取
                handlePartRedFlush(reverseBillArr, JSONObject.parseArray(paramStr));
                // The merged list replaces the cached one so later steps see the user's amounts;
                // handle_red_bill marks that the merge happened.
                that.getPageCache().put("handle_red_bill", "handle_red_bill");
                that.getPageCache().put("reverseBillList", reverseBillArr.toJSONString());
            }

            String billReverseBillRelationStr = that.getPageCache().get("billReverseBillRelation");
            // Relations are parsed fresh from the cache and createReopenView rewrites their target
            // ids, so the cached billReverseBillRelation entry still points at reverse bills.
            List<ReverseBillRelationDTO> billReverseBillRelationList = JSONObject.parseArray(billReverseBillRelationStr, ReverseBillRelationDTO.class);
            // 创建重开单的页面
            Map<String, Object> returnMap = createReopenView(reverseBillArr, billReverseBillRelationList, that);
            updateCustomControl(that, returnMap, "reverseBill/nextStep");

        } catch (Exception e) {
            // Any failure, including the zero-amount check, ends here; it is logged and its
            // message is shown to the user.
            log.error("reverseBill/nextStep failed", e);
            handleExcepiton(that, e);
            updateCustomControlError(that, null, "reverseBill/nextStep");
        }

    }

    /**
     * 处理部分冲红情况：
     * reverseBillArr和requestReverseBills，reverseBill主键相等，一个子分录item是1对1情况；
     *
     * @param reverseBillArr       页面缓存中的冲红单据数据集合
     * @param requestReverseBills reverseBillArr中每个冲红单据经过用户编辑后的数据集合
     */
    public static void handlePartRedFlush(JSONArray reverseBillArr, JSONArray requestReverseBills) {
        // No submitted edits means the cached reverse bills are used unchanged.
        if (requestReverseBills == null) {
            return;
        }

        // Indexed by reverse bill id; Collectors.toMap throws IllegalStateException if two
        // submitted bills share an id.
        Map<Long, JSONObject> requestReverseBillMap = requestReverseBills.stream().map(reverseBill -> (JSONObject) reverseBill)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        for (int i = 0; i < reverseBillArr.size(); i++) {
            JSONObject reverseBill = reverseBillArr.getJSONObject(i);
            JSONObject requestReverseBill = requestReverseBillMap.get(reverseBill.getLong("id"));
            // Bills the user did not submit, or submitted without an item list, keep their cached
            // items and totals.
            if (requestReverseBill != null) {
                JSONArray requestItems = requestReverseBill.getJSONArray("sim_original_bill_item");
                if (requestItems != null) {
                    Map<Long, JSONObject> requestItemMap = requestItems.stream().map(item -> (JSONObject) item)
                            .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                    JSONArray items = reverseBill.getJSONArray("sim_original_bill_item");
                    Iterator<Object> iterator = items.iterator();
                    boolean isTax = "1".equals(reverseBill.getString("hsbz"));
                    BigDecimal totalAmount = BigDecimal.ZERO;
                    BigDecimal totalTax = BigDecimal.ZERO;
                    // Cached items drive the loop, so submitted items whose ids are not in the
                    // cache are ignored.
                    while (iterator.hasNext()) {
                        JSONObject item = (JSONObject) iterator.next();
                        JSONObject requestItem = requestItemMap.get(item.getLong("id"));
                        // 以用户页面操作为准，用户删除子单据则页面不传该数据
                        if (requestItem == null) {
                            // Removing through the iterator drops the item from the cached bill
                            // itself, which a for-each loop would not allow.
                            iterator.remove();
                            continue;
                        }
                        // 金额 返回的时候就是格式化过的，但是还是防止下
                        BigDecimal amount = requestItem.getBigDecimal("amount");
                        // A null or zero amount aborts the whole step with a KDBizException, which
                        // nextStep catches and reports.
                        if (MathUtils.isNullOrZero(amount)) {
                            throw new KDBizException(ResManager.loadKDString("“金额”不能为0。",
                                    "BillReverseCustomEvent_0", "imc-sim-service",
                                    new Object[0]));
                        }
                        // 金额、税额取用户提交的值
                        item.put("amount", amount);
                        // The submitted item must carry a tax value, since taxamount below adds it
                        // to amount.
                        item.put("tax",requestItem.getBigDecimal("tax"));
                        // 数量
                        item.put("num", requestItem.getBigDecimal("num"));

                        // 价税合计=金额+税额
                        item.put("taxamount", requestItem.getBigDecimal("amount").add(requestItem.getBigDecimal("tax")));
                        //  有效剩余 = 数量
                        item.put("remainvalidnum", item.get("num"));
                        // 有效剩余金额 = 此时的税额+金额, 不含税单据只取金额
                        item.put("remainvalidamount", amount.add(isTax ? item.getBigDecimal("tax") : BigDecimal.ZERO));
                        item.put("remainvalidtax", item.get("tax"));

                        // Totals sum the kept items only. Example: items with amount 100/tax 13
                        // and amount 50/tax 6.5 give invoiceamount 150, totaltax 19.5 and
                        // totalamount 169.5; with hsbz "1" their remainvalidamount values are 113
                        // and 56.5, otherwise 100 and 50.
                        totalAmount = totalAmount.add(amount);
                        totalTax = totalTax.add(item.getBigDecimal("tax"));
                    }

                    // 金额、税额、价税合计
                    reverseBill.put("invoiceamount", totalAmount);
                    reverseBill.put("totaltax", totalTax);
                    reverseBill.put("totalamount", totalAmount.add(totalTax));
                    // 如果是部分冲红,记录冲红剩余数据
                    reverseBill.put("surplusamount", totalAmount);
                    // The surplus fields and oldtotalamount are copied from the new totals, so
                    // right after the merge they equal invoiceamount, totaltax and totalamount.
                    reverseBill.put("surplustax", totalTax);
                    reverseBill.put("oldtotalamount",reverseBill.get("totalamount"));
                }
            }
        }

        // The guard skips serializing the whole array when info logging is off.
        if (log.isInfoEnabled()) {
            log.info("部分红冲处理后数据" + SerializationUtils.toJsonString(reverseBillArr));
        }
    }

    /**
     * 创建重开单
     */
    private Map<String, Object> createReopenView(JSONArray reverseBillArr, List<ReverseBillRelationDTO> billReverseBillRelationList, AbstractFormPlugin that) {
        // 生成新的重开单
        List<DynamicObject> reIssueBillList = new ArrayList<>(reverseBillArr.size());
        // 冲红单与重开单关系
        List<ReverseBillRelationDTO> reverseBillReIssueBillRelation = new ArrayList<>(reverseBillArr.size());
        // key:reIssueBillList中元素的id value reIssueBillList中每个元素数据
        Map<String, Map<String, Object>> invoiceMap = new HashMap<>(4);
        // One reissue bill per reverse bill; each reverse-to-reissue relation gets type "1" and
        // the reissue bill's org, while original-bill relations keep type "0".
        for (int i = 0; i < reverseBillArr.size(); i++) {
            JSONObject reverseBillJson = reverseBillArr.getJSONObject(i);
            // Checked per bill here, unlike nextStep, which looks only at the first bill.
            boolean isRedFlush = "B".equals(reverseBillJson.getString("billsourcetype"));
            // 根据红票或者残值进行创建新的重开单
            DynamicObject reIssueBill = WorkbenchReverseHelper.createReIssueBill(reverseBillJson, isRedFlush);
            reIssueBillList.add(reIssueBill);
            reverseBillReIssueBillRelation.add(new ReverseBillRelationDTO(reverseBillJson.getLong("id"), reIssueBill.getLong("id"),
                    DynamicObjectUtil.getDynamicObjectLongValue(reIssueBill.get("orgid")), "1"));
            // 更新原始单与红票和重开单的关联关系
            for (ReverseBillRelationDTO billRelationDTO : billReverseBillRelationList) {
                // 冲红单替换为对应的重开单
                if (billRelationDTO.gettBillId().equals(reverseBillJson.getLong("id"))) {
                    // This changes the caller's relation list in place: original 11 to reverse 501
                    // becomes 11 to reissue 902. Relations whose target matches no reverse bill in
                    // the array keep their old id.
                    billRelationDTO.settBillId(reIssueBill.getLong("id"));
                }
            }

            // Keyed by reissue id as a string, matching the ids listed in
            // reopenBillInvoiceRelation.
            invoiceMap.put(String.valueOf(reIssueBill.getLong("id")), DynamicObjectUtil.dynamicObjectToMap(reIssueBill, true));
        }
        // 原始单id 对应的重开单id集合
        Map<String, List<String>> reopenBillInvoiceRelationMap = billReverseBillRelationList
                .stream()
                .collect(Collectors.groupingBy(k -> String.valueOf(k.getsBillId()), TreeMap::new,
                        Collectors.mapping(v -> String.valueOf(v.gettBillId()), Collectors.toList())));

        // 将创建的重开单存储在页面缓存中
        that.getPageCache().put("reverseBillReIssueBillRelation", JSONObject.toJSONString(reverseBillReIssueBillRelation));
        // Each call overwrites these three entries, so running next step again replaces the
        // reissue bills and relations cached by an earlier run.
        that.getPageCache().put("billReIssueBillRelation",
                JSONObject.toJSONString(billReverseBillRelationList));
        that.getPageCache().put("reIssueBillList", SerializationUtils.toJsonString(reIssueBillList));

        // 回显给前端
        Map<String, Object> map = new HashMap<>(4);
        // key:原始单id value: 重开单id集合
        map.put("reopenBillInvoiceRelation", reopenBillInvoiceRelationMap);
        // 重开单的对象
        map.put("reopenInvoiceList", invoiceMap);
        // The grouping above uses a TreeMap keyed by original id strings, so entries come out in
        // string order, e.g. "10" before "9".
        return map;
    }


}
