/*
 * Matches the unmatched lines of a red bill against blue invoice lines that still have creditable
 * amount, splitting the lines into groups that each run their own paged query on a thread pool.
 * match sets up shared state (the set of used blue lines, the cached item entry type and the
 * price-check mode), then matchBlueInvoice builds one header filter and sort order, groups the
 * lines and waits on a latch until every group finishes. For each group, beginMatchInvoice picks
 * either a header-then-detail query or a joined query and pages through the results recursively.
 * Each blue line found goes to matchInvoice, which spreads that line's remaining amount or
 * quantity across the group's red lines. matchInvoice is synchronized because groups on different
 * threads share the used-line set and update the same bill.
 */
package kd.imc.sim.formplugin.match;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.QueryInvoiceDTO;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 按明细分组的方式匹配
 *
 */
public class MinusBillMatchGroupHelper extends AbstractMinusBillMatchHelper {
    private static final Log logger = LogFactory.getLog(MinusBillMatchHelper.class);
    /**
     * 发票明细分录的动态对象类型
     */
    private DynamicObjectType itemsObjectTypeCache;

    /**
     * The page size of the group that the current pool thread matches.
     */
    private final ThreadLocal<Integer> groupPageSize = new ThreadLocal<>();

    /**
     * Returns the page size stored for the calling thread by beginMatchInvoice; calling it on a
     * thread where no value was set unboxes null and throws.
     */
    @Override
    protected int getPageSize() {
        return groupPageSize.get();
    }

    /**
     * 匹配蓝票
     */
    public void match(MinusBillDTO billDTO) {
        // The trace id is read here, on the request thread, and passed into the pool tasks so
        // their log lines carry the same id.
        String traceId = RequestContext.get().getTraceId();
        // 被匹配到的蓝票明细行
        matchInvoiceItems = Collections.newSetFromMap(new ConcurrentHashMap<>(16));
        setParam(billDTO);
        // The item entry type is cached once per call because getItemQFilter checks it for every
        // group, on pool threads, to decide which extension fields exist as invoice line columns.
        EntryProp itemsProp = (EntryProp) EntityMetadataCache.getDataEntityType("sim_vatinvoice").getProperty("items");
        itemsObjectTypeCache = itemsProp.getDynamicCollectionItemPropertyType();
        check(minusBillDTO);
        logger.info("traceId:{}，匹配单据:{}", traceId, billDTO.getBillNo());
        if (detailLog) {
            logger.info("traceId:{}，匹配单据请求参数:{}", traceId, SerializationUtils.toJsonString(minusBillDTO));
        }
        // Setting the affect type to "none" makes checkPriceInRange accept every blue line, so
        // unit price plays no part when prices are ignored or when a sales-discount bill is
        // configured that way.
        if (config.getIgnorePrice()
                || (config.getDiscountMatchPrice() && RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason()))) {
            config.setUnitPriceAffectType("none");
        }
        long start = System.currentTimeMillis();

        //预防queryTimes取值问题
        queryTimes = Math.max(queryTimes, 10);

        // 匹配blueInvoice，一条明细对应多条发票数据匹配
        matchBlueInvoice(WideInvoiceSevice.isWideTable(billDTO.getSalerTaxNo()));

