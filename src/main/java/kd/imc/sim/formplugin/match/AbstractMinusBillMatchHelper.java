/*
 * Matches a negative (red) invoice request against issued blue invoices for one seller, and
 * supplies the shared steps that concrete matchers build on. setParam stores the request, its rule
 * configuration and a fresh per-request cache, and reads tuning values from a configuration entry;
 * check and the type, date, order and price-band helpers then derive query conditions from that
 * state. The paging queries read blue invoice headers or detail rows from either the invoice
 * entity or the wide table, and each row becomes a QueryInvoiceDTO holding its remaining reddable
 * amount, number and tax. createMatchInvoiceDTO turns one candidate line plus a requested amount
 * or number into a MatchInvoiceDTO, or into null when a rule rejects it. setParam has to run
 * first, since nearly every other method reads config or minusBillDTO.
 */
package kd.imc.sim.formplugin.match;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.dto.minusbill.QueryInvoiceDTO;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 负数发票匹配蓝票 抽象通用类
 */
public abstract class AbstractMinusBillMatchHelper {
    /**
     * Receives the info lines that are written only while detailLog is true; most of them describe
     * candidate lines that were rejected.
     */
    private static final Log logger = LogFactory.getLog(AbstractMinusBillMatchHelper.class);

    /**
     * Number of rows fetched per page by both paging queries. It starts at 100; setParam puts
     * values below 1 back to 100 and then multiplies by 5 when either detail-type setting equals
     * 1, so a configured 100 becomes 500.
     */
    protected int pageSize = 100;

    /**
     * Defaults to 50; setParam replaces a configured value below 1 with 50.
     */
    protected int singleQuerySize = 50;

    /**
     * When setParam reads 1 here, the page size is multiplied by 5.
     */
    protected int queryDetailType = 0;

    /**
     * Has the same effect as queryDetailType: a value of 1 multiplies the page size by 5 in
     * setParam.
     */
    protected int wideQueryDetailType = 0;

    /**
     * Defaults to 6; a configured value below 1 is restored to 6.
     */
    protected int queryTimes = 6;
    
    /**
     * Gates every info log in this class. When the configuration entry is parsed as far as this
     * key, it becomes true only for the string "1", so an entry that omits the key switches
     * logging off.
     */
    protected boolean detailLog = true;
    
    protected Set<String> matchInvoiceItems;
    
    /**
     * Turns on only when the configured openThreadMatch string contains the seller tax number.
     * This is a substring test, so a list such as "A,B" enables it for seller "B".
     */
    protected boolean openThreadMatch = false;
    
    /**
     * Defaults to the processor count. setParam replaces it with a non-zero configured value only
     * while openThreadMatch is on.
     */
    protected int corePoolSize = Runtime.getRuntime().availableProcessors();

    /**
     * Computed once at construction from the default corePoolSize, so a configured corePoolSize
     * does not change it; only a non-zero configured maxPoolSize does. Example: 8 processors give
     * 16.
     */
    protected int maxPoolSize = corePoolSize << 1;

    /**
     * Matching rules taken from the request in setParam. check rejects a null value with code
     * 4010, and the helpers below dereference it with no further null checks.
     */
    protected MinusBillMatchConfig config;

    /**
     * The request being matched. Its seller and buyer tax numbers and its red reason feed the
     * detail query, the seq-0 lookup and the range check.
     */
    protected MinusBillDTO minusBillDTO;

    /**
     * Per-request cache keyed by invoice code, a fixed separator and invoice number. Each entry
     * records whether that blue invoice has a detail row with seq 0. It is a ConcurrentHashMap so
     * several matching threads can read and write it, and setParam replaces it for every new
     * request.
     */
    protected Map<String, Boolean> originalInvoiceMap;

    /**
     * Must be called before the other helpers. Tuning values come from a JSON string in the
     * configuration entry; if the entry is empty, the defaults stay. Any exception while parsing
     * is swallowed. Because every value is assigned before the range guards run, a failure
     * part-way leaves the earlier assignments as read and skips the guards.
     */
    protected void setParam(MinusBillDTO billDTO) {
        this.minusBillDTO = billDTO;
        this.originalInvoiceMap = new ConcurrentHashMap<>(16);
        this.config = minusBillDTO.getConfig();
        String randomEq = ImcConfigUtil.getValue("sim_minusbill", "param");
        if (!StringUtils.isEmpty(randomEq)) {
            try {
                JSONObject obj = JSONObject.parseObject(randomEq);
                // Each value goes through BigDecimalUtil.transDecimal and is cut to an int by
                // intValue, so "120.7" gives 120.
                this.pageSize = BigDecimalUtil.transDecimal(obj.getString("pageSize")).intValue();
                this.detailLog = "1".equals(obj.getString("detailLog"));
                this.singleQuerySize = BigDecimalUtil.transDecimal(obj.getString("singleQuerySize")).intValue();
                this.queryDetailType = BigDecimalUtil.transDecimal(obj.getString("queryDetailType")).intValue();
                this.wideQueryDetailType = BigDecimalUtil.transDecimal(obj.getString("wideQueryDetailType")).intValue();
                this.queryTimes = BigDecimalUtil.transDecimal(obj.getString("queryTimes")).intValue();
                String openThreadMatchTaxNo = obj.getString("openThreadMatch");
                // Decided per request from the seller tax number, so one configuration can enable
                // threaded matching for some sellers only.
                this.openThreadMatch = StringUtils.isNotBlank(openThreadMatchTaxNo) && openThreadMatchTaxNo.contains(billDTO.getSalerTaxNo());
                if (this.openThreadMatch) {
                    int locakCorePoolSize = BigDecimalUtil.transDecimal(obj.getString("corePoolSize")).intValue();
                    // A parsed value of zero keeps the current default.
                    if (locakCorePoolSize != 0) {
                        corePoolSize = locakCorePoolSize;
                    }
                    int localMaxPoolSize = BigDecimalUtil.transDecimal(obj.getString("maxPoolSize")).intValue();
                    if (localMaxPoolSize != 0) {
                        maxPoolSize = localMaxPoolSize;
                    }
                }
                    
                // The guards run only after all keys have been read. The multiplication below
                // comes after this guard, so a configured 0 combined with queryDetailType 1 ends
                // as 100 × 5 = 500.
                if (this.pageSize < 1) {
                    this.pageSize = 100;
                }
                if (1 == this.queryDetailType || this.wideQueryDetailType == 1) {
                    this.pageSize = this.pageSize * 5;
                }
                if (this.singleQuerySize < 1) {
                    this.singleQuerySize = 50;
                }
                if (this.queryTimes < 1) {
                    this.queryTimes = 6;
                }
            } catch (Exception e) {
                // do nothing
            }

        }

    }


