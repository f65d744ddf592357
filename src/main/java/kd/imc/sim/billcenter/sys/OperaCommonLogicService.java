/*
 * Syncs hotel bills from a front system's database into bill-center records and checks their
 * amounts. dealCreateDBConnMethod opens one JDBC connection and reads the matching bill headers.
 * For each bill it reads the consumption and payment rows and passes them to dealSyncFolioMethod,
 * which fills the header, the item lines and the payment lines, and stops on any mapping error.
 * Otherwise it shares the invoicable amount over the items, saves the bill and compares the item
 * and payment totals. Problems are reported as maps of error type to values appended to the
 * caller's list, and the two amount checks are public for other callers.
 */
package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.util.JdbcUtil;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Opera 酒店系统的公共处理：通过前置系统配置的数据库连接读取 Opera 提供的账单视图，
 * 生成账单中心数据（sim_isomerism_bill_data，含消费明细与支付明细），并校验账单的消费项与支付项金额。
 * 视图（由 Opera 数据库用户提供读取权限）：
 * V_BILL_CENTER_FOLIO（FOLIO_NO 账单号，RESORT 酒店编码，GUEST_NAME 客人，PHONE 手机号，BLOCK_CODE 会议团编码，
 * ARRIVAL_DATE 入住日期，DEPARTURE_DATE 离店日期，BUSINESS_DATE 营业日期），
 * V_BILL_CENTER_FOLIO_TRX（FOLIO_NO，TRX_NO 流水号，TRX_CODE 消费代码，TRX_DESC 消费项目，TC_GROUP 消费组，
 * QUANTITY 数量，PRICE 单价，AMOUNT 含税金额，TRX_DATE 消费时间），
 * V_BILL_CENTER_FOLIO_PAY（FOLIO_NO，PAY_CODE 支付代码，PAY_DESC 支付方式，AMOUNT 支付金额）。
 */
public class OperaCommonLogicService {

    private static final Log logger = LogFactory.getLog(OperaCommonLogicService.class);

    /**
     * Entity that every synced bill is loaded from or created as.
     */
    private static final String BILL_DATA_ENTITY = "sim_isomerism_bill_data";

    /**
     * The 1=1 condition lets queryFolioMethod append each filter with a leading "and", however
     * many filters are present.
     */
    private static final String FOLIO_SQL = "select FOLIO_NO, RESORT, GUEST_NAME, PHONE, BLOCK_CODE, ARRIVAL_DATE, DEPARTURE_DATE, BUSINESS_DATE "
            + "from V_BILL_CENTER_FOLIO where 1=1";

    /**
     * Ordering by TRX_NO fixes the order of the item lines, which sets their product_id numbering
     * and decides which line takes the rounding remainder when amounts are shared.
     */
    private static final String FOLIO_TRX_SQL = "select FOLIO_NO, TRX_NO, TRX_CODE, TRX_DESC, TC_GROUP, QUANTITY, PRICE, AMOUNT, TRX_DATE "
            + "from V_BILL_CENTER_FOLIO_TRX where FOLIO_NO = ? order by TRX_NO";

    /**
     * This query has no ORDER BY, so payment lines keep whatever order the database returns.
     */
    private static final String FOLIO_PAY_SQL = "select FOLIO_NO, PAY_CODE, PAY_DESC, AMOUNT "
            + "from V_BILL_CENTER_FOLIO_PAY where FOLIO_NO = ?";

