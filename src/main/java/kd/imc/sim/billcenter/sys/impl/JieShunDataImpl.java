/*
 * Pulls uninvoiced parking orders for one voucher number from an external database over JDBC,
 * copies them into sim_isomerism_bill_data records, and returns whichever of those records can
 * still be invoiced. getData drives the flow: it first syncs the external rows into the bill
 * center, then reloads the bill center records for the same voucher_no and system_code, sorts them
 * by invoice_status and pushstatus, and either returns a single BillErrorVo message or formats the
 * open records. After invoicing, dealUpdateOpenInvoiceStatus marks the external row INVOICED=1, so
 * the select query skips it on later syncs. Approval notices are passed on to
 * BillCenterInvoiceLogService.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.domain.JieShunOrderVO;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.billcenter.util.JdbcUtil;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.service.SimClassMappingService;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 捷顺数据读取实现类
 */
public class JieShunDataImpl implements ExternalSystemsDataService {
    /**
     * Shared logger; every step logs its counts and keys, and failures in the JDBC paths are only
     * logged, never rethrown.
     */
    private static final Log logger = LogFactory.getLog(JieShunDataImpl.class);

    /**
     * The paramObject must carry "systemCode" and a JSON "paramContent" whose "billNo" value is
     * the voucher number. The sync step runs before the bill center lookup, so records just copied
     * from the external table are included in the lookup.
     */
    @Override
    public List<BillVo> getData(JSONObject paramObject) {
        List<BillVo> applyBillList = new ArrayList<>();
        String paramContent = paramObject.getString("paramContent");
        String systemCode = paramObject.getString("systemCode");
        logger.info("JieShunDataImpl, paramContent:{}, systemCode:{}", paramContent, systemCode);
        // A paramContent of exactly "{}" counts as missing, because it would yield no "billNo" for
        // the SQL parameter or the bill center filter.
        if (StringUtils.isEmpty(systemCode) || StringUtils.isEmpty(paramContent) || "{}".equals(paramContent)) {
            throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(),
                    ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }

        // 从捷顺共享库获取的订单数据同步入【发票引入中心】，状态为：待获取
        this.dealSyncJieShunBillDataMethod(systemCode, paramContent);
        // The same "billNo" value keys both the external query and this filter on voucher_no; the
        // user message below calls it a licence plate number.
        String voucherNo = this.getBillNoParamMethod(paramContent);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // 检查【发票引入中心】是否有捷顺订单
        QFilter qFilter = new QFilter("voucher_no", "=", voucherNo).and("system_code", "=", systemCode);
        // Any exception inside the sync step is logged and swallowed, so this lookup still runs
        // and finds whatever was stored earlier.
        DynamicObjectCollection dynamicObjectCollection = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod(qFilter);
        // An empty result means neither an earlier sync nor this one produced a record for this
        // voucher number and system.
        if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
            // 当前查询的车牌号“{0}”，未找到相关的订单数据。
            String errorMsg = String.format(ResManager.loadKDString("当前查询的车牌号“%1$s”，未找到相关的订单数据。",
                    "JieShunDataImpl_4", "imc-sim-service", new Object[0]), voucherNo);
            throw new KDBizException(errorMsg);
        }