    /**
     * Validates the request before matching and throws MsgException with a localized message: 4001
     * for a missing seller tax number, 4003 when both buyer tax number and buyer name are missing
     * (either one is enough), 4004 for null or empty items, and 4010 for a missing rule
     * configuration. The configuration test reads the field set by setParam rather than the
     * parameter, so setParam must have run.
     */
    protected void check(MinusBillDTO minusBillDTO) {
        if (StringUtils.isEmpty(minusBillDTO.getSalerTaxNo())) {
            throw new MsgException("4001", ResManager.loadKDString("“销方税号”不能为空。",
                    "MinusBillMatchHelper_2", "imc-sim-service"));
        }
        if (StringUtils.isEmpty(minusBillDTO.getBuyerTaxNo()) && StringUtils.isEmpty(minusBillDTO.getBuyerName())) {
            throw new MsgException("4003", ResManager.loadKDString("“购方税号”与“购方名称”不能全为空。",
                    "MinusBillMatchHelper_4", "imc-sim-service"));
        }
        if (minusBillDTO.getItems() == null || minusBillDTO.getItems().isEmpty()) {
            throw new MsgException("4004", ResManager.loadKDString("“明细行”不能为空。",
                    "MinusBillMatchHelper_5", "imc-sim-service"));
        }
        if (config == null) {
            throw new MsgException("4010", ResManager.loadKDString("规则配置为空",
                    "MinusBillMatchHelper_0", "imc-sim-service"));

        }

    }

