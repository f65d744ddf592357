/*
 * Merges the source bills of a MergeRequestDTO into new target bills and records, for each source
 * detail, a BillRelationDTO linking it to the target detail it feeds. mergeBill runs a fixed
 * sequence: item checks and normalisation, choice of the tail-difference type, loading of merge
 * rules and a detail-id-to-bill map, grouping by header, and then one target bill per group. Each
 * target bill is copied from a template bill, and its details are either copied or merged by
 * rowtype and rebalanced for tax deviation. The instance fields are set at the start of mergeBill
 * and read by the later private helpers. Goods names of request items are prefixed with
 * marker-wrapped keys during the merge and restored afterwards.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRemoveBillDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.merge.MergeTaxDeviationDTO;
import kd.imc.bdm.common.dto.split.LimitAmountsDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.enums.TaxDiffEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The fields form per-call state: mergeBill replaces detailId2BillMap, mergeRuleMap and
 * taxDiffEnum on every call, while limitAmountsDTO is only replaced when the first bill is not an
 * all-electronic invoice.
 */
public class BillMergeHelper {

    private static final Log log = LogFactory.getLog(BillMergeHelper.class);

    /**
     * Maps each source detail id to its owning source bill, for every item of every request bill.
     * It is used to find the source bill when building target headers, deciding whether details
     * merge and writing relations. A detail id that appears in two bills maps to the bill visited
     * last.
     */
    private Map<Long, DynamicObject> detailId2BillMap;

    /**
     * Tail-difference type shared by all groups of one merge and replaced by getTaxDiff in
     * mergeBill. checkBwMergeItem only validates under DIFF_AVG_001; the value is also passed to
     * adjustmentTailDifference and to the checks in dealMergeTax.
     */
    private TaxDiffEnum taxDiffEnum = TaxDiffEnum.DIFF_AVG_001;

    /**
     * Loaded merge rule strategies keyed by primary key. addItemMergeDefaultField edits these rule
     * objects in place, so a rule shared by several groups gets originalinvoicetype appended to
     * itemmergekey only once, thanks to its contains check.
     */
    private Map<Object, DynamicObject> mergeRuleMap = new HashMap<>(16);

    /**
     * Tax equipment limits handed to BillMergeMethod.fillInSplitRule for every target bill.
     */
    private LimitAmountsDTO limitAmountsDTO;

    /**
     * 合并明细时用于明细名称分割字符串
     */
    private String specialMergeItemKey = "@~@";

    /**
     * 按原蓝票行序号合并时，商品名称中合并标识的分隔符
     */
    private static final String ORIGINAL_SEQ_MERGE_KEY = "@#@";

    /**
     * Order matters. The partial-application check runs before any item is changed. Original
     * invoice types are normalised before detail grouping, because addItemMergeDefaultField adds
     * originalinvoicetype to the item merge key. The detail map and rules must exist before
     * mergeBillHead and mergeBillDetail read them. The estate map is captured before goods names
     * are prefixed, and it is used after merging, when the relations exist to rebuild the estate
     * rows. mergeInvoicesInfo also needs the final relations.
     */
    public MergeResponseDTO mergeBill(MergeRequestDTO request) {
        //部分申请的单据合并明细时不支持将明细合并数量置为1，-1
        checkIsCanMergeDetail(request);
        convertItemInvoiceType(request);


        // Decided from the first bill only; every group of this merge uses the same
        // tail-difference type.
        this.taxDiffEnum = getTaxDiff(request.getBills()[0], request.getJqbh());
        //非全电发票获取税控设备限额
        if (!InvoiceUtils.isAllEInvoice(request.getBills()[0].getString("invoicetype"))) {
            // A blank or unknown machine number does not stop the merge: any exception in the
            // lookup leaves an empty LimitAmountsDTO.
            getTaxEquipmentLimit(DynamicObjectUtil.getDynamicObjectLongValue(request.getBills()[0].get("orgid")), request.getJqbh());
        }
        // Must run before mergeBillHead and mergeBillDetail, which read detailId2BillMap and
        // mergeRuleMap.
        createDetailId2BillRealtionAndInitMergeRuleMap(request.getBills());

        // 房产业务合并明细时将特殊信息拼入商品名称，合并后再对名称字段进行解析
        Map<Object, DynamicObject> originalBillItemPkEstateItemMap = addItemSpecialInfoMergeInfo(request);

        //按表头合并单据并筛选可推送明细
        LinkedHashMap<String, DynamicObjectCollection> billDetailMap = mergeBillHead(request);
        //合并单子表体
        MergeResponseDTO mergeResponseDTO;
        // Business errors from detail merging are rethrown with the estate-marker segment cut out
        // of the message; other exceptions are only logged and rethrown as they are.
        try {
            mergeResponseDTO = mergeBillDetail(billDetailMap, request);
        } catch (KDBizException e) {
            log.error("simpleMsgBizException:" + e.getMessage(), e);
            throw simpleMsgBizException(e);
        } catch (Exception e) {
            log.error("simpleMsgException:" + e.getMessage(), e);
            throw e;
        }

        // 清理明细的特殊品名 与 清洗合并后表体房产明细数据
        clearMergeInfoAndAddSpecialItem(request, originalBillItemPkEstateItemMap, mergeResponseDTO);

        // 组装被合并的原蓝票信息
        mergeInvoicesInfo(mergeResponseDTO, request);

        // The returned DTO carries the target bills in group order, the relations of all groups,
        // the old-to-new bill number map and the bills removed by the amount check.
        return mergeResponseDTO;
    }

