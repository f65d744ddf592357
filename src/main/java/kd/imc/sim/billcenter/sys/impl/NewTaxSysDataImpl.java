/*
 * Implements the external-system service for the ticketing front systems: it pulls an order by its
 * scanned bill number, stores it as a bill-center record, pushes invoice results back, forwards
 * other callback notices, and builds a receipt QR-code link. A pull in getData first maps the
 * bill-number prefix to a system source and loads that system's configuration. It then checks any
 * record already stored for the extraction code, fetches the order over signed HTTP (or uses
 * canned data in smoke mode), logs the exchange, and writes header and detail rows into
 * sim_isomerism_bill_data. Every outbound call signs with the configured client_id and
 * client_secret through getSignMethod. The methods share no state beyond the logger, and each
 * creates its own service helpers.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.Base64Util;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.domain.NewTaxQueryOrderDataDetailVO;
import kd.imc.sim.billcenter.domain.NewTaxQueryOrderDataVO;
import kd.imc.sim.billcenter.domain.NewTaxQueryOrderVO;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.BillCenterSystemEnum;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.utils.SignatureUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 新票务系统扫码拉单与开票结果回传的实现逻辑
 */
public class NewTaxSysDataImpl implements ExternalSystemsDataService {

    /**
     * Log entries are recorded under the OperaDataImpl category, so search that logger name when
     * tracing calls made by this class.
     */
    private static final Log logger = LogFactory.getLog(OperaDataImpl.class);