    /**
     * 获取原始发票类型
     *
     * @param minusBillDTO
     * @return
     */
    protected String[] getBlueInvoiceType(MinusBillDTO minusBillDTO, MinusBillMatchConfig config) {

        // Maps the red invoice type to the blue types it may offset. Paper types match only the
        // same paper type, and electronic normal or special also match the paper counterpart. The
        // two all-electric types widen to the electronic and paper counterparts only when
        // config.getMatchSkp() is true. Any other code, null included, is returned unchanged as a
        // one-element array.
        if (InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            // 纸票-增值税普通发票
            return new String[]{InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode()};
        } else if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            // 纸票-增值税专用发票
            return new String[]{InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()};
        } else if (InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            // 电票-普票匹配纸票蓝票和电子普票的蓝票
            return new String[]{InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(),
                    InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode()};
        } else if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            //电票-专票匹配专票蓝票
            return new String[]{InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(),
                    InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode()};
        } else if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            // 数电-专票
            // 是否允许匹配数电蓝票=真，匹配数电蓝票专票
            // 是否允许匹配数电蓝票，匹配纸质专票
            if (config.getMatchSkp()) {
                // With matchSkp on, an all-electric special red invoice may offset all-electric,
                // electronic or paper special blue invoices.
                return new String[]{InvoiceType.ALL_E_SPECIAL.getTypeCode(),
                        InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(),
                        InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode()};
            } else {
                // With matchSkp off, only all-electric special blue invoices qualify.
                return new String[]{InvoiceType.ALL_E_SPECIAL.getTypeCode()};
            }

        } else if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(minusBillDTO.getInvoiceType())) {
            // 数电-普票
            // 是否允许匹配数电蓝票=真，匹配数电蓝票普票
            // 是否允许匹配数电蓝票，匹配纸质普票
            // 不允许匹配则只能匹配数电蓝票普票
            if (config.getMatchSkp()) {
                // The same widening applies to the normal type: all-electric, electronic and paper
                // normal invoices.
                return new String[]{InvoiceType.ALL_E_NORMAL.getTypeCode(),
                        InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(),
                        InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode()};
            } else {
                // Without matchSkp the search stays on all-electric normal invoices.
                return new String[]{InvoiceType.ALL_E_NORMAL.getTypeCode()};
            }
        }
        // 其他情况下，原样返回
        return new String[]{minusBillDTO.getInvoiceType()};
    }


    /**
     * 获取开票日期（解析时间类型及时间跨度）
     *
     * @param invoiceDate
     * @return
     */
    protected Pair<Date, Date> getInvoceDate(Date invoiceDate) {

        // Builds the issue-date window around the red invoice date from config start and end.
        // Math.abs drops the signs, so -3 and 3 act alike. Each bound is the date moved by 1 minus
        // the value, so a value of 1 means the reference date itself.
        int start = Math.abs(config.getStart());
        int end = Math.abs(config.getEnd());
        if ("month".equals(config.getTimeType())) {
            Date firstDate = DateUtils.trunc(DateUtils.getFirstDateOfMonth(invoiceDate));
            // In month mode both bounds count from the first day of the invoice month. Example:
            // start 3 and end 1 move that day by -2 and 0 months, giving the first day two months
            // earlier and the first day of the invoice month.
            Date startDate = DateUtils.addMonth(firstDate, 1 - start);
            Date endDate = DateUtils.addMonth(firstDate, 1 - end);
            // Both branches return (bound from end, bound from start), so when start is greater
            // than end the left item is the later date.
            return Pair.of(endDate, startDate);
        } else {
            // Day mode shifts the invoice date itself and truncates each bound. Example: start 30
            // and end 1 move the date back by 29 days and 0 days.
            Date startDate = DateUtils.trunc(DateUtils.addDay(invoiceDate, 1 - start));
            Date endDate = DateUtils.trunc(DateUtils.addDay(invoiceDate, 1 - end));
            return Pair.of(endDate, startDate);
        }
    }


    /**
     * 获取排序策略
     */
    protected String getOrderBy(boolean isQueryWideTable) {

        // Turns the blueOrder rule into an ORDER BY fragment. A null rule makes the string switch
        // throw NullPointerException. An unknown rule yields "", which the paging queries replace
        // with an id ordering and the detail query leaves unordered.
        switch (config.getBlueOrder()) {
            case "timefar":
                return "issuetime ";
            case "timenear":
                return "issuetime desc ";
            case "amountsmall":
                // Amount sorts name the detail field. The wide table holds one row per item with a
                // plain amount column, while the invoice entity reaches that field through items.
                if (isQueryWideTable) {
                    return "amount";
                }
                return "items.amount";
            case "amountbig":
                if (isQueryWideTable) {
                    return "amount" + " desc";
                }
                return "items.amount" + " desc";
            default:
                return "";
        }
    }


    /**
     * 计算蓝票单价浮动范围
     *
     * @param unitPrice
     * @return
     */
    protected Pair<BigDecimal, BigDecimal> getUnitPriceAffect(BigDecimal unitPrice) {
        // 如果为空，直接返回null，不比较大小
        if (config.getUnitPriceAffect() == null) {
            // null tells the caller not to compare prices at all; the type "none" below does the
            // same.
            return null;
        }

        // 不浮动
        if ("none".equals(config.getUnitPriceAffectType())) {
            return null;
        }

        // Percent mode scales the price by (100 ± affect)/100, dividing at 100 decimal places.
        // Example: price 10 and affect 5 give rates 0.95 and 1.05, a band of 9.5 to 10.5. Any
        // other type, null included, falls to the fixed-amount branch, where price 10 and affect 5
        // give 5 to 15. The sign of the affect is ignored through abs.
        if ("percent".equals(config.getUnitPriceAffectType())) {
            // 百分比
            BigDecimal hundred = new BigDecimal("100");
            BigDecimal maxRate = config.getUnitPriceAffect().abs().add(hundred)
                    .divide(hundred, 100, RoundingMode.HALF_UP);
            BigDecimal minRate = hundred.subtract(config.getUnitPriceAffect().abs())
                    .divide(hundred, 100, RoundingMode.HALF_UP);
            return Pair.of(unitPrice.multiply(minRate), unitPrice.multiply(maxRate));
        } else {
            // 固定金额
            return Pair.of(unitPrice.subtract(config.getUnitPriceAffect().abs()),
                    unitPrice.add(config.getUnitPriceAffect().abs()));
        }

    }


    /**
     * The rows that one query page holds.
     */
    protected int getPageSize() {
        // Both paging queries take their offset and row count from this method, so an override
        // changes the two together.
        return pageSize;
    }

    /**
     * 分页查询发票明细
     *
     * @param orm        ORM对象
     * @param page       第几页
     * @param order      排序规则
     * @param itemFilter 发票明细查询条件
     * @return
     */
    protected DataSet queryInvoice(ORM orm, int page, String order, QFilter itemFilter, boolean isQueryWideTable) {

        // Pages are 1-based: page 3 at 100 rows per page starts at row 200.
        int from = (page - 1) * getPageSize();

        String table = "sim_vatinvoice";
        String fields = queryFields;
        String orderBy;
        if (isQueryWideTable) {
            if (StringUtils.isEmpty(order)) {
                orderBy = "id";
            } else {
                // replaceAll treats "items." as a regular expression, so the dot matches any
                // character; "items.amount desc" becomes "amount desc,id". The id is appended as a
                // unique last key so rows keep a fixed order from page to page.
                orderBy = order.replaceAll("items.", "") + "," + "id";
            }
            table = WideInvoiceSevice.WIDE_INVOICE;
            fields = wideQueryFields;
        } else {
            // On the invoice entity the detail id is the final key, for example "issuetime
            // ,items.id".
            orderBy = StringUtils.isEmpty(order) ? "items.id" : order + "," + "items.id";
        }

        // Returns one page of detail rows with the header fields repeated on each item. The
        // aliases in queryFields and wideQueryFields give the columns the same names in both
        // tables.
        DataSet dataSet = orm.queryDataSet("MinusBill.sim_vatinvoice",
                table,
                fields,
                itemFilter.toArray(),
                orderBy,
                from,
                getPageSize());
        return dataSet;
    }


    /**
     * 分页查询发票主表
     *
     * @param orm              ORM对象
     * @param orderBy          排序
     * @param page             第几页
     * @param filter           发票查询条件
     * @param isQueryWideTable
     * @return 发票主表qfilter条件下的数据集合
     */
    protected DataSet queryInvoiceHead(ORM orm, String orderBy, int page, QFilter filter, boolean isQueryWideTable) {

        // Only an issue-time order survives here, because the query selects only the header id.
        // Amount orders such as "items.amount desc" and blank orders become "id".
        if (StringUtils.isBlank(orderBy) || !orderBy.contains("issuetime")) {
            orderBy = "id";
        }
        // A constant-true condition keeps the filter array at two entries; in wide mode it is
        // replaced by a blue issue-type condition. The table read is sim_vatinvoice in both modes.
        QFilter qFilter = new QFilter("1", "=", 1);
        if (isQueryWideTable) {
            qFilter = new QFilter("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());
        }

        DataSet dataSet = orm.queryDataSet("MinusBill.sim_vatinvoice_head", "sim_vatinvoice",
                "id",
                new QFilter[]{filter, qFilter},
                orderBy,
                (page - 1) * getPageSize(),
                getPageSize());
        return dataSet;
    }


    /**
     * 查询发票明细
     *
     * @param orm          ORM
     * @param orderBy      order
     * @param invoiceIdSet 蓝票表头id
     * @param itemFilter   蓝票明细涉及条件filter
     * @return id in invoiceId && itemFilter的数据集合
     */
    protected DataSet queryInvoiceDetail(ORM orm, String orderBy, Set<Object> invoiceIdSet, QFilter itemFilter
            , boolean isQueryWideTable) {

        // The seller tax number always limits the rows. The wide table stores one row per item
        // with the header id in invoiceid, so it filters on invoiceid and also on the buyer tax
        // number; the invoice entity filters on its own id. No paging applies here: every matching
        // detail row of the given headers comes back.
        QFilter idFilter = new QFilter("salertaxno", "=", minusBillDTO.getSalerTaxNo());
        String tableId = "sim_vatinvoice";
        String field = queryFields;

        if (isQueryWideTable) {
            tableId = WideInvoiceSevice.WIDE_INVOICE;
            field = wideQueryFields;
            idFilter.and("buyertaxno", "=", minusBillDTO.getBuyerTaxNo());
            idFilter.and("invoiceid", "in", invoiceIdSet);
        } else {
            idFilter.and("id", "in", invoiceIdSet);
        }

        // Only an amount order such as "items.amount desc" is passed on. Issue-time or blank
        // orders run the query without an order argument.
        if (StringUtils.isNotBlank(orderBy) && orderBy.contains("amount")) {
            return orm.queryDataSet("MinusBill.sim_vatinvoice_detail1", tableId,
                    field,
                    new QFilter[]{idFilter, itemFilter}, orderBy);
        } else {
            return orm.queryDataSet("MinusBill.sim_vatinvoice_detail2", tableId,
                    field,
                    new QFilter[]{idFilter, itemFilter});
        }

    }


    /**
     * Lets the DTO builder read typed fields in the same way from a DataSet Row and from a
     * DynamicObject.
     */
    @FunctionalInterface
    private interface ObjectAccessor {
        <T> T get(String field, Class<T> type);
    }

    /**************************************** 匹配逻辑辅助方法 ***************************************/

    private static final String queryFields = String.join(",",
            "id",
            "orderno",
            "salertaxno",
            "invoicecode",
            "invoiceno",
            "issuetime",
            "invoiceamount",
            "invoicetype"
    ) + "," +
            String.join(",",
                    "items.id as itemid",
                    "items.seq as itemseq",
                    "items.goodscode as goodscode",
                    "items.goodsname as goodsname",
                    "items.rowtype as rowtype",
                    "items.unitprice as unitprice",
                    "items.taxunitprice as taxunitprice",
                    "items.redprice as redprice",
                    "items.itemremainrednum as itemremainrednum",
                    "items.num as num",
                    "items.itemremainredamount as itemremainredamount",
                    "items.amount as amount",
                    "items.remaindiscountamount as remaindiscountamount",
                    "items.itemremainredtax as itemremainredtax",
                    "items.taxrate as taxrate",
                    "items.specification as specification",
                    "items.spbm as spbm",
                    "items.unit as unit"
            );

    /**
     * Wide-table columns are aliased to the names queryFields produces (invoiceid as id, id as
     * itemid), so createQueryInvoiceDTO reads rows from either table by the same names.
     */
    private static final String wideQueryFields = String.join(",",
            "invoiceid as id",
            "orderno",
            "salertaxno",
            "invoicecode",
            "invoiceno",
            "issuetime",
            "invoiceamount",
            "invoicetype",
            "id as itemid",
            "itemseq",
            "goodscode",
            "goodsname",
            "rowtype",
            "unitprice",
            "taxunitprice",
            "redprice",
            "itemremainrednum",
            "num",
            "itemremainredamount",
            "amount",
            "remaindiscountamount",
            "itemremainredtax",
            "taxrate",
            "specification",
            "spbm",
            "unit"
    );

    /**
     * 通过数据库查询结果构建 QueryInvoiceDTO, 通用版
     *
     * @param obj 查询结果行
     * @return 构建好的 QueryInvoiceDTO 实例
     */
    protected QueryInvoiceDTO createQueryInvoiceDTO(Row obj, boolean salesDiscount) {
        // Adapts a DataSet Row. Only Long, String, Date and BigDecimal are supported; any other
        // type yields null.
        return createQueryInvoiceDTOInternal(new ObjectAccessor() {
            @Override
            public <T> T get(String field, Class<T> type) {
                if (type == Long.class) return type.cast(obj.getLong(field));
                if (type == String.class) return type.cast(obj.getString(field));
                if (type == Date.class) return type.cast(obj.getDate(field));
                if (type == BigDecimal.class) return type.cast(obj.getBigDecimal(field));
                return null;
            }
        }, salesDiscount);
    }

    /**
     * 通过数据库查询结果构建 QueryInvoiceDTO, 通用版
     *
     * @param obj 查询结果数据对象
     * @return 构建好的 QueryInvoiceDTO 实例
     */
    protected QueryInvoiceDTO createQueryInvoiceDTO(DynamicObject obj, boolean salesDiscount) {
        // The same adapter for a DynamicObject, for data that arrives as entity objects rather
        // than rows.
        return createQueryInvoiceDTOInternal(new ObjectAccessor() {
            @Override
            public <T> T get(String field, Class<T> type) {
                if (type == Long.class) return type.cast(obj.getLong(field));
                if (type == String.class) return type.cast(obj.getString(field));
                if (type == Date.class) return type.cast(obj.getDate(field));
                if (type == BigDecimal.class) return type.cast(obj.getBigDecimal(field));
                return null;
            }
        }, salesDiscount);
    }

    /**
     * Fills the DTO in a fixed order: header and item fields, remaining reddable amount and tax,
     * remaining number, then the unit and tax-inclusive prices derived from those, then the
     * sales-discount overrides, and last the basis (amount or number) and the remaining-to-match
     * value. Later steps read values set by earlier ones, so the order matters.
     */
    private QueryInvoiceDTO createQueryInvoiceDTOInternal(ObjectAccessor accessor, boolean salesDiscount) {
        QueryInvoiceDTO invoiceDto = new QueryInvoiceDTO();

        invoiceDto.setInvoiceid(accessor.get("id", Long.class));
        invoiceDto.setOrderno(accessor.get("orderno", String.class));
        // A null code or number becomes "", which keeps the originalInvoiceMap key built from them
        // free of the text "null".
        invoiceDto.setInvoicecode(StringUtils.trimToEmpty(accessor.get("invoicecode", String.class)));
        invoiceDto.setInvoiceno(StringUtils.trimToEmpty(accessor.get("invoiceno", String.class)));
        invoiceDto.setIssueTime(accessor.get("issuetime", Date.class));
        invoiceDto.setInvoiceAmount(accessor.get("invoiceamount", BigDecimal.class));
        invoiceDto.setOriRedPrice(accessor.get("redprice", BigDecimal.class));

        invoiceDto.setOriUnitPrice(accessor.get("unitprice", BigDecimal.class));
        invoiceDto.setItemid(accessor.get("itemid", Long.class));
        invoiceDto.setItemseq(accessor.get("itemseq", Long.class));
        invoiceDto.setGoodscode(accessor.get("goodscode", String.class));
        invoiceDto.setGoodsname(accessor.get("goodsname", String.class));
        invoiceDto.setTaxrate(accessor.get("taxrate", String.class));
        invoiceDto.setSpecification(accessor.get("specification", String.class));
        invoiceDto.setUnit(accessor.get("unit", String.class));
        invoiceDto.setSpbm(accessor.get("spbm", String.class));

        invoiceDto.setItemCanRedAmount(accessor.get("itemremainredamount", BigDecimal.class));
        invoiceDto.setItemCanRedTax(accessor.get("itemremainredtax", BigDecimal.class));
        // 剩余可红数量为空、单价不为空且剩余可红金额等于原金额时，可红数量取原数量
        if (MathUtils.isNullOrZero(accessor.get("itemremainrednum", BigDecimal.class))
                && !(MathUtils.isNullOrZero(accessor.get("unitprice", BigDecimal.class)))
                && accessor.get("itemremainredamount", BigDecimal.class).compareTo(accessor.get("amount", BigDecimal.class)) == 0) {
            // A line that was never reddened may store no remaining number. Example: remaining
            // number empty, unit price 10, remaining amount 100 equal to amount 100, num 10: the
            // full number 10 becomes reddable. In every other case the stored remaining number is
            // used as it is.
            invoiceDto.setItemCanRedNum(accessor.get("num", BigDecimal.class));
        } else {
            invoiceDto.setItemCanRedNum(accessor.get("itemremainrednum", BigDecimal.class));
        }

        // 可红数量不为空时，确定单价，必要时用 剩余可红金额/剩余可红数量 替换单价
        if (!MathUtils.isNullOrZero(invoiceDto.getItemCanRedNum())) {
            BigDecimal canRedPrice = accessor.get("redprice", BigDecimal.class);
            // A stored red price, when non-zero, is taken as the price without further checks.
            if (!MathUtils.isNullOrZero(canRedPrice)) {
                invoiceDto.setUnitprice(canRedPrice);
            } else {
                invoiceDto.setUnitprice(accessor.get("unitprice", BigDecimal.class));
                // 折扣行, 重新计算单价
                if ("2".equals(accessor.get("rowtype", String.class))) {
                    // Row type "2" is treated as a discount line, so its price is re-derived from
                    // the remaining amount and remaining number through
                    // PriceHelper.calcPriceOrNum.
                    invoiceDto.setUnitprice(PriceHelper.calcPriceOrNum(invoiceDto.getItemCanRedAmount(), invoiceDto.getItemCanRedNum(), true));
                } else if (invoiceDto.getItemCanRedAmount().setScale(2, RoundingMode.HALF_UP)
                        .compareTo(accessor.get("amount", BigDecimal.class).setScale(2, RoundingMode.HALF_UP)) != 0) {
                    // A partly reddened line keeps its original price unless remaining number ×
                    // original price no longer matches the remaining amount. Example: remaining
                    // 55.50, number 5, price 10: 50 against 55.50 is flagged by the DIFF_01
                    // comparison, so the price is re-derived from 55.50 and 5.
                    BigDecimal calcAmount = invoiceDto.getItemCanRedNum().multiply(accessor.get("unitprice", BigDecimal.class));
                    if (BigDecimalUtil.compare(calcAmount, invoiceDto.getItemCanRedAmount(), InvoiceConstant.DIFF_01)) {
                        invoiceDto.setUnitprice(PriceHelper.calcPriceOrNum(invoiceDto.getItemCanRedAmount(), invoiceDto.getItemCanRedNum(), true));
                    }
                }
            }
            // The tax-inclusive price is derived from remaining amount plus remaining tax over
            // remaining number, for example 100 + 13 over 10. It is set only when a remaining
            // number exists; otherwise both prices stay as the new DTO left them.
            invoiceDto.setTaxunitprice(PriceHelper.calcPriceOrNum(invoiceDto.getItemCanRedAmount().add(invoiceDto.getItemCanRedTax())
                    , invoiceDto.getItemCanRedNum(), true));
        }

        // By default the basis is the remaining amount.
        invoiceDto.setItemCanRedAmountOrNum(accessor.get("itemremainredamount", BigDecimal.class));
        // For a sales-discount red reason, number and prices are cleared further down, so only
        // amounts take part.
        if (salesDiscount) {
            if (!MathUtils.isNullOrZero(accessor.get("remaindiscountamount", BigDecimal.class))
                    && accessor.get("remaindiscountamount", BigDecimal.class).compareTo(accessor.get("itemremainredamount", BigDecimal.class)) <= 0) {
                // When a remaining discount exists and does not exceed the remaining red amount,
                // the basis is read as a BigDecimal from the column named by
                // config.getMatchAmountField().
                invoiceDto.setItemCanRedAmountOrNum(accessor.get(config.getMatchAmountField(), BigDecimal.class));
                // 红字金额使用折扣金额计算对应的税额
                if ("remaindiscountamount".equals(config.getMatchAmountField())) {
                    // Tax is recomputed from the discount amount and the line's tax rate through
                    // TaxCalcUtil.calTax. It replaces the remaining tax only when it is not
                    // larger, so the reddable tax never grows here.
                    BigDecimal calcTax = TaxCalcUtil.calTax(accessor.get("remaindiscountamount", BigDecimal.class)
                            , BigDecimal.ZERO, accessor.get("taxrate", String.class), false);

                    if (calcTax.compareTo(accessor.get("itemremainredtax", BigDecimal.class)) <= 0) {
                        invoiceDto.setItemCanRedTax(calcTax);
                    }
                }
            }

            // Cleared even when the discount branch above did not apply.
            invoiceDto.setItemCanRedNum(BigDecimal.ZERO);
            invoiceDto.setUnitprice(BigDecimal.ZERO);
            invoiceDto.setTaxunitprice(BigDecimal.ZERO);
        }

        // Under the number standard the basis becomes the reddable number, which for a
        // sales-discount line is the zero set above.
        if (!config.getAmountStandard()) {
            invoiceDto.setItemCanRedAmountOrNum(invoiceDto.getItemCanRedNum());
        }

        // The match budget starts equal to the full basis.
        invoiceDto.setRemainMatchAmountOrNum(invoiceDto.getItemCanRedAmountOrNum());

        return invoiceDto;
    }


    /**
     * 按单据金额规格递归创建数量，最大保留scale位
     *
     * @param amounts        单据金额规格
     * @param price          单价规格
     * @param limit          小数位数
     * @param maxPointLength 对最大小数位的限制，在按金额规格取值时，
     *                       为避免造成过大的差额显示，使用scale小数取值的同时，
     *                       也要控制取值后的积与金额规格的差额小于0.01
     * @return 计算出来的数量
     */
    protected BigDecimal recursionAmtsCut(BigDecimal amounts, BigDecimal price, int limit, int maxPointLength) {
        // Finds the fewest decimal places, starting at limit and going up to maxPointLength, at
        // which quotient × price is no longer flagged by BigDecimalUtil.compare against DIFF_01.
        // Example: amount 100, price 7, limit 2: 14.29 × 7 = 100.03 is flagged, so it retries at 3
        // places, and 14.286 × 7 = 100.002 passes. price must be non-zero; the calls in this class
        // skip a null or zero price first.
        if (maxPointLength <= limit) {
            // Once the scale reaches the cap, the quotient at the cap is returned with trailing
            // zeros removed.
            return amounts.divide(price, maxPointLength, RoundingMode.HALF_UP).stripTrailingZeros();
        } else {
            BigDecimal amts = amounts.divide(price, limit, RoundingMode.HALF_UP);
            // A quotient that rounds to zero at the current scale, such as 0.01 / 100 at 2 places,
            // jumps straight to the maximum scale.
            if (amts.compareTo(BigDecimal.ZERO) == 0) {
                return amounts.divide(price, maxPointLength, RoundingMode.HALF_UP).stripTrailingZeros();
            }
            if (BigDecimalUtil.compare(BigDecimalUtil.multiply(amts, price), amounts, InvoiceConstant.DIFF_01)) {
                return recursionAmtsCut(amounts, price, limit + 1, maxPointLength);
            }
            // Returned without stripping trailing zeros, so its scale equals the current limit;
            // callers that test the scale strip zeros themselves.
            return amts;
        }
    }


    /**
     * 构建匹配发票集合返回对象
     *
     * @param matchBillItem    单据明细
     * @param invoiceDto       原始发票
     * @param matchAmountOrNum 本次匹配的金额或数量
     * @param isQueryWideTable
     * @return 匹配发票对象 MatchInvoiceDTO
     */
    protected MatchInvoiceDTO createMatchInvoiceDTO(MinusBillItemDTO matchBillItem, QueryInvoiceDTO invoiceDto,
                                                    BigDecimal matchAmountOrNum, boolean isQueryWideTable) {

        // Builds one matched line from a blue candidate and the amount or number requested for it,
        // or returns null when the result breaks a rule. Amount and tax are settled first, then
        // the amount-standard or number-standard checks, then the cross-line tax checks. The
        // sequence number comes last and may need a database lookup.
        MatchInvoiceDTO matchInvoice = new MatchInvoiceDTO();
        matchInvoice.setInvoiceid(invoiceDto.getInvoiceid());
        matchInvoice.setInvoicecode(invoiceDto.getInvoicecode());
        matchInvoice.setInvoiceno(invoiceDto.getInvoiceno());
        matchInvoice.setItemid(invoiceDto.getItemid());

        matchInvoice.setOrderno(invoiceDto.getOrderno());
        matchInvoice.setItemUnitprice(invoiceDto.getUnitprice());
        matchInvoice.setItemTaxUnitprice(invoiceDto.getTaxunitprice());
        matchInvoice.setGoodsName(invoiceDto.getGoodsname());
        // 负数蓝冲匹配蓝票默认增加规格、单位、含税单价取值
        matchInvoice.setSpecification(invoiceDto.getSpecification());
        matchInvoice.setUnit(invoiceDto.getUnit());
        matchInvoice.setSpbm(invoiceDto.getSpbm());

        // 本次匹配的金额
        BigDecimal itemAmount;
        // Under the amount standard the requested value is the amount.
        if (config.getAmountStandard()) {
            itemAmount = matchAmountOrNum;
        } else {
            // 数量规格，全部数量取剩余可用金额，
            // 部分数量取 单价 * 数量

            // 判断如果填的数量 == 还剩余的可用数量，则取剩余的金额
            if (matchAmountOrNum.compareTo(invoiceDto.getItemCanRedNum().subtract(invoiceDto.getCurrentMatchNum())) == 0) {
                // Requesting exactly the remaining number takes the remaining amount, which leaves
                // no rounding residue. Example: reddable number 10 and amount 100, with 4 and 40
                // already matched: a request of 6 gives 60, while a request of 3 gives 3 × unit
                // price.
                itemAmount = invoiceDto.getItemCanRedAmount().subtract(invoiceDto.getCurrentMatchAmount());
            } else {
                itemAmount = matchAmountOrNum.multiply(invoiceDto.getUnitprice());
            }
            // Only the number standard sets the number here; under the amount standard
            // setItemTaxAndNumByAmountStandard sets it.
            matchInvoice.setItemNum(matchAmountOrNum);

        }

        matchInvoice.setItemAmount(itemAmount.setScale(2, RoundingMode.HALF_UP));

        // Tax is amount × tax rate rounded to 2 places, for example 60 × 0.13 = 7.80. It is then
        // capped at the tax still unmatched on the blue line.
        BigDecimal calcTax = itemAmount.multiply(BigDecimalUtil.transDecimal(invoiceDto.getTaxrate()))
                .setScale(2, RoundingMode.HALF_UP);

        BigDecimal remainMatchTax = invoiceDto.getItemCanRedTax().subtract(invoiceDto.getCurrentMatchTax());
        matchInvoice.setItemTax(calcTax.compareTo(remainMatchTax) > 0 ? remainMatchTax : calcTax);

        // 校验金额还是数量规则下，对应的其他维度是否符合规则，不符合的则直接过滤掉
        //金额规格下，数量小于可红数量, 单价和金额按照配置小数调整
        if (config.getAmountStandard()) {
            // null signals that this candidate is rejected.
            if (!setItemTaxAndNumByAmountStandard(matchInvoice, invoiceDto, calcTax)) {
                return null;
            }
            //如果单价不为空，数量*单价 和 金额的差额大于0.01, 这种情况先不处理
            if (!MathUtils.isNullOrZero(matchInvoice.getItemNum()) && BigDecimalUtil.compare(BigDecimalUtil
                            .multiply(matchInvoice.getItemNum(), matchInvoice.getItemUnitprice()),
                    matchInvoice.getItemAmount(), InvoiceConstant.DIFF_01)) {
                // Reached when number × price still differs from the amount beyond DIFF_01 after
                // the amount-standard adjustment; the candidate is dropped.
                if (detailLog) {
                    logger.info(String.format("设置的单价，数量与金额的差超过0.01，匹配单明细[%s]，原蓝票明细[%s]，构建的匹配发票明细[%s]",
                            SerializationUtils.toJsonString(matchBillItem),
                            SerializationUtils.toJsonString(invoiceDto),
                            SerializationUtils.toJsonString(matchInvoice)));
                }
                return null;
            }
        } else {
            // 数量规格
            // 全额部分
            if (matchAmountOrNum.compareTo(invoiceDto.getItemCanRedNum()) == 0) {

                // Requesting the whole reddable number, not just the remaining part, takes the
                // whole reddable tax.
                matchInvoice.setItemTax(invoiceDto.getItemCanRedTax());
            }
        }

        // A negative tax, which the cap above can produce when the remaining-tax difference is
        // negative, is raised to zero.
        if (matchInvoice.getItemTax().compareTo(BigDecimal.ZERO) < 0) {
            matchInvoice.setItemTax(BigDecimal.ZERO);
        }

        // 完全匹配单据金额，比较金额+税额可以完全匹配，放开互打税额误差大于0.06的限制
        if (config.getAmountStandard() && checkCurrentMatchTaxOutOfInvoiceRemainTax(matchBillItem, invoiceDto, matchInvoice)) {
            // Under the amount standard, the candidate is rejected when the bill line's tax check
            // below fails.
            return null;
        }
        // 当多个发票明细，匹配的时候，当前匹配金额及匹配的税额不超过0.06，是否启用互打税额, 默认true
        if (!checkCurrentMatchInRange(invoiceDto, matchInvoice)) {
            // Rejected when the cumulative match on this blue line drifts beyond the tolerances.
            return null;
        }

        String invoiceCode = invoiceDto.getInvoicecode();
        String invoiceNo = invoiceDto.getInvoiceno();
        // Whether the blue invoice numbers its detail rows from 0 is looked up once per invoice
        // code and number, then cached for the request.
        Boolean startZero = originalInvoiceMap.get(invoiceCode + "●◆■" + invoiceNo);
        if (startZero == null) {
            QFilter qFilter = new QFilter("salertaxno", "=", minusBillDTO.getSalerTaxNo());
            // The wide table is searched by code and number joined into longnumber, with itemseq
            // 0; the invoice entity is searched by code and number with items.seq 0. Both searches
            // also filter by seller tax number.
            if (isQueryWideTable) {
                qFilter.and("longnumber", "=", invoiceCode + invoiceNo);
                qFilter.and("itemseq", "=", 0);
                startZero = QueryServiceHelper.exists(WideInvoiceSevice.WIDE_INVOICE, qFilter.toArray());
            } else {
                qFilter.and(InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo));
                qFilter.and("items.seq", "=", 0);
                startZero = QueryServiceHelper.exists("sim_vatinvoice", qFilter.toArray());
            }
            originalInvoiceMap.put(invoiceCode + "●◆■" + invoiceNo, startZero);
        }

        matchInvoice.setItemseq(invoiceDto.getItemseq());
        // Rows of an invoice whose detail sequence starts at 0 are shifted by one, so item seq 0
        // is reported as 1.
        if (startZero) {
            matchInvoice.setItemseq(invoiceDto.getItemseq() + 1);
        }
        return matchInvoice;
    }

    /**
     * Settles tax and number for an amount-standard match. It returns false only when forced
     * retention rounds the number down to zero.
     */
    private boolean setItemTaxAndNumByAmountStandard(MatchInvoiceDTO matchInvoice, QueryInvoiceDTO invoiceDto, BigDecimal calcTax) {

        // Tax not yet used on the blue line.
        BigDecimal remainMatchTax = invoiceDto.getItemCanRedTax().subtract(invoiceDto.getCurrentMatchTax());
        // 完全匹配发票金额, 比较金额+税额可以完全匹配，放开互打税额误差大于0.06的限制
        if (calcTax.subtract(remainMatchTax).setScale(2, RoundingMode.HALF_UP).abs().compareTo(InvoiceConstant.DIFFF_06) <= 0) {
            // When the computed tax is within 0.06 of the remaining tax, the remaining tax is
            // taken whole. Example: 7.80 against a remaining 7.83 differ by 0.03, so 7.83 is used.
            matchInvoice.setItemTax(remainMatchTax);
        }

        // Without a unit price there is no number to derive, so the line matches by amount only.
        if (MathUtils.isNullOrZero(matchInvoice.getItemUnitprice())) {
            return true;
        }
        // 剩余可用金额
        BigDecimal remainMatchAmount = invoiceDto.getItemCanRedAmountOrNum().subtract(invoiceDto.getCurrentMatchAmount());
        // 剩余可用数量(必须是按单价重新计算的剩余数量,已经匹配上去的数量)
        BigDecimal remainMatchNum = invoiceDto.getItemCanRedNum().subtract(invoiceDto.getCurrentMatchNum());
        // 完全匹配
        if (matchInvoice.getItemAmount().compareTo(remainMatchAmount) == 0 && !config.getForceRetention()) {
            // Taking the whole remaining amount with forced retention off takes the whole
            // remaining number, not a rounded quotient.
            matchInvoice.setItemNum(remainMatchNum);
            return true;
        }
        // 最大小数位
        int maxPointLength = UnitPriceHelper.getMaxPointLength(matchInvoice.getItemAmount(), matchInvoice.getItemUnitprice());
        //重新计算匹配数量
        BigDecimal num = recursionAmtsCut(matchInvoice.getItemAmount(), matchInvoice.getItemUnitprice(), config.getQuantityLimit(), maxPointLength);
        if (config.getForceRetention()) {
            // 除不断，位数不够，则取数量最大位向下取
            int scale = num.stripTrailingZeros().scale();
            if (scale > config.getQuantityLimit()) {
                int quantityLimit = config.getQuantityLimit();
                // The configured places are capped at maxPointLength.
                if (config.getQuantityLimit() > maxPointLength) {
                    quantityLimit = maxPointLength;
                }

                // Example: amount 100, price 7, limit 2: rounding down gives 14.28.
                num = matchInvoice.getItemAmount().divide(matchInvoice.getItemUnitprice(), quantityLimit, RoundingMode.DOWN);

                // A quotient that rounds down to zero cannot form a line.
                if (num.compareTo(BigDecimal.ZERO) == 0) {
                    return false;
                }
                // 数量*单价 和 金额的差额大于0.01时，按数量*单价重新计算金额
                if (BigDecimalUtil.compare(matchInvoice.getItemAmount(),
                        num.multiply(matchInvoice.getItemUnitprice()), InvoiceConstant.DIFF_01)) {
                    // The amount is rebuilt from the rounded number: 14.28 × 7 = 99.96. Its tax is
                    // 99.96 × 0.13 = 12.99, unless that lies within 0.06 of the remaining tax, in
                    // which case the remaining tax is used.
                    BigDecimal amount = num.multiply(matchInvoice.getItemUnitprice()).setScale(2, RoundingMode.HALF_UP);
                    matchInvoice.setItemAmount(amount);
                    // 重新计算税额
                    BigDecimal reCalcTax = amount.multiply(BigDecimalUtil.transDecimal(invoiceDto.getTaxrate()))
                            .setScale(2, RoundingMode.HALF_UP);
                    // 完全匹配发票金额, 比较金额+税额可以完全匹配，放开互打税额误差大于0.06的限制
                    if (reCalcTax.subtract(remainMatchTax).setScale(2, RoundingMode.HALF_UP).abs().compareTo(InvoiceConstant.DIFFF_06) <= 0) {
                        matchInvoice.setItemTax(remainMatchTax);
                    } else {
                        matchInvoice.setItemTax(reCalcTax);
                    }
                }
            }
        }
        // The number is capped at the remaining number, compared by absolute value.
        if (num.abs().compareTo(remainMatchNum) > 0) {
            matchInvoice.setItemNum(remainMatchNum);
        } else {
            matchInvoice.setItemNum(num);
        }
        return true;
    }


    /**
     * Returns true to reject. When this match finishes the bill line, the line's total tax is
     * compared with the blue line's remaining tax and with the tax implied by the matched amount,
     * and it may be copied onto the match. When the bill line is still open, the match is rejected
     * once its accumulated tax reaches the bill line's tax.
     */
    private boolean checkCurrentMatchTaxOutOfInvoiceRemainTax(MinusBillItemDTO matchBillItem, QueryInvoiceDTO invoiceDto, MatchInvoiceDTO matchInvoice) {
        BigDecimal compareAmountOrNum;
        BigDecimal matchAmountOrNum;
        if (config.getAmountStandard()) {
            compareAmountOrNum = matchBillItem.getAmount();
            matchAmountOrNum = matchBillItem.getMatchAmountOrNum().abs().add(matchInvoice.getItemAmount());
        } else {
            compareAmountOrNum = matchBillItem.getNum();
            matchAmountOrNum = matchBillItem.getMatchAmountOrNum().abs().add(matchInvoice.getItemNum());
        }

        // 单据行是否匹配完成
        boolean isItemMatchSuccess = compareAmountOrNum.abs().compareTo(matchAmountOrNum) == 0;

        if (isItemMatchSuccess) {
            // 单据行匹配完成，看明细行和单据行的税额关系
            // 此行负数发票总共的税额
            BigDecimal remainTax = matchBillItem.getTax().add(matchBillItem.getMatchTax()).abs();
            // remainTax is the bill line's tax plus its matched tax, taken as an absolute value.
            // When tax differences are not allowed, the candidate is rejected if that value
            // exceeds the blue line's remaining tax.
            BigDecimal invoiceRemainTax = invoiceDto.getItemCanRedTax().subtract(invoiceDto.getCurrentMatchTax());

            // 蓝票的税额小于负数发票合计，过滤条件
            if (!config.getAllowTaxDiff() && remainTax.compareTo(invoiceRemainTax) > 0) {
                if (detailLog) {
                    logger.info(String.format("计算出的税额大于原蓝票对应行剩余可使用的税额，匹配单明细[%s]，原蓝票明细[%s]，构建的匹配发票明细[%s]",
                            SerializationUtils.toJsonString(matchBillItem),
                            SerializationUtils.toJsonString(invoiceDto),
                            SerializationUtils.toJsonString(matchInvoice)));
                }
                return true;
            }

            // 如账单匹配上蓝票，按照金额算出的税额与单据行的税额差值大于0.06
            BigDecimal calcTax = TaxCalcUtil.calTax(matchInvoice.getItemAmount(), BigDecimal.ZERO, invoiceDto.getTaxrate(), false, 6);
            // Tax implied by the matched amount and the blue tax rate, compared with remainTax
            // using the 0.06 tolerance.
            boolean isMoreThan006 = BigDecimalUtil.compare(calcTax, remainTax, InvoiceConstant.DIFFF_06);
            if (isMoreThan006) {
                if (!config.getAllowTaxDiff()) {
                    // When tax differences are not allowed, the gap does not reject here: the
                    // method returns false, leaves the tax as it was and skips the copy below.
                    return false;
                }
                if (detailLog) {
                    logger.info(String.format("设置的税额与计算的税额的尾差超过0.06，匹配单明细[%s]，原蓝票明细[%s]，构建的匹配发票明细[%s]",
                            SerializationUtils.toJsonString(matchBillItem),
                            SerializationUtils.toJsonString(invoiceDto),
                            SerializationUtils.toJsonString(matchInvoice)));
                }
                // When tax differences are allowed, a gap beyond 0.06 rejects the candidate.
                return true;
            }

            if (!config.getAllowTaxDiff() || (config.getAllowTaxDiff() && remainTax.compareTo(invoiceRemainTax) <= 0)) {
                // Copies the bill line's tax onto the match so the bill line's tax adds up
                // exactly. This always happens when differences are not allowed; when they are
                // allowed, it happens only if the blue line still has that much tax.
                matchInvoice.setItemTax(remainTax);
            }

        } else {
            // 单据行匹配未完成, 当税率为0时不过滤
            if (StringUtils.isNotBlank(matchBillItem.getTaxRate())
                    && new BigDecimal(matchBillItem.getTaxRate()).compareTo(BigDecimal.ZERO) == 0) {
                // A zero-rate bill line is never rejected while it is still open.
                return false;
            }

            // 单据行匹配未完成，看已匹配出来的税额是否大于单据行的税额
            BigDecimal matchTax = matchBillItem.getMatchTax().abs().add(matchInvoice.getItemTax());
            boolean isBillTaxLess = matchBillItem.getTax().abs().compareTo(matchTax) <= 0;

            if (isBillTaxLess && detailLog) {
                logger.info(String.format("该行匹配单明细税额完全匹配，但是金额未匹配完，匹配单明细[%s]，原蓝票明细[%s]，构建的匹配发票明细[%s]",
                        SerializationUtils.toJsonString(matchBillItem),
                        SerializationUtils.toJsonString(invoiceDto),
                        SerializationUtils.toJsonString(matchInvoice)));
            }
            return isBillTaxLess;
        }
        return false;
    }

    /**
     * 当多个发票明细，匹配的时候，当前匹配金额及匹配的税额不超过0.06，是否启用互打税额, 默认true
     *
     * @param invoiceDto 原始的蓝票
     * @param matchDto   构建的匹配发票构建
     * @return true为 在范围内，false为 不在范围内 过滤掉
     */
    private boolean checkCurrentMatchInRange(QueryInvoiceDTO invoiceDto, MatchInvoiceDTO matchDto) {

        // The first match against a blue line has nothing to accumulate, so it passes.
        if (invoiceDto.getCurrentMatchAmount().compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }

        // 当前已匹配金额加上本次匹配金额
        BigDecimal afterMatchAmount = invoiceDto.getCurrentMatchAmount().add(matchDto.getItemAmount());

        // Tax implied by the cumulative amount is compared with the cumulative matched tax; a gap
        // beyond 0.06 rejects.
        BigDecimal calcTax = TaxCalcUtil.calTax(afterMatchAmount, BigDecimal.ZERO, invoiceDto.getTaxrate(), false, 6);
        boolean isMoreThan006 = BigDecimalUtil.compare(calcTax, invoiceDto.getCurrentMatchTax().add(matchDto.getItemTax()),
                InvoiceConstant.DIFFF_06);
        if (isMoreThan006) {
            // 已匹配出来的发票金额和税额，按金额计算后得到的税额尾差超过0.06
            if (detailLog) {
                logger.info(String.format("原蓝票被多行匹配后累加税额超过0.06尾差，原蓝票明细[%s]，构建的匹配发票明细[%s]",
                        SerializationUtils.toJsonString(invoiceDto),
                        SerializationUtils.toJsonString(matchDto)));
            }
            return false;
        }

        // Sales-discount matches carry no number, so the number checks below are skipped.
        boolean salesDiscount = RedReasonEnum.SALES_DISCOUNTS.getTypeCode().equals(minusBillDTO.getRedreason());
        if (salesDiscount) {
            return true;
        }

        // 已匹配数量统计
        BigDecimal afterMatchNum = invoiceDto.getCurrentMatchNum().add(matchDto.getItemNum());

        // With no cumulative number or no unit price there is nothing to check against.
        if (MathUtils.isNullOrZero(afterMatchNum) || MathUtils.isNullOrZero(invoiceDto.getUnitprice())) {
            return true;
        }

        //已匹配数量*单价 与 金额的差额大于0.01, 这种情况
        if (BigDecimalUtil.compare(afterMatchNum.multiply(invoiceDto.getUnitprice()), afterMatchAmount, InvoiceConstant.DIFF_01)) {

            // 金额规格下调整数量, 重新计算已匹配数量
            if (!config.getAmountStandard()) {
                // Under the number standard, a cumulative number × price that no longer fits the
                // cumulative amount rejects the candidate. Under the amount standard the number is
                // recomputed below instead.
                return false;
            }

            //重新计算可全金额匹配的数量,
            int maxPointLength = UnitPriceHelper.getMaxPointLength(afterMatchAmount, invoiceDto.getUnitprice());
            // Recomputes the cumulative number from the cumulative amount; a result above the
            // reddable number rejects.
            BigDecimal num = recursionAmtsCut(afterMatchAmount, invoiceDto.getUnitprice(), config.getQuantityLimit(), maxPointLength);

            //重新计算的数量>可用数量
            if (num.abs().compareTo(invoiceDto.getItemCanRedNum()) > 0) {
                if (detailLog) {
                    logger.info(String.format("原蓝票被多行匹配后数量计算超过0.01尾差，原蓝票明细[%s]，构建的匹配发票明细[%s]",
                            SerializationUtils.toJsonString(invoiceDto),
                            SerializationUtils.toJsonString(matchDto)));
                }
                return false;
            }

            // With forced retention, a recomputed number that needs more decimal places than
            // quantityLimit rejects.
            if (config.getForceRetention()) {
                // 强制保留数量时，小数位数超出限制则过滤
                int scale = num.stripTrailingZeros().scale();
                if (scale > config.getQuantityLimit()) {
                    if (detailLog) {
                        logger.info(String.format("强制保留数量，多行计算剩下数量不满足位数要求，原蓝票明细[%s]，构建的匹配发票明细[%s]",
                                SerializationUtils.toJsonString(invoiceDto),
                                SerializationUtils.toJsonString(matchDto)));
                    }
                    return false;
                }
            }

            if (detailLog) {
                logger.info(String.format("重新计算后的数量为[%s]，原蓝票明细[%s]，构建的匹配发票明细[%s]",
                        num.subtract(invoiceDto.getCurrentMatchNum()),
                        SerializationUtils.toJsonString(invoiceDto),
                        SerializationUtils.toJsonString(matchDto)));
            }
            // This line's number becomes the recomputed cumulative number minus what was already
            // matched. Example: a cumulative 14.286 with 10 already matched gives 4.286.
            matchDto.setItemNum(num.subtract(invoiceDto.getCurrentMatchNum()));
        }
        return true;
    }

}