    /**
     * 连接一个 Opera 数据源，按参数读取账单并同步到账单中心。
     * 参数依次为：账单号、手机号、会议团编码、营业日期（yyyy-MM-dd）、保留位，为空的参数不作为条件。
     * 每张同步成功的账单对象加入 successMsgList；不能同步的账单以“错误类型 -> 错误值集合”的 Map 加入 errorMsgList：
     * systemCode 连接失败，dbUser 视图无权访问，billPush 已下推，orgCode、taxRate、productCode、saleOrg、itemType
     * 开票项与组织映射，payCode、disableCode、approvalCode 支付方式，exceptionDataCode 消费项与支付项金额不等（账单仍保存）。
     *
     * @param frontSystemObject 前置系统配置
     * @param paramArray        查询参数
     * @param successMsgList    同步成功的账单
     * @param errorMsgList      错误信息
     */
    public void dealCreateDBConnMethod(DynamicObject frontSystemObject, String[] paramArray, List<Object> successMsgList, List<Object> errorMsgList) {
        String systemCode = frontSystemObject.getString("number");
        logger.info("dealCreateDBConnMethod, systemCode:{}, db_address:{}", systemCode, frontSystemObject.getString("db_address"));
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        Connection connection;
        try {
            // If the connection fails, the whole run ends with one error keyed by systemCode and
            // no bill is read.
            connection = JdbcUtil.getConnection(frontSystemObject);
        } catch (Exception e) {
            logger.error("dealCreateDBConnMethod, 系统编码:{}，连接Opera数据库失败:{}", systemCode, e.getMessage());
            Map<String, Set<String>> subErrorMsgMap = new HashMap<>(2);
            billCenterInvoiceCommonService.dealAddErrorMsgMethod("systemCode", systemCode, subErrorMsgMap);
            errorMsgList.add(subErrorMsgMap);
            return;
        }
        try {
            List<Map<String, Object>> folioList;
            try {
                // Any SQL error on the header view is reported as dbUser with the configured
                // database user, the no-access case named above, and it ends the run; the finally
                // block still closes the connection.
                folioList = queryFolioMethod(connection, paramArray);
            } catch (SQLException e) {
                logger.error("dealCreateDBConnMethod, 系统编码:{}，读取Opera账单视图失败:{}", systemCode, e.getMessage());
                Map<String, Set<String>> subErrorMsgMap = new HashMap<>(2);
                billCenterInvoiceCommonService.dealAddErrorMsgMethod("dbUser", frontSystemObject.getString("db_username"), subErrorMsgMap);
                errorMsgList.add(subErrorMsgMap);
                return;
            }
            logger.info("dealCreateDBConnMethod, 系统编码:{}，读取到的账单数量:{}", systemCode, folioList.size());
            // Each bill is handled on its own: an SQL error on its detail rows adds a dbUser error
            // and the loop moves on to the next bill, so one bad bill does not stop the rest.
            for (Map<String, Object> folioMap : folioList) {
                try {
                    // Both detail queries run before any write, so a bill whose payment read fails
                    // is never half-synced.
                    List<Map<String, Object>> trxList = queryRowsMethod(connection, FOLIO_TRX_SQL, folioMap.get("FOLIO_NO"));
                    List<Map<String, Object>> payList = queryRowsMethod(connection, FOLIO_PAY_SQL, folioMap.get("FOLIO_NO"));
                    dealSyncFolioMethod(frontSystemObject, folioMap, trxList, payList, successMsgList, errorMsgList);
                } catch (SQLException e) {
                    logger.error("dealCreateDBConnMethod, 账单号:{}，读取Opera账单明细失败:{}", folioMap.get("FOLIO_NO"), e.getMessage());
                    Map<String, Set<String>> subErrorMsgMap = new HashMap<>(2);
                    billCenterInvoiceCommonService.dealAddErrorMsgMethod("dbUser", frontSystemObject.getString("db_username"), subErrorMsgMap);
                    errorMsgList.add(subErrorMsgMap);
                }
            }
        } finally {
            // The connection is closed only after all bills, so every per-bill query reuses it,
            // and an early return still releases it.
            JdbcUtil.close(null, null, connection);
        }
    }