    /**
     * Returns a list that holds either the formatted bill rows or a single BillErrorVo with
     * failNum 1. Only a missing parameter or a busy lock reaches the caller as an exception; every
     * later failure is folded into the list.
     */
    @Override
    public List<BillVo> getData(JSONObject paramObject) {
        List<BillVo> applyBillList = new ArrayList<>();
        // systemCode identifies the calling front system for interface logging only; the system
        // whose configuration is loaded is derived separately from the bill-number prefix.
        String systemCode = paramObject.getString("systemCode"); //前置系统标识
        String paramContent = paramObject.getString("paramContent");
        logger.info("NewTaxSysDataImpl, paramContent:{}, systemCode:{}", paramContent, systemCode);
        // Both values are required; an empty systemCode or paramContent stops the pull before any
        // lock is taken.
        if (StringUtils.isEmpty(paramContent) || StringUtils.isEmpty(systemCode)) {
            throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(), ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }
        // The lock key is fixed rather than per bill, so only one scan pull can run at a time
        // among callers sharing this lock, whatever order they scan.
        DLock lock = DLock.create("getNewTaxOrderThread", "getNewTaxOrderLogic");
        try {
            // tryLock does not wait: a second concurrent scan fails at once with the "please
            // retry" message instead of queuing.
            if (!lock.tryLock()) {
                //当前正在扫码拉单处理，请稍候重试
                String errorMsg = ResManager.loadKDString("当前正在扫码拉单处理，请稍候重试。", "GalaSysDataImpl_5", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            // The inner try releases the lock in its finally, and the outer finally closes it, so
            // the lock is freed even when a validation step throws.
            try {
                //根据订单号前缀确定系统来源编码
                String systemSource = dealGetSystemSourceMethod(paramContent);
                logger.info("NewTaxSysDataImpl, dealGetSystemCodeMethod, systemSource:{}", systemSource);
                // A bill number without one of the known prefixes yields null here, and the pull
                // stops before any configuration lookup.
                if (StringUtils.isBlank(systemSource)) {
                    String errorMsg = ResManager.loadKDString("当前系统来源编码不正确，不能够查询相关的订单数据！", "NewTaxSysDataImpl_0", "imc-sim-service");
                    throw new KDBizException(errorMsg);
                }
                //查询系统参数配置
                BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
                QFilter qFilter = new QFilter("number", "=", systemSource);
                // The configuration row is matched on number equal to the derived system source,
                // not on the caller's systemCode.
                DynamicObject frontSystemObject = orgMappingService.loadSingle(qFilter);
                if (frontSystemObject == null) {
                    //未匹配到新票务系统的配置数据。
                    String errorMsg = ResManager.loadKDString("未匹配到新票务系统的配置数据。", "NewTaxSysDataImpl_6", "imc-sim-service");
                    throw new KDBizException(errorMsg);
                }
                //校验当前原始单据是否已开票完成
                BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
                //client_enc_key 配置为 true 时视为冒烟环境，直接使用模拟数据
                String client_enc_key = frontSystemObject.getString("client_enc_key");
                // The billNo from the request doubles as the extraction code that is later stored
                // in extracted_code and used to find earlier pulls.
                String extractedCode = getBillNoParamMethod(paramContent); //原始订单编码（提取码）
                boolean flag = false;
                // Smoke mode is on only when client_enc_key parses as "true" (case-insensitive);
                // an empty or any other value leaves flag false and the real service is called.
                if (StringUtils.isNotEmpty(client_enc_key)) {
                    flag = Boolean.parseBoolean(client_enc_key);
                }
                String result;
                if(flag){
                    //冒烟环境
                    result = getTestDemo();
                }else{
                    //搜索原始的订单数据情况
                    DynamicObject dynamicObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("extracted_code",
                            extractedCode, systemSource);
                    // No stored record for this extraction code means a first pull, so the remote
                    // order query is called with no status checks.
                    if (dynamicObject == null) {
                        //请求新票务系统的订单查询接口
                        result = doGetDataService(frontSystemObject, paramContent);
                    } else {
                        String billno = dynamicObject.getString("billno");
                        String invoice_status = dynamicObject.getString("invoice_status"); //开票状态
                        String push_status = dynamicObject.getString("pushstatus"); //下推状态
                        logger.info("NewTaxSysDataImpl, 原始订单编号:{}, 发票状态:{}, 下推状态：{}", billno, invoice_status, push_status);
                        // Status checks run in this order: completed invoice statuses "1" or "5"
                        // first, then partially invoiced "2", then push status "1" or "0". The
                        // first match returns an error row without calling the remote system or
                        // writing a log.
                        if ("1".equals(invoice_status) || "5".equals(invoice_status)) {
                            //原始单据已“开票完成”，不能重复拉取订单数据！
                            BillErrorVo billErrorVo = new BillErrorVo();
                            String errorMsg = String.format(ResManager.loadKDString("当前提取码:%1$s，已经完成开票操作！", "NewTaxSysDataImpl_8", "imc-sim-service"), extractedCode);
                            billErrorVo.setErrorMsg(errorMsg);
                            billErrorVo.setFailNum(1);
                            applyBillList.add(billErrorVo);
                            return applyBillList;
                        } else if ("2".equals(invoice_status)) {
                            //此订单已部分开票，请联系客服开具剩余发票金额。
                            BillErrorVo billErrorVo = new BillErrorVo();
                            String errorMsg = ResManager.loadKDString("此订单已部分开票，请联系客服开具剩余发票金额。", "NewTaxSysDataImpl_7", "imc-sim-service");
                            billErrorVo.setErrorMsg(errorMsg);
                            billErrorVo.setFailNum(1);
                            applyBillList.add(billErrorVo);
                            return applyBillList;
                        } else if ("1".equals(push_status) || "0".equals(push_status)) {
                            //此订单已下推或部分下推处理，不能重复拉取账单数据。
                            BillErrorVo billErrorVo = new BillErrorVo();
                            String errorMsg = ResManager.loadKDString("此订单已下推或部分下推处理，不能重复拉取账单数据。", "GalaSysDataImpl_13", "imc-sim-service");
                            billErrorVo.setErrorMsg(errorMsg);
                            billErrorVo.setFailNum(1);
                            applyBillList.add(billErrorVo);
                            return applyBillList;
                        }
                        // An existing record that passed every check, for example invoice status
                        // "0" with push status "-1", is fetched again and rewritten in place by
                        // the save step.
                        result = doGetDataService(frontSystemObject, paramContent);
                    }
                }
                // The raw response is logged before it is parsed, so the interface log keeps the
                // reply even when the parsing below throws.
                dealSaveInterfaceLogDataByType(systemCode, "1", extractedCode, paramContent, result);
                //解析数据封装到单据数据里面
                dealCreateBillCenterDataMethod(result, systemSource, extractedCode, applyBillList);
                //判断当前返回的结果集数据
                flag = billCenterInvoiceCommonService.dealCheckAppOpKeyMethod(paramContent);
                if (flag) {
                    billCenterInvoiceCommonService.dealCheckMoreThan30Method(applyBillList);
                }
            } catch (Exception e) {
                String errorMsg = e.getMessage();
                logger.error("获取新票务系统的待申请开票数据出现异常:{}", errorMsg);
                BillErrorVo billErrorVo = new BillErrorVo();
                billErrorVo.setErrorMsg(errorMsg);
                billErrorVo.setFailNum(1);
                applyBillList.add(billErrorVo);
            } finally {
                lock.unlock();
            }
        } finally {
            if (lock != null) {
                lock.close();
            }
        }
        return applyBillList;
    }

    //扫码测试demo数据
    private String getTestDemo() {
        // A fixed success reply with code 200 and an empty products list. Parsing it reaches the
        // empty-detail check in dealCreateBillCenterDataMethod, so the smoke path ends with that
        // message as an error row.
        String result = "{\"code\":200,\"message\":\"success\",\"traceId\":\"e7609159ccbb40db808acf52a1f1a230.105.17024571355120129\",\"data\":{\"orderTime\":\"2023-12-13 09:25:05\",\"dealCode\":\"202312131015001685\",\"products\":[]}}";
        return result;
    }

    //获取通过“订单号”来反向获取系统来源编码
    private String dealGetSystemSourceMethod(String paramContent) {
        // paramContent must be JSON text; malformed content throws here, and getData converts that
        // into an error row.
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String billNo = paramObject.getString("billNo");
        // Only the first two characters matter: a bill number starting with "41" maps to
        // SYSTEM_NEW_TAX, "21" to SYSTEM_NEW_GZPWN and "31" to SYSTEM_NEW_ZHPWN. A number such as
        // "5100" or an empty one gives null.
        if (StringUtils.isNotEmpty(billNo)) {
            //订单号前缀：41、21、31 分别对应不同的系统来源
            if (billNo.startsWith("41")) {
                return BillCenterSystemEnum.SYSTEM_NEW_TAX.getCode();
            } else if (billNo.startsWith("21")) {
                return BillCenterSystemEnum.SYSTEM_NEW_GZPWN.getCode();
            } else if (billNo.startsWith("31")) {
                return BillCenterSystemEnum.SYSTEM_NEW_ZHPWN.getCode();
            }
        }
        return null;
    }

    /**
     * 从请求参数中获取订单号（提取码），请求参数格式：
     * {
     * "billNo": "..."
     * }
     */
    private String getBillNoParamMethod(String paramContent) {
        // Parses paramContent again instead of reusing an earlier parse, and returns null when the
        // billNo key is absent.
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String billNo = paramObject.getString("billNo");
        return billNo;
    }

    /**
     * 根据返回的数据，处理成单据
     *
     * @param result
     */
    private void dealCreateBillCenterDataMethod(String result, String systemSource, String extractedCode, List<BillVo> applyBillList) {
        // Maps the whole reply onto NewTaxQueryOrderVO; a reply of null text gives a null object,
        // which is rejected just below.
        NewTaxQueryOrderVO newTaxQueryOrderVO = JSONObject.parseObject(result, NewTaxQueryOrderVO.class);
        if (newTaxQueryOrderVO == null) {
            //当前新票务系统返回的开票数据对象为空。
            String errorMsg = ResManager.loadKDString("当前新票务系统返回的开票数据对象为空。", "NewTaxSysDataImpl_5", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        int code = newTaxQueryOrderVO.getCode(); //调用接口的状态编码
        String message = newTaxQueryOrderVO.getMessage(); //调用接口状态提示的文案
        logger.info("dealCreateBillCenterDataMethod, code:{}, message:{}", code, message);
        // Any code other than 200 aborts with the remote message as the error text, so that
        // message is what the user sees in the error row.
        if (code != 200) {
            throw new KDBizException(message);
        }

        NewTaxQueryOrderDataVO newTaxQueryOrderDataVO = newTaxQueryOrderVO.getData();
        if (newTaxQueryOrderDataVO == null) {
            //当前新票务系统返回的开票数据对象为空。
            String errorMsg = ResManager.loadKDString("当前新票务系统返回的开票数据对象为空。", "NewTaxSysDataImpl_4", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        // A reply without detail lines is rejected before any record is created or saved, so
        // nothing is written for an order without products.
        List<NewTaxQueryOrderDataDetailVO> products = newTaxQueryOrderDataVO.getProducts();
        if(products == null || products.isEmpty()){
            //当前新票务系统返回的商品明细数据为空。
            String errorMsg = ResManager.loadKDString("当前新票务系统返回的商品明细数据为空。", "NewTaxSysDataImpl_3", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        boolean flag = false;
        //获取账单中心的原始的单据编号，先根据其获取到相关的订单数据对象
        String billNo = newTaxQueryOrderDataVO.getDealCode(); //只用到其原始的订单编号,这是搜索数据的标识
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        logger.info("dealCreateBillCenterDataMethod, billNo:{}, systemSource:{}", billNo, systemSource);
        QFilter qFilter = new QFilter("billno", "=", billNo).and("system_code", "=", systemSource);
        DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
        // A match on billno and system_code is updated in place; otherwise a new
        // sim_isomerism_bill_data object is created. flag is only logged.
        if (dynamicObject == null) {
            //"异构数据中心"里面不存在此数据，新建对象
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
        } else {
            //当前存在，需要更新。
            flag = true;
        }
        logger.info("dealCreateBillCenterDataMethod, NewTaxSysDataImpl, flag:{}", flag);
        //填充中心的头值
        dealCreateBillHeaderDataMethod(dynamicObject, billNo, systemSource, extractedCode, newTaxQueryOrderDataVO);
        //填充中心的行值
        dealCreateBillItemDataMethod(dynamicObject, newTaxQueryOrderDataVO);
        //保存动态对象
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        //封装单据到结果集数据里面
        billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);
    }

    //填充明细商品数据
    private void dealCreateBillItemDataMethod(DynamicObject dynamicObject, NewTaxQueryOrderDataVO newTaxQueryOrderDataVO) {
        // The entry collection must exist in the entity metadata; a null collection aborts with a
        // metadata error.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        if (dynamicObjectCollection == null) {
            //当前账单中心商品明细区元数据不存在！
            String errorMsg = ResManager.loadKDString("当前账单中心商品明细区元数据不存在！", "NewTaxSysDataImpl_2", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        // Existing rows are cleared so that a re-pull replaces the details instead of appending
        // duplicates to a record loaded for update.
        if (dynamicObjectCollection.size() > 0) {
            //清理已经存在的行
            dynamicObjectCollection.clear();
        }
        List<NewTaxQueryOrderDataDetailVO> products = newTaxQueryOrderDataVO.getProducts();
        // product_id is a 1-based sequence in reply order, so the first product is 1, the second
        // 2, and so on.
        int row = 1; //商品明细序号编号
        String systemCode = dynamicObject.getString("system_code");
        for(NewTaxQueryOrderDataDetailVO orderDataDetailVO : products){
            DynamicObject itemObject = dynamicObjectCollection.addNew();
            itemObject.set("product_id", row);
            itemObject.set("product_name", orderDataDetailVO.getName());
            itemObject.set("product_code", null);
            itemObject.set("product_type", orderDataDetailVO.getType());
            //数量为0时按1处理
            int quantity = orderDataDetailVO.getQty();
            if(quantity == 0){
                quantity = 1;
            }
            itemObject.set("product_quantity", new BigDecimal(quantity));
            //结算总金额
            Object productAmount = orderDataDetailVO.getAmount();
            if(productAmount == null){
                productAmount = BigDecimal.ZERO;
            }
            itemObject.set("product_amount", productAmount);
            BigDecimal price = orderDataDetailVO.getPrice(); //单位价格，为空时按金额除以数量计算
            if(price == null){
                // With no unit price, the price is derived as amount divided by quantity to two
                // places, rounding half up. For example, 100 over 3 gives 33.33, and 10 over 4
                // gives 2.50.
                price = new BigDecimal(productAmount.toString()).divide(new BigDecimal(quantity), 2, BigDecimal.ROUND_HALF_UP);
            }
            itemObject.set("product_price", price);
            // The face amount is the same value as the settled amount; no discount is applied on
            // this path.
            itemObject.set("avg_amount", productAmount); //票面金额
            String taxCode = orderDataDetailVO.getTaxCode();
            itemObject.set("tax_code", taxCode);

            //返回的税率为百分数，需要除以100
            Object taxRate = orderDataDetailVO.getTaxRate();
            if(taxRate == null){
                taxRate = BigDecimal.ZERO;
            }
            // The percentage is divided by 100 exactly. For example, 13 becomes 0.13, and 6.5
            // becomes 0.065.
            BigDecimal tax_rate = new BigDecimal(taxRate.toString()).divide(new BigDecimal(100));
            itemObject.set("tax_rate", tax_rate);
            boolean hasTaxFlag;
            // Only hasTax equal to 1 marks the amount as tax-inclusive; every other value, 0 or
            // otherwise, passes false.
            if (orderDataDetailVO.getHasTax() == 1) {
                hasTaxFlag = true;
            } else {
                hasTaxFlag = false;
            }
            // The rate is passed as its string form, such as "0.13". The result is stored
            // both as the row tax and as the unpushed tax below.
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(productAmount.toString()), BigDecimal.ZERO, tax_rate.toString(), hasTaxFlag);
            itemObject.set("tax_amount", taxAmount);
            itemObject.set("invoicable_switch", "1");
            // Every row gets the same consume_time from the order time, falling back to the
            // current time when the reply has none.
            String orderTime = newTaxQueryOrderDataVO.getOrderTime();
            Date billDate;
            if(!StringUtils.isEmpty(orderTime)){
                billDate = DateUtils.stringToDate(orderTime);
            }else{
                billDate = new Date();
            }
            itemObject.set("consume_time", billDate);
            itemObject.set("folio_no", null);
            itemObject.set("tc_group", null);
            itemObject.set("tax_no", orderDataDetailVO.getSellerTaxId());
            itemObject.set("splitkey", orderDataDetailVO.getSellerTaxId());
            // The seller tax id drives three fields: tax_no, splitkey and the organisation looked
            // up by tax number. Rows from different sellers therefore carry different split keys
            // and organisations.
            DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(orderDataDetailVO.getSellerTaxId());
            itemObject.set("orgid", orgObject);

            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            // The item type is looked up by the row's tax code; a fresh service instance is
            // created for every product row.
            DynamicObject itemTypeObject = billCenterInvoiceCommonService.getBillCenterItemType(taxCode);
            itemObject.set("itemtype", itemTypeObject);
            // Unpushed amount, tax and quantity start equal to the full row values, and
            // rowpushstatus "-1" matches the header's initial push status.
            itemObject.set("unpushamount", productAmount);
            itemObject.set("unpushtax", taxAmount); //行剩余税额
            itemObject.set("unpushnum", quantity); //行剩余数量
            itemObject.set("rowpushstatus", "-1");
            // Sets openinvoicetype from the tax code, so rows of one order can differ in invoice
            // type.
            dealSetItemOpenInvoiceTypeMethod(itemObject, taxCode);
            // apply_no carries the system source that the header step stored in system_code.
            itemObject.set("apply_no", systemCode);
            //编号自动累加一个数字
            row ++;
        }
    }

    private void dealSetItemOpenInvoiceTypeMethod(DynamicObject itemObject, String taxCode) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        DynamicObject specialInvoiceObject = billCenterInvoiceCommonService.dealGetSpecialInvoiceMethod(null, null, null, taxCode);
        // Falls back to "02" when no special-invoice configuration matches the tax code, or when
        // its is_special_invoice flag is blank or "0"; any other flag value gives "01".
        if (specialInvoiceObject == null) {
            itemObject.set("openinvoicetype", "02");
        } else {
            String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");
            if (StringUtils.isBlank(is_special_invoice) || "0".equals(is_special_invoice)) {
                itemObject.set("openinvoicetype", "02");
            } else {
                itemObject.set("openinvoicetype", "01"); //专票
            }
        }
    }

    /**
     * 填充到对象的值
     *
     * @param dynamicObject
     * @param systemSource
     * @param newTaxQueryOrderDataVO
     * @param extractedCode
     */
    private void dealCreateBillHeaderDataMethod(DynamicObject dynamicObject, String billNo, String systemSource, String extractedCode, NewTaxQueryOrderDataVO newTaxQueryOrderDataVO) {
        // Every call overwrites all header fields, including creator and create times, so
        // re-pulling an existing order resets its amounts and statuses.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        dynamicObject.set("billno", billNo);
        // The record is stored with billstatus "C" and push status "-1", matching the initial
        // rowpushstatus of each item row.
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("pushstatus", "-1");
        dynamicObject.set("system_code", systemSource);
        String systemName = billCenterInvoiceCommonService.getSystemNameMethod(systemSource);
        dynamicObject.set("system_name", systemName);
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        // Loads the configuration by system code here, whereas getData matched on the number
        // field; both use the same derived system source.
        DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemSource);
        dynamicObject.set("system", frontSystemObject);
        dynamicObject.set("org_code", null);
        dynamicObject.set("org_name", null);
        // The header organisation comes from the system source, while each item row takes its
        // organisation from that row's seller tax id.
        DynamicObject orgObject = billCenterInvoiceCommonService.getOrgMethod(systemSource);
        dynamicObject.set("org", orgObject);
        dynamicObject.set("custom_name", null);
        dynamicObject.set("bill_create_time", new Date());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        String sellDate = newTaxQueryOrderDataVO.getOrderTime();
        Date billDate;
        // Uses the same order-time fallback as the item rows, so header bill_date and row
        // consume_time agree.
        if (StringUtils.isNotEmpty(sellDate)) {
            billDate = DateUtils.stringToDate(sellDate);
        } else {
            billDate = new Date();
        }
        dynamicObject.set("bill_date", billDate);
        dynamicObject.set("user_phone", null);
        dynamicObject.set("remark", null);
        BigDecimal totalAmount = getBillTotalAmountMethod(newTaxQueryOrderDataVO);
        dynamicObject.set("total_amount", totalAmount);
        // Invoicable and remaining amounts both start at the summed total and invoiced is zero.
        // For example, products of 30.00 and 20.50 give 50.50 for all three.
        dynamicObject.set("invoicable_amount", totalAmount);
        dynamicObject.set("invoice_amount", BigDecimal.ZERO);
        dynamicObject.set("remain_amount", totalAmount);
        // Invoice status "0" here is what lets a later getData on this extraction code pass the
        // completed and partial checks.
        dynamicObject.set("invoice_status", "0"); //未开票
        dynamicObject.set("extracted_code", extractedCode); //提取码
        // hsbz is always "1" for records created here.
        dynamicObject.set("hsbz", "1");
    }

    //获取账单的总金额,是根据实际商品明细中的金额累加得来的
    private BigDecimal getBillTotalAmountMethod(NewTaxQueryOrderDataVO newTaxQueryOrderDataVO) {
        // Starts at scale two and adds each product amount in reply order; BigDecimal addition
        // keeps the larger scale, so 0.00 plus 12.5 gives 12.50.
        BigDecimal totalAmount = new BigDecimal("0.00");
        List<NewTaxQueryOrderDataDetailVO> products = newTaxQueryOrderDataVO.getProducts();
        for(NewTaxQueryOrderDataDetailVO orderDataDetailVO : products){
            if (orderDataDetailVO.getAmount() != null) {
                totalAmount = totalAmount.add(orderDataDetailVO.getAmount());
            }
        }
        return totalAmount;
    }

    //保存接口调用的相关数据到日志信息里面
    private void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNoParam, String paramContent, String result) {
        // Logging is delegated to BillCenterInvoiceLogService; opType distinguishes the record,
        // for example "1" for the order pull in getData.
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent, result);
    }

    //直接返回一个Map对象，包含sign、appKey、nonce、timestamp，此4个值是请求的参数
    private Map<String, Object> getSignMethod(DynamicObject frontSystemObject) {
        String client_id = frontSystemObject.getString("client_id");
        String client_secret = frontSystemObject.getString("client_secret");
        //进行签名sign的算法
        Map<String, Object> signData = new HashMap<>();
        // An empty data map is signed, so the signature covers only what SignatureUtils derives
        // from client_id and client_secret, not the request body.
        Map<String, Object> signatureInfoMap = SignatureUtils.sign(client_id, client_secret, signData); //签名加密
        return signatureInfoMap;
    }

    //请求新票务系统查询订单数据
    private String doGetDataService(DynamicObject frontSystemObject, String paramContent) throws Exception {
        // A fresh signature is computed for each request, so nonce and timestamp differ between
        // calls.
        String systemUrl = frontSystemObject.getString("system_url"); //系统URL域名地址
        Map<String, Object> signatureInfoMap = getSignMethod(frontSystemObject);
        String appKey = (String) signatureInfoMap.get("appKey");
        String sign = (String) signatureInfoMap.get("sign");
        String nonce = (String) signatureInfoMap.get("nonce");
        // The map values are cast directly: appKey, sign and nonce must be strings and timestamp a
        // number, or a ClassCastException is thrown.
        long timestamp = (long) signatureInfoMap.get("timestamp");
        logger.info("doGetDataService, appKey:{}, sign:{}, nonce:{}, timestamp:{}", appKey, sign, nonce, timestamp);
        // The signature parameters travel in the query string, while the order number travels in
        // the JSON body.
        String requestUrl = systemUrl + "/aggregationapi/invoice/order/query?appKey=" + appKey + "&sign=" + sign + "&nonce=" + nonce + "&timestamp=" + timestamp;
        logger.info("doGetDataService, requestUrl:{}", requestUrl);
        //拼装请求参数
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String billNo = paramObject.getString("billNo"); //原始的订单编号
        Map<String, Object> bodyMap = new HashMap<>();
        // The remote service receives the scanned bill number under invExtractNo; the same value
        // is stored as extracted_code.
        bodyMap.put("invExtractNo", billNo);
        logger.info("NewTaxSysDataImpl, doGetDataService, 请求参数是：{}", billNo);
        // No headers are passed. The raw response text is returned unchecked; status handling
        // happens in dealCreateBillCenterDataMethod.
        String result = HttpClientUtils.postAppJson(requestUrl, null, bodyMap);
        logger.info("NewTaxSysDataImpl, doGetDataService, 获取开票数据，result返回内容是：{}", result);
        return result;
    }

    /**
     * 推送前置票务系统更新订单的发票结果信息接口
     * @param dynamicObject
     * @param invoiceVo
     */
    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        // A null invoice returns before any call or log entry, so no callback count is recorded
        // for it.
        if(invoiceVo == null){
            logger.error("NewTaxSysDataImpl, dealUpdateOpenInvoiceStatus, 回传开票对象为空！");
            return;
        }
        // When invociceFailCallBack returns true for this record, the method ends here without
        // pushing to the front system.
        if (invociceFailCallBack(dynamicObject)) return;

        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        String systemCode = invoiceVo.getSystemSource();
        String billNo = invoiceVo.getBillNo();
        logger.info("NewTaxSysDataImpl, dealUpdateOpenInvoiceStatus, systemCode:{}, billNo:{}", systemCode, billNo);
        // result and bodyMap are set before the try so the finally block can log them even when an
        // early step throws; in that case they remain empty.
        String result = "";
        Map<String, Object> bodyMap = new HashMap<>();
        try {
            // The push target comes from the invoice's system source, not from the record passed
            // in.
            DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
            if (frontSystemObject == null) {
                //当前未匹配到新票务系统参数配置。
                throw new KDBizException(String.format(ResManager.loadKDString("当前未匹配到新票务系统%1$s参数配置。", "NewTaxSysDataImpl_1", "imc-sim-service"), systemCode));
            }
            String systemUrl = frontSystemObject.getString("system_url"); //系统URL域名地址
            Map<String, Object> signatureInfoMap = getSignMethod(frontSystemObject);
            String appKey = (String) signatureInfoMap.get("appKey");
            String sign = (String) signatureInfoMap.get("sign");
            String nonce = (String) signatureInfoMap.get("nonce");
            long timestamp = (long) signatureInfoMap.get("timestamp");
            String requestUrl = systemUrl + "/aggregationapi/invoice/result/notice?appKey=" + appKey + "&sign=" + sign + "&nonce=" + nonce + "&timestamp=" + timestamp;
            logger.info("NewTaxSysDataImpl, dealUpdateResultStatus, requestUrl:{}", requestUrl);
            // The body is built only after the configuration and signature succeed, so a missing
            // configuration leaves the logged body as "{}".
            bodyMap = createUpdateResultStatusMethod(invoiceVo, systemCode, billNo);
            logger.info("NewTaxSysDataImpl, dealUpdateResultStatus, 请求参数内容是:{}", bodyMap);
            result = HttpClientUtils.postAppJson(requestUrl, null, bodyMap);
            logger.info("NewTaxSysDataImpl, dealUpdateResultStatus, 响应返回内容是：{}", result);
        } catch (Exception e) {
            logger.error("推送新票务系统，更新状态与结果处理失败，异常信息是：{}", e.getMessage());
        } finally {
            // Wraps the body in a JSONObject only to serialise it for the interface log.
            JSONObject innerParamObject = new JSONObject(bodyMap);
            // invoiceProperty 0 logs as a blue result and updates the callback statistics, 1 logs
            // as a red result only, and any other value writes no log.
            int invoiceProperty = invoiceVo.getInvoiceProperty();
            //不管推送成功还是失败，都记录日志；蓝票还需统计通知开票结果回调次数
            if (0 == invoiceProperty) {
                //蓝票
                dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus(), billNo, innerParamObject.toJSONString(), result);
                //统计通知开票结果回调次数
                dealStaticsCallbackMethod(billNo, systemCode, result);
            } else if (1 == invoiceProperty) {
                //红票，不统计回调次数
                dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.RED_INV_RESULT_OP_TYPE.getBillStatus(), billNo, innerParamObject.toJSONString(), result);
            }
        }
    }

