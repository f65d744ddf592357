/*
 * Works on bills of the sim_original_bill entity and on the invoices they draw on. Drawer and
 * seller fields are filled in place on the loaded objects, and bill details are mapped to goods
 * info through BillVo copies. Voiding a bill releases invoice occupation. Voiding a red bill also
 * restores the blue invoice's remaining red amount and tax under a distributed lock. Both void
 * paths load invoices through queryInvoice, save them, and pass them to WideInvoiceSevice. Bills
 * and match bills are loaded in batches whose size comes from the config center.
 */
package kd.imc.sim.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.match.BillMatchHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class OriginalBillHelper {

    private static Log LOGGER = LogFactory.getLog(OriginalBillHelper.class);

    /**
     * 开票人、收款人、复核人赋值
     */
    public void setDrawer(List<DynamicObject> list) {
        // Each bill gets its own strategy result, chosen from its "jqbh" value and the bill
        // itself, and all three fields are overwritten even when the strategy returns empty
        // values.
        for (DynamicObject dy : list) {
            DrawerInfo drawerInfo = DrawerStrategyHelper.getOriginalBillDrawerStrategy(dy.get("jqbh"), dy);
            dy.set("drawer", drawerInfo.getDrawer());
            dy.set("payee", drawerInfo.getPayee());
            dy.set("reviewer", drawerInfo.getReviewer());
        }
    }

    /**
     * Collects the distinct seller tax numbers so that settings are fetched in one call. Bills
     * whose tax number has no settings keep their bank and address unchanged.
     */
    public void setSaleInfo(List<DynamicObject> bills) {
        LOGGER.info(String.format("OriginalBillMappingServiceImpl sellerMapping bills:%s", SerializationUtils.toJsonString(bills)));

        Set<String> taxNoSet = new HashSet<>(bills.size());

        for (DynamicObject bill : bills) {
            taxNoSet.add(bill.getString("salertaxno"));
        }

        Map<Object, List<DynamicObject>> settingByTaxNo = BillValidaterHelper.getSettingByTaxNo(taxNoSet);
        BillMatchHelper billMatchHelper = new BillMatchHelper();

        for (DynamicObject bill : bills) {
            List<DynamicObject> settings = settingByTaxNo.get(bill.getString("salertaxno"));
            if (CollectionUtils.isEmpty(settings)) {
                continue;
            }
            // 销方信息
            billMatchHelper.matchSalerAddrAndBank(bill, settings.toArray(new DynamicObject[0]));
            String salerBank = bill.getString("salerbank");
            if (StringUtils.isNotBlank(salerBank)) {
                bill.set("salerbank", salerBank);
            }
            String salerAddr = bill.getString("saleraddr");
            if (StringUtils.isNotBlank(salerAddr)) {
                bill.set("saleraddr", salerAddr);
            }
        }
    }


    /**
     * 申请单的商品信息引入，默认匹配规则为"0"
     *
     * @param billDOList 待映射的申请单列表
     * @return 映射结果
     */
    public static Map<String, Object> setGoodsInfoMapping(List<DynamicObject> billDOList) {
        return setGoodsInfoMapping(billDOList, "0");
    }

    /**
     * Each DynamicObject is copied into a BillVo that carries pushMatchRules. Details are filled
     * in place on those copies, and the copies are returned under "data". "failInfo" holds one
     * message per detail that found no goods info, and "msg" is set when no push goods data was
     * loaded at all. Conversion runs before the checks, so an empty list still converts nothing
     * and then throws, as does any bill with null details.
     */
    public static Map<String, Object> setGoodsInfoMapping(List<DynamicObject> billDOList, String pushMatchRules) {
        LOGGER.info(String.format("OriginalBillHelper goodsInfoMapping bills:%s", SerializationUtils.toJsonString(billDOList)));
        ArrayList<BillVo> bills = Lists.newArrayListWithExpectedSize(billDOList.size());
        for (DynamicObject billDO : billDOList) {
            BillVo vo = (BillVo) DynamicObjectUtil.dynamicObject2Bean(BillVo.class, billDO);
            vo.setPushMatchRules(pushMatchRules);
            bills.add(vo);
        }

        Map<String, Object> resultMap = Maps.newHashMap();
        List<String> failBillList = Lists.newArrayList();
        if (CollectionUtils.isEmpty(bills)) {
            throw new KDBizException(ResManager.loadKDString("申请单数据不能为空。", "OriginalBillHelper_0", "imc-sim-service", new Object[0]));
        }

        for (BillVo bill : bills) {
            if (null == bill.getBillDetail()) {
                throw new KDBizException(String.format(ResManager.loadKDString("申请单“%s”的“明细”不能为空。", "OriginalBillHelper_1", "imc-sim-service", new Object[0]), bill.getBillNo()));
            }
        }

        // Only the first bill's org is used, so push goods data for every bill in the list is
        // loaded for that single org.
        Long orgId = bills.get(0).getOrgId();
        Map<String, DynamicObject> pushGoodsInfoData = MaterialToGoodsInfoHelp.loadPushGoodsInfoData(orgId, bills);
        for (BillVo bill : bills) {
            List<BillDetailVo> billDetail = bill.getBillDetail();
            for (BillDetailVo detailVo : billDetail) {
                DynamicObject goodsInfo = MaterialToGoodsInfoHelp.getMappingGoodsInfo(detailVo, bill.getPushMatchRules(), pushGoodsInfoData);
                if (null != goodsInfo) {
                    MaterialToGoodsInfoHelp.setDetail(detailVo, goodsInfo, bill.getFillValueRule());
                } else {
                    failBillList.add(String.format(ResManager.loadKDString("单据编号“%1$s”明细行%2$s，匹配失败。", "OriginalBillHelper_7", "imc-sim-service", new Object[0]), bill.getBillNo(), detailVo.getGoodsName()));
                }
            }
        }
        if (CollectionUtils.isEmpty(pushGoodsInfoData)) {
            LOGGER.info("goodsInfoMapping 没有找到对应的开票项");
            resultMap.put("msg",
                    ResManager.loadKDString("映射失败，没有找到对应的开票项。", "OriginalBillHelper_5",
                            "imc-sim-service", new Object[0]));
        }
        if (!CollectionUtils.isEmpty(failBillList)) {
            resultMap.put("failInfo", failBillList);
        }
        resultMap.put("data", bills);
        return resultMap;
    }

    /**
     * Blank billno and an unknown bill both throw. Confirm state "0" or "1" always means not fully
     * issued. Any other state counts as fully issued when the surplus amount is zero, or when
     * amount plus tax nets to zero: surplus amount 100 with surplus tax -100 gives 0, so the
     * method returns true.
     */
    public boolean isBillAllIssue(String billno) {

        if (StringUtils.isBlank(billno)) {
            throw new MsgException(ErrorType.EMPTY_PARAM);
        }

        DynamicObject originalBill = BusinessDataServiceHelper.loadSingle("sim_original_bill",
                String.join(",", "confirmstate", "surplusamount", "surplustax"),
                new QFilter("billno", "=", billno).toArray());

        if (originalBill == null) {
            throw new MsgException(ResManager.loadKDString("查无此单据", "OriginalBillHelper_6", "imc-sim-service", new Object[0]));
        }
        String confirmState = originalBill.getString("confirmstate");

        if ("0".equals(confirmState) || "1".equals(confirmState)) {
            return false;
        } else {
            BigDecimal surplusAmount = originalBill.getBigDecimal("surplusamount");
            BigDecimal surplusTax = originalBill.getBigDecimal("surplustax");
            return surplusAmount.compareTo(BigDecimal.ZERO) == 0 || surplusAmount.add(surplusTax).compareTo(BigDecimal.ZERO) == 0;
        }
    }

    /**
     * 作废-释放发票占用状态
     */
    public static void invalidBillDelete(List<Pair<String, String>> invalidInvoiceCodeNo) {
        // Empty or null input returns before any query or save.
        if (CollectionUtils.isEmpty(invalidInvoiceCodeNo)) {
            return;
        }
        DynamicObject[] invoices = queryInvoice(invalidInvoiceCodeNo);
        if (invoices.length != 0) {
            for (DynamicObject invoice : invoices) {
                invoice.set("occupystatus", "0");
            }
            ImcSaveServiceHelper.update(invoices);
        }

        // 处理宽发票的占用状态
        WideInvoiceSevice.dealWideInvoiceOccupyStatus(Arrays.stream(invoices).collect(Collectors.toList()));
    }

    /**
     * 红票作废-释放蓝票占用状态并回退可红冲金额、税额
     *
     * @param redBills             单据数据
     * @param invalidInvoiceCodeNo 先清空，再存放蓝票代码、号码
     */
    public static void redBillDelete(List<DynamicObject> redBills, List<Pair<String, String>> invalidInvoiceCodeNo) {
        if (CollectionUtils.isEmpty(redBills)) {
            return;
        }
        // 清空原list
        invalidInvoiceCodeNo.clear();
        Map<String, DynamicObjectCollection> redBillItems = new HashMap<>(redBills.size());

        for (DynamicObject redBill : redBills) {
            invalidInvoiceCodeNo.add(Pair.of(redBill.getString("blueinvoicecode"), redBill.getString("blueinvoiceno")));
            // The key joins code, the literal "blueinvoicecode" and number. It is rebuilt from the
            // invoice's own fields further down, so both must stay in the same form. Item rows
            // from several red bills against one blue invoice are merged under one key.
            DynamicObjectCollection collection = redBillItems.computeIfAbsent(
                    redBill.getString("blueinvoicecode") + "blueinvoicecode" + redBill.getString("blueinvoiceno"),
                    k -> new DynamicObjectCollection());
            collection.addAll(redBill.getDynamicObjectCollection("sim_original_bill_item"));
        }

        // The lock spans query, adjustment and save, so two concurrent red voids cannot read the
        // same remaining amounts and overwrite each other's subtraction. The early return below
        // still unlocks through finally.
        DLock lock = DLock.create("deleteRed");
        lock.lock();
        try {
            DynamicObject[] invoices = queryInvoice(invalidInvoiceCodeNo);
            if (invoices.length == 0) {
                return;
            }
            for (DynamicObject invoice : invoices) {
                invoice.set("occupystatus", "0");
                DynamicObjectCollection items = redBillItems.get(invoice.getString("invoicecode") + "blueinvoicecode" + invoice.getString("invoiceno"));
                if (CollectionUtils.isEmpty(items)) {
                    continue;
                }
                // Rows with blueinvoiceitemid 0 are dropped; the rest are grouped by the blue
                // invoice item they point to.
                Map<Long, List<DynamicObject>> billItems = items.stream().filter(item -> item.getLong("blueinvoiceitemid") != 0).collect(Collectors.groupingBy(k -> k.getLong("blueinvoiceitemid")));
                DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
                for (DynamicObject invoiceItem : invoiceItems) {
                    List<DynamicObject> billItemList = billItems.get(invoiceItem.getLong("id"));
                    if (CollectionUtils.isEmpty(billItemList)) {
                        continue;
                    }
                    // Amount and tax are summed over all red rows of one blue item and then
                    // subtracted from the remaining values. For example, rows of -30 and -20 sum
                    // to -50, and a remaining amount of 0 becomes 50.
                    BigDecimal amount = BigDecimal.ZERO;
                    BigDecimal tax = BigDecimal.ZERO;
                    for (DynamicObject billItem : billItemList) {
                        amount = amount.add(billItem.getBigDecimal("amount"));
                        tax = tax.add(billItem.getBigDecimal("tax"));
                    }
                    // A null or zero amount sum skips the item, so its tax sum is not applied
                    // either.
                    if (MathUtils.isNullOrZero(amount)) {
                        continue;
                    }
                    invoiceItem.set("itemremainredamount", invoiceItem.getBigDecimal("itemremainredamount").subtract(amount));
                    invoiceItem.set("itemremainredtax", invoiceItem.getBigDecimal("itemremainredtax").subtract(tax));
                }
            }
            // Every loaded invoice is saved, including those with no matching items, because their
            // occupystatus was reset.
            ImcSaveServiceHelper.update(invoices);

            // 处理宽发票的占用状态
            WideInvoiceSevice.dealWideInvoiceOccupyStatus(Arrays.stream(invoices).collect(Collectors.toList()));
        } finally {
            lock.unlock();
        }
    }

    /**
     * The filter starts from a code and number condition of "-1", and each pair is OR-ed onto it,
     * so an empty list queries only that starting condition. Only the listed fields are loaded,
     * including the item fields that redBillDelete adjusts.
     */
    public static DynamicObject[] queryInvoice(List<Pair<String, String>> invoiceCodeNoList) {
        QFilter qFilter = new QFilter("invoicecode", "=", "-1").and("invoiceno", "=", "-1");
        for (Pair<String, String> invoiceCodeNo : invoiceCodeNoList) {
            qFilter.or(InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCodeNo.getKey(), invoiceCodeNo.getValue()));
        }
        return BusinessDataServiceHelper.load(
                "sim_vatinvoice",
                String.join(",",
                        "occupystatus",
                        "billstatus",
                        "invoicecode",
                        "invoiceno",
                        "itemremainredamount",
                        "itemremainredtax"
                ),
                qFilter.toArray()
        );
    }

    /**
     * A blank field list means every property of the entity, and a blank orderBy means no
     * ordering.
     */
    public static DynamicObject[] queryOriginalbillsByIds(Object[] billIds) {
        return queryOriginalbillsByIds(billIds, "", "");
    }

    public static DynamicObject[] queryOriginalbillsByIds(Object[] billIds, String orderBy) {
        return queryOriginalbillsByIds(billIds, "", orderBy);
    }

    public static DynamicObject[] queryOriginalbillsByIds(Object[] billIds, String fields, String orderBy) {
        return loadOriginalbillsByIds("sim_original_bill", billIds, fields, orderBy);
    }


    /**
     * The batch size is read from the config center on every call. A size of zero or less, or an
     * id count within the size, runs one query.
     */
    public static DynamicObject[] loadOriginalbillsByIds(String entityId, Object[] billIds, String fields, String orderBy) {
        if (StringUtils.isBlank(fields)) {
            fields = PropertieUtil.getAllPropertiesSplitByComma(entityId, true);
        }

        //从配置中心获取单据查询个数
        int size = BigDecimalUtil.transDecimal(ImcConfigUtil.getValue("sim_orginal_bill_query", "sim_orginal_bill_query_size")).intValue();

        //大于配置的批量-分批查询
        if (size > 0 && billIds.length > size) {
            // This is ceiling division. With 1050 ids and a size of 500, there are 3 groups: ids
            // 0–499, 500–999 and 1000–1049. Each group is a Set, so a repeated id inside one slice
            // is queried once. orderBy applies only within each batch, so the concatenated result
            // is not ordered as a whole.
            int group = (billIds.length + size - 1) / size;
            List<Set<Object>> idSetList = Stream.iterate(0, i -> (i + 1))
                    .limit(group)
                    .map(i -> Arrays.stream(billIds).skip((long) i * size).limit(size).collect(Collectors.toSet()))
                    .collect(Collectors.toList());

            List<DynamicObject> billList = new ArrayList<>(16);

            DynamicObject[] loadData;
            for (Set<Object> billIdSet : idSetList) {
                if (StringUtils.isBlank(orderBy)) {
                    loadData = BusinessDataServiceHelper.load(entityId, fields, new QFilter("id", "in", billIdSet).toArray());
                } else {
                    loadData = BusinessDataServiceHelper.load(entityId, fields, new QFilter("id", "in", billIdSet).toArray(), orderBy);
                }
                if (loadData != null) {
                    Collections.addAll(billList, loadData);
                }
            }
            return billList.toArray(new DynamicObject[0]);
        } else {

            if (StringUtils.isBlank(orderBy)) {
                return BusinessDataServiceHelper.load(entityId, fields, new QFilter("id", "in", billIds).toArray());
            } else {
                return BusinessDataServiceHelper.load(entityId, fields, new QFilter("id", "in", billIds).toArray(), orderBy);
            }

        }
    }

    /**
     * Null or empty ids give an empty collection. Otherwise ids are queried in fixed slices of
     * 500, not the configured size, and the plain query rows of all slices are appended in slice
     * order.
     */
    public static DynamicObjectCollection queryBatchBillRelation(String entityId, List<Object> billIds, String fields, String filterColumn) {
        if (billIds == null || billIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        List<List<Object>> groupList = Lists.partition(billIds, 500);

        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (List<Object> list : groupList) {
            collection.addAll(QueryServiceHelper.query(entityId, fields, new QFilter(filterColumn, "in", list).toArray()));
        }
        return collection;
    }


    /**
     * 按ID查询匹配单，超过配置数量时分批查询
     */
    public static DynamicObject[] queryMatchBillByIds(Object[] matchBillIds) {
        //从配置中心获取单据查询个数
        int size = BigDecimalUtil.transDecimal(ImcConfigUtil.getValue("sim_orginal_bill_query", "sim_orginal_bill_query_size")).intValue();
        // Uses the same configured batching as loadOriginalbillsByIds. Full sim_match_bill objects
        // are loaded by primary key, with no field list or ordering.
        if (size > 0 && matchBillIds.length > size) {
            int group = (matchBillIds.length + size - 1) / size;
            List<Set<Object>> idSetList =  Stream.iterate(0, i -> (i + 1))
                    .limit(group)
                    .map(i -> Arrays.stream(matchBillIds).skip((long) i * size).limit(size).collect(Collectors.toSet()))
                    .collect(Collectors.toList());

            List<DynamicObject> billList = new ArrayList<>(16);
            DynamicObject[] loadData;
            for (Set<Object> billIdSet : idSetList) {
                loadData = BusinessDataServiceHelper.load(billIdSet.toArray(), EntityMetadataCache.getDataEntityType("sim_match_bill"));
                if (loadData != null) {
                    Collections.addAll(billList, loadData);
                }
            }
            return billList.toArray(new DynamicObject[0]);
        }
        return BusinessDataServiceHelper.load(matchBillIds, EntityMetadataCache.getDataEntityType("sim_match_bill"));
    }
}