    /**
     * 保存同步账单数据的接口日志：请求内容为查询参数，返回内容为成功数与失败数，有失败时处理状态为“处理失败”
     *
     * @param systemCode  系统编码
     * @param paramArray  查询参数
     * @param billNoParam 日志的单据编号
     * @param successNum  成功数
     * @param failNum     失败数
     */
    public void dealSaveInterfaceLogMethod(String systemCode, String[] paramArray, String billNoParam, int successNum, int failNum) {
        // JSONObject(true) keeps insertion order, so the logged request lists billNo, phoneNumber,
        // blockCode and date in that order.
        JSONObject paramObject = new JSONObject(true);
        String[] keys = {"billNo", "phoneNumber", "blockCode", "date"};
        for (int i = 0; i < keys.length; i++) {
            // Missing trailing entries are logged as null, and only the first four params are
            // logged, matching the four that queryFolioMethod uses, so the reserved fifth slot
            // never appears.
            paramObject.put(keys[i], paramArray != null && paramArray.length > i ? paramArray[i] : null);
        }
        JSONObject resultObject = new JSONObject(true);
        resultObject.put("successNum", successNum);
        resultObject.put("failNum", failNum);
        // For example, 9 successes with 1 failure still log the fail status.
        String dealStatus = failNum > 0 ? BillCenterLogEnum.FAIL_DEAL_TYPE.getBillStatus() : BillCenterLogEnum.SUCCESS_DEAL_TYPE.getBillStatus();
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.GET_ORDER_OP_TYPE.getBillStatus(), billNoParam,
                paramObject.toJSONString(), resultObject.toJSONString(), dealStatus);
    }

    /**
     * 消费项总金额（全部明细的产品金额）与支付项总金额（全部支付金额）是否相等
     *
     * @param billCenterObject 账单中心数据
     * @return 是否相等
     */
    public boolean dealCheckItemPaymentAmountMethod(DynamicObject billCenterObject) {
        // Sums every item's product_amount and every payment's pay_amount, counting null as zero
        // and applying no invoicable filter.
        BigDecimal itemAmount = BigDecimal.ZERO;
        for (DynamicObject itemObject : billCenterObject.getDynamicObjectCollection("sim_isomerism_item_data")) {
            itemAmount = itemAmount.add(nullToZero(itemObject.getBigDecimal("product_amount")));
        }
        BigDecimal payAmount = BigDecimal.ZERO;
        for (DynamicObject payObject : billCenterObject.getDynamicObjectCollection("sim_isomerism_pay_data")) {
            payAmount = payAmount.add(nullToZero(payObject.getBigDecimal("pay_amount")));
        }
        logger.info("dealCheckItemPaymentAmountMethod, billNo:{}, itemAmount:{}, payAmount:{}", billCenterObject.getString("billno"), itemAmount, payAmount);
        // compareTo ignores scale, so 100.0 and 100.00 count as equal here, where equals would
        // not.
        return itemAmount.compareTo(payAmount) == 0;
    }

    /**
     * 可开票明细的开票均摊金额合计与可开票支付金额合计是否相等
     *
     * @param billCenterObject 账单中心数据
     * @return 是否相等
     */
    public boolean dealComparedAmountIsEqualMethod(DynamicObject billCenterObject) {
        // Unlike the check above, only items with invoicable_switch "1" and payments with
        // is_invoiced "1" count, and items contribute their shared avg_amount rather than their
        // full amount, so this tests the split made by dealCountBillAmountMethod.
        BigDecimal itemAmount = BigDecimal.ZERO;
        for (DynamicObject itemObject : billCenterObject.getDynamicObjectCollection("sim_isomerism_item_data")) {
            if ("1".equals(itemObject.getString("invoicable_switch"))) {
                itemAmount = itemAmount.add(nullToZero(itemObject.getBigDecimal("avg_amount")));
            }
        }
        BigDecimal payAmount = BigDecimal.ZERO;
        for (DynamicObject payObject : billCenterObject.getDynamicObjectCollection("sim_isomerism_pay_data")) {
            if ("1".equals(payObject.getString("is_invoiced"))) {
                payAmount = payAmount.add(nullToZero(payObject.getBigDecimal("pay_amount")));
            }
        }
        logger.info("dealComparedAmountIsEqualMethod, billNo:{}, itemAmount:{}, payAmount:{}", billCenterObject.getString("billno"), itemAmount, payAmount);
        return itemAmount.compareTo(payAmount) == 0;
    }

    /**
     * 同步一张 Opera 账单
     */
    private void dealSyncFolioMethod(DynamicObject frontSystemObject, Map<String, Object> folioMap, List<Map<String, Object>> trxList,
                                     List<Map<String, Object>> payList, List<Object> successMsgList, List<Object> errorMsgList) {
        String systemCode = frontSystemObject.getString("number");
        String billNo = toText(folioMap.get("FOLIO_NO"));
        String orgCode = toText(folioMap.get("RESORT"));
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        Map<String, Set<String>> subErrorMsgMap = new HashMap<>(8);
        // A bill is identified by billno together with system_code, so the same folio number from
        // two systems gives two records.
        QFilter qFilter = new QFilter("billno", "=", billNo).and("system_code", "=", systemCode);
        DynamicObject billCenterObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
        if (billCenterObject == null) {
            billCenterObject = BusinessDataServiceHelper.newDynamicObject(BILL_DATA_ENTITY);
        } else {
            // An existing bill whose pushstatus is anything other than 0, 1 or 2, null included,
            // is overwritten in place.
            String pushStatus = billCenterObject.getString("pushstatus");
            // 已下推（含部分下推）的账单不再覆盖
            if ("0".equals(pushStatus) || "1".equals(pushStatus) || "2".equals(pushStatus)) {
                billCenterInvoiceCommonService.dealAddErrorMsgMethod("billPush", billNo, subErrorMsgMap);
                // The single-entry map goes to errorMsgList before the return, so the bill is
                // listed among the errors.
                errorMsgList.add(subErrorMsgMap);
                return;
            }
        }
        logger.info("dealSyncFolioMethod, systemCode:{}, billNo:{}, orgCode:{}, trx:{}, pay:{}", systemCode, billNo, orgCode, trxList.size(), payList.size());
        // The three fill steps share subErrorMsgMap, and all of them run even after one has added
        // an error, so one bill reports every missing mapping at once. The header has to come
        // first because the item step reads its bill_date.
        dealCreateBillHeaderMethod(billCenterObject, frontSystemObject, folioMap, subErrorMsgMap);
        dealCreateBillItemMethod(billCenterObject, systemCode, orgCode, billNo, trxList, subErrorMsgMap);
        dealCreateBillPayMethod(billCenterObject, systemCode, payList, subErrorMsgMap);
        // A mapping error stops the bill before the save; the entity has already been changed in
        // memory but is not saved.
        if (!subErrorMsgMap.isEmpty()) {
            logger.error("dealSyncFolioMethod, billNo:{}, 同步失败:{}", billNo, subErrorMsgMap);
            errorMsgList.add(subErrorMsgMap);
            return;
        }
        // Amounts are shared before dealSetNoCanOpenInvoiceMethod and the save, so the stored
        // record holds the shared avg_amount values.
        dealCountBillAmountMethod(billCenterObject);
        billCenterInvoiceCommonService.dealSetNoCanOpenInvoiceMethod(billCenterObject);
        SaveServiceHelper.save(new DynamicObject[]{billCenterObject});
        // The check runs after the save, so a mismatch such as items at 500.00 against payments at
        // 480.00 leaves the bill stored but sends it to errorMsgList under exceptionDataCode
        // instead of to successMsgList.
        if (dealCheckItemPaymentAmountMethod(billCenterObject)) {
            successMsgList.add(billCenterObject);
        } else {
            billCenterInvoiceCommonService.dealAddErrorMsgMethod("exceptionDataCode", billNo, subErrorMsgMap);
            errorMsgList.add(subErrorMsgMap);
        }
    }

    /**
     * 账单头：每次同步都重置为未下推、未开票
     */
    private void dealCreateBillHeaderMethod(DynamicObject billCenterObject, DynamicObject frontSystemObject, Map<String, Object> folioMap,
                                            Map<String, Set<String>> subErrorMsgMap) {
        String systemCode = frontSystemObject.getString("number");
        String orgCode = toText(folioMap.get("RESORT"));
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        billCenterObject.set("billno", toText(folioMap.get("FOLIO_NO")));
        // billstatus is fixed to C and pushstatus to -1 on every sync; since -1 is outside the
        // protected 0, 1 and 2, a later sync can overwrite this bill again.
        billCenterObject.set("billstatus", "C");
        billCenterObject.set("pushstatus", "-1");
        billCenterObject.set("system_code", systemCode);
        billCenterObject.set("system_name", frontSystemObject.getString("name"));
        billCenterObject.set("system", frontSystemObject);
        billCenterObject.set("org_code", orgCode);
        billCenterObject.set("org_name", billCenterInvoiceCommonService.getOrgNameMethod(orgCode, systemCode));
        // org_name and org are looked up separately; a missing org adds an orgCode error, and org
        // is still set, to null.
        DynamicObject orgObject = billCenterInvoiceCommonService.getOrgMethod(new QFilter("system_code", "=", systemCode).and("number", "=", orgCode));
        if (orgObject == null) {
            billCenterInvoiceCommonService.dealAddErrorMsgMethod("orgCode", orgCode, subErrorMsgMap);
        }
        billCenterObject.set("org", orgObject);
        billCenterObject.set("custom_name", toText(folioMap.get("GUEST_NAME")));
        billCenterObject.set("user_phone", toText(folioMap.get("PHONE")));
        billCenterObject.set("block_code", toText(folioMap.get("BLOCK_CODE")));
        Date beginDate = toDate(folioMap.get("ARRIVAL_DATE"));
        Date endDate = toDate(folioMap.get("DEPARTURE_DATE"));
        Date businessDate = toDate(folioMap.get("BUSINESS_DATE"));
        Date now = new Date();
        billCenterObject.set("begin_date", beginDate);
        // end_date falls back to the business date and then to now, while bill_date prefers the
        // business date, then the departure date, then now. A folio with only a departure date
        // therefore gets that date for both.
        billCenterObject.set("end_date", endDate != null ? endDate : (businessDate != null ? businessDate : now));
        billCenterObject.set("bill_date", businessDate != null ? businessDate : (endDate != null ? endDate : now));
        billCenterObject.set("bill_create_time", now);
        billCenterObject.set("createtime", now);
        // creator is the user running the sync, taken from the request context.
        billCenterObject.set("creator", RequestContext.get().getCurrUserId());
        // remark is cleared and invoice_amount reset to zero, so a re-synced bill loses any
        // earlier invoiced figure.
        billCenterObject.set("remark", null);
        billCenterObject.set("invoice_amount", BigDecimal.ZERO);
        billCenterObject.set("invoice_status", "0");
        billCenterObject.set("hsbz", "1");
    }

    /**
     * 消费明细：按开票项配置（系统编码 + 酒店 + 消费代码）补齐税率、组织、税号、税收分类编码与账单中心分类
     */
    private void dealCreateBillItemMethod(DynamicObject billCenterObject, String systemCode, String orgCode, String billNo,
                                          List<Map<String, Object>> trxList, Map<String, Set<String>> subErrorMsgMap) {
        DynamicObjectCollection itemCollection = billCenterObject.getDynamicObjectCollection("sim_isomerism_item_data");
        // Existing item lines are cleared first, so a re-sync replaces lines rather than appending
        // them, and the lines are rebuilt in TRX_NO order.
        itemCollection.clear();
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        int row = 1;
        for (Map<String, Object> trxMap : trxList) {
            String productCode = toText(trxMap.get("TRX_CODE"));
            DynamicObject itemObject = itemCollection.addNew();
            // product_id is a 1-based line number in query order, not the transaction number,
            // which goes to sub_order_no.
            itemObject.set("product_id", row);
            itemObject.set("product_name", toText(trxMap.get("TRX_DESC")));
            itemObject.set("product_code", productCode);
            itemObject.set("product_type", productCode);
            BigDecimal quantity = toDecimal(trxMap.get("QUANTITY"));
            // A missing or zero quantity becomes 1, which also keeps the price division below from
            // dividing by zero.
            if (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0) {
                quantity = BigDecimal.ONE;
            }
            BigDecimal productAmount = nullToZero(toDecimal(trxMap.get("AMOUNT")));
            BigDecimal price = toDecimal(trxMap.get("PRICE"));
            if (price == null) {
                // Price is derived only when the view gives none: an amount of 100.00 over a
                // quantity of 3 gives 33.33, rounded half up to two places.
                price = productAmount.divide(quantity, 2, RoundingMode.HALF_UP);
            }
            itemObject.set("product_quantity", quantity);
            itemObject.set("product_amount", productAmount);
            itemObject.set("product_price", price);
            // avg_amount starts at zero and is set later by dealCountBillAmountMethod, and only on
            // invoicable lines with a non-zero amount.
            itemObject.set("avg_amount", BigDecimal.ZERO);
            itemObject.set("folio_no", billNo);
            itemObject.set("tc_group", toText(trxMap.get("TC_GROUP")));
            itemObject.set("sub_order_no", toText(trxMap.get("TRX_NO")));
            Date consumeTime = toDate(trxMap.get("TRX_DATE"));
            // A line without a time of its own takes the bill_date already set by the header step,
            // which is why the header is filled before the items.
            itemObject.set("consume_time", consumeTime != null ? consumeTime : billCenterObject.getDate("bill_date"));
            // The lines after this call read tax_rate, orgid and tax_code from the item, so they
            // depend on dealSplitDimensionMethod having filled them from the item mapping for this
            // system, hotel and code.
            billCenterInvoiceCommonService.dealSplitDimensionMethod(systemCode, orgCode, productCode, itemObject, subErrorMsgMap);
            BigDecimal taxRate = itemObject.getBigDecimal("tax_rate");
            BigDecimal taxAmount = BigDecimal.ZERO;
            if (taxRate != null) {
                // Without a tax rate the line keeps zero tax; this tax is based on the full amount
                // and may be recomputed on the shared amount later.
                taxAmount = TaxCalcUtil.calTax(productAmount, BigDecimal.ZERO, taxRate.toString(), true, 2);
            }
            itemObject.set("tax_amount", taxAmount);
            // Unpushed amount, tax and quantity start equal to the full line, so no part of a
            // fresh line counts as pushed.
            itemObject.set("unpushamount", productAmount);
            itemObject.set("unpushtax", taxAmount);
            itemObject.set("unpushnum", quantity);
            itemObject.set("rowpushstatus", "-1");
            // A zero-amount line is marked not invoicable and its rowpushstatus changes from -1 to
            // 1, so it is left out of the amount split.
            if (productAmount.compareTo(BigDecimal.ZERO) == 0) {
                itemObject.set("invoicable_switch", "0");
                itemObject.set("rowpushstatus", "1");
            }
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(itemObject.get("orgid"));
            // The invoice type lookup needs both a mapped organisation and a tax code; without
            // either, the line gets 02.
            if (orgId != 0L && StringUtils.isNotEmpty(itemObject.getString("tax_code"))) {
                dealSetItemOpenInvoiceTypeMethod(itemObject, systemCode, orgId, productCode);
            } else {
                itemObject.set("openinvoicetype", "02");
            }
            itemObject.set("apply_no", systemCode);
            row++;
        }
    }

    /**
     * 开票类型：开票项配置了开具专票时为 01，否则为 02
     */
    private void dealSetItemOpenInvoiceTypeMethod(DynamicObject itemObject, String systemCode, long orgId, String productCode) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        DynamicObject specialInvoiceObject = billCenterInvoiceCommonService.dealGetSpecialInvoiceMethod(systemCode, orgId, productCode, null);
        String isSpecialInvoice = specialInvoiceObject == null ? null : specialInvoiceObject.getString("is_special_invoice");
        // A missing config, a blank flag or 0 all give 02, and any other non-blank flag value
        // gives 01.
        if (StringUtils.isBlank(isSpecialInvoice) || "0".equals(isSpecialInvoice)) {
            itemObject.set("openinvoicetype", "02");
        } else {
            itemObject.set("openinvoicetype", "01");
        }
    }

    /**
     * 支付明细：按支付方式配置（支付代码 + 系统编码）补齐支付说明与是否可开票
     */
    private void dealCreateBillPayMethod(DynamicObject billCenterObject, String systemCode, List<Map<String, Object>> payList,
                                         Map<String, Set<String>> subErrorMsgMap) {
        DynamicObjectCollection payCollection = billCenterObject.getDynamicObjectCollection("sim_isomerism_pay_data");
        // Payment lines are cleared and rebuilt from the query in the same way as the item lines.
        payCollection.clear();
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        for (Map<String, Object> payMap : payList) {
            String payCode = toText(payMap.get("PAY_CODE"));
            DynamicObject payObject = payCollection.addNew();
            payObject.set("pay_code", payCode);
            payObject.set("pay_name", toText(payMap.get("PAY_DESC")));
            // A null amount is stored as zero, so the line still appears but adds nothing to any
            // total.
            payObject.set("pay_amount", nullToZero(toDecimal(payMap.get("AMOUNT"))));
            // When no payment mapping is found, a payCode error is added and the line keeps no
            // pay_desc or is_invoiced; the bill is then stopped before saving.
            DynamicObject paymentObject = billCenterInvoiceCommonService.getPaymentObjectMethod(payCode, subErrorMsgMap, systemCode);
            if (paymentObject == null) {
                billCenterInvoiceCommonService.dealAddErrorMsgMethod("payCode", payCode, subErrorMsgMap);
            } else {
                payObject.set("pay_desc", paymentObject.getString("name"));
                payObject.set("is_invoiced", paymentObject.getString("invoicable"));
            }
        }
    }

    /**
     * 账单金额：总金额取支付合计，可开票金额取可开票支付与可开票消费两者中较小的值，
     * 并按消费金额比例均摊到可开票明细，尾差放在最后一行
     */
    private void dealCountBillAmountMethod(DynamicObject billCenterObject) {
        DynamicObjectCollection itemCollection = billCenterObject.getDynamicObjectCollection("sim_isomerism_item_data");
        DynamicObjectCollection payCollection = billCenterObject.getDynamicObjectCollection("sim_isomerism_pay_data");
        // The sums start at 0.00, so even a bill without lines stores a two-decimal zero.
        BigDecimal totalAmount = new BigDecimal("0.00");
        BigDecimal canPayAmount = new BigDecimal("0.00");
        for (DynamicObject payObject : payCollection) {
            BigDecimal payAmount = nullToZero(payObject.getBigDecimal("pay_amount"));
            totalAmount = totalAmount.add(payAmount);
            // total_amount takes every payment, while only payments with is_invoiced "1" add to
            // the invoicable payment sum.
            if ("1".equals(payObject.getString("is_invoiced"))) {
                canPayAmount = canPayAmount.add(payAmount);
            }
        }
        List<DynamicObject> canItemList = new ArrayList<>(itemCollection.size());
        BigDecimal canItemAmount = new BigDecimal("0.00");
        for (DynamicObject itemObject : itemCollection) {
            BigDecimal productAmount = nullToZero(itemObject.getBigDecimal("product_amount"));
            // Only items with invoicable_switch "1" and a non-zero amount take part in the split.
            if ("1".equals(itemObject.getString("invoicable_switch")) && productAmount.compareTo(BigDecimal.ZERO) != 0) {
                canItemAmount = canItemAmount.add(productAmount);
                canItemList.add(itemObject);
            }
        }
        // The invoicable amount is the smaller of the two sums: payments of 800.00 against items
        // of 1000.00 give 800.00, and payments of 1200.00 against the same items give 1000.00.
        BigDecimal canShareAmount = canPayAmount.compareTo(canItemAmount) >= 0 ? canItemAmount : canPayAmount;
        logger.info("dealCountBillAmountMethod, billNo:{}, totalAmount:{}, canPayAmount:{}, canItemAmount:{}, canShareAmount:{}",
                billCenterObject.getString("billno"), totalAmount, canPayAmount, canItemAmount, canShareAmount);
        billCenterObject.set("total_amount", totalAmount);
        billCenterObject.set("invoicable_amount", canShareAmount);
        billCenterObject.set("remain_amount", canShareAmount);
        // With nothing to share, each avg_amount keeps the zero set in the item step and each
        // tax_amount keeps the tax on the full amount.
        if (canShareAmount.compareTo(BigDecimal.ZERO) == 0 || canItemList.isEmpty()) {
            return;
        }
        BigDecimal sharedAmount = BigDecimal.ZERO;
        for (int i = 0; i < canItemList.size(); i++) {
            DynamicObject itemObject = canItemList.get(i);
            BigDecimal productAmount = itemObject.getBigDecimal("product_amount");
            BigDecimal avgAmount;
            if (i == canItemList.size() - 1) {
                avgAmount = canShareAmount.subtract(sharedAmount);
            } else {
                // Every line except the last gets its proportional share rounded half up to two
                // places, and the last takes what remains so the shares add up exactly. For
                // example, sharing 100.00 over three items of 30.00 gives 33.33, 33.33 and then
                // 33.34.
                avgAmount = productAmount.multiply(canShareAmount).divide(canItemAmount, 2, RoundingMode.HALF_UP);
                sharedAmount = sharedAmount.add(avgAmount);
            }
            itemObject.set("avg_amount", avgAmount);
            itemObject.set("unpushamount", avgAmount);
            BigDecimal taxRate = itemObject.getBigDecimal("tax_rate");
            // Tax and the unpushed figures are recomputed from the shared amount, overwriting the
            // full-amount values from the item step.
            BigDecimal taxAmount = TaxCalcUtil.calTax(avgAmount, BigDecimal.ZERO, taxRate.toString(), true, 2);
            itemObject.set("tax_amount", taxAmount);
            itemObject.set("unpushtax", taxAmount);
        }
    }

    /**
     * 按参数读取账单头，为空的参数不作为条件
     */
    private List<Map<String, Object>> queryFolioMethod(Connection connection, String[] paramArray) throws SQLException {
        StringBuilder sql = new StringBuilder(FOLIO_SQL);
        List<Object> params = new ArrayList<>(4);
        // Params 0 to 2 filter folio number, phone and block code by equality; blank entries add
        // no condition, and values are trimmed before binding.
        String[] columns = {"FOLIO_NO", "PHONE", "BLOCK_CODE"};
        for (int i = 0; i < columns.length; i++) {
            String value = paramArray != null && paramArray.length > i ? paramArray[i] : null;
            if (StringUtils.isNotBlank(value)) {
                sql.append(" and ").append(columns[i]).append(" = ?");
                params.add(value.trim());
            }
        }
        String date = paramArray != null && paramArray.length > 3 ? paramArray[3] : null;
        if (StringUtils.isNotBlank(date)) {
            // Only the first ten characters of the date are used, so a value that also carries a
            // time part still filters on its yyyy-MM-dd day.
            String day = date.trim().length() > 10 ? date.trim().substring(0, 10) : date.trim();
            sql.append(" and BUSINESS_DATE = ?");
            params.add(new java.sql.Date(DateUtils.stringToDate(day, DateUtils.YYYY_MM_DD).getTime()));
        }
        // Ordering by FOLIO_NO fixes the order in which bills are synced and reported.
        sql.append(" order by FOLIO_NO");
        logger.info("queryFolioMethod, sql:{}, params:{}", sql, params);
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.prepareStatement(sql.toString());
            // Values are bound in the same order as their conditions were appended, which keeps
            // each placeholder matched with its value.
            JdbcUtil.fillStatement(statement, params.toArray());
            resultSet = statement.executeQuery();
            return readRowsMethod(resultSet);
        } finally {
            // The result set and statement are closed here, while the connection stays open for
            // the detail queries that follow.
            JdbcUtil.close(resultSet, statement, null);
        }
    }

    /**
     * Runs one detail query with the folio number as its only parameter and returns its rows; it
     * closes the statement and result set but leaves the connection open.
     */
    private List<Map<String, Object>> queryRowsMethod(Connection connection, String sql, Object folioNo) throws SQLException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            statement = connection.prepareStatement(sql);
            JdbcUtil.fillStatement(statement, new Object[]{folioNo});
            resultSet = statement.executeQuery();
            return readRowsMethod(resultSet);
        } finally {
            JdbcUtil.close(resultSet, statement, null);
        }
    }

    /**
     * 结果集的每一行转为“列名（大写）-> 值”
     */
    private List<Map<String, Object>> readRowsMethod(ResultSet resultSet) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        int columnCount = resultSet.getMetaData().getColumnCount();
        while (resultSet.next()) {
            // Sizing the map at twice the column count keeps it from resizing under the default
            // load factor.
            Map<String, Object> row = new HashMap<>(columnCount * 2);
            for (int i = 1; i <= columnCount; i++) {
                // Labels are upper-cased so that keys such as FOLIO_NO match whatever case the
                // driver reports, and using the label rather than the name keeps any column alias.
                row.put(resultSet.getMetaData().getColumnLabel(i).toUpperCase(), resultSet.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Trims text so that padded values such as " A01 " become "A01", while null stays null.
     */
    private String toText(Object value) {
        return value == null ? null : value.toString().trim();
    }

    /**
     * Returns a BigDecimal as it is and parses anything else from its trimmed text; blank text
     * gives null, and non-numeric text throws NumberFormatException out of the sync.
     */
    private BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    /**
     * Converts the value types that JDBC drivers return into a java.util.Date. Text of 19 or more
     * characters is read from its first 19 as yyyy-MM-dd HH:mm:ss, and shorter text from at most
     * its first 10 as yyyy-MM-dd.
     */
    private Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        // Timestamp is tested before Date because it is a Date subclass, and other Date subclasses
        // such as java.sql.Date are copied into a plain Date.
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) value);
        }
        if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value);
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.length() >= 19) {
            return DateUtils.stringToDate(text.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
        }
        return DateUtils.stringToDate(text.length() > 10 ? text.substring(0, 10) : text, DateUtils.YYYY_MM_DD);
    }

    private BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