    //获取通知的状态，统计当前调用推送平台系统的回调的次数
    private void dealStaticsCallbackMethod(String billNo, String systemCode, String result) {
        String callbackStatus;
        // Only a reply whose code field is exactly "200" counts as success ("1"). A blank reply,
        // which includes a failed push leaving result empty, counts as failure ("2").
        if (StringUtils.isNotBlank(result)) {
            String code = null;
            try {
                JSONObject jsonObject = JSONObject.parseObject(result);
                code = jsonObject.getString("code"); //如果响应结果内容含有code值，并等于200的话，则更新成功状态
            } catch (Exception e) {
                logger.error("NewTaxSysDataImpl, dealStaticsCallbackMethod, 响应内容解析失败：{}", e.getMessage());
            }
            if ("200".equals(code)) {
                //成功
                callbackStatus = "1";
            } else {
                //失败
                callbackStatus = "2";
            }
        } else {
            //响应内容为空，保存为失败
            callbackStatus = "2";
        }
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // Failures go through the overload that also takes a count of 1, adding one failure each
        // time; success uses the three-argument overload.
        if ("2".equals(callbackStatus)) {
            //需要累计失败次数
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, 1, callbackStatus);
        } else {
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, callbackStatus);
        }
    }

    //封装开票结果的请求参数，推送给前置系统
    private Map<String, Object> createUpdateResultStatusMethod(InvoiceVo invoiceVo, String systemCode, String billNo) {
        // The body holds the extraction code under invExtractNo and a one-element invInfos list
        // describing this invoice.
        logger.info("NewTaxSysDataImpl, createUpdateResultStatusMethod, billNo:{}, batch:{}", billNo, invoiceVo.getBatch());
        // When no bill-center record matches, the code is null and is sent as null in
        // invExtractNo.
        String codeNo = dealGetCodeNoMethod(systemCode, billNo);
        logger.info("NewTaxSysDataImpl, createUpdateResultStatusMethod, codeNo提取码:{}", codeNo);
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("invExtractNo", codeNo);
        bodyMap.put("invInfos", getInvoiceInfosMethod(invoiceVo));
        return bodyMap;
    }

    //转换成集合
    private List<Map<String, String>> getInvoiceInfosMethod(InvoiceVo invoiceVo) {
        // Always returns a single-entry list, because one InvoiceVo describes one invoice.
        List<Map<String, String>> dataList = new ArrayList<>();
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("invCode", invoiceVo.getInvoiceCode());
        dataMap.put("invNumber", invoiceVo.getInvoiceNum());
        // The invoice date is formatted as a date without time, such as 2024-01-31.
        dataMap.put("invDate", DateUtils.format(invoiceVo.getInvoiceDate(), "yyyy-MM-dd"));
        String url = invoiceVo.getInvoicePdfFileUrl();
        if(StringUtils.isNotEmpty(url)){
            // The PDF address is sent Base64-encoded from its UTF-8 bytes, and the pdfUrl key is
            // omitted entirely when the address is empty.
            dataMap.put("pdfUrl", Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8)));
        }
        dataMap.put("invVerCode", invoiceVo.getCheckCode());
        dataMap.put("sellerTaxId", invoiceVo.getSellerTaxpayerId());
        // invType repeats invoiceProperty as text, for example "0" for blue or "1" for red.
        dataMap.put("invType", String.valueOf(invoiceVo.getInvoiceProperty()));
        dataMap.put("originalInvCode", invoiceVo.getOriginalInvoiceCode());
        dataMap.put("originalInvNumber", invoiceVo.getOriginalInvoiceNumber());

        // Only status "9999" is passed through with the issue error message; every other invoice
        // status is reported as "0".
        if ("9999".equals(invoiceVo.getInvoiceStatus())) {
            dataMap.put("status", "9999");
            dataMap.put("errorMsg", invoiceVo.getIssueErrorMessage());
        }else{
            dataMap.put("status", "0");
        }
        dataList.add(dataMap);
        return dataList;
    }

    //获取提取码
    private String dealGetCodeNoMethod(String systemCode, String billNo) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // Looks up the record by billno within the given system, the reverse of getData, which
        // searches by extracted_code.
        DynamicObject billDataObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if (billDataObject != null) {
            return billDataObject.getString("extracted_code");
        }
        logger.error("NewTaxSysDataImpl, 未匹配到账单中心的原始订单数据！");
        return null;
    }

    //推送前置系统接口
    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        // Keys are checked in this order: approvalResult, then approvalProcess, then
        // approvalSuccess. A parameter carrying several keys goes only to the first match, and
        // anything else is sent to the result-notice endpoint.
        if(paramObject.containsKey("approvalResult")){
            //通知审核通过与不通过的消息推送出去
            billCenterInvoiceLogService.dealNoticeApprovalRejectMethod(paramObject);
        }else if(paramObject.containsKey("approvalProcess")){
            //通知到审批中的消息推送出去
            billCenterInvoiceLogService.dealNoticeApprovalProcessMethod(paramObject);
        }else if (paramObject.containsKey("approvalSuccess")) {
            //通知审核成功的消息推送
            billCenterInvoiceLogService.dealNoticeApprovalSuccessMethod(paramObject);
        }else{
            //其他的通知方式都走这边
            dealNoticeCallBackStatusToFrontSystem(paramObject);
        }
    }

    //推送回调状态到前置系统
    private void dealNoticeCallBackStatusToFrontSystem(JSONObject paramObject) {
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        // Expects systemCode, billNo, innerParam (a JSON string) and opType in the parameter;
        // innerParam becomes the request body unchanged.
        String systemCode = paramObject.getString("systemCode"); //当前需要调用谁那里的回调地址和拼装其相关的请求参数。
        String billNo = paramObject.getString("billNo");
        String innerParam = paramObject.getString("innerParam");
        String opType = paramObject.getString("opType");
        logger.info("NewTaxSysDataImpl, dealPushCallBackStatusToFrontSystem, systemCode:{}, billNo:{}", systemCode, billNo);
        // A missing configuration is only logged, so nothing is sent, but the finally block still
        // writes a log with an empty result.
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
        Map<String, Object> bodyMap = new HashMap<>(8);
        String result = "";
        try {
            if (frontSystemObject != null) {
                Map<String, Object> signatureInfoMap = getSignMethod(frontSystemObject);
                String appKey = (String) signatureInfoMap.get("appKey");
                String sign = (String) signatureInfoMap.get("sign");
                String nonce = (String) signatureInfoMap.get("nonce");
                long timestamp = (long) signatureInfoMap.get("timestamp");
                String systemUrl = frontSystemObject.getString("system_url"); //系统URL域名地址
                String requestUrl = systemUrl + "/aggregationapi/invoice/result/notice?appKey=" + appKey + "&sign=" + sign + "&nonce=" + nonce + "&timestamp=" + timestamp;
                logger.info("NewTaxSysDataImpl, dealPushCallBackStatusToFrontSystem, requestUrl:{}", requestUrl);
                logger.info("NewTaxSysDataImpl, dealPushCallBackStatusToFrontSystem, innerParam:{}", innerParam);
                JSONObject jsonObject = JSONObject.parseObject(innerParam);
                // The parsed innerParam replaces the body map, since a fastjson JSONObject is
                // itself a Map.
                bodyMap = jsonObject;
                logger.info("NewTaxSysDataImpl, dealPushCallBackStatusToFrontSystem, 请求参数内容是：{}", bodyMap);
                result = HttpClientUtils.postAppJson(requestUrl, null, bodyMap);
                logger.info("NewTaxSysDataImpl, dealPushCallBackStatusToFrontSystem, 响应返回内容是：{}", result);
            } else {
                logger.error("当前系统编码：{}，未匹配到相关的系统配置数据！", systemCode);
            }
        } catch (Exception e) {
            // On failure the exception message is stored as the result, so the interface log
            // records the error text in place of a reply.
            result = e.getMessage();
            logger.error("推送新票务，更新状态与结果处理失败，异常信息是：{}", result);
        } finally {
            // The log is written for every outcome, using the caller's opType and the raw
            // innerParam string.
            dealSaveInterfaceLogDataByType(systemCode, opType, billNo, innerParam, result);
            // Callback statistics are updated only for the blue invoice result op type; other
            // notice types are logged only.
            if (BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus().equals(opType)) {
                //蓝票结果需统计回调次数
                dealStaticsCallbackMethod(billNo, systemCode, result);
            }
        }
    }

    /**
     * Builds a receipt-code link for an order that still has an amount to invoice and is not
     * partially invoiced, carrying its Base64-encoded extraction code.
     */
    @Override
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        //需要判断其原始单据的状态是否是已完成、是否部分开票等同的状态。
        String billNo = paramObject.getString("billNo");
        String systemCode = paramObject.getString("systemCode");
        logger.info("NewTaxSysDataImpl, dealGetQrCodeMethod, billNo:{}, systemCode:{}", billNo, systemCode);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // The record is found by billno within systemCode; an unknown order stops with an error
        // instead of producing a link.
        DynamicObject billCenterDO = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if (billCenterDO == null) {
            //订单号对应的账单中心的对象不存在。
            String errorMsg = String.format(ResManager.loadKDString("订单号“%1$s”账单中心的对象不存在。", "HeroGourmetSysDataImpl_18", "imc-sim-service"), billNo);
            throw new KDBizException(errorMsg);
        }
        BigDecimal remainAmount = billCenterDO.getBigDecimal("remain_amount"); //剩余可开票金额
        // A null, zero or negative remaining amount blocks the code.
        if (remainAmount == null || remainAmount.compareTo(BigDecimal.ZERO) <= 0) {
            //订单“剩余可开票金额”小于等于0的情况，不能够生成“小票码”。
            String errorMsg = ResManager.loadKDString("订单“剩余可开票金额”小于等于0的情况，不能够生成“小票码”。", "HeroGourmetSysDataImpl_19", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        String ddh = billCenterDO.getString("extracted_code"); //提取码
        logger.info("账单中心打印的原始订单内容:{}", ddh);
        //部分开票的情况下，不能生成小票码。
        String pushStatus = billCenterDO.getString("pushstatus");
        BigDecimal invoiceAmount = billCenterDO.getBigDecimal("invoice_amount");
        // Partial invoicing is recognised only when all three conditions hold: push status "1", a
        // positive remaining amount and a positive invoiced amount.
        if ("1".equals(pushStatus) && remainAmount.compareTo(BigDecimal.ZERO) > 0 && invoiceAmount.compareTo(BigDecimal.ZERO) > 0) {
            //此订单已“部分开票”，不能够生成“小票码”。
            String errorMsg = ResManager.loadKDString("此订单已“部分开票”，不能够生成“小票码”。", "HeroGourmetSysDataImpl_20", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        // The extraction code is Base64-encoded from its UTF-8 bytes before being placed in the
        // ddh parameter.
        ddh = Base64Util.encode(ddh.getBytes(StandardCharsets.UTF_8));
        logger.info("账单中心打印的加密订单内容:{}", ddh);
        String baseUrl;
        // Any failure reading the configured prefix, including errors rather than exceptions,
        // falls back to the current client context path.
        try {
            //获取配置的小票码前缀地址，获取失败时使用当前客户端地址
            baseUrl = (String) ImcConfigUtil.getValue("bdm_ismc_config_move").get("bdm_ismc_config_move_cloud_url");
        } catch (Throwable ignore) {
            baseUrl = RequestContext.get().getClientFullContextPath();
        }
        // An empty prefix from either source stops here, before the trailing path segment is cut.
        if (StringUtils.isEmpty(baseUrl)) {
            //打印失败：小票码的前缀地址不能为空。
            String errorMsg = ResManager.loadKDString("打印失败：小票码的前缀地址不能为空。", "BillCenterPrint_0", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        // Drops the last path segment and its slash, so a prefix of x/y/z becomes x/y. A prefix
        // without any slash makes lastIndexOf return -1, and substring throws.
        baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
        // The link always carries businessScene=5 and billSource=billCenter, plus the caller's
        // system code and the encoded extraction code.
        return String.format("%s?businessScene=5&billSource=billCenter&sysSource=%s&ddh=%s", baseUrl, systemCode, ddh);
    }

}
