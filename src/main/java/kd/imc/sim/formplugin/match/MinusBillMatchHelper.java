/*
 * Matches the lines of a red (negative) bill against blue invoice lines, then turns the results
 * into match bills and related records. match either hands the bill to the group matcher or runs a
 * per-line path. In the per-line path, every unmatched line queries its candidate blue invoice
 * lines, optionally on a thread pool. The code then counts how many candidate lines point at each
 * blue invoice and repeatedly consumes the invoice hit most often, spending its remaining amount
 * or quantity on the lines that can use it. setParam must run first, because every later step
 * reads minusBillDTO, config and matchInvoiceItems rather than the method argument. The remaining
 * helpers build match bills from original bills, convert match bills back into MinusBillDTO input,
 * write results into match bill sub-entries, update occupy status and save relations.
 */
package kd.imc.sim.formplugin.match;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.CollectionBatchProcessor;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.MetadataUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MatchBillRequest;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.dto.minusbill.QueryInvoiceDTO;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 蓝票匹配
 *
 */
public class MinusBillMatchHelper extends AbstractMinusBillMatchHelper {
    private static final Log logger = LogFactory.getLog(MinusBillMatchHelper.class);

    /**
     * @param billDTO 蓝票匹配
     */
    public void match(MinusBillDTO billDTO) {
        // The trace id is captured once and written into every log line, so lines logged by the
        // worker threads in matchBlueInvoice can be tied back to this call.
        String traceId = RequestContext.get().getTraceId();
        //是否查询宽表
        boolean isQueryWideTable = WideInvoiceSevice.isWideTable(billDTO.getSalerTaxNo());
        logger.info("traceId:{}，taxNo:{}， isQueryWideTable:{}", traceId, billDTO.getSalerTaxNo(), isQueryWideTable);
        //按组匹配
        String matchGroupTaxNos = ImcConfigUtil.getValue("sim_blue_match", "match_by_group");
        // Group matching is chosen only when the bill has more than one line and the config value
        // is either "ALL" or contains the saler tax number. contains is a plain substring test on
        // the raw config string, so a value of "A,B" selects the seller "A". A single-line bill
        // always takes the per-line path. The return also skips check and setParam.
        if (billDTO.getItems().size() > 1 && StringUtils.isNotBlank(matchGroupTaxNos) && ("ALL".equals(matchGroupTaxNos) || matchGroupTaxNos.contains(billDTO.getSalerTaxNo()))) {
            logger.info("traceId:{}，GroupMatch taxNo:{}", traceId, billDTO.getSalerTaxNo());
            new MinusBillMatchGroupHelper().match(billDTO);
            return;
        }
        //批量操作的线程之间操作不能互相污染，很多操作变成实例化
        matchInvoiceItems = Collections.newSetFromMap(new ConcurrentHashMap<>(16));
        // Everything after this line reads minusBillDTO and config rather than billDTO. setParam
        // has to come first, or check and the queries would run on the previous call's state.
        setParam(billDTO);
        logger.info("traceId:{}，匹配单据:{}", traceId, billDTO.getBillNo());
        if (detailLog) {
            logger.info("traceId:{}，匹配单据请求参数:{}", traceId, SerializationUtils.toJsonString(minusBillDTO));
        }
        //校验单据
        check(minusBillDTO);
        // Setting the price affect type to "none" makes getItemQFilter add no price condition at
        // all. This happens when the config ignores price, or when discount matching by price is
        // on and the red reason is a sales discount.
        if (config.getIgnorePrice() || (config.getDiscountMatchPrice() && RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason()))) {
            config.setUnitPriceAffectType("none");
        }
        // The elapsed time logged below covers only matchBlueInvoice and the detail log, not group
        // matching, setParam or check.
        long start = System.currentTimeMillis();
        //开始进行匹配
        matchBlueInvoice(isQueryWideTable);
        if (detailLog) {
            logger.info("traceId:{}，匹配单据请求匹配之后:{}", traceId, SerializationUtils.toJsonString(minusBillDTO));
        }
        logger.info("traceId:{}，匹配单据耗时:{}，明细行数:{}，单据编号:{}", traceId, System.currentTimeMillis() - start,
                minusBillDTO.getItems().size(), minusBillDTO.getBillNo());
    }


    /**
     * Runs in two phases. First, every unmatched line's candidate blue invoice lines are collected
     * into shared concurrent maps. Then a loop repeatedly picks the blue invoice with the most
     * hits and lets beginMatch spend it on the bill lines that can use it.
     */
    private void matchBlueInvoice(boolean isQueryWideTable) {
        String traceId = RequestContext.get().getTraceId();
        // The header filter and sort order are built once and shared by every line.
        // runQueryInvoice may swap in a per-line filter, but it only reassigns its own parameter,
        // so other lines keep this filter.
        QFilter invoicefilter = getInvoiceQFilterList(minusBillDTO, isQueryWideTable);
        String orderBy = getOrderBy(isQueryWideTable);
        //只取未匹配成功的明细行，明细行独立匹配
        List<MinusBillItemDTO> items = new ArrayList<>(minusBillDTO.getItems().size());
        // Lines already at MATCH_SUCCESS are left out. items.size() then becomes the target the
        // while loop compares against matchedMinusItemId.
        for (MinusBillItemDTO item : minusBillDTO.getItems()) {
            if (!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(item.getMatchStatus())) {
                items.add(item);
            }
        }
        //保存整体匹配的成功明细的数据
        Set<Object> matchedMinusItemId = Collections.newSetFromMap(new ConcurrentHashMap<>(items.size()));
        //蓝票查询的次数
        Map<Long, Pair<Integer, QueryInvoiceDTO>> invoiceExistCount = new ConcurrentHashMap<>(items.size() * 50);
        //每张蓝票查询条件能满足的明细行Id列表
        Map<Long, Set<MinusBillItemDTO>> invoiceId2ItemMap = new ConcurrentHashMap<>(items.size() * 50);
        //红冲的明细行存在那些可以匹配的发票，以发票明细为主
        Map<Object, List<String>> matchItemId2InvoiceKeyMap = new ConcurrentHashMap<>(items.size() * 50);
        // Keys are invoice id plus separator plus invoice line id, for example 10●◆■3. Lines that
        // hit the same invoice line share one QueryInvoiceDTO, so amounts consumed for one bill
        // line lower what the next one sees. invoiceExistCount holds, per invoice id, a hit count
        // and its DTO. invoiceId2ItemMap lists the bill lines each invoice can serve.
        // matchItemId2InvoiceKeyMap lists each bill line's candidate keys. All four maps are
        // concurrent because worker threads write them at the same time.
        Map<String, QueryInvoiceDTO> idQueryInvoiceMap = new ConcurrentHashMap<>(items.size() * 50);
        // Each line becomes one task. Any exception inside a task is only logged, so a failed line
        // simply has no candidates and takes no part in the matching phase.
        if (openThreadMatch) { //开启多线程查询
            // A new pool is created per call and shut down after every task has finished.
            ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService(corePoolSize, maxPoolSize);
            // The latch is sized to the number of unmatched lines and counted down in finally, so
            // await returns even when a task throws.
            CountDownLatch countdownlatch = new CountDownLatch(items.size());
            for (int i = 0; i < items.size(); i++) {
                MinusBillItemDTO item = items.get(i);
                int finalI = i;
                executorService.execute(() -> {
                    try {
                        if (detailLog) {
                            logger.info("traceId:{}，明细行数:{}，正在查询行数:{}", traceId, minusBillDTO.getItems().size(), finalI + 1);
                        }
                        runQueryInvoice(traceId, item, invoicefilter, orderBy, isQueryWideTable, matchedMinusItemId
                                , invoiceExistCount, invoiceId2ItemMap, matchItemId2InvoiceKeyMap, idQueryInvoiceMap);
                    } catch (Exception e1) {
                        logger.error(String.format("traceId:%s，明细%s查询失败，失败信息%s", traceId, item.getGoodsname(), e1.getMessage()), e1);
                    } finally {
                        countdownlatch.countDown();
                    }
                });
            }
            try {
                // Waiting on the latch guarantees that all shared maps are fully populated before
                // the matching loop reads them. An interruption is rethrown as KDBizException.
                countdownlatch.await();
                executorService.shutdown();
            } catch (Exception e) {
                throw new KDBizException(e.toString());
            }
        } else {//单线程查询
            // The single-threaded path makes the same call for each line in list order, filling
            // the same maps.
            for (int i = 0; i < items.size(); i++) {
                MinusBillItemDTO item = items.get(i);
                if (detailLog) {
                    logger.info("traceId:{}，明细行数:{}，正在查询行数:{}", traceId, minusBillDTO.getItems().size(), i + 1);
                }
                runQueryInvoice(traceId, item, invoicefilter, orderBy, isQueryWideTable, matchedMinusItemId
                        , invoiceExistCount, invoiceId2ItemMap, matchItemId2InvoiceKeyMap, idQueryInvoiceMap);
            }
        }

        // Dumps each candidate invoice with its hit count, issue time and amount rounded to two
        // places, which shows why the loop below picks invoices in the order it does.
        if (detailLog) {
            Set<Map.Entry<Long, Pair<Integer, QueryInvoiceDTO>>> entries = invoiceExistCount.entrySet();
            for (Map.Entry<Long, Pair<Integer, QueryInvoiceDTO>> entry : entries) {
                Pair<Integer, QueryInvoiceDTO> value = entry.getValue();
                logger.info(String.format("traceId:%s，发票号码%s查询到的次数是%s,开票时间是%s，金额是%s", traceId, value.getValue().getInvoiceno(),
                        value.getKey(), DateUtils.format(value.getValue().getIssueTime(), "yyyy-MM-dd HH:mm:ss"),
                        value.getValue().getInvoiceAmount().setScale(2, BigDecimal.ROUND_HALF_UP)));
            }
        }
        // Sorts by hit count in descending order. Ties are broken by config.getBlueOrder():
        // timefar puts the earliest issue time first, timenear the latest, amountsmall the smaller
        // invoice amount, and amountbig the larger. For example, with A=3 hits, B=3 hits and C=5
        // hits, C comes first, and A versus B is then decided by blue order. Any other blue order
        // value returns 1 for a tie.
        Comparator<Map.Entry<Long, Pair<Integer, QueryInvoiceDTO>>> comparator = (v1, v2) -> {
            if (v2.getValue().getKey().compareTo(v1.getValue().getKey()) == 0) {
                switch (config.getBlueOrder()) {
                    case "timefar":
                        return v1.getValue().getValue().getIssueTime().compareTo(v2.getValue().getValue().getIssueTime());
                    case "timenear":
                        return v2.getValue().getValue().getIssueTime().compareTo(v1.getValue().getValue().getIssueTime());
                    case "amountsmall":
                        return v1.getValue().getValue().getInvoiceAmount().compareTo(v2.getValue().getValue().getInvoiceAmount());
                    case "amountbig":
                        return v2.getValue().getValue().getInvoiceAmount().compareTo(v1.getValue().getValue().getInvoiceAmount());
                }
                return 1;
            }
            return v2.getValue().getKey().compareTo(v1.getValue().getKey());
        };
        //如果匹配全部成功，或者发票集合没有数据的时候直接结束匹配
        while (matchedMinusItemId.size() < items.size() && invoiceExistCount.size() != 0) {
            //找最多次数的蓝票
            List<Map.Entry<Long, Pair<Integer, QueryInvoiceDTO>>> list = new ArrayList<>(invoiceExistCount.entrySet());
            // The list is rebuilt from the entries still present each round. Hit counts no longer
            // change after the query phase; only removals shrink the map.
            list.sort(comparator);
            // The loop condition ensures the map is non-empty, so index 0 always exists.
            Map.Entry<Long, Pair<Integer, QueryInvoiceDTO>> maxInvoice = list.get(0);
            if (detailLog) {
                logger.info("traceId:{}，当前最多次查询到的发票是{}", traceId, maxInvoice.getValue().getValue().getInvoiceno());
            }
            //开始进行匹配
            beginMatch(maxInvoice.getKey(), invoiceId2ItemMap, matchItemId2InvoiceKeyMap, idQueryInvoiceMap, matchedMinusItemId, isQueryWideTable);
            // Each invoice is consumed at most once, so the loop runs at most as many rounds as
            // there were candidate invoices. It can stop earlier, once every line is in
            // matchedMinusItemId, which includes lines with no candidates and lines stopped by the
            // single-row rule.
            invoiceExistCount.remove(maxInvoice.getKey());
        }
    }

    /**
     * Queries the candidate blue invoice lines for one bill line and registers them in the shared
     * maps. This may run on worker threads, so it writes only to the concurrent structures passed
     * in, apart from queryDetailType.
     */
    private void runQueryInvoice(String traceId, MinusBillItemDTO item, QFilter invoicefilter, String orderBy
            , boolean isQueryWideTable
            , Set<Object> matchedMinusItemId, Map<Long, Pair<Integer, QueryInvoiceDTO>> invoiceExistCount
            , Map<Long, Set<MinusBillItemDTO>> invoiceId2ItemMap, Map<Object, List<String>> matchItemId2InvoiceKeyMap
            , Map<String, QueryInvoiceDTO> idQueryInvoiceMap) {
        try {
            // A line already counted as finished is not queried again.
            if (matchedMinusItemId.contains(item.getMatchOrMergeItemId())) {
                return;
            }
            List<String> querInvoiceIds = new ArrayList<>(70);
            // For the wide table, the query mode comes from wideQueryDetailType. The shared field
            // is overwritten, with the same value from every task.
            if (isQueryWideTable) {
                queryDetailType = wideQueryDetailType;
            }
            //明细指定了蓝票号码时替换表头过滤条件
            invoicefilter = replaceInvoiceNoFilter(item, invoicefilter);
            // replaceInvoiceNoFilter returns null only when it is given null. Such a line is
            // skipped without being marked finished.
            if (null == invoicefilter) {
                return;
            }
            // The line filter holds tax rate, amount, quantity, price and extension-field
            // conditions.
            QFilter itemFilter = getItemQFilter(item, isQueryWideTable);
            // Mode 1 pages through invoice headers first and then queries their lines. Any other
            // value runs one joined query with the line and header conditions combined.
            if (queryDetailType == 1) {
                if (detailLog) {
                    logger.info("traceId:{}，匹配单据:{}，表头过滤条件{}，明细过滤条件{}，排序{}，查询类型先查表头再查明细",
                            traceId, minusBillDTO.getBillNo(), invoicefilter.toString(), itemFilter.toString(), orderBy);
                }
                //先进行表头查询，得到表头结果之后再去查询明细
                queryDataHeadThenItem(itemFilter, invoicefilter, orderBy, 1, idQueryInvoiceMap, querInvoiceIds, isQueryWideTable);
            } else {
                //用户配置的各种匹配条件
                QFilter filter = itemFilter.and(invoicefilter);
                if (detailLog) {
                    logger.info("traceId:{}，匹配单据:{}，过滤条件{}，排序{}，查询类型为关联查询", traceId, minusBillDTO.getBillNo(), filter.toString(), orderBy);
                }
                // Paging starts at page 1 and is capped by queryTimes and singleQuerySize inside
                // queryData.
                queryData(filter, orderBy, 1, idQueryInvoiceMap, querInvoiceIds, isQueryWideTable);
            }
            // A line with no candidates is added to the finished set. Otherwise the while loop in
            // matchBlueInvoice could never reach items.size() and would only stop once the invoice
            // map was empty.
            if (CollectionUtils.isEmpty(querInvoiceIds)) {
                if (detailLog) {
                    logger.info("traceId:{}，匹配单据明细未查询到蓝票信息，明细信息:{}", traceId, SerializationUtils.toJsonString(item));
                }
                //查询不到蓝票的明细不再参与匹配
                matchedMinusItemId.add(item.getMatchOrMergeItemId());
                return;
            }
            if (detailLog) {
                logger.info("traceId:{}，匹配单据明细查询到蓝票，明细信息:{}", traceId, SerializationUtils.toJsonString(item));
            }
            // For each candidate key, the key is recorded under the bill line, its invoice's hit
            // count goes up, and the line is registered under that invoice. For example, if line L
            // gets keys 10●◆■1, 10●◆■2 and 11●◆■1, invoice 10's count rises by 2 and invoice 11's
            // by 1, and both invoices list L.
            for (String querInvoiceId : querInvoiceIds) {
                //当前明细行可以匹配的蓝票明细集合
                List<String> item2Invoice = matchItemId2InvoiceKeyMap.computeIfAbsent(item.getMatchOrMergeItemId(), k -> new ArrayList<>());
                item2Invoice.add(querInvoiceId);
                QueryInvoiceDTO queryInvoice = idQueryInvoiceMap.get(querInvoiceId);
                //将当前蓝票的查询次数+1
                invoiceExistCount.compute(queryInvoice.getInvoiceid(), (k, v) -> Pair.of(v == null ? 1 : v.getKey() + 1, queryInvoice));
                //当前发票编码对应的红票的编码信息
                Set<MinusBillItemDTO> minusBillItems = invoiceId2ItemMap.computeIfAbsent(queryInvoice.getInvoiceid(), k -> ConcurrentHashMap.newKeySet());
                minusBillItems.add(item);
            }

        } catch (Exception e) {
            // Errors are logged per line and not rethrown. Any keys registered before the failure
            // stay in the shared maps.
            logger.error(String.format("traceId:%s，明细[%s]查询失败，失败信息%s", traceId, item.getGoodsname(), e.getMessage()), e);
        }
    }

    /**
     * 明细指定匹配蓝票号码时，按明细的蓝票号码构造发票过滤条件
     *
     * @param item
     * @param invoicefilter
     * @return
     */
    public static QFilter replaceInvoiceNoFilter(MinusBillItemDTO item, QFilter invoicefilter) {
        // Applies only when the line's matchInvoiceNo is "1" and the MinusMatchItemInvNo config
        // value is blank. invoicesInfo is read as a JSON array of objects with invoiceno and
        // optional invoicecode fields. The returned filter replaces the header filter instead of
        // being combined with it. An empty array or blank text leaves the given filter unchanged.
        if ("1".equals(item.getMatchInvoiceNo()) && StringUtils.isBlank(ImcConfigUtil.getValue("MinusMatchItemInvNo", "MinusMatchItemInvNo"))) {
            //如果明细匹配蓝票号码有数据那么在构造一个过滤条件
            String invoicesInfo = item.getInvoicesInfo();
            if (StringUtils.isNotBlank(invoicesInfo)) {
                QFilter newInvoiceFilter = null;
                Set<String> blueInvoiceNoSet = new HashSet<>();
                Set<String> blueInvoiceCodeSet = new HashSet<>();
                JSONArray invoiceArray = JSONObject.parseArray(invoicesInfo);
                for (Object o : invoiceArray) {
                    JSONObject invoice = (JSONObject) o;
                    String invoiceCode = invoice.getString("invoicecode");
                    String invoiceNo = invoice.getString("invoiceno");
                    blueInvoiceNoSet.add(invoiceNo);
                    if (StringUtils.isNotBlank(invoiceCode)) {
                        blueInvoiceCodeSet.add(invoiceCode);
                    }
                    // The first entry starts the filter and each later entry is OR-ed in. For
                    // example, [{invoiceno N1, invoicecode C1}, {invoiceno N2}] yields (invoiceno
                    // = N1 and invoicecode = C1) or (invoiceno = N2).
                    if (null == newInvoiceFilter) {
                        newInvoiceFilter = new QFilter("invoiceno", "=", invoiceNo);
                        if (StringUtils.isNotBlank(invoiceCode)) {
                            newInvoiceFilter = newInvoiceFilter.and("invoicecode", "=", invoiceCode);
                        }
                    } else {
                        QFilter oneInvoiceFilter = new QFilter("invoiceno", "=", invoiceNo);
                        if (StringUtils.isNotBlank(invoiceCode)) {
                            oneInvoiceFilter = oneInvoiceFilter.and("invoicecode", "=", invoiceCode);
                        }
                        newInvoiceFilter = newInvoiceFilter.or(oneInvoiceFilter);
                    }
                }
                if (!blueInvoiceNoSet.isEmpty()) {
                    invoicefilter = newInvoiceFilter;
                    // When no entry carries an invoice code, the OR chain is replaced by a single
                    // invoiceno in-condition over the collected numbers.
                    if (blueInvoiceCodeSet.isEmpty()) {
                        invoicefilter = new QFilter("invoiceno", "in", blueInvoiceNoSet);
                    }
                }
            }
        }
        return invoicefilter;
    }

    /**
     * @param invoiceId
     * @param invoiceId2ItemMap
     * @param matchItemId2InvoiceKeyMap
     * @param idQueryInvoiceMap
     * @param matchedMinusItemId
     * @param isQueryWideTable
     */
    private void beginMatch(Long invoiceId, Map<Long, Set<MinusBillItemDTO>> invoiceId2ItemMap
            , Map<Object, List<String>> matchItemId2InvoiceKeyMap, Map<String, QueryInvoiceDTO> idQueryInvoiceMap
            , Set<Object> matchedMinusItemId, boolean isQueryWideTable) {
        //当前发票可以匹配到的明细行
        Set<MinusBillItemDTO> minusBillItems = invoiceId2ItemMap.get(invoiceId);
        // Spends the remaining amount or quantity of one blue invoice on the bill lines that
        // listed it. For each line, only its candidate keys belonging to this invoice are used, in
        // the order the query returned them. Every allocation updates both the shared
        // QueryInvoiceDTO and the bill line. The line set is a concurrent key set, so the order in
        // which lines are visited is not fixed.
        for (MinusBillItemDTO matchBillItem : minusBillItems) {
            // Lines finished by an earlier invoice, or marked finished because they had no
            // candidates, are skipped.
            if (matchedMinusItemId.contains(matchBillItem.getMatchOrMergeItemId())) {
                continue;
            }
            List<String> matchItemId2InvoiceKeyList = matchItemId2InvoiceKeyMap.get(matchBillItem.getMatchOrMergeItemId());
            if (CollectionUtils.isEmpty(matchItemId2InvoiceKeyList)) {
                continue;
            }
            //红票明细行可以匹配到的当前蓝票的明细信息
            List<QueryInvoiceDTO> queryInvoiceList = matchItemId2InvoiceKeyList.stream().map(idQueryInvoiceMap::get).filter(invoiceDto1 -> invoiceDto1 != null && invoiceId.equals(invoiceDto1.getInvoiceid())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(queryInvoiceList)) {
                continue;
            }
            for (QueryInvoiceDTO invoiceDto : queryInvoiceList) {
                //蓝票明细行不允许匹配多行时，已匹配过的蓝票明细行跳过
                if (!config.getBlueItemCanMatchMultiRow() && matchInvoiceItems.contains(invoiceDto.getInvoiceid() + "●◆■" + invoiceDto.getItemid())) {
                    continue;
                }
                // Invoice lines already drained by earlier lines, or with a zero or negative
                // remainder, are skipped.
                if (BigDecimal.ZERO.compareTo(invoiceDto.getRemainMatchAmountOrNum()) >= 0) { //可以扣减的金额不大于0时跳过
                    continue;
                }
                BigDecimal unMatchAmountOrNum;
                BigDecimal matchAmountOrNum;
                // The matching standard is quantity unless amount standard is configured. The
                // unmatched part is the absolute value minus what is already matched. For example,
                // amount -300 with 100 already matched leaves 200.
                if (!config.getAmountStandard()) {
                    unMatchAmountOrNum = matchBillItem.getNum().abs().subtract(matchBillItem.getMatchAmountOrNum());
                } else {
                    unMatchAmountOrNum = matchBillItem.getAmount().abs().subtract(matchBillItem.getMatchAmountOrNum());
                }
                BigDecimal remainAmountOrNum = invoiceDto.getRemainMatchAmountOrNum();
                //当前蓝票金额或数量是否足够
                if (remainAmountOrNum.compareTo(unMatchAmountOrNum) >= 0) {
                    remainAmountOrNum = remainAmountOrNum.subtract(unMatchAmountOrNum);
                    matchAmountOrNum = unMatchAmountOrNum;
                } else {
                    matchAmountOrNum = remainAmountOrNum;
                    remainAmountOrNum = BigDecimal.ZERO;
                }
                //匹配数量或者金额
                MatchInvoiceDTO matchInvoice = createMatchInvoiceDTO(matchBillItem, invoiceDto, matchAmountOrNum, isQueryWideTable);
                // When createMatchInvoiceDTO yields nothing, this invoice line is skipped and
                // neither the invoice DTO nor the bill line changes.
                if (matchInvoice == null) {
                    continue;
                }
                // Under amount standard, the line's progress is advanced by the item amount
                // computed by createMatchInvoiceDTO instead of the raw allocation.
                if (config.getAmountStandard()) {
                    matchAmountOrNum = matchInvoice.getItemAmount();
                }
                if (!config.getBlueItemCanMatchMultiRow()) {
                    // Records the blue line as used so the check above rejects it for later bill
                    // lines.
                    matchInvoiceItems.add(matchInvoice.getInvoiceid() + "●◆■" + matchInvoice.getItemid());
                }
                //蓝票发票累计已经匹配的金额数量
                invoiceDto.setCurrentMatchAmount(invoiceDto.getCurrentMatchAmount().add(matchInvoice.getItemAmount()));
                invoiceDto.setCurrentMatchTax(invoiceDto.getCurrentMatchTax().add(matchInvoice.getItemTax()));
                invoiceDto.setCurrentMatchNum(invoiceDto.getCurrentMatchNum().add(matchInvoice.getItemNum()));
                invoiceDto.setRemainMatchAmountOrNum(remainAmountOrNum);
                matchBillItem.setMatchAmountOrNum(matchBillItem.getMatchAmountOrNum().add(matchAmountOrNum));
                matchBillItem.setMatchTax(matchBillItem.getMatchTax().add(matchInvoice.getItemTax()));
                matchBillItem.getInvoiceList().add(matchInvoice);
                BigDecimal compareAmountOrNum = config.getAmountStandard() ? matchBillItem.getAmount() : matchBillItem.getNum();
                // The line succeeds only on exact equality between the absolute line amount or
                // quantity and the matched total. Breaking here leaves this invoice's other lines
                // for other bill lines.
                if (compareAmountOrNum.abs().compareTo(matchBillItem.getMatchAmountOrNum()) == 0) {
                    matchBillItem.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                    //整体匹配的成功明细
                    matchedMinusItemId.add(matchBillItem.getMatchOrMergeItemId());
                    break;
                }
                //不能匹配多行进行下一条明细行的匹配
                if (!config.getMatchMultiRow() && matchBillItem.getInvoiceList().size() == 1) {
                    matchedMinusItemId.add(matchBillItem.getMatchOrMergeItemId());
                    break;
                }
            }
        }
    }

    /**
     * 获取明细过滤条件
     *
     * @param item
     * @return
     */
    private QFilter getItemQFilter(MinusBillItemDTO item, boolean isQueryWideTable) {
        // Builds the per-line filter. Every line field gets the items. prefix unless the wide
        // table is used. Tax rate must always match exactly.
        QFilter qFilter = new QFilter(isQueryWideTable ? "taxrate" : "items.taxrate", "=", item.getTaxRate());
        // Under a sales discount, both the remaining red amount and the configured match amount
        // field must be positive.
        boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason());//折让行数和金额都要大于0
        // In single-row mode with a non-zero amount, one blue line must cover the whole amount.
        // For example, amount -300 requires a remaining red amount of at least 300. Under a sales
        // discount, the remainder only needs to be positive, but the match amount field must be at
        // least 300.
        if (!config.getMatchMultiRow() && !MathUtils.isNullOrZero(item.getAmount())) {
            if (salesDiscount) {
                qFilter.and(isQueryWideTable ? "itemremainredamount" : "items.itemremainredamount", ">", BigDecimal.ZERO);
                qFilter.and(isQueryWideTable ? config.getMatchAmountField() : "items." + config.getMatchAmountField(), ">=", item.getAmount().abs());
            } else {
                qFilter.and(isQueryWideTable ? "itemremainredamount" : "items.itemremainredamount", ">=", item.getAmount().abs());
            }
        } else {
            // In multi-row mode, or when the line amount is null or zero, any blue line with a
            // positive remainder qualifies, since several lines may together cover the amount.
            qFilter.and(isQueryWideTable ? "itemremainredamount" : "items.itemremainredamount", ">", BigDecimal.ZERO);
            if (salesDiscount) {
                qFilter.and(isQueryWideTable ? config.getMatchAmountField() : "items." + config.getMatchAmountField(), ">", BigDecimal.ZERO);
            }
        }
        // Quantity conditions apply only under quantity standard. Single-row mode needs the whole
        // absolute quantity; multi-row mode only a positive remainder.
        if (!config.getAmountStandard()) {
            if (!config.getMatchMultiRow()) {
                qFilter.and(isQueryWideTable ? "itemremainrednum" : "items.itemremainrednum", ">=", item.getNum().abs());
            } else {
                qFilter.and(isQueryWideTable ? "itemremainrednum" : "items.itemremainrednum", ">", BigDecimal.ZERO);
            }
        }
        // A null or zero unit price requires the price field to be zero. Otherwise the range from
        // getUnitPriceAffect is applied, and no price condition is added when that returns null.
        if (!"none".equals(config.getUnitPriceAffectType())) {
            if (MathUtils.isNullOrZero(item.getUnitprice())) {
                qFilter.and(isQueryWideTable ? config.getMatchPriceField() : "items." + config.getMatchPriceField(), "=", BigDecimal.ZERO);
            } else {
                Pair<BigDecimal, BigDecimal> priceAffect = getUnitPriceAffect(item.getUnitprice());
                if (priceAffect != null) {
                    qFilter.and(isQueryWideTable ? config.getMatchPriceField() : "items." + config.getMatchPriceField(), ">=", priceAffect.getLeft()).and(isQueryWideTable ? config.getMatchPriceField() : "items." + config.getMatchPriceField(), "<=", priceAffect.getRight());
                }
            }

        }
        // The sim_vatinvoice line metadata is read so that only extension keys that exist as
        // invoice line properties become conditions.
        EntryProp itemsProp = (EntryProp) EntityMetadataCache.getDataEntityType("sim_vatinvoice").getProperty("items");
        DynamicObjectType itemsObjectType = itemsProp.getDynamicCollectionItemPropertyType();
        JSONObject itemExtJson = item.getItemExtJson();
        Set<Map.Entry<String, Object>> entries = itemExtJson.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            // Price keys are excluded because the price range above already handles them. Other
            // keys must appear in the configured item fields and exist on the invoice line; each
            // becomes an equality condition.
            if (!"unitprice".equals(entry.getKey()) && !"taxunitprice".equals(entry.getKey()) && !"redprice".equals(entry.getKey()) && config.getItemField().contains(entry.getKey())
                    && itemsObjectType.getProperty(entry.getKey()) != null) {
                qFilter.and(isQueryWideTable ? entry.getKey() : "items." + entry.getKey(), "=", entry.getValue());
            }
        }
        return qFilter;
    }


    /**
     * 分页查询发票信息
     *
     * @param filter
     * @param order
     * @param page
     * @param idQueryInvoiceMap
     * @param querInvoiceIds
     */
    private void queryData(QFilter filter, String order, int page, Map<String, QueryInvoiceDTO> idQueryInvoiceMap, List<String> querInvoiceIds, boolean isQueryWideTable) {
        // Paging starts at 1 and stops when page reaches queryTimes. For example, queryTimes 3
        // allows pages 1 and 2 only, and queryTimes 1 allows no query at all.
        if (page == queryTimes) {
            return;
        }
        ORM orm = ORM.create();
        // try-with-resources closes the DataSet before the recursive call for the next page
        // finishes.
        try (DataSet ds = queryInvoice(orm, page, order, filter, isQueryWideTable)) {
            DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds, "sim_vatinvoice");
            if (CollectionUtils.isEmpty(collection)) {
                return;
            }
            //折让行数和金额都要大于0
            boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason());
            for (DynamicObject obj : collection) {
                // Rows with a non-zero remaining amount and unit price but zero remaining quantity
                // are skipped. So are rows whose invoice id is in the bill's matchInvoiceIds.
                if ((!MathUtils.isNullOrZero(obj.getBigDecimal("itemremainredamount")) && !MathUtils.isNullOrZero(obj.getBigDecimal("unitprice"))
                        && MathUtils.isNullOrZero(obj.getBigDecimal("itemremainrednum")))
                        || (CollectionUtils.isNotEmpty(minusBillDTO.getMatchInvoiceIds()) && minusBillDTO.getMatchInvoiceIds().contains(obj.getLong("id")))) {
                    continue;
                }
                String invoiceKey = obj.getLong("id") + "●◆■" + obj.getLong("itemid");
                // The first DTO created for a key is kept, so every bill line works on the same
                // object and sees the same remaining values.
                if (!idQueryInvoiceMap.containsKey(invoiceKey)) {
                    QueryInvoiceDTO invoiceDto = createQueryInvoiceDTO(obj, salesDiscount);
                    idQueryInvoiceMap.put(invoiceKey, invoiceDto);
                }
                querInvoiceIds.add(invoiceKey);
                // Collection stops as soon as this line has singleQuerySize keys, even in the
                // middle of a page.
                if (querInvoiceIds.size() == singleQuerySize) {
                    return;
                }
            }
            // A full page may mean more rows exist, so the next page is fetched. A short page ends
            // the paging.
            if (collection.size() == pageSize) {
                page++;
                queryData(filter, order, page, idQueryInvoiceMap, querInvoiceIds, isQueryWideTable);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed. The keys gathered so far still reach
            // runQueryInvoice.
            logger.error("匹配报错", e);
        }
    }

    /**
     * 分页查询发票信息
     *
     * @param itemFilter
     * @param invoiceFilter
     * @param order
     * @param page
     * @param idQueryInvoiceMap
     * @param querInvoiceIds
     */
    private void queryDataHeadThenItem(QFilter itemFilter, QFilter invoiceFilter, String order, int page, Map<String, QueryInvoiceDTO> idQueryInvoiceMap, List<String> querInvoiceIds, boolean isQueryWideTable) {
        // Uses the same page limit as queryData, but pages over invoice headers and then fetches
        // the matching lines only for the invoices on each header page.
        if (page == queryTimes) {
            return;
        }
        ORM orm = ORM.create();
        try (DataSet ds = queryInvoiceHead(orm, order, page, invoiceFilter, isQueryWideTable)) {
            DynamicObjectCollection invoiceHeadCollection = ORMUtil.toDynamicObjectCollection(ds, "sim_vatinvoice");
            if (CollectionUtils.isEmpty(invoiceHeadCollection)) {
                return;
            }
            // Invoices listed in matchInvoiceIds are removed at header level, so their lines are
            // never queried.
            Set<Object> invoiceIdSet = invoiceHeadCollection.stream().map(invoice -> invoice.get("id")).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(minusBillDTO.getMatchInvoiceIds())) {
                invoiceIdSet.removeIf(minusBillDTO.getMatchInvoiceIds()::contains);
            }
            // When every header on the page is excluded, the next page is tried regardless of page
            // size, still bounded by queryTimes.
            if (CollectionUtils.isEmpty(invoiceIdSet)) { //下一页
                page++;
                queryDataHeadThenItem(itemFilter, invoiceFilter, order, page, idQueryInvoiceMap, querInvoiceIds, isQueryWideTable);
                return;
            }
            // Fetches the lines of the remaining header ids with the line filter. The nested try
            // closes this DataSet separately.
            try (DataSet itemDs = queryInvoiceDetail(orm, order, invoiceIdSet, itemFilter, isQueryWideTable)) {
                DynamicObjectCollection itemCollection = ORMUtil.toDynamicObjectCollection(itemDs, "sim_vatinvoice");
                if (CollectionUtils.isEmpty(itemCollection)) { //下一页
                    page++;
                    queryDataHeadThenItem(itemFilter, invoiceFilter, order, page, idQueryInvoiceMap, querInvoiceIds, isQueryWideTable);
                    return;
                }
                boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason());//折让行数和金额都要大于0
                for (DynamicObject obj : itemCollection) {
                    // Same skip rule as queryData, without the invoice exclusion, which was
                    // already applied to the headers.
                    if (!MathUtils.isNullOrZero(obj.getBigDecimal("itemremainredamount")) && !MathUtils.isNullOrZero(obj.getBigDecimal("unitprice"))
                            && MathUtils.isNullOrZero(obj.getBigDecimal("itemremainrednum"))) {
                        continue;
                    }
                    String invoiceKey = obj.getLong("id") + "●◆■" + obj.getLong("itemid");
                    if (!idQueryInvoiceMap.containsKey(invoiceKey)) {
                        QueryInvoiceDTO invoiceDto = createQueryInvoiceDTO(obj, salesDiscount);
                        idQueryInvoiceMap.put(invoiceKey, invoiceDto);
                    }
                    querInvoiceIds.add(invoiceKey);
                    // Stops once the line has singleQuerySize keys.
                    if (querInvoiceIds.size() == singleQuerySize) {
                        return;
                    }
                }
            }
            // Continues only when the header page was full.
            if (invoiceHeadCollection.size() == pageSize) {
                page++;
                queryDataHeadThenItem(itemFilter, invoiceFilter, order, page, idQueryInvoiceMap, querInvoiceIds, isQueryWideTable);
            }
        } catch (Exception e) {
            logger.error("匹配报错", e);
        }
    }

    /**
     * Holds "00" and the empty string, used below as the allowed specialtype values.
     */
    public static final ImmutableSet<String> normalSpecialTypeSet = new ImmutableSet.Builder<String>().add("00", "").build();

    /**
     * 构造查询条件
     *
     * @param minusBillDTO
     * @return
     */
    public QFilter getInvoiceQFilterList(MinusBillDTO minusBillDTO, boolean isQueryWideTable) {
        // Builds the header filter shared by every line: saler tax number, buyer, issue type,
        // invoice type, date window, status, remaining red amount, occupy status, special type,
        // configured tax-use codes and header extension fields.
        QFilter qFilter = new QFilter("salertaxno", "=", minusBillDTO.getSalerTaxNo());
        // When headField mentions buyername, the buyer name is always required, and the tax number
        // is added when it is present. Otherwise the tax number is preferred and the name is used
        // only when the tax number is blank. contains is a substring test on the config string.
        if (StringUtils.isNotBlank(config.getHeadField()) && config.getHeadField().contains("buyername")) {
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
        // Only the invoice table has an issuetype column here. Both branches restrict the ids to
        // limitInvoiceIds, using id on the invoice table and invoiceid on the wide table.
        if (!isQueryWideTable) {
            qFilter.and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());
            //限制只能去匹配指定的蓝票
            if (CollectionUtils.isNotEmpty(minusBillDTO.getLimitInvoiceIds())) {
                qFilter.and("id", "in", minusBillDTO.getLimitInvoiceIds());
            }
        } else {
            if (CollectionUtils.isNotEmpty(minusBillDTO.getLimitInvoiceIds())) {
                qFilter.and("invoiceid", "in", minusBillDTO.getLimitInvoiceIds());
            }
        }
        //蓝票的发票类型，根据规则而定
        if (StringUtils.isNotBlank(config.getHeadField()) && config.getHeadField().contains("invoicetype")) {
            // Configured blue invoice types come from getBlueInvoiceType. Without that config, six
            // normal and special types are allowed.
            qFilter.and("invoicetype", "in", getBlueInvoiceType(minusBillDTO, config));
        } else {
            qFilter.and("invoicetype", "in", new String[]{InvoiceType.ALL_E_NORMAL.getTypeCode(), InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(),
                    InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(), InvoiceType.ALL_E_SPECIAL.getTypeCode(), InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(),
                    InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()});
        }
        // The issue time window comes from getInvoceDate evaluated at the current time, with the
        // lower bound inclusive and the upper bound exclusive.
        Pair<Date, Date> invoiceDates = getInvoceDate(new Date());
        // Occupied invoices (occupystatus 1) are excluded, so invoices held by another match
        // cannot be picked.
        qFilter.and("issuetime", ">=", invoiceDates.getLeft()).and("issuetime", "<", invoiceDates.getRight())
                .and("invoicestatus", "in", InvoiceStatus.NormalStatusArray).and("remainredamount", ">", BigDecimal.ZERO)
                .and("occupystatus", "!=", "1")//被占用的不能进行匹配
                .and("specialtype", "in", normalSpecialTypeSet);
        // The config is a comma list in which "-1" stands for the empty value and blank parts are
        // dropped. For example, "1, -1,," becomes {"1", ""}. When nothing remains, no condition is
        // added. The two blocks below follow the same rule.
        if (StringUtils.isNotBlank(config.getMatchValueAddedTaxuses())) {
            Set<String> valueAddedTaxUses = new HashSet<>(Splitter.on(",").trimResults().splitToList(config.getMatchValueAddedTaxuses()));
            valueAddedTaxUses.remove("");
            if (valueAddedTaxUses.remove("-1")) {
                valueAddedTaxUses.add("");
            }
            if (CollectionUtils.isNotEmpty(valueAddedTaxUses)) {
                qFilter.and("valueaddedtaxuses", "in", valueAddedTaxUses);
            }
        }
        if (StringUtils.isNotBlank(config.getMatchCreditingStatus())) {
            Set<String> creditingStatuses = new HashSet<>(Splitter.on(",").trimResults().splitToList(config.getMatchCreditingStatus()));
            creditingStatuses.remove("");
            if (creditingStatuses.remove("-1")) {
                creditingStatuses.add("");
            }
            if (CollectionUtils.isNotEmpty(creditingStatuses)) {
                qFilter.and("creditingstatus", "in", creditingStatuses);
            }
        }
        if (StringUtils.isNotBlank(config.getMatchExciseTaxPurposes())) {
            Set<String> exciseTaxPurposeses = new HashSet<>(Splitter.on(",").trimResults().splitToList(config.getMatchExciseTaxPurposes()));
            exciseTaxPurposeses.remove("");
            if (exciseTaxPurposeses.remove("-1")) {
                exciseTaxPurposeses.add("");
            }
            if (CollectionUtils.isNotEmpty(exciseTaxPurposeses)) {
                qFilter.and("excisetaxpurposes", "in", exciseTaxPurposeses);
            }
        }
        // invoicetype and buyername are removed because the conditions above already handle them.
        JSONObject headExtJson = minusBillDTO.getHeadExtJson();
        headExtJson.remove("invoicetype");
        headExtJson.remove("buyername");
        if (headExtJson.isEmpty()) {
            return qFilter;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
        Set<Map.Entry<String, Object>> entries = headExtJson.entrySet();
        // Only keys named in headField that also exist on sim_vatinvoice become equality
        // conditions.
        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            if (!config.getHeadField().contains(key)) {
                continue;
            }
            if (dataEntityType.getProperty(key) != null) {
                qFilter.and(key, "=", entry.getValue());
            }
        }
        return qFilter;
    }


    /**
     * 根据原始单据创建匹配单据
     *
     * @param originalBill
     * @param matchBatch
     * @return
     */
    public static DynamicObject createMatchBillByOriginalBill(DynamicObject originalBill, String matchBatch) {
        // Creates a match bill from an original bill without saving it. Header fields are copied
        // first and the lines are rebuilt below.
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        DynamicObjectUtil.copyDynamicObjectWithOutItems(originalBill, matchBill);
        matchBill.set("matchbatch", matchBatch);
        // Only the part before the first comma of a merged bill number is kept.
        matchBill.set("billno", getMergeBillNoFirst(matchBill.getString("billno")));
        //复制明细
        DynamicObjectCollection items = originalBill.getDynamicObjectCollection("sim_original_bill_item");
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Each line is copied from the original bill's remaining valid values. The amount excludes
        // tax: remainvalidamount 113 with remainvalidtax 13 gives amount 100 and tax 13. Every
        // line starts as MATCH_FAIL.
        for (DynamicObject item : items) {
            DynamicObject matchItem = matchItems.addNew();
            DynamicObjectUtil.copyDynamicObjectWithOutItems(item, matchItem);
            // goodsname is taken from the original line after handlerSimpleGoodsName has processed
            // it.
            SimpleGoodsNameUtil.handlerSimpleGoodsName(item);
            matchItem.set("goodsname", item.getString("goodsname"));
            matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
            matchItem.set("matchinvoiceno", item.getString("matchinvoiceno"));
            matchItem.set("invoicesinfo_tag", item.get("invoicesinfo_tag"));
            matchItem.set("amount", item.getBigDecimal("remainvalidamount").subtract(item.getBigDecimal("remainvalidtax")));
            matchItem.set("tax", item.getBigDecimal("remainvalidtax"));
            matchItem.set("num", item.getBigDecimal("remainvalidnum"));
        }
        // The apply fields keep the original bill's totals, while the match totals are filled in
        // later by updateMatchBill.
        matchBill.set("applyamount", originalBill.getBigDecimal("invoiceamount"));
        matchBill.set("applytax", originalBill.getBigDecimal("totaltax"));
        matchBill.set("applytotalamount", originalBill.getBigDecimal("totalamount"));
        //匹配单 - 单据状态
        matchBill.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
        // The creator is the current user id, parsed as a long.
        matchBill.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        matchBill.set("org", DynamicObjectUtil.getDynamicObjectLongValue(originalBill.get("orgid")));
        // The match rule stays null until updateMatchBill writes the config id.
        matchBill.set("matchrule", null); //匹配策略
        //业务描述
        matchBill.set("remark", originalBill.getString("invoiceremark"));
        //匹配单 - 下推状态
        matchBill.set("pushdownstatus", "0");
        //匹配单据的匹配时间要去除毫秒的时间
        matchBill.set("matchtime", getMatchTime());
        //需要后续匹配的时候去进行赋值
        matchBill.set("matchstatus", "");
        // The match status, target and main issued figures start empty or zero and are filled in
        // later.
        matchBill.set("matchtarget", "");
        matchBill.set("mainissuedamount",BigDecimal.ZERO);
        matchBill.set("mainissuedtax",BigDecimal.ZERO);
        return matchBill;
    }

    /**
     * 获取匹配时间
     */
    public static Date getMatchTime() {
        // Zeroing the milliseconds gives whole-second times. The same helper stamps both new and
        // updated match bills.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 合单场景，取第一个单号 防止匹配单同步业务单据时，单据编号过长
     *
     * @param billNo
     * @return
     */
    public static String getMergeBillNoFirst(String billNo) {
        // For example, "B1,B2" gives "B1". A null bill number makes split throw, and the catch
        // returns it unchanged.
        try {
            String[] billNos = billNo.split(",");
            return billNos[0];
        } catch (Exception e) {
            return billNo;
        }
    }

    /**
     * 根据匹配单创建蓝票匹配需要的数据
     *
     * @param matchConfig
     * @param matchBill   匹配单
     * @return
     */
    public MinusBillDTO createMinusBillByMatchBill(MinusBillMatchConfig matchConfig, DynamicObject matchBill) {
        // Builds the matcher input from a saved match bill, so a partly matched bill can be
        // matched again.
        MinusBillDTO minusBill = new MinusBillDTO();
        minusBill.setBillNo(matchBill.getString("billno"));
        minusBill.setBuyerTaxNo(matchBill.getString("buyertaxno"));
        minusBill.setBuyerName(matchBill.getString("buyername"));
        minusBill.setInvoiceType(matchBill.getString("invoicetype"));
        minusBill.setSalerTaxNo(matchBill.getString("salertaxno"));
        minusBill.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("org")));
        minusBill.setMergebillId(DynamicObjectUtil.getDynamicObjectLongValue(matchBill.getPkValue()));
        minusBill.setRedreason(matchBill.getString("redreason"));
        // Header extension values come from the fields named in the config's headField.
        minusBill.setHeadExtJson(getExtJson(matchConfig.getHeadField(), matchBill));
        List<MinusBillItemDTO> items = new ArrayList<>();
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Sub-entry sums are the amounts already matched earlier, and they are added to the line
        // values. For example, a line amount of -300 with 100 in sub-entries gives a DTO amount of
        // -200, so only the unmatched part is sought.
        for (DynamicObject matchItem : matchItems) {
            String itemMatchstatus = matchItem.getString("itemmatchstatus");
            DynamicObjectCollection oriInvoiceItems = matchItem.getDynamicObjectCollection("subentryentity");
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            BigDecimal num = BigDecimal.ZERO;
            for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
                amount = amount.add(oriInvoiceItem.getBigDecimal("oriitemamount"));
                num = num.add(oriInvoiceItem.getBigDecimal("oriitemnum"));
                tax = tax.add(oriInvoiceItem.getBigDecimal("oriitemtax"));
            }
            //全部匹配成功的明细就排除掉
            if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(itemMatchstatus)) {
                continue;
            }
            MinusBillItemDTO item = new MinusBillItemDTO();
            // The match line id becomes the key every map in matchBlueInvoice uses.
            item.setMatchOrMergeItemId(matchItem.getLong("id"));
            item.setTaxRate(matchItem.getString("taxrate"));
            item.setRowtype("2");
            item.setGoodsname(matchItem.getString("goodsname"));
            item.setGoodscode(matchItem.getString("goodscode"));
            item.setSpbm(matchItem.getString("spbm"));
            item.setUnitprice(matchItem.getBigDecimal("unitprice"));
            item.setAmount(matchItem.getBigDecimal("amount").add(amount));
            item.setTax(matchItem.getBigDecimal("tax").add(tax));
            item.setNum(matchItem.getBigDecimal("num").add(num));
            // Only lines flagged "1" carry invoicesinfo_tag, which replaceInvoiceNoFilter reads to
            // restrict the line to given invoices.
            if ("1".equals(matchItem.getString("matchinvoiceno"))) {
                item.setMatchInvoiceNo("1");
                item.setInvoicesInfo(matchItem.getString("invoicesinfo_tag"));
            } else {
                item.setMatchInvoiceNo("0");
            }
            item.setItemExtJson(getExtJson(matchConfig.getItemField(), matchItem));
            items.add(item);
        }
        // A header blue invoice number limits matching to the single invoice found by code and
        // number. If no such invoice exists, no limit is set.
        if (StringUtils.isNotBlank(matchBill.getString("blueinvoiceno"))) {
            DynamicObject blueInvoice = QueryServiceHelper.queryOne("sim_vatinvoice", "id", InvoiceQFilterUtil
                    .getInvoiceByCodeAndNo(matchBill.getString("blueinvoicecode"), matchBill.getString("blueinvoiceno")).toArray());
            if (blueInvoice != null) {
                minusBill.setLimitInvoiceIds(Collections.singleton(blueInvoice.getLong("id")));//指定发票
            }
        }
        minusBill.setItems(items);
        return minusBill;
    }

    /**
     * headField is a comma list of field names. Reference values are stored by primary key. Names
     * missing on the object are skipped. Any exception ends the loop and returns the keys
     * collected so far.
     */
    public static JSONObject getExtJson(String headField, DynamicObject mergeBill) {
        JSONObject json = new JSONObject();
        try {
            if (StringUtils.isNotBlank(headField)) {
                String[] keys = headField.split(",");
                for (String key : keys) {
                    if (DynamicObjectUtil.checkDynamicObjectHasField(mergeBill, key)) {
                        Object val = mergeBill.get(key);
                        if (val instanceof DynamicObject) {
                            json.put(key, ((DynamicObject) val).getPkValue());
                        } else {
                            json.put(key, mergeBill.get(key));
                        }
                    }
                }
            }
        } catch (Exception e) {
            //取不到的字段忽略，返回已取到的部分
        }
        return json;
    }

    /**
     * 根据匹配结果更新匹配单
     *
     * @param minusBill
     * @param matchBill
     * @param oriInvoiceIdSet 存储匹配到的蓝票Id
     */
    @Deprecated
    public void updateMatchBill(MinusBillDTO minusBill, DynamicObject matchBill, Set<Long> oriInvoiceIdSet) {
        // Delegates with an empty extension list, so setExtField only records invoice ids for the
        // count.
        updateMatchBill(new ArrayList<>(1), minusBill, matchBill, oriInvoiceIdSet);
    }

    /**
     * 根据匹配结果更新匹配单
     *
     * @param minusBill
     * @param matchBill
     * @param oriInvoiceIdSet 存储匹配到的蓝票Id
     */
    public void updateMatchBill(List<String> isvExtFieldList, MinusBillDTO minusBill, DynamicObject matchBill, Set<Long> oriInvoiceIdSet) {
        // Writes the result of one match run into the match bill in memory. New sub-entries are
        // appended per matched invoice line, totals grow, and statuses are recomputed; nothing is
        // saved here.
        matchBill.set("matchtype", "1");
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        // Duplicate line ids keep the first line.
        Map<Object, DynamicObject> matchItemMap = matchItems.stream().collect(Collectors.toMap(k -> k.get("id"), v -> v, (v1, v2) -> v1));
        Map<Object, DynamicObjectCollection> oriInvoiceMap = new HashMap<>(16);
        //本次未参与匹配的明细保留原匹配状态
        List<MinusBillItemDTO> minusBillItems = minusBill.getItems();
        Set<Object> matchItemIdSet = minusBillItems.stream().map(MinusBillItemDTO::getMatchOrMergeItemId).collect(Collectors.toSet());
        // Lines that took no part in this run keep their stored statuses, which still count toward
        // the bill status below.
        Set<String> matchFlagSet = matchItems.stream().filter(matchItem -> !matchItemIdSet.contains(matchItem.get("id"))).map(matchItem -> matchItem.getString("itemmatchstatus")).collect(Collectors.toSet());
        for (MinusBillItemDTO minusBillItem : minusBillItems) {
            DynamicObject matchItem = matchItemMap.get(minusBillItem.getMatchOrMergeItemId());
            DynamicObjectCollection oriInvoices = matchItem.getDynamicObjectCollection("subentryentity");
            //部分匹配成功是可能原始发票集合有数据，然后又更新了一部分数据，所以可能匹配失败了但是原始发票还有部分数据
            if (!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(minusBillItem.getMatchStatus())) {
                if (minusBillItem.getInvoiceList().size() <= 0 && oriInvoices.size() <= 0) {
                    minusBillItem.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                } else {
                    minusBillItem.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                }
            }
            matchItem.set("itemmatchstatus", minusBillItem.getMatchStatus());
            matchFlagSet.add(minusBillItem.getMatchStatus());
            List<MatchInvoiceDTO> invoiceList = minusBillItem.getInvoiceList();
            // Each new match adds a sub-entry and its invoice id. Extension fields are copied only
            // for non-null, non-zero invoice ids.
            for (MatchInvoiceDTO matchInvoice : invoiceList) {
                DynamicObject oriInvoice = createOriInvoice(oriInvoices, matchInvoice, minusBillItem);
                oriInvoiceIdSet.add(matchInvoice.getInvoiceid());
                if (matchInvoice.getInvoiceid() != null && matchInvoice.getInvoiceid() != 0L) {
                    setExtField(isvExtFieldList, oriInvoice, oriInvoiceMap);
                }
                // Item amounts and taxes are added negated, so the match totals carry the sign of
                // the red bill.
                matchBill.set("matchamount", matchBill.getBigDecimal("matchamount").add(matchInvoice.getItemAmount().negate()));
                matchBill.set("matchtax", matchBill.getBigDecimal("matchtax").add(matchInvoice.getItemTax().negate()));
            }
        }
        // 更新匹配总金额
        matchBill.set("matchtotalamount", matchBill.getBigDecimal("matchamount").add(matchBill.getBigDecimal("matchtax")));
        // 更新已配数量
        matchBill.set("matchinvoicenum", matchBill.getInt("matchinvoicenum") + oriInvoiceMap.size());
        //计算匹配状态，所有明细状态一致时取该状态，否则为部分成功
        if (matchFlagSet.size() == 1) {
            matchBill.set("matchstatus", matchFlagSet.toArray(new String[0])[0]);
        } else {
            matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        }
        //匹配规则ID
        matchBill.set("matchrule", minusBill.getConfig().getId());
        //红冲原因
        matchBill.set("redreason", minusBill.getRedreason());
        //匹配时间
        matchBill.set("matchtime", getMatchTime());
        //修改匹配单推送状态
        NegativeBillMatchHelper.changePushStatus(matchBill);
        //差额税额异常
        NegativeBillMatchHelper.setTaxDeviation(matchBill);
    }

    public List<String> getIsvExtFieldList() {
        // Keeps only the ISV extension fields of the match bill that also exist on the sub-entry
        // and on the invoice. Header fields keep their names and line fields get the items.
        // prefix.
        List<String> isvExtFieldList = MetadataUtil.getIsvEntityItems("sim_match_bill");
        if (CollectionUtils.isEmpty(isvExtFieldList)) {
            return new ArrayList<>(1);
        }
        //获取原始的蓝字发票明细子表
        DynamicObjectType matchItemObjectType = ((EntryProp) EntityMetadataCache.getDataEntityType("sim_match_bill").getProperty("sim_original_bill_item")).getDynamicCollectionItemPropertyType();
        DynamicObjectType oriInvoiceObjectType = ((SubEntryProp) matchItemObjectType.getProperty("subentryentity")).getDynamicCollectionItemPropertyType();
        //获取发票的元数据
        MainEntityType invoiceEntityType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
        //获取发票的明细元数据
        DynamicObjectType itemObjectType = ((EntryProp) invoiceEntityType.getProperty("items")).getDynamicCollectionItemPropertyType();
        boolean hasItemField = false;
        List<String> newIsvExtFieldList = new ArrayList<>(isvExtFieldList.size());
        for (String extField : isvExtFieldList) {
            if (oriInvoiceObjectType.getProperty(extField) == null) {
                continue;
            }
            if (invoiceEntityType.getProperty(extField) != null) {
                newIsvExtFieldList.add(extField);
            } else if (itemObjectType.getProperty(extField) != null) {
                hasItemField = true;
                newIsvExtFieldList.add("items".concat(".").concat(extField));
            }
        }
        if (hasItemField) {
            // items.id is added whenever a line field is present, so setExtField can pick the
            // invoice line that matches the sub-entry.
            newIsvExtFieldList.add("items".concat(".").concat("id"));
        }
        return newIsvExtFieldList;
    }

    public void setExtField(List<String> isvExtFieldList, DynamicObject oriInvoice, Map<Object, DynamicObjectCollection> oriInvoiceMap) {
        // With no extension fields, the invoice id is still recorded with a null value so
        // updateMatchBill can count it.
        Object invoiceId = oriInvoice.get("oriinvoiceid");
        if (CollectionUtils.isEmpty(isvExtFieldList)) {
            oriInvoiceMap.put(invoiceId, null);
            return;
        }
        //发票明细参数名称
        String itemId = "items".concat(".").concat("id");
        boolean isContainItem = isvExtFieldList.contains(itemId);
        // Each invoice is queried at most once per updateMatchBill call, and later sub-entries
        // reuse the cached rows.
        DynamicObjectCollection invoiceCollect = oriInvoiceMap.get(invoiceId);
        if (invoiceCollect == null) {
            invoiceCollect = QueryServiceHelper.query("sim_vatinvoice", String.join(",", isvExtFieldList), new QFilter("id", "=", invoiceId).toArray());
            if (invoiceCollect == null) {
                return;
            }
        }
        oriInvoiceMap.put(invoiceId, invoiceCollect);
        DynamicObject item;
        // With line fields, the query returns one row per invoice line, and the row whose items.id
        // equals oriitemid is used. Without them, the first row is taken.
        if (isContainItem) { //如果有明细就找对应明细
            item = (DynamicObject) invoiceCollect.stream().filter(k -> k.get(itemId).equals(oriInvoice.get("oriitemid"))).findFirst().orElse(null);
        } else { //如果没有明细，默认取第一个
            item = invoiceCollect.get(0);
        }
        if (item != null) {
            for (String extField : isvExtFieldList) {
                if (extField.equals(itemId)) {
                    continue;
                }
                // The items. prefix is stripped to name the sub-entry field, so items.x is written
                // to x.
                oriInvoice.set(extField.replace("items".concat("."), ""), item.get(extField));
            }
        }
    }

    /**
     * 创建原始的蓝字发票集合
     *
     * @param oriInvoices
     * @param matchInvoice
     * @return
     */
    public DynamicObject createOriInvoice(DynamicObjectCollection oriInvoices, MatchInvoiceDTO matchInvoice, MinusBillItemDTO minusBillItem) {
        // Appends one sub-entry describing a matched blue invoice line. The tax rate comes from
        // the bill line, not the invoice, and pushstatus starts at "-1".
        DynamicObject oriInvoice = oriInvoices.addNew();
        oriInvoice.set("oriinvoiceid", matchInvoice.getInvoiceid());
        oriInvoice.set("oriinvoicecode", matchInvoice.getInvoicecode());
        oriInvoice.set("oriinvoiceno", matchInvoice.getInvoiceno());
        oriInvoice.set("oriitemid", matchInvoice.getItemid());
        oriInvoice.set("oriitemseq", matchInvoice.getItemseq());
        oriInvoice.set("oriitemamount", matchInvoice.getItemAmount());
        oriInvoice.set("oriitemtax", matchInvoice.getItemTax());
        oriInvoice.set("oritaxrate", minusBillItem.getTaxRate());
        oriInvoice.set("oriitemnum", matchInvoice.getItemNum());
        oriInvoice.set("oriitemunitprice", matchInvoice.getItemUnitprice());
        oriInvoice.set("oriitemtaxunitprice", matchInvoice.getItemTaxUnitprice());
        oriInvoice.set("oriitemgoodsname", matchInvoice.getGoodsName());
        oriInvoice.set("oriitemspecification", matchInvoice.getSpecification());
        oriInvoice.set("oriitemunit", matchInvoice.getUnit());
        oriInvoice.set("pushstatus", "-1");
        return oriInvoice;
    }
    /**
     * 更新发票或红字确认单的占用状态
     */
    public void updateInvoiceOccupyStatus(Collection<Long> oriInvoiceIdSet, String occupyStatus, String billFormId) {
        // An empty id set returns before any load. Otherwise the objects of billFormId are loaded,
        // their occupy status is set and saved, and the wide table is synced.
        if (oriInvoiceIdSet.size() == 0) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", oriInvoiceIdSet);
        DynamicObject[] invoiceOrRedConfirms = BusinessDataServiceHelper.load(billFormId, "occupystatus", qFilter.toArray());
        for (DynamicObject obj : invoiceOrRedConfirms) {
            obj.set("occupystatus", occupyStatus);
        }
        ImcSaveServiceHelper.save(invoiceOrRedConfirms);
        WideInvoiceSevice.dealWideInvoiceOccupyStatus(Arrays.stream(invoiceOrRedConfirms).collect(Collectors.toList()));
    }

    /**
     * 保存新建的匹配单、匹配关系，并更新原始单据状态
     */
    public void saveCreateMatchBills(List<DynamicObject> createMatchBills, MatchBillRequest matchBillRequest, Map<Long, String> matchBillStatus) {
        // Checks for existing relations first, so a duplicate throws before anything is saved.
        // Relations are saved next, then the original bills are updated in memory, and the match
        // bills are saved last.
        List<DynamicObject> originalBills = matchBillRequest.getNoMatchOriginalBills();
        //检查是否可以推送
        checkOriginalbillIsPush(originalBills);
        // 0. 获取匹配单编号和操作批次
        Map<Long, String> billidNoMap = new HashMap<>(createMatchBills.size());
        Map<Long, String> billOperateBatchMap = new HashMap<>(createMatchBills.size());
        List<BillRelationDTO> relations = matchBillRequest.getRelations();
        // The target bill number and the operate batch for each match bill are keyed by match bill
        // id.
        for (DynamicObject matchBill : createMatchBills) {
            billidNoMap.put(matchBill.getLong("id"), matchBill.getString("billno"));
            //操作批次统一以匹配批次为准
            billOperateBatchMap.put(matchBill.getLong("id"), matchBill.getString("matchbatch"));
        }
        //合并为0的关系数据指向匹配单的明细
        handleRelationZero(createMatchBills, relations);
        // 1. 保存匹配单关系表,key为负数原始单据ID，value为匹配单据ID
        Map<Long, Long> bill2MatchBill = new HashMap<>(relations.size());
        List<DynamicObject> relationList = new ArrayList<>(relations.size());
        // Each relation gets its target bill number and is converted into a sim_matchbill_relation
        // object. The source-to-target map feeds the status lookup below.
        for (BillRelationDTO relation : relations) {
            relation.settBillNo(billidNoMap.get(relation.gettBillId()));
            DynamicObject relationObj = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
            DynamicObjectUtil.bean2DynamicObject(relation, relationObj);
            relationList.add(relationObj);
            bill2MatchBill.put(relation.getsBillId(), relation.gettBillId());
        }
        ImcSaveServiceHelper.save(relationList);
        Map<Long, Long> bill2MatchBillMap = relations.stream().collect(Collectors.toMap(BillRelationDTO::getsBillId, BillRelationDTO::gettBillId, (v1, v2) -> v1));
        // 2. 更新原始单据状态
        Map<Long, List<DynamicObject>> matchBill2BillsMap = new HashMap<>(16);
        for (DynamicObject bill : originalBills) {
            // An original bill's match status comes from the status recorded for its match bill.
            bill.set("matchstatus", matchBillStatus.get(bill2MatchBill.get(bill.getLong("id"))));
            //已确认
            bill.set("confirmstate", "2");
            //原确认单金额赋值
            bill.set("confirmamount", bill.get("1".equals(bill.getString("hsbz")) ? "totalamount" : "invoiceamount"));
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            // The remaining valid values are zeroed because the match bill has taken them over.
            for (DynamicObject item : items) {
                item.set("remainvalidamount", BigDecimal.ZERO);
                item.set("remainvalidtax",BigDecimal.ZERO);
                item.set("remainvalidnum", BigDecimal.ZERO);
            }
            Long matchBillId = bill2MatchBillMap.get(bill.getLong("id"));
            // Original bills are grouped by match bill so each match bill's comprehensive status
            // can be set from its own sources.
            matchBill2BillsMap.computeIfAbsent(matchBillId, k -> new ArrayList<>()).add(bill);
            //更新原始单据操作批次
            bill.set("operatebatch", billOperateBatchMap.get(matchBillId));
        }
        BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
        for (DynamicObject matchBill : createMatchBills) {
            // A match bill with no grouped originals gets an empty array.
            billComprehensiveStatusHelper.setBillsComprehensiveStatusByMatchBill(matchBill, matchBill2BillsMap.getOrDefault(matchBill.getLong("id"),new ArrayList<>(1)).toArray(new DynamicObject[0]));
        }
        ImcSaveServiceHelper.save(createMatchBills);
    }

    /**
     * 检查原始单据是否可以推送，即原始单据明细之前不存在匹配单
     */
    public void checkOriginalbillIsPush(List<DynamicObject> bills) {
        // Bills are checked in batches. Any relation with a line id and bill id from the batch
        // rejects the whole batch, and the message lists every bill number in it.
        CollectionBatchProcessor.processInBatches(bills, billList -> {
            List<Object> billIds = new ArrayList<>(billList.size());
            List<String> billNos = new ArrayList<>(billList.size());
            List<Object> itemIds = new ArrayList<>(billList.size());
            for (DynamicObject bill : billList) {
                billIds.add(bill.get("id"));
                billNos.add(bill.getString("billno"));
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    itemIds.add(item.get("id"));
                }
            }
            QFilter billIdQfilter = new QFilter("sbillid", "in", billIds);
            CollectionBatchProcessor.processInBatches(itemIds, itemIdList -> {
                if (QueryServiceHelper.exists("sim_matchbill_relation", new QFilter("sdetailid", "in", itemIdList).and(billIdQfilter).toArray())) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据编号%s明细已生成匹配单，不允许重复匹配。", "MinusBillMatchHelper_6", "imc-sim-service"), String.join(",", billNos)));
                }
            });
        });
    }

    /**
     * 处理合并为0的单据的匹配关系表
     *
     * @param createMatchBills
     * @param relations
     */
    public void handleRelationZero(List<DynamicObject> createMatchBills, List<BillRelationDTO> relations) {
        try {
            // pushZero relations are grouped by target match bill id, and each group is pointed at
            // the first line of its match bill. Errors are only logged.
            Map<Long, List<BillRelationDTO>> pushZeroMap = relations.stream().filter(BillRelationDTO::isPushZero).collect(Collectors.groupingBy(BillRelationDTO::gettBillId));
            if (pushZeroMap == null || pushZeroMap.size() == 0) {
                return;
            }
            for (DynamicObject matchBill : createMatchBills) {
                List<BillRelationDTO> billRelations = pushZeroMap.get(matchBill.getLong("id"));
                if (CollectionUtils.isEmpty(billRelations)) {
                    continue;
                }
                DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
                if (CollectionUtils.isEmpty(items)) {
                    return;
                }
                long tDetailId = ((DynamicObject) items.get(0)).getLong("id");
                for (BillRelationDTO relation : billRelations) { //关系指向匹配单第一条明细
                    relation.settDetailId(tDetailId);
                }
            }
        } catch (Exception e) {
            logger.error("设置合并为0明细行关系失败", e);
        }

    }

    /**
     * 回写匹配单并设置单据综合状态
     */
    public void writebackMatchBillAndSetBillComprehensive(List<DynamicObject> redConfirmList) {
        // Splits the list into batches of 100 using a ceiling division. For example, 250 entries
        // give 3 batches of 100, 100 and 50.
        if (CollectionUtils.isEmpty(redConfirmList)) {
            return;
        }
        //一批次100条单据进行分批次处理
        int group = (redConfirmList.size() + 100 - 1) / 100;
        List<List<DynamicObject>> groupRedConfirmList = Stream.iterate(0, i -> i + 1).limit(group).map(i -> redConfirmList.stream().skip(i * 100L).limit(100L).collect(Collectors.toList())).collect(Collectors.toList());
        for (List<DynamicObject> redConfirms : groupRedConfirmList) {
            // Each batch writes its information back to the match bills, and then each returned
            // match bill gets its comprehensive status set.
            DynamicObject[] matchBillArr = new NegativeBillMatchHelper().writeInfoCode2MatchBill(redConfirms);
            BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
            for (DynamicObject matchBill : matchBillArr) {
                billComprehensiveStatusHelper.setBillComprehensiveStatusByMatchBill(matchBill);
            }
        }
    }
}