    /**
     * 统一明细的原发票类型
     * @param request
     */
    private void convertItemInvoiceType(MergeRequestDTO request) {
        // Normalises each item's originalinvoicetype against its bill's invoicetype, for every
        // bill whose billproperties is not "1". A blank type takes the bill type. On an
        // all-electronic bill, a non all-electronic normal or special type becomes ALL_E_NORMAL or
        // ALL_E_SPECIAL, and any other type is kept. An item without originalinvoiceno always ends
        // with the bill type. Example: on an all-electronic bill, an item with a non
        // all-electronic special type and an original number becomes ALL_E_SPECIAL; without a
        // number it becomes the bill's own type.
        DynamicObject[] bills = request.getBills();
        for (DynamicObject bill : bills) {
            String billProperty = bill.getString("billproperties");
            // Bills with billproperties "1" keep their items' types unchanged.
            if (!"1".equals(billProperty)) {
                String invoiceType = bill.getString("invoicetype");
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    String originalInvoiceType = item.getString("originalinvoicetype");
                    if(StringUtils.isNotBlank(originalInvoiceType)) {
                        if (InvoiceUtils.isAllEInvoice(invoiceType) && !InvoiceUtils.isAllEInvoice(originalInvoiceType)) {
                            if (InvoiceUtils.isNormalInvoice(originalInvoiceType)) {
                                originalInvoiceType = InvoiceType.ALL_E_NORMAL.getTypeCode();
                            } else if (InvoiceUtils.isSpecialInvoice(originalInvoiceType)) {
                                originalInvoiceType = InvoiceType.ALL_E_SPECIAL.getTypeCode();
                            }
                        }
                    }else {
                        originalInvoiceType = invoiceType;
                    }
                    // Checked after the conversion above, so a missing original invoice number
                    // overrides any mapped type.
                    if(StringUtils.isBlank(item.getString("originalinvoiceno"))) {
                        originalInvoiceType = invoiceType;
                    }
                    item.set("originalinvoicetype",originalInvoiceType);
                }
            }
        }
    }

    /**
     * Marks merged items that need source invoice information. For each target item whose
     * originalseq is 0 and whose originalinvoiceno is set, it looks up the related source detail
     * ids, sets matchinvoiceno to "1" and stores in invoicesinfo_tag the JSON list built from
     * those sources' invoice codes and numbers.
     */
    private void mergeInvoicesInfo(MergeResponseDTO mergeResponseDTO, MergeRequestDTO request) {
        // 合并后明细与原明细关系
        List<DynamicObject> mergedBills = mergeResponseDTO.getBills();
        // Relations are grouped by target detail id; for example, relations (t10,s1), (t10,s2) and
        // (t11,s3) give 10→[1,2] and 11→[3]. Zero-push relations carry target detail 0 and are
        // grouped under that key.
        List<BillRelationDTO> relations = mergeResponseDTO.getRelations();
        // 合并后明细与原明细id映射。以合并后明细id为key, 原明细id集合为val;
        Map<Long, List<Long>> tDetailId2sDetailIdListMap = relations.stream().collect(Collectors.groupingBy(BillRelationDTO::gettDetailId,
                Collectors.mapping(BillRelationDTO::getsDetailId, Collectors.toList())));

        // Source items are indexed by id over all request bills; on duplicate ids the first item
        // is kept.
        DynamicObject[] sourceBills = request.getBills();
        // 原单据中的id-明细映射关系，key:原明细id， val：明细
        Map<Long, DynamicObject> sourceBillItemMap = Arrays.stream(sourceBills)
                .flatMap(sourceBill -> sourceBill.getDynamicObjectCollection("sim_original_bill_item").stream())
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item,
                        (existing, replacement) -> existing, () -> new HashMap<>(sourceBills.length)));

        for (DynamicObject mergedBill : mergedBills) {
            DynamicObjectCollection items = mergedBill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                // 合并后数据行无原蓝票行序号，且有原发票号时，才进行发票来源信息组装
                boolean isSeqEmpty = (0 == item.getLong("originalseq"));
                boolean isOriInvoiceNoNotEmpty = StringUtils.isNotBlank(item.getString("originalinvoiceno"));

                if (isSeqEmpty && isOriInvoiceNoNotEmpty) {
                    // With no relation for this target id the list is null, buildInvoiceInfoStr
                    // returns null, and invoicesinfo_tag is set to null while matchinvoiceno still
                    // becomes "1".
                    List<Long> sdetailIds = tDetailId2sDetailIdListMap.get(item.getLong("id"));
                    String str = buildInvoiceInfoStr(sdetailIds, sourceBillItemMap);
                    // 拼装
                    item.set("matchinvoiceno", "1");
                    item.set("invoicesinfo_tag", str);
                }
            }
        }
    }

    /***
     * 拼装原蓝票信息，返回json字符串
     * @param sdetailIds 原明细id
     * @param sourceBillItemMap 原明细id-明细映射
     * @return 拼装的蓝票信息
     */
    private String buildInvoiceInfoStr(List<Long> sdetailIds, Map<Long, DynamicObject> sourceBillItemMap) {
        // A null or empty id list, or a missing map, gives null, so callers receive either null or
        // a non-empty JSON array string.
        if (CollectionUtils.isEmpty(sdetailIds) || sourceBillItemMap == null) {
            return null;
        }
        HashSet<String> invoiceCodeNoSet = new HashSet<>();
        JSONArray invoiceInfos = new JSONArray();
        // Source ids absent from the map are skipped, and only items with a non-blank original
        // invoice number contribute.
        for (Long sdetailId : sdetailIds) {
            DynamicObject sdetailItem = sourceBillItemMap.get(sdetailId);
            if (sdetailItem == null) {
                continue;
            }
            String originalInvoiceCode = sdetailItem.getString("originalinvoicecode");
            String originalInvoiceNo = sdetailItem.getString("originalinvoiceno");
            if (StringUtils.isNotBlank(originalInvoiceNo)) {
                // The key is the number followed by the code, so each distinct number and code
                // pair is emitted once, in first-seen order; for example, sources (A,1), (A,1) and
                // (B,2) yield two objects.
                String mergeKey = originalInvoiceNo + originalInvoiceCode;
                if (!invoiceCodeNoSet.contains(mergeKey)) {
                    invoiceCodeNoSet.add(mergeKey);
                    JSONObject invoiceJson = new JSONObject();
                    invoiceJson.put("invoicecode", originalInvoiceCode);
                    invoiceJson.put("invoiceno", originalInvoiceNo);
                    invoiceInfos.add(invoiceJson);
                }
            }
        }

        // The set and the array grow together, so an empty set means nothing was added, and null
        // is returned instead of an empty array.
        return invoiceCodeNoSet.size() > 0 ? invoiceInfos.toJSONString() : null;
    }


    /**
     * 简单错误信息提示
     */
    private KDBizException simpleMsgBizException(KDBizException e) {
        // Blank messages are returned unchanged.
        String message = e.getMessage();
        if (StringUtils.isBlank(message)) {
            return e;
        }
        log.error("simpleMsgBizException:" + message);
        // 合并明细的错误信息提示转换为简单提示信息
        if (message.contains(specialMergeItemKey)) {
            // String.split takes a regex, and the marker has no metacharacters, so it splits
            // literally. Example: "X@~@data@~@name Y" splits into "X", "data" and "name Y", and
            // the new message is "Xname Y", with the encoded estate data dropped.
            String[] array = message.split(specialMergeItemKey);
            log.error("simpleMsgBizExceptionArray:" + JSONObject.toJSONString(array));
            // Exactly three parts means one marked goods name is in the message. split discards
            // trailing empty parts, so a message ending in the marker yields fewer parts and is
            // returned as it is.
            if (array.length == 3) {
                String messageNew = array[0] + array[2];
                return new KDBizException(messageNew);
            }
        }
        return e;
    }

    /**
     * 合并明细需将特殊信息赋值到品名字段
     */
    private Map<Object, DynamicObject> addItemSpecialInfoMergeInfo(MergeRequestDTO request) {
        // Only E06 bills in a bill merge or detail merge are handled. Items and estatesales rows
        // are paired by position, so estate row i belongs to item i. The returned map goes from
        // item primary key to that estate row and is later used to rebuild estate rows on the
        // merged bills.
        Map<Object, DynamicObject> originalBillItemPkEstateItemMap = new HashMap<>();

        DynamicObject[] bills = request.getBills();
        for (DynamicObject bill : bills) {
            if ("E06".equals(bill.getString("specialtype")) && (request.isMergeBill() || request.isMergeBillDetail())) {
                DynamicObjectCollection estateItems = bill.getDynamicObjectCollection("estatesales");
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                // A bill whose item count and estate count differ is skipped entirely: none of its
                // items enter the map and their names are not prefixed, so merged bills get no
                // estate rows for them.
                if (items.size() != estateItems.size()) {
                    continue;
                }
                // 商品名称 = @~@+房产信息+@~@+原商品名称
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject item = items.get(i);
                    DynamicObject estateItem = estateItems.get(i);
                    originalBillItemPkEstateItemMap.put(item.getPkValue(), estateItem);
                    // Names are only rewritten for detail merges, so items with different estate
                    // data also differ in goods name; clearMergeGoodsName strips the prefix under
                    // the same condition.
                    if (request.isMergeBillDetail()) {
                        StringBuilder specialGoodsNameBuilder = new StringBuilder();
                        long baseDataPk = DynamicObjectUtil.getDynamicObjectLongValue(estateItem.get("salebasedata"));
                        // Blank text fields become empty strings before concatenation; the base
                        // data id, the dates and the cross-city sign are appended as returned.
                        String provinceName = StringUtils.isBlank(estateItem.getString("saleprincename")) ? "" : estateItem.getString("saleprincename");
                        String cityName = StringUtils.isBlank(estateItem.getString("salecityname")) ? "" : estateItem.getString("salecityname");
                        String detailAddress = StringUtils.isBlank(estateItem.getString("saledetailaddress")) ? "" : estateItem.getString("saledetailaddress");
                        String startDate = DateUtils.format(estateItem.getDate("leasestartdate"));
                        String endDate = DateUtils.format(estateItem.getDate("leaseenddate"));
                        String crossCitySign = estateItem.getString("salecrosscitysign");
                        String areaUnit = StringUtils.isBlank(estateItem.getString("saleunit")) ? "" : estateItem.getString("saleunit");
                        String carBrandNo = StringUtils.isBlank(estateItem.getString("carbrandno")) ? "" : estateItem.getString("carbrandno");
                        // The layout is marker, estate data, marker, original name; splitting on
                        // the marker gives three parts with the name last. A name or data value
                        // that itself contains the marker produces more parts, and that name is
                        // not restored later.
                        specialGoodsNameBuilder.append(specialMergeItemKey).append(baseDataPk).append(provinceName).append(cityName).append(detailAddress)
                                .append(startDate).append(endDate).append(crossCitySign).append(areaUnit).append(carBrandNo).append(specialMergeItemKey)
                                .append(item.getString("goodsname"));
                        item.set("goodsname", specialGoodsNameBuilder.toString());
                    }
                }
            }
        }
        return originalBillItemPkEstateItemMap;
    }

    /**
     * 清理商品名称中的特殊合并信息，并重建合并后单据的房产明细
     */
    private void clearMergeInfoAndAddSpecialItem(MergeRequestDTO request, Map<Object, DynamicObject> originalBillItemPkEstateItemMap, MergeResponseDTO mergeResponseDTO) {
        // For each E06 target bill, the estatesales rows copied from the template bill are
        // discarded and goods names are restored. One estate row is then added per target item,
        // copied from the estate row of the item's first related source detail. Afterwards the
        // request's own items are restored as well, because addItemSpecialInfoMergeInfo prefixed
        // them in place.
        List<DynamicObject> responseBills = mergeResponseDTO.getBills();
        if(null != responseBills) {
            for (DynamicObject bill : responseBills) {
                // 对房产业务处理
                if ("E06".equals(bill.getString("specialtype")) && (request.isMergeBill() || request.isMergeBillDetail())) {
                    DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                    DynamicObjectCollection estateItems = bill.getDynamicObjectCollection("estatesales");
                    // Cleared because createTargetObj copies every entry of the template bill
                    // except items and freights, which would otherwise leave only that bill's
                    // estate rows here.
                    estateItems.clear();
                    clearMergeGoodsName(request, items);
                    // 清洗合并后表体房产明细数据
                    for (DynamicObject item : items) {
                        // For a merged item only the first relation counts, so its estate row
                        // comes from one source even when several were merged; a target item
                        // without any relation yields 0L.
                        Long sDetailId = getSdetailId(item.getLong("id"), mergeResponseDTO.getRelations());
                        DynamicObject sEstateItem = originalBillItemPkEstateItemMap.get(sDetailId);
                        if(null != sEstateItem) {
                            DynamicObject newItem = estateItems.addNew();
                            // copyDynamicObject would bring over the source row's seq, so the new
                            // row keeps the seq it got from addNew and numbering follows the
                            // target collection.
                            Object originalSeq = newItem.get("seq");
                            DynamicObjectUtil.copyDynamicObject(sEstateItem, newItem);
                            newItem.set("seq", originalSeq);
                        }
                    }
                }
            }
        }

        // Request items are restored whatever their bill type; without this the caller's source
        // bills would keep the prefixed names.
        DynamicObject[] requestBills = request.getBills();
        for (DynamicObject requestBill : requestBills) {
            DynamicObjectCollection items = requestBill.getDynamicObjectCollection("sim_original_bill_item");
            clearMergeGoodsName(request, items);
        }
    }

    private void clearMergeGoodsName(MergeRequestDTO request, DynamicObjectCollection items) {
        // 清洗明细品名
        if (request.isMergeBillDetail()) {
            for (int i = 0; i < items.size(); i++) {
                DynamicObject item = items.get(i);
                String goodsName = item.getString("goodsname");
                if (goodsName.startsWith(specialMergeItemKey)) {
                    String[] splitArray = goodsName.split(specialMergeItemKey);
                    if (splitArray.length == 3) {
                        item.set("goodsname", splitArray[2]);
                    }
                }
            }
        }
    }

    /**
     * Linear scan that returns the source detail of the first relation whose target detail
     * matches, or 0L when there is none.
     */
    private Long getSdetailId(long tDetailId, List<BillRelationDTO> relations) {
        for (BillRelationDTO relation : relations) {
            if(tDetailId == relation.gettDetailId().longValue()) {
                return relation.getsDetailId();
            }
        }
        return 0L;
    }

    /**
     * Stores the limits of the equipment found by org and machine number; any exception, whatever
     * its cause, leaves an empty LimitAmountsDTO instead of failing the merge.
     */
    private void getTaxEquipmentLimit(long orgId, String jqbh) {
        try {
            DynamicObject devObj = EquipmentUtil.getDevByCode(orgId, jqbh);
            this.limitAmountsDTO = new LimitAmountsDTO(devObj);
        } catch (Exception ignore) {
            this.limitAmountsDTO = new LimitAmountsDTO();
        }
    }

    /**
     * Applies only to detail merges. For each partially applied bill (confirmstate "1") that has a
     * merge rule, the full rule strategy is loaded, and a differentrowtypemerge of "2" is rejected
     * with the bill number in the message. The first such bill stops the merge.
     */
    private void checkIsCanMergeDetail(MergeRequestDTO request) {
        if (!request.isMergeBillDetail()) {
            return;
        }
        DynamicObject[] bills = request.getBills();
        HashMap<Object, DynamicObject> pkMergeRuleMap = new HashMap<>();
        for (DynamicObject bill : bills) {
            //部分申请的单据
            if ("1".equals(bill.getString("confirmstate"))) {
                DynamicObject mergeRule = bill.getDynamicObject("mergerule");
                if (mergeRule != null) {
                    DynamicObject mapRule = pkMergeRuleMap.get(mergeRule.getPkValue());
                    if (null != mapRule) {
                        mergeRule = mapRule;
                    } else {
                        // Rules are cached per primary key in a local map, so bills sharing a rule
                        // load it once; mergeRuleMap cannot serve here because mergeBill builds it
                        // later.
                        mergeRule = BusinessDataServiceHelper.loadSingle(mergeRule.getPkValue(), "bdm_merge_rule_strategy");
                        pkMergeRuleMap.put(mergeRule.getPkValue(), mergeRule);
                    }
                    Object mergeType = mergeRule.get("differentrowtypemerge");
                    if ("2".equals(mergeType)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据：%s为部分申请单据，进行合并明细时，不支持将合并明细数量置为1、-1。"
                                , "BillMergeHelper_0", "imc-sim-service", new Object[0]), bill.getString("billno")));
                    }
                }
            }
        }
    }

    /**
     * 根据发票类型及销方渠道获取尾差类型
     */
    public TaxDiffEnum getTaxDiff(DynamicObject bill, String jqbh) {
        // All-electronic invoices and electronic paper invoices use DIFF_006 when the seller tax
        // number is on the LQPT channel, and DIFF_RPA_001 otherwise. Other invoices use DIFF_006
        // only when the machine's maximum item deviation equals DIFFF_06, and keep the default
        // DIFF_AVG_001 otherwise. compareTo ignores scale, so a value with a different scale still
        // matches.
        TaxDiffEnum taxDiffEnum = TaxDiffEnum.DIFF_AVG_001;
        // 是否是电票、电子纸票
        if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
                || AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))) {
            if (EnterpriseHelper.isLqptChannel(bill.getString("salertaxno"))) {
                // 渠道
                taxDiffEnum = TaxDiffEnum.DIFF_006;
            } else {
                taxDiffEnum = TaxDiffEnum.DIFF_RPA_001;
            }
        } else {
            if (InvoiceConstant.DIFFF_06.compareTo(getItemsMaxTaxDiff(jqbh)) == 0) {
                taxDiffEnum = TaxDiffEnum.DIFF_006;
            }
        }

        return taxDiffEnum;
    }

    /**
     * 获取明细最大允许尾差
     */
    public BigDecimal getItemsMaxTaxDiff(DynamicObject bill, String jqbh) {
        // All-electronic invoices get DIFFF_06 directly; other invoices fall back to the
        // equipment-based lookup by machine number.
        return InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) ? InvoiceConstant.DIFFF_06 : getItemsMaxTaxDiff(jqbh);
    }

    /**
     * 获取明细最大允许尾差
     *
     * @param jqbh 机器编号
     * @return 最大允许尾差
     */
    public BigDecimal getItemsMaxTaxDiff(String jqbh) {
        // The result is cached per machine number in the local cache, and a missing or zero cached
        // value counts as a miss, so a new lookup runs. DIFF_01 is used when the number is blank,
        // when no equipment with that number and authstatus "1" exists, or when the equipment type
        // is in EquipmentType.taxDiff01Set. Any other equipment type gives DIFFF_06.
        String chachKey = "itemMaxTaxDiff" + jqbh;
        BigDecimal itemMaxTaxDiff = (BigDecimal) CacheHelper.getLocalCache(chachKey);
        if (!MathUtils.isNullOrZero(itemMaxTaxDiff)) {
            return itemMaxTaxDiff;
        }
        BigDecimal resultDiff = InvoiceConstant.DIFF_01;
        try {
            if (StringUtils.isBlank(jqbh)) {
                if (log.isInfoEnabled()) {
                    log.info("设置税控盘单行税额尾差失败,机器编号为空");
                }
                CacheHelper.putLocalCache(chachKey, resultDiff);
                return resultDiff;
            }
            // Only equipment with authstatus "1" is considered, and only its equipmenttype field
            // is loaded.
            QFilter equipFilter = new QFilter("equipmentno", "=", jqbh).and("authstatus", "=", "1");
            // 根据机器编号和状态查询税盘信息
            DynamicObject equipment = BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "equipmenttype", equipFilter.toArray());
            if (equipment == null) {
                if (log.isInfoEnabled()) {
                    log.info(String.format("设置税控盘单行税额尾差失败，未查询到税盘信息，税盘号[%s]", jqbh));
                }
                CacheHelper.putLocalCache(chachKey, resultDiff);
                return resultDiff;
            }
            String equipmentType = equipment.getString("equipmenttype");
            // Equipment types outside taxDiff01Set allow the DIFFF_06 deviation instead of
            // DIFF_01.
            if (!EquipmentType.taxDiff01Set.contains(equipmentType)) {
                resultDiff = InvoiceConstant.DIFFF_06;
            }
        } catch (Exception e) {
            if (log.isInfoEnabled()) {
                log.info("设置税控盘单行税额尾差失败,机器编号为空");
            }
        }
        // Also reached after an exception, so whatever resultDiff held at that moment is cached
        // and returned.
        CacheHelper.putLocalCache(chachKey, resultDiff);
        return resultDiff;
    }

    /**
     * 记录发票明细ID和单据对应关系和初始化合并规则map
     *
     * @param bills 待合并单据
     */
    private void createDetailId2BillRealtionAndInitMergeRuleMap(DynamicObject[] bills) {
        // Rebuilds both maps from scratch for each merge. Bills whose merge rule resolves to id 0
        // contribute no rule. A rule shared by several bills is loaded once because the ids go
        // through a set, and on duplicate loaded keys the first object is kept.
        this.detailId2BillMap = new HashMap<>(bills.length);
        Set<Object> mergeRulePk = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                this.detailId2BillMap.put(item.getLong("id"), bill);
            }

            long mergeRuleId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("mergerule"));
            if (mergeRuleId != 0) {
                mergeRulePk.add(mergeRuleId);
            }
        }

        DynamicObject[] load = BusinessDataServiceHelper.load(mergeRulePk.toArray(), EntityMetadataCache.getDataEntityType("bdm_merge_rule_strategy"));

        this.mergeRuleMap = Stream.of(load).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (v1, v2) -> v1));
    }

    /**
     * 合并发票表头，整单合并时按合并规则分组，否则每张单据单独一组
     *
     * @param request 合并请求参数
     * @return 合并后的表头,表体, LinkedHashMap的key为合并后merge的key
     */
    private LinkedHashMap<String, DynamicObjectCollection> mergeBillHead(MergeRequestDTO request) {
        // When bills are merged, BillMergeMethod.getMergeBillMap groups them using the merge
        // rules. Otherwise each bill forms its own group keyed by its primary key string, and a
        // repeated key keeps the first bill. Each group becomes one flat collection of the
        // pushable items of all its bills, in bill order.
        LinkedHashMap<String, List<DynamicObject>> billMaps;
        if (request.isMergeBill()) {
            billMaps = BillMergeMethod.getMergeBillMap(request.getBills(), this.mergeRuleMap);
        } else {
            billMaps = Stream.of(request.getBills()).collect(Collectors.toMap(k -> k.getPkValue().toString(), Collections::singletonList, (k1, k2) -> k1, LinkedHashMap::new));
        }

        LinkedHashMap<String, DynamicObjectCollection> mergeBillMap = new LinkedHashMap<>();
        billMaps.forEach((key, value) -> {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            for (DynamicObject obj : value) {
                DynamicObjectCollection details = obj.getDynamicObjectCollection("sim_original_bill_item");
                // Gift rows are never included; other rows are included when their remaining
                // applicable amount is non-zero or when isZeroPush holds.
                collection.addAll(details.stream().filter(this::canPushDetail).collect(Collectors.toList()));
            }
            //只要存在一行可以进行推送的明细，就可以发起申请
            if (CollectionUtils.isEmpty(collection) || collection.stream().allMatch(this::isZeroPush)) {
                // Thrown when a group has no pushable row, or only zero-amount rows not flagged
                // for zero push. For example, a bill whose only row has amount 0 and no
                // zeropushflag passes the filter but fails here. The message lists all bill
                // numbers of the group, comma-separated.
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s“剩余可申请金额”不能全为0。"
                        , "BillMergeHelper_1", "imc-sim-service", new Object[0]), value.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(","))));
            }
            mergeBillMap.put(key, collection);
        });

        return mergeBillMap;
    }

    // 判断详细项是否可以参与推送/合并
    private boolean canPushDetail(DynamicObject detail) {
        // 不参与赠品行
        if (detail.getBoolean("gift")) {
            return false;
        }
        // 剩余可申请金额不为0或为0金额推送行的都可以参与推送/合并
        return detail.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) != 0 ||
                isZeroPush(detail);
    }

    // 判断详细项是否是金额为0且未标记零推送的行
    private boolean isZeroPush(DynamicObject detail) {
        // True for a zero-amount row whose zeropushflag is not "1". Such rows pass canPushDetail
        // even with zero remaining amount, but a group made only of them is rejected.
        return !"1".equals(detail.getString("zeropushflag")) && detail.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0;
    }

    // 判断详细项是否是0行
    private boolean isZero(DynamicObject detail) {
        // Looks only at amount. Rows that are zero here get a zero-push relation instead of a
        // target row in createNormalItem, and their num and remainvalidnum are not added in
        // doMergeItem.
        return detail.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0;
    }

    private MergeResponseDTO mergeBillDetail(LinkedHashMap<String, DynamicObjectCollection> billDetailMap, MergeRequestDTO request) {
        // relations and removeBillList accumulate over all groups, and each group's checks receive
        // the whole lists built so far.
        List<DynamicObject> bills = new ArrayList<>(billDetailMap.size());//合并后的发票
        List<BillRelationDTO> relations = new ArrayList<>(billDetailMap.size());//发票关系
        List<MergeRemoveBillDTO> removeBillList = new ArrayList<>(billDetailMap.size());//合并金额不匹配时的去除单据
        // Each target bill number is this prefix, with one batch number per call, plus a suffix
        // from a counter starting at 1, so numbers follow group order.
        String newBillNoPrefix = "200_" + UUID.getBatchNumber() + '_';
        int i = 1;

        // Maps the comma-joined source bill numbers of each target bill to its new number; an
        // entry is made even for groups dropped later.
        Map<String, String> billNoMap = new HashMap<>(billDetailMap.size());
        // Set when a group is dropped because, after removing bills that failed the amount check,
        // it no longer mixes positive and negative bills; it only chooses the final error when no
        // bill remains.
        boolean isOnlyContailPositive = false;
        for (DynamicObjectCollection collection : billDetailMap.values()) {
            // The pair's value holds the ids of the source bills feeding this group, and it is
            // reduced in place further down when failed bills are removed.
            Pair<DynamicObject, Set<Long>> targetObjPair = createTargetObj(collection);
            DynamicObject tObj = targetObjPair.getKey();
            // jqbh comes from the request and overrides the value copied from the template bill.
            tObj.set("jqbh", request.getJqbh());

            //合并后是否合并明细
            boolean isMergeBillDetail = getMergeBillDetailFlag(collection.get(0).getLong("id"), tObj, request.isMergeBillDetail());

            //获取合并后单据对应的合并规则
            DynamicObject mergeRule = BillMergeMethod.getBillMergeRule(tObj, this.mergeRuleMap);

            //尾差处理是否为合并为多行
            boolean isMerge2Multiline = "1".equals(mergeRule.getString("deviationrule"))
                    && "2".equals(mergeRule.getString("nodeviationmergerule"));

            //明细合并字段默认包含原发票类型；负数单据按原蓝票行序号添加合并标识
            addItemMergeDefaultField(mergeRule);
            // For negative bills with a blue invoice number, goods names get per-sequence markers.
            // When markers are added, detail merging is forced on, and clearOriginalSeqMergeKey
            // strips the markers after the target rows are built.
            boolean addedOriginalSeqMergeKey = addOriginalSeqMergeKey(request.isMergeBillDetail(), tObj, collection);
            // 添加了原蓝票行序号合并标识时按合并明细处理
            if (addedOriginalSeqMergeKey) {
                isMergeBillDetail = true;
            }


            // Without detail merging, the whole collection is one "no_merge" list whose rows are
            // copied one by one.
            LinkedHashMap<String, List<DynamicObject>> billDetailMaps = getBillDetailMergeMap(isMergeBillDetail, collection, mergeRule);

            Collection<List<DynamicObject>> detailLists = billDetailMaps.values();
            for (List<DynamicObject> detailList : detailLists) {
                // Each list is one merge group. With detail merging, its rows collapse into one
                // target row per rowtype, plus any rows that dealMergeTax splits off.
                if (isMergeBillDetail) {
                    createMergeItems(tObj, detailList, relations, isMerge2Multiline);
                } else {
                    createNormalItem(tObj, detailList, relations);
                }
            }

            if (isMergeBillDetail) {
                // Remarks are joined only for merged rows; copied rows keep the remark taken from
                // their source.
                fillInLineRemark(relations, collection, tObj);
            }

            // 去除商品名称中的原蓝票行序号合并标识
            if (addedOriginalSeqMergeKey) {
                // Both the source items, which were prefixed in place, and the target rows copied
                // from them are stripped.
                clearOriginalSeqMergeKey(collection);
                clearOriginalSeqMergeKey(tObj.getDynamicObjectCollection("sim_original_bill_item"));
            }

            // Head totals are computed before the amount check and again at the end, after
            // tail-difference adjustment, item number handling and clearItemInfo have changed the
            // rows.
            BillMergeMethod.calcBillHeadAmount(tObj);

            boolean positiveIssue = false;
            // positiveIssue holds when the rule allows only positive issue and this group's source
            // bills include both a positive total and a non-positive one.
            if (mergeRule.getBoolean("onlypositive") && positiveAndNegativeMerge(request, targetObjPair.getValue())) {
                positiveIssue = true;
            }
            //检查合并后的单据
            removeBillList.addAll(BillCheckMethod.checkMergeAmount(tObj, relations, detailId2BillMap, mergeRule, isMergeBillDetail, positiveIssue));

            // The counter advances for every group, including groups dropped below, so the
            // returned bills can have gaps in their suffixes.
            String newBillNo = newBillNoPrefix + BillHelper.getBatchNumbersuffix(i++);
            billNoMap.put(tObj.getString("billno"), newBillNo);
            // With onlypositivenoissue, bills removed by the amount check are taken out of this
            // group's source set. If the rest no longer mixes signs, the group is dropped: the
            // relations of its remaining sources are removed and no target bill is added. Example:
            // a group of P1 (+) and N1 (-) loses N1; P1 alone is not mixed, so P1 yields no bill.
            if (CollectionUtils.isNotEmpty(removeBillList) && positiveIssue && mergeRule.getBoolean("onlypositivenoissue")) {
                Set<Long> sBillIdSet = targetObjPair.getValue();
                sBillIdSet.removeAll(removeBillList.stream().map(MergeRemoveBillDTO::getBillId).collect(Collectors.toSet()));
                if (!positiveAndNegativeMerge(request, sBillIdSet)) {
                    isOnlyContailPositive = true;
                    relations.removeAll(relations.stream().filter(r -> {
                        return sBillIdSet.contains(r.getsBillId());
                    }).collect(Collectors.toList()));
                    continue;
                }
            }
            // Runs on the full relation list, before the tail-difference adjustment.
            BillNegativeOffsetMethod.handleNumZero(mergeRule, isMergeBillDetail, tObj, relations);
            // A non-zero remaining deviation is fatal only when deviationrule is "1". The message
            // key follows the request's detail flag, not the per-group one, and the bill numbers
            // are listed one per line.
            BigDecimal taxDeviation = BillMergeMethod.adjustmentTailDifference(tObj, this.taxDiffEnum, relations);
            if (taxDeviation.compareTo(BigDecimal.ZERO) != 0) {
                if ("1".equals(mergeRule.getString("deviationrule"))) {
                    throw new MsgException(request.isMergeBillDetail() ? "mergeMoreThanTaxControl" : "singleMoreThanTaxControl"
                            , Stream.of(tObj.getString("billno").split(",")).collect(Collectors.joining(System.lineSeparator())));
                }
            }

            if (isMergeBillDetail) {
                // Only for merged details; it throws for partially applied bills when
                // samerowtypemerge is "2".
                dealItemNum(mergeRule, tObj);
            }

            BillCheckMethod.checkDiscount(tObj);
            BillMergeMethod.clearItemInfo(tObj, mergeRule);
            BillMergeMethod.calcBillHeadAmount(tObj);
            BillMergeMethod.fillInSplitRule(tObj, this.limitAmountsDTO);

            bills.add(tObj);
        }
        // Raised only when at least one group was dropped under the positive-only rule and no
        // target bill remains.
        if (isOnlyContailPositive && bills.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("当前无可开票单据。（合并规则配置为：正负单据合并，正数单据、明细未冲抵过负数行时，正数单据不开票）"
                    , "BillMergeHelper_4", "imc-sim-service", new Object[0]));
        }
        // The deduction check runs once, over all target bills together.
        BillCheckMethod.checkDeduction(bills);
        MergeResponseDTO mergeResponse = new MergeResponseDTO(bills, relations, billNoMap);
        mergeResponse.setRemoveBills(removeBillList);
        return mergeResponse;
    }

    /**
     * Appends originalinvoicetype to the rule's itemmergekey unless it is already there, so the
     * normalised original invoice type is part of the detail merge key. The object is the one held
     * in mergeRuleMap, so the change persists for later groups.
     */
    private void addItemMergeDefaultField(DynamicObject mergeRule) {
        String itemMergeKey = mergeRule.getString("itemmergekey");
        if (!String.valueOf(itemMergeKey).contains("originalinvoicetype")) {
            mergeRule.set("itemmergekey", itemMergeKey + "," + "originalinvoicetype");
        }

    }

    /**
     * 合并明细后，按关联关系拼接原明细行备注并截取长度
     *
     * @param relations 关联关系
     * @param collection 原明细
     * @param tObj 合并后单据
     */
    private void fillInLineRemark(List<BillRelationDTO> relations, DynamicObjectCollection collection, DynamicObject tObj) {
        // Groups the relations by target detail id. For each merged row, the non-blank remarks of
        // its source rows are joined with commas in collection order and cut to 200 by
        // GBKUtils.cutGBKString. Example: sources with remarks "a", blank and "b" give "a,b". Rows
        // without relations keep their remark.
        Map<Long, Set<Long>> relationGroup = relations.stream().collect(Collectors.groupingBy(BillRelationDTO::gettDetailId,
                Collectors.mapping(BillRelationDTO::getsDetailId, Collectors.toSet())));
        DynamicObjectCollection mergeItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
        for (DynamicObject mergeItem : mergeItems) {
            Set<Long> sDetailIds = relationGroup.get(mergeItem.getLong("id"));
            if (CollectionUtils.isEmpty(sDetailIds)) {
                continue;
            }
            String rowRemark = collection.stream().filter(detail -> sDetailIds.contains(detail.getLong("id")) &&
                    StringUtils.isNotBlank(detail.getString("remark"))).map(detail -> detail.getString("remark")).collect(Collectors.joining(","));
            mergeItem.set("remark", GBKUtils.cutGBKString(rowRemark, 200));
        }
    }


    /**
     * True when the bills in the id set include both a positive totalamount and a non-positive
     * one. A zero total counts as non-positive, so totals of 100 and 0 count as mixed. Bills
     * outside the set are ignored, and an empty set gives false.
     */
    private boolean positiveAndNegativeMerge(MergeRequestDTO request, Set<Long> sBillIdSet) {
        DynamicObject[] bills = request.getBills();
        Set<Boolean> positiveAndNegativeSet = new HashSet<>(4);// 存储单据是否为正数
        for (DynamicObject bill : bills) {
            if (sBillIdSet.contains(bill.getLong("id"))) {
                positiveAndNegativeSet.add(bill.getBigDecimal("totalamount").compareTo(BigDecimal.ZERO) > 0);
            }
        }

        return positiveAndNegativeSet.size() > 1;
    }

    /**
     * 获取合并后发票单子是否合并明细。
     * <p>如果是E05，不做合并</p>
     * <p>如果原始单据是特殊来源类型，不按照请求的合并明细参数来，只合并整单即可</p>
     * <p>如果单子来源是KINGDEE_FI，按照单据的合并开具类型来</p>
     *
     * @param DetailId              合并后的原票的明细ID，用来获取原票 {@link #detailId2BillMap}
     * @param tObj                  合并后单子
     * @param requestMergeBillDetail 集成传参
     * @return true 合并明细
     */
    private boolean getMergeBillDetailFlag(long DetailId, DynamicObject tObj, boolean requestMergeBillDetail) {
        // E05 target bills never merge details. Otherwise the source bill of the group's first
        // detail decides. A special billsourcetype blocks detail merging unless the target's
        // billsourcetype is "D". Bills not from KINGDEE_FI follow the request flag, while
        // KINGDEE_FI bills merge details when the target's splitormergeflag, copied from the
        // template bill, is "2" or "3".
        if ("E05".equals(tObj.getString("specialtype"))) {
            return false;
        }
        DynamicObject bill = detailId2BillMap.get(DetailId);

        // 原单据非特殊来源类型，或合并后单据来源类型为D时可合并明细
        boolean isCanMergeBill = !OriginalBillConstant.isSpecialSourcType(bill.getString("billsourcetype")) || "D".equals(tObj.getString("billsourcetype"));
        if (!isCanMergeBill) {
            return false;
        }

        if (!"KINGDEE_FI".equals(bill.getString("systemsource"))) {
            return requestMergeBillDetail;
        } else {
            return "2".equals(tObj.getString("splitormergeflag")) || "3".equals(tObj.getString("splitormergeflag"));
        }

    }

    /**
     * Only when samerowtypemerge is "2". Partially applied target bills are rejected, the bill
     * gets mergelable "1", and each row goes through ItemMerge2OneHelper.dealNumOne and then
     * BillCalcMethod.calcPrice, using the all-electronic flag computed here.
     */
    private void dealItemNum(DynamicObject mergeRule, DynamicObject tObj) {
        boolean isAllEle = InvoiceUtils.isAllEInvoice(tObj.getString("invoicetype")) || "1".equals(tObj.getString("iselepaper"));
        String confirmState = tObj.getString("confirmstate");
        if ("2".equals(mergeRule.getString("samerowtypemerge"))) {
            if ("1".equals(confirmState)) {
                throw new KDBizException(ResManager.loadKDString("所选单据包含部分申请的单据不支持合并规则：数量置为1，反算单价"
                        , "BillMergeHelper_2", "imc-sim-service", new Object[0]));
            }
            DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
            tObj.set("mergelable", "1");
            for (DynamicObject item : tItems) {
                ItemMerge2OneHelper.dealNumOne(item);
                BillCalcMethod.calcPrice(item, isAllEle);
            }
        }
    }

    /**
     * 创建目标对象的基本信息，后续往对象中塞明细信息
     *
     * @param collection 待合并明细集合
     * @return 目标单据及来源单据id集合
     */
    private Pair<DynamicObject, Set<Long>> createTargetObj(DynamicObjectCollection collection) {
        //以第一条明细所属单据为模板
        DynamicObject sObj = detailId2BillMap.get(collection.get(0).getLong("id"));
        // The source bill of the group's first detail is the template. Its header is copied
        // without entries, a new global id is set, and the audit and invoice fields are cleared.
        // The group's source bills then supply bill numbers, remarks and freight rows, while other
        // entries come from the template alone.
        DynamicObject tObj = new DynamicObject(sObj.getDynamicObjectType());
        DynamicObjectUtil.copyDynamicObjectWithOutItems(sObj, tObj);

        tObj.set("id", DBServiceHelper.genGlobalLongId());
        clearMergeBillField(tObj);

        //从待合并明细对应的单据中获取单据号、备注
        Set<String> billNos = new HashSet<>(16);
        // Remarks and freight entries are collected once per source bill, in the order the bills
        // first appear among the details.
        Set<Long> sBillIds = new HashSet<>(16);
        List<String> remarks = new ArrayList<>(16);
        List<DynamicObjectCollection> freightList = new ArrayList<>(16);
        for (DynamicObject sItem : collection) {
            // billNos is a HashSet, so the comma-joined billno lists each bill once, in no defined
            // order.
            billNos.add(detailId2BillMap.get(sItem.getLong("id")).getString("billno"));
            DynamicObject obj = detailId2BillMap.get(sItem.getLong("id"));
            //过滤掉相同的单据
            if (!sBillIds.contains(obj.getLong("id"))) {
                remarks.add(obj.getString("invoiceremark"));
                sBillIds.add(obj.getLong("id"));
                //获取运输表体集合
                if ("E04".equals(obj.getString("specialtype"))) {
                    freightList.add(obj.getDynamicObjectCollection("freights"));
                }
            }
        }
        tObj.set("billno", String.join(",", billNos));

        Stream<String> remarkStream = remarks.stream().filter(StringUtils::isNotBlank);
        // The rule is resolved from the new header, which carries the template's fields.
        DynamicObject mergeRule = BillMergeMethod.getBillMergeRule(tObj, this.mergeRuleMap);
        // Remark merge type "2" drops repeated remarks; otherwise identical remarks from different
        // bills all appear.
        if ("2".equals(mergeRule.getString("remarkmergetype"))) {
            remarkStream = remarkStream.distinct();
        }
        String invoiceType = tObj.getString("invoicetype");
        String invoiceRemark = remarkStream.collect(Collectors.joining(","));
        boolean isAllEle = "1".equals(sObj.get("iselepaper"));
        // For bills that are neither all-electronic nor electronic paper, remarks are cut by
        // GBKUtils.cutGBKString: to 180 when the copied invoiceamount is negative, to 230
        // otherwise. Other bills are cut to 450 characters.
        if (!InvoiceUtils.isAllEInvoice(invoiceType) && !isAllEle) {
            //根据字段长度，截取
            invoiceRemark = GBKUtils.cutGBKString(invoiceRemark, tObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0 ? 180 : 230);
        } else if (invoiceRemark.length() > 450) {
            invoiceRemark = invoiceRemark.substring(0, 450);
        }

        tObj.set("invoiceremark", invoiceRemark);


        // 复制除开票明细和运输表体外的其他分录
        DataEntityPropertyCollection properties = sObj.getDynamicObjectType().getProperties();
        // Each other entry type is copied row by row from the template only, so the same entries
        // of the other source bills are not carried over; items are added later by the merge
        // steps.
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp && !"sim_original_bill_item".equals(property.getName()) && !"freights".equals(property.getName())) {
                DynamicObjectCollection sItems = sObj.getDynamicObjectCollection(property.getName());
                DynamicObjectCollection tItems = tObj.getDynamicObjectCollection(property.getName());
                for (DynamicObject sItem : sItems) {
                    DynamicObject tItem = tItems.addNew();
                    DynamicObjectUtil.copyDynamicObjectWithOutItems(sItem, tItem);
                }
            }
        }
        //赋值运输表体明细行
        if (CollectionUtils.isNotEmpty(freightList)){
            // Cleared first, then filled with the freight rows of each E04 source bill, in the
            // order those bills were found.
            DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("freights");
            tItems.clear();
            for (DynamicObjectCollection freights : freightList) {
                for (DynamicObject freight : freights) {
                    DynamicObject tItem = tItems.addNew();
                    DynamicObjectUtil.copyDynamicObjectWithOutItems(freight, tItem);
                }
            }
        }
        // The returned id set feeds the positive and negative checks in mergeBillDetail.
        return Pair.of(tObj, sBillIds);
    }

    /**
     * 清理合并后单据的审核及开票信息
     *
     * @param tObj 合并后单据
     */
    private void clearMergeBillField(DynamicObject tObj) {
        // Resets auditor, audit date, invoice code and number, issue time, status and invoiced
        // totals, so the new bill starts unissued.
        DataEntityPropertyCollection properties = tObj.getDynamicObjectType().getProperties();
        setPropertyVal(tObj, properties, "auditor", 0L);
        setPropertyVal(tObj, properties, "auditdate", null);
        setPropertyVal(tObj, properties, "invoicecode", "");
        setPropertyVal(tObj, properties, "invoiceno", "");
        setPropertyVal(tObj, properties, "issuetime", null);
        setPropertyVal(tObj, properties, "invoicestatus", "");

        setPropertyVal(tObj, properties, "invoicedtotalamount", BigDecimal.ZERO);
        setPropertyVal(tObj, properties, "invoicedtax", BigDecimal.ZERO);
        setPropertyVal(tObj, properties, "invoicedamount", BigDecimal.ZERO);
    }

    /**
     * The containsKey check lets one list of field names serve bill types that lack some of them;
     * missing fields are skipped.
     */
    private void setPropertyVal(DynamicObject tObj, DataEntityPropertyCollection properties, String key, Object val) {
        if (properties.containsKey(key)) {
            tObj.set(key, val);
        }
    }

    /**
     * 按顺序往正常的单据塞明细</br>
     *
     * @param tObj         目标单据对象
     * @param detailList   当前待合并的明细
     * @param relations    关联关系表
     */
    private void createNormalItem(DynamicObject tObj, List<DynamicObject> detailList, List<BillRelationDTO> relations) {
        // Copies each source row into a new target row with a new id. Zero-amount rows are the
        // exception: they only get a zero-push relation with target detail 0. The relation stores
        // the tax-exclusive amount, while the target's remainvalidamount is tax-inclusive either
        // way. Example: with hsbz "1", remaining 113 and tax 13 give relation amount 100 and
        // target 113; with hsbz "0", remaining 100 and tax 13 also give 100 and 113.
        DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");

        boolean isTax = "1".equals(tObj.getString("hsbz"));
        for (DynamicObject sItem : detailList) {
            Long sDetailId = sItem.getLong("id");
            DynamicObject sObj = detailId2BillMap.get(sDetailId);
            if (isZero(sItem)) {
                addNormalZeroRelation(sItem, tObj, relations);
                continue;
            }

            DynamicObject tItem = tItems.addNew();
            DynamicObjectUtil.copyDynamicObject(sItem, tItem);
            tItem.set("id", DBServiceHelper.genGlobalLongId());

            BigDecimal remainValidAmount = sItem.getBigDecimal("remainvalidamount");
            BigDecimal remainValidTax = sItem.getBigDecimal("remainvalidtax");
            // 不含税金额
            BigDecimal amount = isTax ? remainValidAmount.subtract(remainValidTax) : remainValidAmount;
            tItem.set("remainvalidamount", amount.add(remainValidTax));

            BillRelationDTO billRelation = new BillRelationDTO(sObj.getLong("id"), sObj.getString("billno"),
                    sDetailId, tObj.getLong("id"), "", tItem.getLong("id"),
                    amount, sItem.getBigDecimal("remainvalidtax"), sItem.getBigDecimal("remainvalidnum"), sItem.getBigDecimal("unitprice"), "sim_vatinvoice");
            billRelation.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(sObj.get("orgid")));
            relations.add(billRelation);
        }
    }

    /**
     * 按关系表合并明细</br>
     * @param tObj 目标单据对象
     * @param detailList 当前待合并的明细
     * @param relations 关联关系表
     * @param isMerge2Multiline 尾差处理是否为合并为多行
     */
    private void createMergeItems(DynamicObject tObj, List<DynamicObject> detailList, List<BillRelationDTO> relations, boolean isMerge2Multiline) {
        // itemsNowIndex marks where this group's rows start in the target; only rows from that
        // point on are merge candidates, and dealMergeTax revisits them. The loop below checks
        // whether non-discount rows (rowtype other than "1") have both positive and negative
        // remaining amounts.
        int itemsNowIndex = tObj.getDynamicObjectCollection("sim_original_bill_item").size();

        boolean hasPositive = false;
        boolean hasNegative = false;
        for (DynamicObject item : detailList) {
            if ("1".equals(item.getString("rowtype"))) {
                continue;
            }
            if (item.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) > 0) {
                hasPositive = true;
            } else if (item.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) < 0) {
                hasNegative = true;
            }
            if (hasPositive && hasNegative) {
                break;
            }
        }
        boolean hasPositiveAndNegative = hasPositive && hasNegative;

        // 计算剩余可申请金额合计是否为0
        Stream<DynamicObject> stream = detailList.stream();
        // With mixed signs the sum covers all rows; otherwise discount rows are left out. A zero
        // sum means the group nets out. Example: rows of +100 and -100 sum to zero, so neither
        // becomes a target row and both get zero-push relations.
        if (!hasPositiveAndNegative) {
            stream = stream.filter(item -> !"1".equals(item.getString("rowtype")));
        }
        boolean isSumZero = stream.map(item -> item.getBigDecimal("remainvalidamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add).compareTo(BigDecimal.ZERO) == 0;

        // Keyed by index into detailList, so dealMergeTax can map a recorded deviation back to its
        // source row.
        Map<Integer, MergeTaxDeviationDTO> taxDeviationMap = new HashMap<>(detailList.size());
        // 遍历待合并集合，开始塞入明细
        for (int i = 0; i < detailList.size(); i++) {
            DynamicObject nowItem = detailList.get(i);
            //1 合计为0，则都添加关联关系
            if (isSumZero) {
                addNormalZeroRelation(nowItem, tObj, relations);
                continue;
            }
            //2 金额不为0的行，记录对应的税额差值
            if (!isZero(nowItem)) {
                //不含税时可开金额加上税额一起计算
                BigDecimal taxAmount = nowItem.getBigDecimal("remainvalidamount")
                        .add("1".equals(tObj.getString("hsbz"))?BigDecimal.ZERO:nowItem.getBigDecimal("remainvalidtax"));
                // The deviation is measured on a tax-inclusive amount: when hsbz is not "1" the
                // remaining tax is added, so remaining 100 and tax 13 give 113.
                taxDeviationMap.put(i, new MergeTaxDeviationDTO(nowItem.getString("rowtype"),BillCalcMethod.getTaxDeviation(tObj, nowItem, taxAmount, nowItem.getBigDecimal("remainvalidtax"))));
            }

            // Rows merge into the last target row of the same rowtype added for this group, so
            // before dealMergeTax each group yields one target row per rowtype present.
            DynamicObject beMergeItem = findLastSameItem(tObj, itemsNowIndex, nowItem);

            if (beMergeItem == null) {
                addNewItem(nowItem, tObj, relations, tObj.getDynamicObjectCollection("sim_original_bill_item").size());
            } else {
                doMergeItem(beMergeItem, nowItem, tObj, relations);
            }
        }


        // Only for rules whose tail handling is merging into multiple lines; it moves source rows
        // out of target rows whose deviation does not pass the checks.
        if (isMerge2Multiline) {
            dealMergeTax(detailList, itemsNowIndex, taxDeviationMap, tObj, relations);
        }
    }

    /**
     * Records a relation with target detail id 0 and pushZero set, without creating a target row.
     * The stored amount is tax-exclusive: remainvalidtax is subtracted when hsbz is "1".
     */
    private void addNormalZeroRelation(DynamicObject nowItem, DynamicObject tObj, List<BillRelationDTO> relations) {
        Long sDetailId = nowItem.getLong("id");
        DynamicObject sObj = detailId2BillMap.get(sDetailId);
        boolean isTax = "1".equals(tObj.getString("hsbz"));
        BigDecimal amount = nowItem.getBigDecimal("remainvalidamount").subtract(isTax ? nowItem.getBigDecimal("remainvalidtax") : BigDecimal.ZERO);
        BillRelationDTO billRelation = new BillRelationDTO(sObj.getLong("id"), sObj.getString("billno"),
                sDetailId, tObj.getLong("id"), "", 0L,
                amount, nowItem.getBigDecimal("remainvalidtax"), nowItem.getBigDecimal("remainvalidnum"), nowItem.getBigDecimal("unitprice"), "sim_vatinvoice");
        billRelation.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(sObj.get("orgid")));
        billRelation.setPushZero(true);
        relations.add(billRelation);
    }

    /**
     * 处理尾差处理为合并为多行的情况
     *
     * @param detailList 待合并的开票明细
     * @param tItemSize 合并前目标单据的明细数量
     * @param taxDeviationMap 税额差异
     * @param tObj 账单信息
     * @param relations 关联关系
     */
    private void dealMergeTax(List<DynamicObject> detailList, int tItemSize, Map<Integer, MergeTaxDeviationDTO> taxDeviationMap, DynamicObject tObj, List<BillRelationDTO> relations) {
        // Walks this group's target rows from tItemSize onward. A row is left alone when it passes
        // the DIFFF_06 comparison and both BillMergeMethod deviation checks, or when a single
        // source feeds it. Otherwise the same-rowtype source row with the nearest recorded
        // deviation is subtracted from it and placed elsewhere through addOrMergeItem, and the
        // index steps back so the changed row is checked again.
        DynamicObject mergeRule = BillMergeMethod.getBillMergeRule(tObj, this.mergeRuleMap);
        DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
        boolean isTax = "1".equals(tObj.getString("hsbz"));
        for (int nowIndex = tItemSize; nowIndex < tItems.size(); nowIndex++) {
            DynamicObject tItem = tItems.get(nowIndex);
            BigDecimal taxDeviation = BillCalcMethod.getTaxDeviation(tObj, tItem, tItem.getBigDecimal("remainvalidamount"), tItem.getBigDecimal("remainvalidtax"));
            if (!BigDecimalUtil.compare(taxDeviation, BigDecimal.ZERO, InvoiceConstant.DIFFF_06)
                    && BillMergeMethod.checkBwTaxDeviation(tObj, taxDiffEnum)
                    && BillMergeMethod.checkRpaTaxDeviation(tObj, tItem, taxDeviation, taxDiffEnum)) {
                continue;
            }
            //关系中只有一条来源明细时，不再处理本行
            if (relations.stream().filter(relation -> relation.gettDetailId().equals(tItem.getLong("id"))).count() == 1L) {
                continue;
            }

            //获取最接近的明细行的下标
            Integer taxDeviationNearIndex = getTaxDeviationNear(taxDeviationMap, tItem.getString("rowtype"), taxDeviation);
            if (taxDeviationNearIndex == null) {
                //没有可调整的同类行，则跳过
                continue;
            }

            DynamicObject sSubItem = detailList.get(taxDeviationNearIndex);
            subItem(isTax, tItem, sSubItem, relations);
            // Removed so the same source row is never picked twice.
            taxDeviationMap.remove(taxDeviationNearIndex);

            // A plain row that is not followed by its own discount row is moved alone.
            boolean ModifyItem = !"1".equals(sSubItem.getString("rowtype")) && !isBeDisount(detailList, mergeRule, taxDeviationNearIndex);
            if (ModifyItem) {
                addOrMergeItem(sSubItem, tObj, relations, nowIndex);
            } else if ("1".equals(sSubItem.getString("rowtype"))) {
                // A discount source row moves together with the row before it, which must be a
                // non-discount row with the same merge key. The target's discounted row is taken
                // to be the one just before the current index.
                DynamicObject sSubBeDiscountItem = detailList.get(taxDeviationNearIndex - 1);
                if ("1".equals(sSubBeDiscountItem.getString("rowtype"))) {
                    //前一行也是折扣行，不支持
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%1$s”商品“%2$s”存在折扣行，不支持合并规则尾差处理为合并为多行，请前往“发票云>基础资料>开票参数设置>合并配置”中修改尾差处理规则后开票。"
                            , "BillMergeHelper_3", "imc-sim-service", new Object[0]), tObj.getString("billno"), tItem.get("goodsname")));
                }
                if (!BillMergeMethod.getMergeBillDetailKey(sSubItem, null, mergeRule, true).equals(BillMergeMethod.getMergeBillDetailKey(sSubBeDiscountItem, null, mergeRule, true))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%1$s”商品“%2$s”存在折扣行，不支持合并规则尾差处理为合并为多行，请前往“发票云>基础资料>开票参数设置>合并配置”中修改尾差处理规则后开票。"
                            , "BillMergeHelper_3", "imc-sim-service", new Object[0]), tObj.getString("billno"), tItem.get("goodsname")));
                }

                DynamicObject tBeDiscountItem = tItems.get(nowIndex - 1);
                BigDecimal remainValidAmount = BigDecimalUtil.add(sSubBeDiscountItem.getBigDecimal("remainvalidamount"), (isTax ? BigDecimal.ZERO : sSubBeDiscountItem.getBigDecimal("remainvalidtax")));
                // If the target discounted row holds exactly the source's tax-inclusive remaining
                // amount, subtracting would empty it, so the merge is rejected.
                if (tBeDiscountItem.getBigDecimal("remainvalidamount").compareTo(remainValidAmount) == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号“%1$s”商品“%2$s”存在折扣行，不支持合并规则尾差处理为合并为多行，请前往“发票云>基础资料>开票参数设置>合并配置”中修改尾差处理规则后开票。"
                            , "BillMergeHelper_3", "imc-sim-service", new Object[0]), tObj.getString("billno"), tItem.get("goodsname")));
                }
                subItem(isTax, tBeDiscountItem, sSubBeDiscountItem, relations);
                addOrMergeItem(sSubBeDiscountItem, sSubItem, tObj, relations, nowIndex);
                taxDeviationMap.remove(taxDeviationNearIndex - 1);
                // Together with the decrement at the end of the loop, the next pass re-checks the
                // row before the current one, which is the discounted row just reduced.
                nowIndex--;
            } else {
                // For a plain row followed by its own discount row, the discount is subtracted
                // from the target row after the current one, which is dropped when its remaining
                // amount reaches zero; both source rows then move as a pair.
                DynamicObject tDiscountRow = tItems.get(nowIndex + 1);
                DynamicObject sDiscountRow = detailList.get(taxDeviationNearIndex + 1);
                subItem(isTax, tDiscountRow, sDiscountRow, relations);

                //折扣行扣减后金额为0则移除
                if (tDiscountRow.getBigDecimal("remainvalidamount").compareTo(BigDecimal.ZERO) == 0) {
                    tItems.remove(tDiscountRow);
                }

                addOrMergeItem(sSubItem, sDiscountRow, tObj, relations, nowIndex + 1);
                taxDeviationMap.remove(taxDeviationNearIndex + 1);
            }
            // Steps back so the loop's increment revisits the row just changed.
            nowIndex--;
        }
    }

    /**
     * Looks after startIndex for the first target row of the same rowtype that accepts the source
     * row. The merge is first tried on a clone, which must pass the DIFFF_06 row check and
     * checkBwMergeItem. The first row that passes gets the real merge and a relation. If none
     * passes, the source row is appended as a new row.
     */
    private void addOrMergeItem(DynamicObject sItem, DynamicObject tObj, List<BillRelationDTO> relations, int startIndex) {
        DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = startIndex + 1; i < tItems.size(); i++) {
            DynamicObject tItem = tItems.get(i);
            if (!sItem.getString("rowtype").equals(tItem.getString("rowtype"))) {
                continue;
            }

            // The clone keeps the real row unchanged when the trial merge is rejected.
            DynamicObject beMergeItem = (DynamicObject) OrmUtils.clone(tItem, false, false);

            if (!checkMergeItem(beMergeItem, sItem, tObj) || !checkBwMergeItem(beMergeItem, tObj, this.taxDiffEnum, false)) {
                continue;
            }

            doMergeItem(tItem, sItem, tObj, relations);
            return;
        }

        addNewItem(sItem, tObj, relations, tObj.getDynamicObjectCollection("sim_original_bill_item").size());
    }

    /**
     * Enforced only for DIFF_AVG_001. Sums the tax deviation of all target rows, using the merged
     * copy in place of the row with the same id, and allows 0.01 per row, plus one row when
     * isAddRow is set. Example: three rows plus one added allow 0.04; a sum of -0.035 rounds
     * half-up to -0.04, whose absolute value 0.04 passes.
     */
    private boolean checkBwMergeItem(DynamicObject mergeItem, DynamicObject tObj, TaxDiffEnum taxDiffEnum, boolean isAddRow) {
        //非DIFF_AVG_001尾差类型不校验
        if (taxDiffEnum != TaxDiffEnum.DIFF_AVG_001) {
            return true;
        }

        //校验合并后的总尾差
        DynamicObjectCollection items = tObj.getDynamicObjectCollection("sim_original_bill_item");
        BigDecimal taxDeviationSum = BigDecimal.ZERO;
        for (DynamicObject tItem : items) {
            if (tItem.getLong("id") == mergeItem.getLong("id")) {
                taxDeviationSum = taxDeviationSum.add(BillCalcMethod.getTaxDeviation(tObj, mergeItem, mergeItem.getBigDecimal("remainvalidamount"), mergeItem.getBigDecimal("remainvalidtax")));
            } else {
                taxDeviationSum = taxDeviationSum.add(BillCalcMethod.getTaxDeviation(tObj, tItem, tItem.getBigDecimal("remainvalidamount"), tItem.getBigDecimal("remainvalidtax")));
            }
        }
        //每行允许0.01的总尾差
        BigDecimal taxDeviation = InvoiceConstant.DIFF_01.multiply(new BigDecimal(items.size() + (isAddRow ? 1 : 0)));
        return taxDeviation.compareTo(taxDeviationSum.setScale(2, 4).abs()) >= 0;
    }

    /**
     * Places a discounted row and its discount row after startIndex. A target row not followed by
     * its own discount takes the discounted row if the trial merge and the total-deviation check,
     * counting one added row, pass; the discount then becomes a new row right after it. A target
     * row with its own discount must accept both rows and pass checkRpaDiscountMergeItem. If no
     * row fits, both are appended, discounted row first.
     */
    private void addOrMergeItem(DynamicObject sBeDisountItem, DynamicObject sDiscountItem, DynamicObject tObj, List<BillRelationDTO> relations, int startIndex) {
        DynamicObject mergeRule = BillMergeMethod.getBillMergeRule(tObj, this.mergeRuleMap);
        DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = startIndex + 1; i < tItems.size(); i++) {
            DynamicObject tItem = tItems.get(i);
            // Discount rows are never merge targets themselves; they are handled together with the
            // row before them.
            if ("1".equals(tItem.getString("rowtype"))) {
                continue;
            }
            //当前不是折扣行，且下一行是同组折扣行时，连同折扣行一起合并
            if (!isBeDisount(tItems, mergeRule, i)) {
                DynamicObject beNormalMerItem = (DynamicObject) OrmUtils.clone(tItem, false, false);
                if (checkMergeItem(beNormalMerItem, sBeDisountItem, tObj) && checkBwMergeItem(beNormalMerItem, tObj, this.taxDiffEnum, true)) {
                    doMergeItem(tItem, sBeDisountItem, tObj, relations);
                    addNewItem(sDiscountItem, tObj, relations, i + 1);
                    return;
                }
                continue;
            }
            DynamicObject discountItem = tItems.get(i + 1);
            DynamicObject beNormalMerItem = (DynamicObject) OrmUtils.clone(tItem, false, false);
            DynamicObject beDiscountMergeItem = (DynamicObject) OrmUtils.clone(discountItem, false, false);
            if (!checkMergeItem(beNormalMerItem, sBeDisountItem, tObj) || !checkMergeItem(beDiscountMergeItem, sDiscountItem, tObj)
                    || !checkBwMergeItem(beNormalMerItem, tObj, this.taxDiffEnum, false)
                    || !checkRpaDiscountMergeItem((DynamicObject) OrmUtils.clone(discountItem, false, false), sDiscountItem, tObj)) {
                continue;
            }

            doMergeItem(tItem, sBeDisountItem, tObj, relations);
            doMergeItem(discountItem, sDiscountItem, tObj, relations);
            return;
        }

        addNewItem(sBeDisountItem, tObj, relations, tObj.getDynamicObjectCollection("sim_original_bill_item").size());
        addNewItem(sDiscountItem, tObj, relations, tObj.getDynamicObjectCollection("sim_original_bill_item").size());
    }

    /**
     * Trial merge on the given copy without relations, then the row deviation check with DIFF_01
     * instead of the DIFFF_06 used by checkMergeItem.
     */
    private boolean checkRpaDiscountMergeItem(DynamicObject beDiscountMergeItem, DynamicObject sDiscountItem, DynamicObject tObj) {
        doMergeItem(beDiscountMergeItem, sDiscountItem, tObj, null);
        return BillCheckMethod.checkItemIsMoreThanDeviation(beDiscountMergeItem, tObj, InvoiceConstant.DIFF_01);
    }

    /**
     * 下一行item是折扣行，并且当前行和下一行是同一组合并明细
     *
     * @param detailList              所有明细
     * @param mergeRule               合并规则
     * @param taxDeviationNearIndex   找到的最近的那个item的下标
     * @return 最近的那个item的下一个是不是同一组合并的折扣行
     */
    public static boolean isBeDisount(List<DynamicObject> detailList, DynamicObject mergeRule, int taxDeviationNearIndex) {
        // The last index has no next row. Otherwise the result is true only when the next row has
        // rowtype "1" and the same detail merge key as the row at the index. It is used on source
        // lists and on target collections alike.
        if (taxDeviationNearIndex + 1 == detailList.size()) {
            return false;
        }

        DynamicObject nextItem = detailList.get(taxDeviationNearIndex + 1);
        String nextItemKey = BillMergeMethod.getMergeBillDetailKey(nextItem, null, mergeRule, true);
        String itemKey = BillMergeMethod.getMergeBillDetailKey(detailList.get(taxDeviationNearIndex), null, mergeRule, true);
        return "1".equals(nextItem.getString("rowtype")) && nextItemKey.equals(itemKey);
    }

    /**
     * 找到taxDeviationMap中与当前itemTaxDeviation最接近的明细行
     *
     * @param taxDeviationMap   缓存着对应税额差的行下标键值对
     * @param rowType           当前行明细的type，会根据type去获取相同的行
     * @param taxDeviation      当前行的税额差
     * @return 与当前itemTaxDeviation最接近的明细行的下标
     */
    private Integer getTaxDeviationNear(Map<Integer, MergeTaxDeviationDTO> taxDeviationMap, String rowType, BigDecimal taxDeviation) {
        // Only entries of the same rowtype are candidates, so discount rows are only swapped for
        // discount rows.
        Set<Map.Entry<Integer, MergeTaxDeviationDTO>> entries = taxDeviationMap.entrySet();
        //通过type 进行分类
        List<Map.Entry<Integer, MergeTaxDeviationDTO>> taxDeviationList = entries.stream().filter(o -> o.getValue().getRowType().equals(rowType)).collect(Collectors.toList());
        return getTaxDeviationNear(taxDeviationList, taxDeviation);
    }


    /**
     * Returns the key of the entry whose recorded deviation is closest to taxDeviation; on a tie
     * the earlier entry in the list wins, and the list order comes from a HashMap entry set.
     * Example: a target of 0.05 with candidates 2→0.02 and 5→0.04 gives differences of 0.03 and
     * 0.01, so 5 is returned.
     */
    public static Integer getTaxDeviationNear(List<Map.Entry<Integer, MergeTaxDeviationDTO>> taxDeviationList, BigDecimal taxDeviation) {
        if (taxDeviationList.size() == 0) {
            //没有同类明细时返回null
            return null;
        }

        Map.Entry<Integer, MergeTaxDeviationDTO> findEntry = taxDeviationList.get(0);
        BigDecimal findDiff = taxDeviation.subtract(findEntry.getValue().getTaxDeviation()).abs();
        for (Map.Entry<Integer, MergeTaxDeviationDTO> entry : taxDeviationList) {
            BigDecimal abs = taxDeviation.subtract(entry.getValue().getTaxDeviation()).abs();
            if (abs.compareTo(findDiff) < 0) {
                findDiff = abs;
                findEntry = entry;
            }
        }

        return findEntry.getKey();
    }

    /**
     * 找到tObj中，type相同的最后那一行
     *
     * @param tObj     目标单据
     * @param tItemSize 合并前目标单据的明细数量
     * @param sItem    源数据
     * @return 相同type的最后一行，没有则为null
     */
    private DynamicObject findLastSameItem(DynamicObject tObj, int tItemSize, DynamicObject sItem) {
        // Scans backwards from the last target row down to tItemSize, so rows added for earlier
        // groups are never returned.
        DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = tItems.size() - 1; i >= tItemSize; i--) {
            DynamicObject item = tItems.get(i);
            //合并的时候，按照type来相同合并
            if (!sItem.getString("rowtype").equals(item.getString("rowtype"))) {
                continue;
            }
            return item;
        }

        return null;
    }

    //此处金额未考虑合并金额不匹配策略，在合并发票后再考虑
    private void addNewItem(DynamicObject nowItem, DynamicObject tObj, List<BillRelationDTO> relations, int index) {
        // Inserts a fresh row at index, which may be in the middle, copies the source into it and
        // gives it a new id. remainvalidamount becomes tax-inclusive as in createNormalItem, a
        // zero-amount source sets remainvalidnum to 0, and a relation with the tax-exclusive
        // amount is recorded.
        DynamicObjectCollection tItems = tObj.getDynamicObjectCollection("sim_original_bill_item");
        BigDecimal remainValidAmount = nowItem.getBigDecimal("remainvalidamount");
        BigDecimal remainValidTax = nowItem.getBigDecimal("remainvalidtax");
        // 不含税金额
        BigDecimal amount = "1".equals(tObj.getString("hsbz")) ? remainValidAmount.subtract(remainValidTax) : remainValidAmount;

        DynamicObject tItem = (DynamicObject) tItems.getDynamicObjectType().createInstance();
        tItems.add(index, tItem);
        DynamicObjectUtil.copyDynamicObject(nowItem, tItem);
        tItem.set("id", DBServiceHelper.genGlobalLongId());
        tItem.set("remainvalidamount", amount.add(remainValidTax));
        if (isZero(nowItem)) {
            tItem.set("remainvalidnum", BigDecimal.ZERO);
        }

        addRelation(relations, nowItem, tObj, tItem, amount);
    }

    /**
     * Builds the relation from the source detail and its bill to the target row. It is marked
     * pushZero when the source amount is zero, even when that row was merged into a non-zero one.
     */
    private void addRelation(List<BillRelationDTO> relations, DynamicObject nowItem, DynamicObject tObj, DynamicObject tItem, BigDecimal amount) {
        Long sDetailId = nowItem.getLong("id");
        DynamicObject sObj = detailId2BillMap.get(sDetailId);
        Long sBillId = sObj.getLong("id");
        BillRelationDTO billRelation = new BillRelationDTO(sBillId, sObj.getString("billno"), sDetailId,
                tObj.getLong("id"), "", tItem.getLong("id"),
                amount, nowItem.getBigDecimal("remainvalidtax"), nowItem.getBigDecimal("remainvalidnum"), nowItem.getBigDecimal("unitprice"), "sim_vatinvoice");
        billRelation.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(sObj.get("orgid")));
        if (nowItem.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
            billRelation.setPushZero(true);
        }

        relations.add(billRelation);
    }

    /**
     * 目标item减去原始sItem
     * @param isTax 是否含税
     * @param item 正在计算的大行
     * @param subItem 准备剪掉的小行
     */
    private void subItem(boolean isTax, DynamicObject item, DynamicObject subItem, List<BillRelationDTO> relations) {
        // Undoes a merge: drops every relation whose source detail is subItem and subtracts its
        // amounts, quantities and deduction from the target row. remainvalidamount is reduced by
        // the tax-inclusive amount, with remainvalidtax added when hsbz is not "1"; for example,
        // hsbz "0" with remaining 100 and tax 13 takes off 113.
        relations.removeIf(relation -> relation.getsDetailId().equals(subItem.getLong("id")));
        item.set("amount", BigDecimalUtil.subtract(item.getBigDecimal("amount"), subItem.getBigDecimal("amount")));
        item.set("taxamount", BigDecimalUtil.subtract(item.getBigDecimal("taxamount"), subItem.getBigDecimal("taxamount")));
        item.set("tax", BigDecimalUtil.subtract(item.getBigDecimal("tax"), subItem.getBigDecimal("tax")));
        item.set("num", BigDecimalUtil.subtract(item.getBigDecimal("num"), subItem.getBigDecimal("num")));

        BigDecimal remainValidAmount = BigDecimalUtil.add(subItem.getBigDecimal("remainvalidamount"), (isTax ? BigDecimal.ZERO : subItem.getBigDecimal("remainvalidtax")));
        item.set("remainvalidamount", BigDecimalUtil.subtract(item.getBigDecimal("remainvalidamount"), remainValidAmount));
        item.set("remainvalidtax", BigDecimalUtil.subtract(item.getBigDecimal("remainvalidtax"), subItem.getBigDecimal("remainvalidtax")));
        item.set("remainvalidnum", BigDecimalUtil.subtract(item.getBigDecimal("remainvalidnum"), subItem.getBigDecimal("remainvalidnum")));
        item.set("itemdeduction", BigDecimalUtil.subtract(item.getBigDecimal("itemdeduction"), subItem.getBigDecimal("itemdeduction")));
    }

    /**
     * 将本次待合并行合并进被合并行的副本，校验合并后的差值
     *
     * @param beMergeItem 被合并行的副本
     * @param nowItem 正在被合并的行
     * @param tObj 目标单据
     * @return 校验是否通过
     */
    private boolean checkMergeItem(DynamicObject beMergeItem, DynamicObject nowItem, DynamicObject tObj) {
        // Mutates the given row through the trial merge, so callers pass a clone; no relation is
        // written because the list is null.
        doMergeItem(beMergeItem, nowItem, tObj, null);
        return BillCheckMethod.checkItemIsMoreThanDeviation(beMergeItem, tObj, InvoiceConstant.DIFFF_06);
    }


    /**
     * Adds the source's amount, taxamount, tax and deduction to the target row, and its quantities
     * only when the source amount is non-zero. remainvalidamount grows by the tax-inclusive
     * remaining amount: hsbz "1" with 113 and tax 13 adds 113, and hsbz "0" with 100 and tax 13
     * also adds 113. A null relation list makes it a trial merge.
     */
    private void doMergeItem(DynamicObject beMergeItem, DynamicObject nowItem, DynamicObject tObj, List<BillRelationDTO> relations) {
        boolean isTax = "1".equals(tObj.getString("hsbz"));
        BigDecimal remainValidAmount = nowItem.getBigDecimal("remainvalidamount");
        BigDecimal remainValidTax = nowItem.getBigDecimal("remainvalidtax");
        // 不含税金额
        BigDecimal amount = isTax ? remainValidAmount.subtract(remainValidTax) : remainValidAmount;

        beMergeItem.set("amount", beMergeItem.getBigDecimal("amount").add(nowItem.getBigDecimal("amount")));
        beMergeItem.set("taxamount", beMergeItem.getBigDecimal("taxamount").add(nowItem.getBigDecimal("taxamount")));
        beMergeItem.set("tax", beMergeItem.getBigDecimal("tax").add(nowItem.getBigDecimal("tax")));

        if (!isZero(nowItem)) {
            beMergeItem.set("num", beMergeItem.getBigDecimal("num").add(nowItem.getBigDecimal("num")));
            beMergeItem.set("remainvalidnum", beMergeItem.getBigDecimal("remainvalidnum").add(nowItem.getBigDecimal("remainvalidnum")));
        }
        //被合并数据的可开金额
        beMergeItem.set("remainvalidtax", beMergeItem.getBigDecimal("remainvalidtax").add(remainValidTax));
        beMergeItem.set("remainvalidamount", beMergeItem.getBigDecimal("remainvalidamount").add(amount.add(remainValidTax)));
        beMergeItem.set("itemdeduction", beMergeItem.getBigDecimal("itemdeduction").add(nowItem.getBigDecimal("itemdeduction")));

        if (relations != null) {
            addRelation(relations, nowItem, tObj, beMergeItem, amount);
        }
    }

    /**
     * 负数单据按原蓝票行序号为商品名称添加合并标识
     * @param requestMergeBillDetail 请求是否合并明细
     * @param tObj 合并后单据
     * @param collection 待合并明细
     * @return 是否添加了合并标识
     */
    private boolean addOriginalSeqMergeKey(boolean requestMergeBillDetail, DynamicObject tObj, DynamicObjectCollection collection) {
        // 不是负票，不处理
        if (tObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) >= 0) {
            // Applies only to negative target bills; a zero or positive invoiceamount returns
            // false.
            return false;
        }

        // 已有infocode的不处理
        if (StringUtils.isNotBlank(tObj.getString("infocode"))) {
            return false;
        }

        // Also requires a blank infocode, a blue invoice number and at least one row with
        // originalseq above 0; otherwise nothing is marked.
        boolean hasBlueInvoiceNo = StringUtils.isNotBlank(tObj.getString("blueinvoiceno"));
        if (!hasBlueInvoiceNo) {
            return false;
        }

        // 先查询是否有行序号
        boolean hasOriginalSeq = false;
        for (DynamicObject item : collection) {
            if (item.getLong("originalseq") > 0L) {
                hasOriginalSeq = true;
                break;
            }
        }
        if (!hasOriginalSeq) {
            return false;
        }
        for (DynamicObject item : collection) {
            long seq = item.getLong("originalseq");
            String mergeKey;
            // Rows without a sequence stay unmarked in a detail merge; otherwise each gets a fresh
            // batch number, so it never shares a marker with another row.
            if (seq > 0) {
                // 行序号不为空，合并标识为原发票号、红字确认单号及蓝票行序号
                String blueInvoiceNo = StringUtils.isBlank(item.getString("originalinvoiceno")) ? "" : item.getString("originalinvoiceno");
                String redConfirmNo = StringUtils.isBlank(item.getString("itemredconfirmno")) ? "" : item.getString("itemredconfirmno");

                // Rows with the same original invoice number, red confirmation number and line
                // sequence share a marker; for example, number N1, a blank confirmation and seq 3
                // give "@#@N13@#@" in front of the name.
                mergeKey = ORIGINAL_SEQ_MERGE_KEY + blueInvoiceNo + redConfirmNo + seq + ORIGINAL_SEQ_MERGE_KEY;
            } else if (requestMergeBillDetail) {
                // 合并明细时，无行序号的行不加标识
                continue;
            } else {
                // 不合并明细时，用唯一批次号作为标识，使其不与其他行合并
                mergeKey = ORIGINAL_SEQ_MERGE_KEY + UUID.getBatchNumber() + ORIGINAL_SEQ_MERGE_KEY;
            }

            // The prefix is written into the source rows themselves, so clearOriginalSeqMergeKey
            // must later strip it from both sources and targets.
            item.set("goodsname", mergeKey + item.getString("goodsname"));
        }
        // Returns true once marking has run, even if only some rows were marked in a detail merge.
        return true;
    }

    /**
     * 去除商品名称中添加的合并标识
     *
     * @param collection 明细集合
     */
    private void clearOriginalSeqMergeKey(DynamicObjectCollection collection) {
        // Null names and names without the leading marker are skipped. split with limit -1 keeps
        // empty parts, and the marker has no regex metacharacters, so "@#@K@#@Name" gives "", "K"
        // and "Name", and the name becomes "Name".
        for (DynamicObject item : collection) {
            String goodsName = item.getString("goodsname");
            if (goodsName != null && goodsName.startsWith(ORIGINAL_SEQ_MERGE_KEY)) {
                String[] parts = goodsName.split(ORIGINAL_SEQ_MERGE_KEY, -1);
                if (parts.length >= 3) {
                    item.set("goodsname", parts[2]);
                }
            }
        }
    }

    /**
     * Detail merging delegates grouping to BillMergeMethod.getMergeBillDetailMap with the rule;
     * otherwise a single "no_merge" entry holds the whole collection in order.
     */
    private LinkedHashMap<String, List<DynamicObject>> getBillDetailMergeMap(boolean mergeBillDetail, DynamicObjectCollection collection, DynamicObject mergeRule) {
        LinkedHashMap<String, List<DynamicObject>> billDetailMaps = new LinkedHashMap<>(collection.size());
        if (mergeBillDetail) {
            //合并明细
            billDetailMaps = BillMergeMethod.getMergeBillDetailMap(collection, this.detailId2BillMap, mergeRule);
        } else {
            //不合并明细
            billDetailMaps.put("no_merge", collection);
        }
        return billDetailMaps;
    }

}