        int size = dynamicObjectCollection.size();
        logger.info("JieShunDataImpl， size:{}", size);
        // Each record is counted in exactly one bucket, so finishedNum + processNum + unFinishNum
        // always equals size.
        int finishedNum = 0;
        int processNum = 0;
        int unFinishNum = 0;
        List<DynamicObject> unFinishedList = new ArrayList<>(dynamicObjectCollection.size());
        // Only records in the unfinished bucket are kept for formatting; finished and in-process
        // records are only counted.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // 下推状态
            String push_status = dynamicObject.getString("pushstatus");
            // 捷顺订单号
            String billno = dynamicObject.getString("billno");
            // 发票状态
            String invoice_status = dynamicObject.getString("invoice_status");
            // A record counts as finished only when invoice_status is "1" or "5" and pushstatus is
            // also "1"; a status of "1" with any other push status falls through to the unfinished
            // bucket.
            boolean flag = ("1".equals(invoice_status) || "5".equals(invoice_status)) && "1".equals(push_status);
            logger.info("JieShunDataImpl, 原始订单编号:{}, 发票状态:{}, 下推状态：{}, flag:{}", billno, invoice_status, push_status, flag);
            // Example: three records with statuses (1,push 1), (2,any), (0,any) give finishedNum
            // 1, processNum 1 and unFinishNum 1, so neither all-equal branch below fires.
            if (flag) {
                finishedNum++;
            } else if ("2".equals(invoice_status) || "7".equals(invoice_status)) {
                processNum++;
            } else {
                // This branch also takes null or unknown statuses, such as the "0" written by
                // dealCreateBillHeaderDataMethod for newly synced records.
                unFinishNum++;
                unFinishedList.add(dynamicObject);
            }
        }

        logger.info("JieShunDataImpl, finishedNum:{}, processNum:{}, unFinishNum:{}", finishedNum, processNum, unFinishNum);
        BillErrorVo billErrorVo;
        // The all-finished message is returned only when every record is finished; a mix of
        // finished and unfinished records goes on to formatting instead.
        if (size == finishedNum) {
            billErrorVo = new BillErrorVo();
            // 当前查询的车牌号 “{0}”订单数据，已经完成开票。
            String errorMsg = String.format(
                    ResManager.loadKDString("当前查询的车牌号“%1$s”订单数据，已经完成开票。", "JieShunDataImpl_0", "imc-sim-service"),
                    voucherNo);
            billErrorVo.setErrorMsg(errorMsg);
            billErrorVo.setFailNum(1);
            applyBillList.add(billErrorVo);
            return applyBillList;
        }

        // Reached only when not every record is finished. All records must carry status "2" or "7"
        // for the partial-invoice message.
        if (size == processNum) {
            billErrorVo = new BillErrorVo();
            // 此订单已部分开票，请联系客服开具剩余发票金额!
            String errorMsg = ResManager.loadKDString("此订单已部分开票，请联系客服开具剩余发票金额!", "JieShunDataImpl_2", "imc-sim-service");
            billErrorVo.setErrorMsg(errorMsg);
            billErrorVo.setFailNum(1);
            applyBillList.add(billErrorVo);
            return applyBillList;
        }

        // When the records mix finished and in-process ones with no unfinished ones, nothing is
        // added and an empty list is returned.
        if (unFinishNum > 0) {
            this.dealGetJieShunOrderDataMethod(unFinishedList, paramContent, applyBillList);
        }

        return applyBillList;
    }

    /**
     * Appends formatted bills to the caller's list. Each record is checked for age and for the
     * application op key before it is formatted.
     */
    private void dealGetJieShunOrderDataMethod(List<DynamicObject> unFinishedList, String paramContent, List<BillVo> applyBillList) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        for (DynamicObject dynamicObject : unFinishedList) {
            String billNo = dynamicObject.getString("billno");
            // True when the record is more than 30 days old.
            boolean isMoreThanFlag = this.dealRecentlyOrderDataMethod(dynamicObject);
            // 校验开票申请日期、重复申请
            boolean opKey = billCenterInvoiceCommonService.dealCheckAppOpKeyMethod(paramContent);
            logger.info("dealCreateBillCenterDataMethod, JieShunDataImpl, billNo:{}, isMoreThanFlag:{}, opKey:{}", billNo, isMoreThanFlag, opKey);
            // A record is formatted when it is within 30 days, or when dealCheckAppOpKeyMethod
            // returns false; only records that are both old and pass the op-key check are skipped.
            // The op-key check uses the same paramContent for every record.
            if (!isMoreThanFlag || !opKey) {
                // 校验完成之后，返回申请单数据
                int addedIndex = applyBillList.size();
                billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);
                // The item collection is read straight from the record. An empty collection leaves
                // parkName as the empty string.
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
                String parkName = "";
                if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                    // 由于捷顺停车数据，订单下面的发票明细，只有一行，所以直接获取
                    DynamicObject itemObject = dynamicObjectCollection.get(0);
                    // 停车场
                    parkName = itemObject.getString("product_code");
                }
                // Only the bill just added for this record gets its park name.
                if (applyBillList.size() > addedIndex) {
                    applyBillList.get(addedIndex).setTextField2(parkName);
                }
            }
        }
    }

    /**
     * 判断订单是否已超过30天
     *
     * @param dynamicObject 发票引入中心单据
     * @return 超过30天返回true，否则返回false
     */
    private boolean dealRecentlyOrderDataMethod(DynamicObject dynamicObject) {
        // 当前系统时间
        Date nowDate = new Date();
        // Used only for the log line below.
        String billNo = dynamicObject.getString("billno");
        // 订单（账单）开具时间
        Date end_date = dynamicObject.getDate("bill_date");
        // Falls back to the record's creation time when it has no bill_date.
        // dealCreateBillHeaderDataMethod always sets bill_date, so the fallback only matters for
        // records created elsewhere.
        if (end_date == null) {
            end_date = dynamicObject.getDate("createtime");
        }

        // Day count from the bill date to now, computed by DateUtils.timeDifferenceDay.
        int disDays = DateUtils.timeDifferenceDay(end_date, nowDate);
        logger.info("JieShunDataImpl, dealRecentlyOrderDataMethod, billNo:{}, disDays:{}", billNo, disDays);
        // Strictly greater: a difference of 30 days still counts as recent, and 31 days counts as
        // old.
        return disDays > 30;
    }

    /**
     * Copies the external rows for the voucher into the bill center. All checked and JDBC
     * exceptions are caught and logged, so a sync failure never reaches getData.
     */
    private void dealSyncJieShunBillDataMethod(String systemCode, String paramContent) {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            // The connection is looked up by systemCode, so each source system has its own
            // external database.
            connection = JdbcUtil.getConnection(systemCode);
            String sql = this.getSQLMethod();
            // 根据车牌号码处理数据
            statement = connection.prepareStatement(sql);
            String voucherNo = null;
            // The query has one placeholder. getData has already rejected an empty paramContent,
            // so on that path the parameter is always bound.
            if (StringUtils.isNotEmpty(paramContent)) {
                voucherNo = this.getBillNoParamMethod(paramContent);
                statement.setString(1, voucherNo);
            }

            resultSet = statement.executeQuery();
            // Only rows with INVOICED=0 come back from the query. An empty result ends the sync
            // with no write.
            List<JieShunOrderVO> jieShunOrderVOList = this.dealFormatJieShunOrderMethod(resultSet);
            logger.info("JieShunDataImpl,转换成捷顺订单对象列表是:{}", jieShunOrderVOList.size());
            if (jieShunOrderVOList.size() == 0) {
                return;
            }

            // 待开发票
            List<JieShunOrderVO> needOpenInvoiceList = new ArrayList<>(jieShunOrderVOList.size());
            // 不需要开票的
            List<JieShunOrderVO> notNeedOpenInvoiceList = new ArrayList<>(jieShunOrderVOList.size());
            // Splits rows on the INVOICED string; values other than "0" or "1" land in neither
            // list.
            this.dealGetNeedOpenInvoiceListMethod(jieShunOrderVOList, needOpenInvoiceList, notNeedOpenInvoiceList);
            logger.info("需要开票的捷顺停车的订单数据:{}", needOpenInvoiceList.size());
            // Only the "needs invoice" list is saved, after the limit-date filter. Rows marked as
            // not needing an invoice are not written.
            if (needOpenInvoiceList.size() > 0) {
                // 创建到【发票引入中心】
                List<JieShunOrderVO> jieShunOrderList = this.dealCheckNoPullBillDataMethod(needOpenInvoiceList, systemCode);
                this.dealCreateBillCenterDataMethod(jieShunOrderList, systemCode, paramContent);
            } else if (needOpenInvoiceList.size() == 0 && notNeedOpenInvoiceList.size() > 0) {
            }

        } catch (Exception e) {
            // Only the message is logged; the stack trace is dropped.
            String errorMsg = e.getMessage();
            logger.error("查询捷顺数据，保存入账单中心出现异常:{}", errorMsg);
        } finally {
            // Runs on every path, including the early return for an empty result, so the JDBC
            // resources are always released.
            JdbcUtil.close(resultSet, statement, connection);
        }
    }

    /**
     * 按系统集成参数中配置的交易限制日期过滤订单，只保留交易时间晚于限制日期的订单；未配置限制日期时全部保留。
     *
     * @param needOpenInvoiceList 剩余可开票的订单
     * @param systemCode          来源系统编码
     * @return 需要保存的订单
     */
    private List<JieShunOrderVO> dealCheckNoPullBillDataMethod(List<JieShunOrderVO> needOpenInvoiceList, String systemCode) {
        // Orders that pass the date filter; this is the list that gets returned.
        List<JieShunOrderVO> jieShunOrderList = new ArrayList<>(needOpenInvoiceList.size());
        // Filtered-out orders, kept only to log their count.
        List<JieShunOrderVO> notSaveOrderList = new ArrayList<>(needOpenInvoiceList.size());
        // 查询系统集成参数的交易限制日期
        QFilter qFilter = new QFilter("number", "=", systemCode);
        DynamicObject simClassMappingCfg = SimClassMappingService.getInterfaceByCondition(qFilter);
        // With no integration config for systemCode, nothing is added, and an empty list is
        // returned so nothing gets saved.
        if (simClassMappingCfg != null) {
            // 交易限制日期
            Date limitDate = simClassMappingCfg.getDate("limit_date");
            // 业务规则配置-》系统集成参数配置-》配置了系统交易限制日期获取捷顺数据，未配置，获取所有数据
            if (limitDate == null) {
                logger.info("dealCheckNoPullBillDataMethod, needOpenInvoiceList大小:{}", needOpenInvoiceList.size());
                // Returns the caller's list object itself, not a filtered copy.
                return needOpenInvoiceList;
            }

            // 交易时间
            for (JieShunOrderVO jieShunOrderVO : needOpenInvoiceList) {
                // Orders with an empty charge time are silently dropped here; they reach neither
                // list.
                String chargeTime = jieShunOrderVO.getChargeTime();
                if (StringUtils.isNotEmpty(chargeTime)) {
                    Date chargeDate = DateUtils.stringToDate(chargeTime);
                    // An order timestamped exactly at the limit date is excluded: compareTo
                    // returning 0 goes to notSaveOrderList, and only later charge times are kept.
                    if (chargeDate.compareTo(limitDate) <= 0) {
                        notSaveOrderList.add(jieShunOrderVO);
                        continue;
                    }

                    jieShunOrderList.add(jieShunOrderVO);
                }
            }
        }

        logger.info("dealCheckNoPullBillDataMethod, jieShunOrderList:{}, notSaveOrderList:{}", jieShunOrderList.size(),
                notSaveOrderList.size());
        // Empty when no config was found; otherwise only orders after the limit date.
        return jieShunOrderList;
    }

    /**
     * Parses the JSON on every call. getData calls this twice for the same content, once inside
     * the sync and once for the lookup.
     */
    private String getBillNoParamMethod(String paramContent) {
        JSONObject subObject = JSONObject.parseObject(paramContent);
        // 原始单号
        String voucherNo = subObject.getString("billNo");
        return voucherNo;
    }

    /**
     * Upserts one bill center record per external order, saving each one in its own call, so a
     * failure partway leaves earlier orders saved.
     */
    private void dealCreateBillCenterDataMethod(List<JieShunOrderVO> needOpenInvoiceList, String systemCode, String paramContent) {
        for (JieShunOrderVO jieShunOrderVO : needOpenInvoiceList) {
            boolean flag = false;
            // 账单号
            String billNo = jieShunOrderVO.getOrderId();
            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            logger.info("dealCreateBillCenterDataMethod, billNo:{}, systemSource:{}", billNo, systemCode);
            // 根据【停车订单】+【系统来源】唯一确定一条发票开具数据明细
            QFilter qFilter = new QFilter("billno", "=", billNo).and("system_code", "=", systemCode);
            // billno plus system_code is taken as unique, so a re-synced order overwrites its
            // existing record, only while that record is still uninvoiced and unpushed, instead of
            // creating a duplicate.
            DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
            // A new record starts from a blank sim_isomerism_bill_data object. flag is only logged
            // and does not change how the record is filled.
            if (dynamicObject == null) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
            } else {
                flag = true;
            }
            logger.info("dealCreateBillCenterDataMethod, JieShunDataImpl, flag:{}", flag);
            // An existing record that has left its initial state is kept as it is.
            if (flag && !("0".equals(dynamicObject.getString("invoice_status"))
                    && "-1".equals(dynamicObject.getString("pushstatus")))) {
                continue;
            }
            // 【发票引入中心】单据头
            this.dealCreateBillHeaderDataMethod(dynamicObject, billNo, systemCode, jieShunOrderVO);
            // 【发票引入中心】单据体
            this.dealCreateBillItemDataMethod(dynamicObject, jieShunOrderVO);
            // If the save throws, the exception reaches dealSyncJieShunBillDataMethod's catch, and
            // the remaining orders in the loop are not saved.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * Rebuilds the single item row from the order. Any existing rows are cleared first, so an
     * upsert never leaves more than one item; dealGetJieShunOrderDataMethod relies on this when it
     * reads row 0 as the park.
     */
    private void dealCreateBillItemDataMethod(DynamicObject dynamicObject, JieShunOrderVO jieShunOrderVO) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        // Throws when the entity has no item collection metadata. During the sync this is caught
        // and logged, like any other failure.
        if (dynamicObjectCollection == null) {
            // 当前账单中心商品明细区元数据不存在！
            String errorMsg = ResManager.loadKDString("当前账单中心商品明细区元数据不存在！", "JieShunDataImpl_5", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        // Clearing here keeps the upsert from adding a second row on re-sync.
        if (dynamicObjectCollection.size() > 0) {
            dynamicObjectCollection.clear();
        }
        int row = 1;
        // The park name goes into product_code, which is where dealGetJieShunOrderDataMethod later
        // reads it.
        DynamicObject itemObject = dynamicObjectCollection.addNew();
        itemObject.set("product_id", row);
        // 商品名称或名目
        itemObject.set("product_name", ResManager.loadKDString("停车费", "JieShunDataImpl_1", "imc-sim-service"));
        // 商家编码
        itemObject.set("product_code", jieShunOrderVO.getParkName());
        // 规格型号
        itemObject.set("product_type", null);
        // 商品数量
        int quantity = 1;
        // Quantity is fixed at 1, so the unit price equals the line amount.
        itemObject.set("product_quantity", new BigDecimal(quantity));
        // 包含税的金额
        Object productAmount = jieShunOrderVO.getActualMoney();
        // A null amount becomes zero so the price, tax and unpushed-amount fields below always get
        // a number.
        if (productAmount == null) {
            productAmount = BigDecimal.ZERO;
        }
        itemObject.set("product_amount", productAmount);
        // 含税的单价
        BigDecimal price = jieShunOrderVO.getActualMoney();
        // With quantity 1, dividing by the quantity leaves the amount unchanged and only rounds it
        // to 2 places; for example 12.5 becomes 12.50.
        if (price == null) {
            price = new BigDecimal(productAmount.toString()).divide(new BigDecimal(quantity)).setScale(2, BigDecimal.ROUND_HALF_UP);
        }

        itemObject.set("product_price", price);
        // avg_amount holds the full line amount.
        itemObject.set("avg_amount", productAmount);
        // 税收分类编码或商品编码
        String taxCode = jieShunOrderVO.getTaxCode();
        itemObject.set("tax_code", taxCode);
        // 税率
        Object taxRate = jieShunOrderVO.getTaxRate();
        if (taxRate == null) {
            taxRate = BigDecimal.ZERO;
        }

        // The external rate is a percentage and is divided by 100 exactly: 6 becomes 0.06 and 1.5
        // becomes 0.015. A null rate gives 0.
        BigDecimal tax_rate = new BigDecimal(taxRate.toString()).divide(new BigDecimal(100));
        itemObject.set("tax_rate", tax_rate);
        // 税额
        BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(productAmount.toString()), BigDecimal.ZERO, tax_rate.toString(), true);

        // The tax comes from TaxCalcUtil.calTax, given the amount and the rate string computed
        // above.
        itemObject.set("tax_amount", taxAmount);
        // 是否可被开票
        itemObject.set("invoicable_switch", "1");
        // 交易时间
        String chargeTime = jieShunOrderVO.getChargeTime();
        Date billDate;
        // A missing charge time makes the consume time "now". The header's bill_date uses the same
        // fallback.
        if (StringUtils.isNotEmpty(chargeTime)) {
            billDate = DateUtils.stringToDate(chargeTime);
        } else {
            billDate = new Date();
        }

        itemObject.set("consume_time", billDate);
        // 流水号
        itemObject.set("folio_no", null);
        // 商品组号
        itemObject.set("tc_group", null);
        // 税号
        String taxNo = jieShunOrderVO.getTaxNum();
        itemObject.set("tax_no", taxNo);
        // The tax number is also the split key, so items are grouped by the seller's tax number.
        itemObject.set("splitkey", taxNo);

        // The organisation is resolved from the tax number; the header does the same lookup for
        // its org field.
        DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
        itemObject.set("orgid", orgObject);

        // 设置单据分录上的发票种类基础资料
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // The invoice kind is looked up from the tax classification code.
        DynamicObject itemTypeObject = billCenterInvoiceCommonService.getBillCenterItemType(taxCode);
        itemObject.set("itemtype", itemTypeObject);
        itemObject.set("unpushamount", productAmount);
        itemObject.set("unpushtax", taxAmount);
        itemObject.set("unpushnum", quantity);
        // The unpushed amount, tax and quantity start at the full line values, and the row push
        // status starts at "-1", matching the header's pushstatus.
        itemObject.set("rowpushstatus", "-1");
        // 设置发票类型
        this.dealSetItemOpenInvoiceTypeMethod(itemObject, taxCode);
        // system_code must already be set on the header, so dealCreateBillHeaderDataMethod has to
        // run before this method.
        String systemCode = dynamicObject.getString("system_code");
        itemObject.set("apply_no", systemCode);
        row++;
    }

    /**
     * Chooses the invoice type from the tax code alone; the other three lookup arguments are
     * passed as null.
     */
    private void dealSetItemOpenInvoiceTypeMethod(DynamicObject itemObject, String taxCode) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        DynamicObject specialInvoiceObject = billCenterInvoiceCommonService.dealGetSpecialInvoiceMethod(null, null, null, taxCode);
        // The type is "02" unless a matching config exists and its is_special_invoice is set to
        // something other than blank or "0", in which case it is "01".
        if (specialInvoiceObject == null) {
            itemObject.set("openinvoicetype", "02");
        } else {
            String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");
            if (StringUtils.isBlank(is_special_invoice) || "0".equals(is_special_invoice)) {
                itemObject.set("openinvoicetype", "02");
            } else {
                itemObject.set("openinvoicetype", "01");
            }
        }
    }

    /**
     * Overwrites every header field on both new and reloaded records, so a re-sync resets
     * invoice_status to "0" and the amounts to the external values.
     */
    private void dealCreateBillHeaderDataMethod(DynamicObject dynamicObject, String billNo, String systemCode, JieShunOrderVO jieShunOrderVO) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // 账单号（单据编号、单号、订单编号、订单号）
        dynamicObject.set("billno", billNo);
        // 状态
        dynamicObject.set("billstatus", "C");
        // Starts unpushed; getData counts a record as finished only once pushstatus becomes "1".
        dynamicObject.set("pushstatus", "-1");
        // 系统编码
        dynamicObject.set("system_code", systemCode);
        // 系统名称
        String systemName = billCenterInvoiceCommonService.getSystemNameMethod(systemCode);
        dynamicObject.set("system_name", systemName);
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
        dynamicObject.set("system", frontSystemObject);
        // 业务组织编码
        dynamicObject.set("org_code", jieShunOrderVO.getCompanyId());
        // 业务组织名称
        dynamicObject.set("org_name", jieShunOrderVO.getCompanyName());
        // 纳税人识别号（税号）
        String taxNo = jieShunOrderVO.getTaxNum();
        // A tax number that maps to no organisation still leaves the record saveable, with
        // whatever the lookup returns.
        DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
        // 业务组织
        dynamicObject.set("org", orgObject);
        // 客户名称=》购方名称
        dynamicObject.set("custom_name", null);
        // 账单创建时间（单据创建时间、单据时间）
        dynamicObject.set("bill_create_time", new Date());
        // 创建时间
        dynamicObject.set("createtime", new Date());
        // 创建人
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        // 账单生成时间=》销售时间
        String sellDate = jieShunOrderVO.getChargeTime();
        Date billDate;
        // bill_date drives the 30-day check in dealRecentlyOrderDataMethod. An empty charge time
        // makes the order look new.
        if (StringUtils.isNotEmpty(sellDate)) {
            billDate = DateUtils.stringToDate(sellDate);
        } else {
            billDate = new Date();
        }

        dynamicObject.set("bill_date", billDate);
        // 用户手机
        dynamicObject.set("user_phone", null);
        // 备注
        dynamicObject.set("remark", null);
        // 账单总金额
        BigDecimal totalAmount = jieShunOrderVO.getActualMoney();
        // Total, invoicable and remaining amounts all start equal to the actual money, and the
        // invoiced amount starts at zero.
        dynamicObject.set("total_amount", totalAmount);
        // 可开票金额
        dynamicObject.set("invoicable_amount", totalAmount);
        // 已经开票金额
        dynamicObject.set("invoice_amount", BigDecimal.ZERO);
        // 剩余金额
        dynamicObject.set("remain_amount", totalAmount);
        // 发票状态（初始化的状态就是未开票）
        dynamicObject.set("invoice_status", "0");
        // 原始单据编号
        dynamicObject.set("voucher_no", jieShunOrderVO.getVoucherNo());
        // 捷顺字段
        dynamicObject.set("begin_date", DateUtils.stringToDate(jieShunOrderVO.getInTime()));
        // end_date repeats the charge time; unlike bill_date, it has no fallback for an empty
        // value.
        dynamicObject.set("end_date", DateUtils.stringToDate(jieShunOrderVO.getChargeTime()));
        // 含税标志 含税
        dynamicObject.set("hsbz", "1");
    }

    /**
     * Routes each row by its INVOICED text: "0" means it needs an invoice, "1" means it does not,
     * and any other value is dropped.
     */
    private void dealGetNeedOpenInvoiceListMethod(List<JieShunOrderVO> jieShunOrderVOList, List<JieShunOrderVO> needOpenInvoiceList,
                                                  List<JieShunOrderVO> notNeedOpenInvoiceList) {
        for (JieShunOrderVO jieShunOrderVO : jieShunOrderVOList) {
            String invoiced = jieShunOrderVO.getInvoiced();
            if ("0".equals(invoiced)) {
                needOpenInvoiceList.add(jieShunOrderVO);
            } else if ("1".equals(invoiced)) {
                notNeedOpenInvoiceList.add(jieShunOrderVO);
            }
        }
    }

    /**
     * Writes the invoicing result back to the external table so the select query stops returning
     * the order.
     */
    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        // A null record only logs an error; the external row stays INVOICED=0 and will be picked
        // up again by the next sync.
        if (dynamicObject == null) {
            logger.error("JieShunDataImpl, dealUpdateOpenInvoiceStatus, 回传开票对象为空！");
            return;
        }
        // When invociceFailCallBack returns true, no external update is made.
        if (this.invociceFailCallBack(dynamicObject)) {
            return;
        }
        logger.info("JieShunDataImpl, dealUpdateOpenInvoiceStatus, invoiceVo：{}", SerializationUtils.toJsonString(invoiceVo));
        String systemCode = invoiceVo.getSystemSource();
        String billNo = invoiceVo.getBillNo();
        logger.info("JieShunDataImpl, dealUpdateOpenInvoiceStatus, systemCode:{}, billNo:{}", systemCode, billNo);
        // The external row can only be found with both the source system and the bill number from
        // the InvoiceVo.
        if (StringUtils.isEmpty(systemCode) || StringUtils.isEmpty(billNo)) {
            logger.error("请求参数为空，不能够更新捷顺停车的数据状态！");
            return;
        }

        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = JdbcUtil.getConnection(systemCode);
            String sql = this.getUpdateSQLMethod();
            statement = connection.prepareStatement(sql);
            // 捷顺订单号
            if (StringUtils.isNotEmpty(billNo)) {
                // The bill number is matched against ORDER_ID, which is the value
                // dealCreateBillCenterDataMethod stored as billno.
                statement.setString(1, billNo);
            }
            // A row count of 0 means no external order matched; this is only logged.
            int row = statement.executeUpdate();
            logger.info("JieShunDataImpl, dealUpdateOpenInvoiceStatus, row:{}", row);
        } catch (Exception e) {
            // Update failures are logged but not rethrown, so the caller cannot tell the
            // write-back failed.
            logger.error("更新捷顺停车的数据出现异常:{}", e.getMessage());
        } finally {
            // There is no result set here, so only the statement and connection are closed.
            JdbcUtil.close(null, statement, connection);
        }
    }

    /**
     * Sends approval notices on according to which key the payload contains. Keys are checked in a
     * fixed order, so a payload with several keys is treated as a rejection first, then as
     * in-process, then as success. A payload with none of the keys is ignored.
     */
    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        if (paramObject.containsKey("approvalResult")) {
            // 审批驳回通知
            billCenterInvoiceLogService.dealNoticeApprovalRejectMethod(paramObject);
        } else if (paramObject.containsKey("approvalProcess")) {
            // 审批处理中通知
            billCenterInvoiceLogService.dealNoticeApprovalProcessMethod(paramObject);
        } else if (paramObject.containsKey("approvalSuccess")) {
            // 审批成功通知
            billCenterInvoiceLogService.dealNoticeApprovalSuccessMethod(paramObject);
        }
    }

    /**
     * No QR code is produced for this source; callers always get null.
     */
    @Override
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        return null;
    }

    /**
     * Selects the uninvoiced rows for a single voucher number; the one placeholder is bound to the
     * "billNo" value from paramContent.
     */
    private String getSQLMethod() {
        String sql = "select COMPANY_ID, "
                + "COMPANY_NAME,"
                + "PARKNAME, "
                + "ORDER_ID, "
                + "VOUCHER_NO, "
                + "CHARGE_TIME, "
                + "IN_TIME, "
                + "ACTUAL_MONEY, "
                + "AFTER_TAX_MONEY,"
                + "TAX_RATE,"
                + "TAX_CODE,"
                + "TAX_NUM,"
                + "INVOICED from JIESHUN_TAX where VOUCHER_NO=? and INVOICED=0";
        return sql;
    }

    /**
     * The single placeholder is bound to the bill number in dealUpdateOpenInvoiceStatus. Setting
     * INVOICED=1 removes the row from the select above.
     */
    private String getUpdateSQLMethod() {
        String sql = "update JIESHUN_TAX set INVOICED=1 where ORDER_ID=?";
        return sql;
    }

    /**
     * Maps each result row column by column into a JieShunOrderVO. Money and tax rate are read as
     * BigDecimal, and INVOICED is read as a string so dealGetNeedOpenInvoiceListMethod can compare
     * it with "0" and "1".
     */
    private List<JieShunOrderVO> dealFormatJieShunOrderMethod(ResultSet resultSet) throws SQLException {
        List<JieShunOrderVO> JieShunOrderVOList = new ArrayList<>(50);
        // The caller owns the result set and closes it in its finally block.
        while (resultSet.next()) {
            JieShunOrderVO jieShunOrderVO = new JieShunOrderVO();

            jieShunOrderVO.setCompanyId(resultSet.getString("COMPANY_ID"));
            jieShunOrderVO.setCompanyName(resultSet.getString("COMPANY_NAME"));
            jieShunOrderVO.setParkName(resultSet.getString("PARKNAME"));
            jieShunOrderVO.setOrderId(resultSet.getString("ORDER_ID"));
            jieShunOrderVO.setVoucherNo(resultSet.getString("VOUCHER_NO"));
            jieShunOrderVO.setChargeTime(resultSet.getString("CHARGE_TIME"));
            jieShunOrderVO.setInTime(resultSet.getString("IN_TIME"));
            jieShunOrderVO.setActualMoney(resultSet.getBigDecimal("ACTUAL_MONEY"));
            jieShunOrderVO.setAfterTaxMoney(resultSet.getBigDecimal("AFTER_TAX_MONEY"));
            jieShunOrderVO.setTaxRate(resultSet.getBigDecimal("TAX_RATE"));
            jieShunOrderVO.setTaxCode(resultSet.getString("TAX_CODE"));
            jieShunOrderVO.setTaxNum(resultSet.getString("TAX_NUM"));
            jieShunOrderVO.setInvoiced(resultSet.getString("INVOICED"));

            JieShunOrderVOList.add(jieShunOrderVO);
        }
        return JieShunOrderVOList;
    }
}