        if (detailLog) {
            logger.info("traceId:{}，匹配单据请求匹配之后:{}", traceId, SerializationUtils.toJsonString(minusBillDTO));
        }
        logger.info("traceId:{}，匹配单据耗时:{}，明细行数:{}，单据编号:{}", traceId, System.currentTimeMillis() - start, minusBillDTO.getItems().size(), minusBillDTO.getBillNo());
    }

    /**
     * Builds the header filter and sort order once and shares them read-only across all group
     * tasks; each task receives the same QFilter instance.
     */
    private void matchBlueInvoice(boolean isQueryWideTable) {
        String traceId = RequestContext.get().getTraceId();
        // 获取查询条件
        QFilter invoicefilter = getInvoiceQFilterList(minusBillDTO, isQueryWideTable);
        // 获取排序
        String orderBy = getOrderBy(isQueryWideTable);
        // 分组的方式匹配
        Map<String, List<MinusBillItemDTO>> itemGroupMap = groupMatchItems();

        // 检查是否开启多线程
        if (!openThreadMatch) {
            // With thread matching off the pool is still created, but it is capped at two threads.
            corePoolSize = 2;
            maxPoolSize = 2;
        }
        ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService(corePoolSize, maxPoolSize);
        // The latch is counted per group, and every task counts down in finally, so await returns
        // even when a group throws; a failed group is only logged and its lines stay unmatched.
        CountDownLatch countdownlatch = new CountDownLatch(itemGroupMap.size());

        for (Map.Entry<String, List<MinusBillItemDTO>> entry : itemGroupMap.entrySet()) {
            List<MinusBillItemDTO> itemList = entry.getValue();
            executorService.execute(
                    () -> {
                        try {
                            if (detailLog) {
                                logger.info("traceId:{}，明细行数:{}，正在查询行数:{}", traceId, itemGroupMap.size(), entry.getKey());
                            }
                            // 明细分组的条件,过滤条件
                            beginMatchInvoice(traceId, itemList, invoicefilter, orderBy, isQueryWideTable);
                        } catch (Exception e) {
                            logger.error(String.format("traceId:%s，明细%s查询失败，失败信息%s", traceId, entry.getKey(), e.getMessage()), e);
                        } finally {
                            countdownlatch.countDown();
                        }
                    });
        }

        try {
            // The pool is shut down only after every group task has finished; if the wait is
            // interrupted, the error becomes a KDBizException.
            countdownlatch.await();
            executorService.shutdown();
        } catch (Exception e) {
            throw new KDBizException(e.toString());
        }
    }

    /**
     * 分组的方式匹配
     */
    private Map<String, List<MinusBillItemDTO>> groupMatchItems() {
        // Lines already marked as matched are left out, so rerunning the match only retries what
        // is still open.
        Map<String, List<MinusBillItemDTO>> itemGroupMap = new HashMap<>(16);
        String[] itemFields = config.getItemField().split(",");
        for (MinusBillItemDTO item : minusBillDTO.getItems()) {
            if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(item.getMatchStatus())) {
                continue;
            }
            String groupKey = getGroupValue(item, itemFields);
            itemGroupMap.computeIfAbsent(groupKey, k -> new ArrayList<>())
                    .add(item);
        }
        return itemGroupMap;
    }

    /**
     * The key is the tax rate followed by each configured item field joined with "$%~". For
     * example, tax rate 0.13 with fields "a,b" whose values are X and Y gives "0.13$%~X$%~Y", and
     * a field missing from the JSON adds the text "null".
     */
    private String getGroupValue(MinusBillItemDTO item, String[] itemFields) {
        StringBuilder sb = new StringBuilder();
        sb.append(item.getTaxRate());
        JSONObject json = item.getItemExtJson();
        for (String key : itemFields) {
            sb.append("$%~").append(json.getString(key));
        }
        // When a line carries "1" as its match invoice number and the MinusMatchItemInvNo setting
        // is blank, a random UUID makes its key unique, so that line is matched in a group of its
        // own.
        if ("1".equals(item.getMatchInvoiceNo())
                && StringUtils.isBlank(ImcConfigUtil.getValue("MinusMatchItemInvNo",
                "MinusMatchItemInvNo"))) {
            sb.append(UUID.randomUUID());
        }
        return sb.toString();
    }

    /**
     * Runs on a pool thread, with the match state kept local to the group: the set of finished red
     * lines and the cache of blue lines already seen. Any exception is logged and swallowed.
     */
    private void beginMatchInvoice(String traceId, List<MinusBillItemDTO> itemList, QFilter invoicefilter, String orderBy, boolean isQueryWideTable) {
        try {
            // 已匹配成功的单据行
            Set<Object> matchedMinusItemId = new HashSet<>(itemList.size());
            // 返回的蓝票明细数据
            Map<String, QueryInvoiceDTO> idQueryInvoiceMap = new LinkedHashMap<>(16);

            // Assigns a field shared by all groups; every group gets the same value, because
            // isQueryWideTable is the same for the whole bill.
            if (isQueryWideTable) {
                queryDetailType = wideQueryDetailType;
            }
            // 按蓝票号码替换过滤条件
            invoicefilter = MinusBillMatchHelper.replaceInvoiceNoFilter(itemList.get(0), invoicefilter);
            if (invoicefilter == null) {
                // 不需要查询了
                return;
            }

            // 获取查询条件
            QFilter itemFilter = getItemQFilter(itemList.get(0), isQueryWideTable);
            // The page size scales with group size and is capped. For example, 3 lines give 300
            // head rows (cap 1000) in header-then-detail mode, or 600 joined rows (cap 2000) in
            // joined mode; 15 lines hit the caps.
            if (queryDetailType == 1) {
                if (detailLog) {
                    logger.info("traceId:{}，匹配单据:{}，表头过滤条件{}，明细过滤条件{}，排序{}，查询类型先查表头再查明细", traceId, minusBillDTO.getBillNo(), invoicefilter.toString(),
                            itemFilter.toString(), orderBy);
                }
                // 先主后明
                groupPageSize.set(Math.min(itemList.size() * 100, 1000));
                queryHeadThenItemAndMatch(itemFilter, invoicefilter, orderBy, 1, isQueryWideTable, idQueryInvoiceMap, itemList, matchedMinusItemId);
            } else {
                // 关联查询
                QFilter filter = itemFilter.and(invoicefilter);
                if (detailLog) {
                    logger.info("traceId:{}，匹配单据:{}，过滤条件{}，排序{}，查询类型为关联查询", traceId, minusBillDTO.getBillNo(), filter.toString(), orderBy);
                }
                groupPageSize.set(Math.min(itemList.size() * 200, 2000));
                queryDataAndMatch(filter, orderBy, 1, isQueryWideTable, idQueryInvoiceMap, itemList, matchedMinusItemId);
            }
        } catch (Exception e) {
            logger.error(String.format("traceId:%s，明细查询失败，失败信息%s", traceId, e.getMessage()), e);
        }
    }

    // 关联查询
    private void queryDataAndMatch(QFilter filter, String order, int page, boolean isQueryWideTable, Map<String, QueryInvoiceDTO> idQueryInvoiceMap, List<MinusBillItemDTO> itemList, Set<Object> matchedMinusItemId) {
        // Paging starts at 1 and stops when page reaches queryTimes, so at most queryTimes minus 1
        // pages are read. With the minimum of 10 that is pages 1 to 9.
        if (page == queryTimes) {
            return;
        }
        ORM orm = ORM.create();
        // The recursive call for the next page runs inside this try, so each earlier page's
        // DataSet stays open until the deeper pages return.
        try (DataSet ds = queryInvoice(orm, page, order, filter, isQueryWideTable)) {
            if (ds == null || ds.isEmpty() || !ds.hasNext()) {
                return;
            }
            int processCount = 0;
            boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason());
            while (ds.hasNext()) {
                processCount++;
                Row obj = ds.next();
                // Skips a blue line that still has amount left and a non-zero unit price but no
                // quantity left.
                if (!MathUtils.isNullOrZero(obj.getBigDecimal("itemremainredamount")) && !MathUtils.isNullOrZero(obj.getBigDecimal("unitprice")) && MathUtils.isNullOrZero(obj.getBigDecimal("itemremainrednum"))) {
                    continue;
                }
                // 选择发票的过滤
                if (CollectionUtils.isNotEmpty(minusBillDTO.getMatchInvoiceIds()) && minusBillDTO.getMatchInvoiceIds().contains(obj.getLong("id"))) {
                    continue;
                }
                // Stops as soon as every line in the group is finished, without reading the rest
                // of the page.
                if (processInvoiceAndCheckCompletion(obj, idQueryInvoiceMap, isQueryWideTable, itemList, matchedMinusItemId, salesDiscount)) {
                    return;
                }
            }
            // processCount includes skipped rows, so a full page means more rows may exist; a
            // short page ends the paging.
            if (processCount == getPageSize()) {
                page++;
                queryDataAndMatch(filter, order, page, isQueryWideTable, idQueryInvoiceMap, itemList, matchedMinusItemId);
            }
        } catch (Exception e) {
            logger.error("匹配报错", e);
        }
    }

    //  先主后明
    private void queryHeadThenItemAndMatch(QFilter itemFilter, QFilter invoicefilter, String orderBy, int page, boolean isQueryWideTable, Map<String, QueryInvoiceDTO> idQueryInvoiceMap, List<MinusBillItemDTO> itemList, Set<Object> matchedMinusItemId) {
        // Same page limit as queryDataAndMatch; each page reads invoice headers first, then
        // queries the detail lines only for those headers' ids.
        if (page == queryTimes) {
            return;
        }
        ORM orm = ORM.create();
        try (DataSet ds = queryInvoiceHead(orm, orderBy, page, invoicefilter, isQueryWideTable)) {
            DynamicObjectCollection invoiceHeadCollection = ORMUtil.toDynamicObjectCollection(ds, "sim_vatinvoice");
            if (CollectionUtils.isEmpty(invoiceHeadCollection)) {
                return;
            }
            Set<Object> invoiceIdSet = invoiceHeadCollection.stream()
                    .map(invoice -> invoice.get("id")).collect(Collectors.toSet());
            // 选择发票的过滤
            if (CollectionUtils.isNotEmpty(minusBillDTO.getMatchInvoiceIds())) {
                // The match-invoice ids are removed from the head page before the detail query, so
                // their lines are never loaded.
                invoiceIdSet.removeIf(item -> minusBillDTO.getMatchInvoiceIds().contains(item));
            }
            // When a page is left with no ids after that removal, the next page is tried at once,
            // even if this page was short.
            if (CollectionUtils.isEmpty(invoiceIdSet)) {
                page++;
                queryHeadThenItemAndMatch(itemFilter, invoicefilter, orderBy, page, isQueryWideTable, idQueryInvoiceMap, itemList, matchedMinusItemId);
                return;
            }
            try (DataSet itemDs = queryInvoiceDetail(orm, orderBy, invoiceIdSet, itemFilter, isQueryWideTable)) {
                if (itemDs == null || itemDs.isEmpty() || !itemDs.hasNext()) {
                    // No matching detail lines for this page's invoices is not the end, so paging
                    // continues; queryTimes still bounds the recursion.
                    page++;
                    queryHeadThenItemAndMatch(itemFilter, invoicefilter, orderBy, page, isQueryWideTable, idQueryInvoiceMap, itemList, matchedMinusItemId);
                    return;
                }
                boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason());
                while (itemDs.hasNext()) {
                    Row obj = itemDs.next();
                    if (!MathUtils.isNullOrZero(obj.getBigDecimal("itemremainredamount")) && !MathUtils.isNullOrZero(obj.getBigDecimal("unitprice")) && MathUtils.isNullOrZero(obj.getBigDecimal("itemremainrednum"))) {
                        continue;
                    }
                    if (processInvoiceAndCheckCompletion(obj, idQueryInvoiceMap, isQueryWideTable, itemList, matchedMinusItemId, salesDiscount)) {
                        return;
                    }
                }
            }
            // The full-page test counts head rows, not detail rows, because the head query is the
            // one that is paged.
            if (invoiceHeadCollection.size() == getPageSize()) {
                page++;
                queryHeadThenItemAndMatch(itemFilter, invoicefilter, orderBy, page, isQueryWideTable, idQueryInvoiceMap, itemList, matchedMinusItemId);
            }
        } catch (Exception e) {
            logger.error("匹配报错", e);
        }
    }

    /**
     * The cache key joins invoice id and line id. The same blue line seen again, from a duplicate
     * row or a later page, reuses its DTO, so the remaining amount already used up is carried
     * forward and not reset.
     */
    private boolean processInvoiceAndCheckCompletion(Row obj, Map<String, QueryInvoiceDTO> idQueryInvoiceMap, boolean isQueryWideTable, List<MinusBillItemDTO> itemList, Set<Object> matchedMinusItemId, boolean isSalesDiscount) {
        String invoiceKey = obj.getLong("id") + "●◆■" + obj.getLong("itemid");
        QueryInvoiceDTO queryInvoiceDTO = idQueryInvoiceMap.get(invoiceKey);
        if (queryInvoiceDTO == null) {
            queryInvoiceDTO = createQueryInvoiceDTO(obj, isSalesDiscount);
            idQueryInvoiceMap.put(invoiceKey, queryInvoiceDTO);
        }
        matchInvoice(queryInvoiceDTO, itemList, isQueryWideTable, matchedMinusItemId);

        //表示已全部匹配完成
        return matchedMinusItemId.size() == itemList.size();
    }

    /**
     * Spreads one blue line's remaining amount or quantity over the group's red lines, in list
     * order. For example, remaining 100 against unmatched 30 and 80 gives 30, then 70 with the
     * blue line at 0, and the next pass of the loop returns.
     */
    private synchronized void matchInvoice(QueryInvoiceDTO invoiceDto, List<MinusBillItemDTO> itemList, boolean isQueryWideTable, Set<Object> matchedMinusItemId) {
        for (MinusBillItemDTO matchBillItem : itemList) {
            // matchInvoiceItems is shared by all groups, so with multi-row use off, a blue line
            // taken by any group ends this call; after this method adds it, the next loop pass
            // returns too, and one blue line serves at most one red line.
            if (!config.getBlueItemCanMatchMultiRow() && matchInvoiceItems.contains(invoiceDto.getInvoiceid() + "●◆■" + invoiceDto.getItemid())) {
                // 蓝票明细不能匹配多行，在已匹配的里面就排除
                return;
            }
            //选择的蓝字发票行金额已沖完
            if (BigDecimal.ZERO.compareTo(invoiceDto.getRemainMatchAmountOrNum()) >= 0) {
                // A blue line with nothing left (zero or negative remaining) cannot serve any
                // further red line in this group, so the loop ends instead of skipping.
                return;
            }
            if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchBillItem.getMatchStatus())
                    || matchedMinusItemId.contains(matchBillItem.getMatchOrMergeItemId())) {
                continue;
            }
            // 单价是否在范围内
            if (!checkPriceInRange(invoiceDto, matchBillItem)) {
                continue;
            }

            // 待匹配的（金额或数量）
            BigDecimal unMatchAmountOrNum;
            // Absolute values are used because red lines carry negative amounts and quantities,
            // while the matched total accumulates as a positive figure.
            if (!config.getAmountStandard()) {
                // 按数量
                unMatchAmountOrNum = matchBillItem.getNum().abs().subtract(matchBillItem.getMatchAmountOrNum());
            } else {
                unMatchAmountOrNum = matchBillItem.getAmount().abs().subtract(matchBillItem.getMatchAmountOrNum());
            }

            BigDecimal remainAmountOrNum = invoiceDto.getRemainMatchAmountOrNum();
            // 本次匹配的（金额或数量）
            BigDecimal matchAmountOrNum;
            // Takes the smaller of what the blue line has left and what the red line still needs,
            // and moves the rest of the blue line forward.
            if (remainAmountOrNum.compareTo(unMatchAmountOrNum) >= 0) {
                // 蓝票剩余可匹配的金额（数量） >= 红字待匹配金额（数量）
                remainAmountOrNum = remainAmountOrNum.subtract(unMatchAmountOrNum);
                matchAmountOrNum = unMatchAmountOrNum;
            } else {
                // 蓝票剩余可匹配的金额（数量）金额 < 红字待匹配金额（数量）
                matchAmountOrNum = remainAmountOrNum;
                remainAmountOrNum = BigDecimal.ZERO;
            }
            MatchInvoiceDTO matchInvoice = createMatchInvoiceDTO(matchBillItem, invoiceDto, matchAmountOrNum, isQueryWideTable);
            // A null result leaves both the blue line and the red line unchanged, so the red line
            // can still match a later blue line.
            if (matchInvoice == null) {
                continue;
            }

            if (config.getAmountStandard()) {
                // In amount mode, the red line records the amount computed on the match DTO, while
                // the blue line's remaining was already reduced by the allocated figure above.
                matchAmountOrNum = matchInvoice.getItemAmount();
            }
            if (!config.getBlueItemCanMatchMultiRow()) {
                matchInvoiceItems.add(matchInvoice.getInvoiceid() + "●◆■" + matchInvoice.getItemid());
            }

            invoiceDto.setCurrentMatchAmount(invoiceDto.getCurrentMatchAmount().add(matchInvoice.getItemAmount()));
            invoiceDto.setCurrentMatchTax(invoiceDto.getCurrentMatchTax().add(matchInvoice.getItemTax()));
            invoiceDto.setCurrentMatchNum(invoiceDto.getCurrentMatchNum().add(matchInvoice.getItemNum()));
            invoiceDto.setRemainMatchAmountOrNum(remainAmountOrNum);
            matchBillItem.setMatchAmountOrNum(matchBillItem.getMatchAmountOrNum().add(matchAmountOrNum));
            matchBillItem.setMatchTax(matchBillItem.getMatchTax().add(matchInvoice.getItemTax()));
            matchBillItem.getInvoiceList().add(matchInvoice);

            BigDecimal compareAmountOrNum = config.getAmountStandard() ? matchBillItem.getAmount() : matchBillItem.getNum();
            // 表示已全部匹配完成
            if (compareAmountOrNum.abs().compareTo(matchBillItem.getMatchAmountOrNum()) == 0) {
                matchBillItem.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                matchedMinusItemId.add(matchBillItem.getMatchOrMergeItemId());
            } else if (!config.getMatchMultiRow() && matchBillItem.getInvoiceList().size() == 1) {
                // 红字发票明细行，只能匹配一行发票
                matchedMinusItemId.add(matchBillItem.getMatchOrMergeItemId());
            }
        }
    }

    /**
     * Applies only in memory. A red line with no or zero unit price accepts only blue lines priced
     * exactly at zero; otherwise the configured price field must lie within the inclusive bounds
     * from getUnitPriceAffect, and null bounds accept any price.
     */
    private boolean checkPriceInRange(QueryInvoiceDTO invoiceDto, MinusBillItemDTO matchBillItem) {
        if ("none".equals(config.getUnitPriceAffectType())) {
            return true;
        }
        if (MathUtils.isNullOrZero(matchBillItem.getUnitprice())) {
            // 红字明细单价为空或 0，当单价都是0的时候可以继续
            return invoiceDto.getUnitprice().compareTo(BigDecimal.ZERO) == 0;
        } else {
            Pair<BigDecimal, BigDecimal> priceAffect = getUnitPriceAffect(matchBillItem.getUnitprice());
            if (priceAffect == null) {
                return true;
            }
            if ("unitprice".equals(config.getMatchPriceField())) {
                return invoiceDto.getOriUnitPrice().compareTo(priceAffect.getLeft()) >= 0
                        && invoiceDto.getOriUnitPrice().compareTo(priceAffect.getRight()) <= 0;
            } else {
                return invoiceDto.getOriRedPrice().compareTo(priceAffect.getLeft()) >= 0
                        && invoiceDto.getOriRedPrice().compareTo(priceAffect.getRight()) <= 0;
            }
        }
    }

    /**
     * The special-type values allowed in the header filter; the empty string is included so that
     * invoices with a blank special type also match.
     */
    public static final ImmutableSet<String> normalSpecialTypeSet = new ImmutableSet.Builder<String>()
            .add("00", "")
            .build();

    /**
     * 获取查询条件
     */
    public QFilter getInvoiceQFilterList(MinusBillDTO minusBillDTO, boolean isQueryWideTable) {

        // The seller tax number always restricts the query. When buyer name is a configured header
        // field, the name is required and the tax number is added if present; otherwise the tax
        // number is used when present and the name only as a fallback.
        QFilter qFilter = new QFilter("salertaxno", "=", minusBillDTO.getSalerTaxNo());

        if (StringUtils.isNotBlank(config.getHeadField())
                && config.getHeadField().contains("buyername")) {
            if (StringUtils.isNotBlank(minusBillDTO.getBuyerTaxNo())) {
                qFilter.and("buyertaxno", "=", minusBillDTO.getBuyerTaxNo());
            }
            qFilter.and("buyername", "=", minusBillDTO.getBuyerName());
        } else {
            if (StringUtils.isNotBlank(minusBillDTO.getBuyerTaxNo())) {
                qFilter.and("buyertaxno", "=", minusBillDTO.getBuyerTaxNo());
            } else {
                qFilter.and("buyername", "=", minusBillDTO.getBuyerName());
            }
        }
        //关联	的时候作为条件来过滤的话，关联右表字段不能直接过滤	匹配的时候单独添加过滤条件

        // 发票类型
        if (!isQueryWideTable) {
            qFilter.and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());
            if (CollectionUtils.isNotEmpty(minusBillDTO.getLimitInvoiceIds())) {
                qFilter.and("id", "in", minusBillDTO.getLimitInvoiceIds());
            }
        } else if (CollectionUtils.isNotEmpty(minusBillDTO.getLimitInvoiceIds())) {
            qFilter.and("invoiceid", "in", minusBillDTO.getLimitInvoiceIds());
        }

        if (StringUtils.isNotBlank(config.getHeadField()) && config.getHeadField().contains("invoicetype")) {
            qFilter.and("invoicetype", "in", getBlueInvoiceType(minusBillDTO, config));
        } else {
            // 发票类型，支持所有的电票和纸票的普票和专票
            qFilter.and("invoicetype", "in", new String[]{InvoiceType.ALL_E_NORMAL.getTypeCode(),
                    InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(),
                    InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(),
                    InvoiceType.ALL_E_SPECIAL.getTypeCode(),
                    InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(),
                    InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()});
        }

        // 开票日期
        Pair<Date, Date> invoiceDates = getInvoceDate(new Date());
        // The issue date range comes from getInvoceDate, with the lower bound inclusive and the
        // upper bound exclusive; only invoices with positive remaining red amount, not occupied,
        // and with an allowed special type pass.
        qFilter.and("issuetime", ">=", invoiceDates.getLeft())
                .and("issuetime", "<", invoiceDates.getRight())
                .and("invoicestatus", "in", InvoiceStatus.NormalStatusArray)
                .and("remainredamount", ">", BigDecimal.ZERO)
                // 发票占用状态 为 占用 不允许参与匹配
                .and("occupystatus", "!=", "1")
                .and("specialtype", "in", normalSpecialTypeSet);

        if (StringUtils.isNotBlank(config.getMatchValueAddedTaxuses())) {
            // The configured list is split on commas and trimmed, blanks are dropped, and "-1"
            // becomes the empty string so blank columns can match. For example, "1, -1" gives
            // {"1", ""}; if nothing is left, no condition is added.
            Set<String> valueAddedTaxUses = new HashSet<>(Splitter.on(",").trimResults()
                    .splitToList(config.getMatchValueAddedTaxuses()));
            valueAddedTaxUses.remove("");
            if (valueAddedTaxUses.remove("-1")) {
                valueAddedTaxUses.add("");
            }
            if (CollectionUtils.isNotEmpty(valueAddedTaxUses)) {
                qFilter.and("valueaddedtaxuses", "in", valueAddedTaxUses);
            }
        }
        if (StringUtils.isNotBlank(config.getMatchCreditingStatus())) {
            Set<String> creditingStatuses = new HashSet<>(Splitter.on(",").trimResults()
                    .splitToList(config.getMatchCreditingStatus()));
            creditingStatuses.remove("");
            if (creditingStatuses.remove("-1")) {
                creditingStatuses.add("");
            }
            if (CollectionUtils.isNotEmpty(creditingStatuses)) {
                qFilter.and("creditingstatus", "in", creditingStatuses);
            }
        }

        if (StringUtils.isNotBlank(config.getMatchExciseTaxPurposes())) {
            Set<String> exciseTaxPurposeses = new HashSet<>(Splitter.on(",").trimResults()
                    .splitToList(config.getMatchExciseTaxPurposes()));
            exciseTaxPurposeses.remove("");
            if (exciseTaxPurposeses.remove("-1")) {
                exciseTaxPurposeses.add("");
            }
            if (CollectionUtils.isNotEmpty(exciseTaxPurposeses)) {
                qFilter.and("excisetaxpurposes", "in", exciseTaxPurposeses);
            }
        }

        // 发票扩展字段
        JSONObject headExtJson = minusBillDTO.getHeadExtJson();

        // These two keys are removed because they were already handled by the dedicated conditions
        // above.
        headExtJson.remove("invoicetype");//单独过滤
        headExtJson.remove("buyername");//单独过滤
        if (headExtJson.isEmpty()) {
            return qFilter;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
        Set<Map.Entry<String, Object>> entries = headExtJson.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            // 表头匹配有设置匹配此字段
            if (!config.getHeadField().contains(key)) {
                continue;
            }
            // 检查字段是否存在
            if (dataEntityType.getProperty(key) != null) {
                qFilter.and(key, "=", entry.getValue());
            }
        }
        return qFilter;
    }

    /**
     * 发票明细查询条件
     */
    private QFilter getItemQFilter(MinusBillItemDTO item, boolean isQueryWideTable) {
        // Field names get the "items." prefix for the entry path on the invoice table and stay
        // bare on the wide table, where line fields are columns.
        QFilter qFilter = new QFilter(isQueryWideTable ? "taxrate" : "items.taxrate", "=", item.getTaxRate());

        boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason());
        // In multi-row mode, or for a zero-amount line, any blue line with remaining amount may
        // take part. Otherwise one blue line must cover the whole red amount; for example, amount
        // -50 requires remaining of at least 50.
        if (config.getMatchMultiRow() || MathUtils.isNullOrZero(item.getAmount())) {
            // 应允许匹配蓝票多行
            qFilter.and(isQueryWideTable ? "itemremainredamount" : "items.itemremainredamount", ">", BigDecimal.ZERO);
            // 折扣行， 需要匹配原行
            if (salesDiscount) {
                // For sales discounts, the configured match amount field must be positive in
                // multi-row mode, or at least the red amount in single-row mode.
                qFilter.and(isQueryWideTable ? config.getMatchAmountField() : "items." + config.getMatchAmountField(), ">", BigDecimal.ZERO);
            }
        } else {
            // 需要能匹配到一条蓝票
            if (salesDiscount) {
                // 金额大于0， 其它行退款金额小于0
                qFilter.and(isQueryWideTable ? "itemremainredamount" : "items.itemremainredamount", ">", BigDecimal.ZERO);
                qFilter.and(isQueryWideTable ? config.getMatchAmountField() : "items." + config.getMatchAmountField(), ">=", item.getAmount().abs());
            } else {
                qFilter.and(isQueryWideTable ? "itemremainredamount" : "items.itemremainredamount", ">=", item.getAmount().abs());
            }
        }
        // 当按金额时不需要数量相等,相反则需要数量
        if (!config.getAmountStandard()) {
            if (!config.getMatchMultiRow()) {
                qFilter.and(isQueryWideTable ? "itemremainrednum" : "items.itemremainrednum", ">=", item.getNum().abs());
            } else {
                qFilter.and(isQueryWideTable ? "itemremainrednum" : "items.itemremainrednum", ">", BigDecimal.ZERO);
            }
        }
        JSONObject itemExtJson = item.getItemExtJson();
        // 发票明细扩展字段
        Set<Map.Entry<String, Object>> entries = itemExtJson.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            // Price fields are left out of the SQL filter because checkPriceInRange compares
            // prices in memory against a range, not by equality.
            if ("unitprice".equals(entry.getKey()) || "taxunitprice".equals(entry.getKey()) || "redprice".equals(entry.getKey()) ||
                    !config.getItemField().contains(entry.getKey())) {
                continue;
            }
            // Fields are checked against the invoice line entry type even on the wide table, and a
            // field missing from it adds no condition.
            if (itemsObjectTypeCache.getProperty(entry.getKey()) != null) {
                // 明细字段存在时才过滤
                qFilter.and(isQueryWideTable ? entry.getKey() : "items." + entry.getKey(), "=", entry.getValue());
            }
        }
        return qFilter;
    }
}
