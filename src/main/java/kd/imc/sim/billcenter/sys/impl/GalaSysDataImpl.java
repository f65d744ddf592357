/*
 * Pulls order data for an invoice application from an external front system over SOAP, stores it
 * as a sim_isomerism_bill_data bill with item rows, and later reports issued-invoice results back
 * to that system. getData validates the request and takes a lock. It derives the system source
 * from the extraction code's prefix and refuses codes whose stored bill is already invoiced or
 * pushed. It then requests a sign, fetches the deal info, logs the reply, checks the configured
 * limit date and builds the bill. dealUpdateOpenInvoiceStatus and
 * dealNoticeCallBackStatusToFrontSystem post Confirm envelopes, log the exchange and update
 * callback statistics. All remote calls go through getHttpResult, and both the pull and the
 * invoice-result callback first obtain a sign from GetSign for the code and date they then send.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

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
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.domain.GalaSysQueryOrderDataDetailVO;
import kd.imc.sim.billcenter.domain.GalaSysQueryOrderDataVO;
import kd.imc.sim.billcenter.domain.GalaSysQueryOrderVO;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.BillCenterSystemEnum;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.service.SimClassMappingService;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state: each helper service is constructed inside the method that needs it, and
 * data moves between steps only through parameters, the paramContent JSON and stored bill objects.
 */
public class GalaSysDataImpl implements ExternalSystemsDataService {

    private final static Log logger = LogFactory.getLog(GalaSysDataImpl.class);

    //斜杠编号
    private final static String XIE_GANG_FLAG = "/";

    //横杠编号
    private final static String HENG_GANG_FLAG = "-";

    /**
     * 获取环亚等外部系统的订单相关的数据
     *
     * @param paramObject
     * @return
     */
    @Override
    public List<BillVo> getData(JSONObject paramObject) {
        // Returned on every path inside the inner try. On success it holds the formatted bill
        // rows; when a check or step fails it holds a BillErrorVo with failNum 1.
        List<BillVo> applyBillList = new ArrayList<>(); //申请开票数据

        String systemCode = paramObject.getString("systemCode");

        //石基等的单据中心的幂等处理参数
        String paramContent = paramObject.getString("paramContent");

        logger.info("GalaSysDataImpl, paramContent:{}, systemCode:{}", paramContent, systemCode);
        //判断入参中是否有查询的数据参数
        if (StringUtils.isEmpty(paramContent) || StringUtils.isEmpty(systemCode)) {
            // Both values are required before anything else runs. This exception and the
            // failed-lock exception below are thrown to the caller, because they sit outside the
            // inner catch that turns errors into BillErrorVo entries.
            throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(),
                    ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }

        // The lock keys are constant, so concurrent pulls share one lock whatever code or system
        // they ask for.
        DLock lock = DLock.create("getPwCYOrderThread", "getPwCYOrderLogic");
        try {
            //尝试获取锁，获取失败时提示稍候重试
            if (!lock.tryLock()) {
                String errorMsg = ResManager.loadKDString("当前正在扫码拉单处理，请稍候重试。", "GalaSysDataImpl_5", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }

            try {
                //处理获取系统来源的方法
                String systemSource = dealGetSystemSourceMethod(paramContent);
                logger.info("GalaSysDataImpl, dealGetSystemCodeMethod, systemSource:{}", systemSource);
                if (StringUtils.isBlank(systemSource)) {
                    String errorMsg = ResManager.loadKDString("系统来源编码不正确，不能够查询相关的订单数据。", "GalaSysDataImpl_0", "imc-sim-service");
                    throw new KDBizException(errorMsg);
                }

                BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
                // The front-system configuration is looked up by number equal to the derived
                // source. With no match the still-empty list is returned, so the caller gets
                // neither rows nor an error.
                QFilter qFilter = new QFilter("number", "=", systemSource);
                //前置系统信息对象
                DynamicObject frontSystemObject = orgMappingService.loadSingle(qFilter);
                if (frontSystemObject == null) {
                    return applyBillList;
                }

                // 创建公共的处理的服务
                BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

                String clientEncKey = frontSystemObject.getString("client_enc_key");

                //做个校验，判断销方的单据数据是否存在。
                String extractedCode = this.getBillNoParamMethod(paramContent);
                // extractedCode above and this date are the codeNo and date fields of
                // paramContent, or null when a key is absent. The code is also the key for the
                // duplicate check below and is written to the bill header.
                String extractedDate = this.getBillExtractedDate(paramContent);

                // 判断当前自定义模型的字段来做判断，该环节不做一一判断的处理了
                DynamicObject dynamicObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod(
                        "extracted_code", extractedCode, systemSource);
                String result;
                // Existing-bill rules are checked in this order. invoice_status 1 or 5 means fully
                // invoiced, 2 means partly invoiced, and pushstatus 1 or 0 means pushed or partly
                // pushed; each of these returns one BillErrorVo without calling the front system.
                // Any other combination pulls again, such as the pushstatus -1 and invoice_status
                // 0 written by dealCreateBillHeaderDataMethod.
                if (dynamicObject == null) {
                    //首先需要获取签名的数据
                    result = doGetDataService(frontSystemObject, paramContent);
                } else {
                    // 如果已存在，需要判断是否允许继续拉取数据
                    String billno = dynamicObject.getString("billno");

                    String invoice_status = dynamicObject.getString("invoice_status");
                    String push_status = dynamicObject.getString("pushstatus");
                    logger.info("GalaSysDataImpl, 原始订单编号:{}, 发票状态:{}, 下推状态:{}",
                            billno, invoice_status, push_status);
                    if ("1".equals(invoice_status) || "5".equals(invoice_status)) {
                        String errorMsg = String.format(ResManager.loadKDString("当前提取码“%1$s”，已经完成开票操作。"
                                , "GalaSysDataImpl_6", "imc-sim-service"), extractedCode);
                        BillErrorVo billErrorVo = new BillErrorVo();
                        billErrorVo.setErrorMsg(errorMsg);
                        billErrorVo.setFailNum(1);
                        applyBillList.add(billErrorVo);
                        return applyBillList;
                    } else if ("2".equals(invoice_status)) {
                        //部分开票的单据
                        String errorMsg = ResManager.loadKDString("此订单已部分开票，请联系客服开具剩余发票金额!"
                                , "GalaSysDataImpl_7", "imc-sim-service");
                        BillErrorVo billErrorVo = new BillErrorVo();
                        billErrorVo.setErrorMsg(errorMsg);
                        billErrorVo.setFailNum(1);
                        applyBillList.add(billErrorVo);
                        return applyBillList;
                    } else if ("1".equals(push_status) || "0".equals(push_status)) {
                        //部分下推也是认为已经被下推了
                        //已下推的数据，不需要重新的拉取了
                        String errorMsg = ResManager.loadKDString("此订单已下推或部分下推处理，不能重复拉取账单数据。"
                                , "GalaSysDataImpl_13", "imc-sim-service");
                        BillErrorVo billErrorVo = new BillErrorVo();
                        billErrorVo.setErrorMsg(errorMsg);
                        billErrorVo.setFailNum(1);
                        applyBillList.add(billErrorVo);
                        return applyBillList;
                    } else {
                        //其他
                        result = doGetDataService(frontSystemObject, paramContent);
                    }
                }

                // The raw reply is logged with the receive status before any parsing, so a reply
                // that later fails the result-code or limit-date check is still recorded; a null
                // reply is logged as null.
                String dealStatus = BillCenterLogEnum.RECEIVE_DEAL_TYPE.getBillStatus();
                //保存开票日志对象
                this.dealSaveInterfaceLogDataByType(systemSource,
                        "1", extractedCode, paramContent, result, dealStatus);

                //校验该系统设置的参数
                String errorMsg = this.dealCheckNoPullBillDataMethod(systemCode, result);
                if (StringUtils.isNotEmpty(errorMsg)) {
                    throw new KDBizException(errorMsg);
                }

                //下游处理单据数据的方法
                this.dealCreateBillCenterDataMethod(result, systemSource, extractedCode, extractedDate, applyBillList);

                //根据入参中的标识判断是否需要做进一步校验
                boolean flag = billCenterInvoiceCommonService.dealCheckAppOpKeyMethod(paramContent);
                if (flag) {
                    billCenterInvoiceCommonService.dealCheckMoreThan30Method(applyBillList);
                }
            } catch (Exception e) {
                // Any failure in the steps above becomes one BillErrorVo appended after whatever
                // rows were already added, including the business exceptions thrown on purpose.
                // The message is the exception's own and is null for exceptions created without
                // one.
                String errorMsg = e.getMessage();
                logger.error("获取石基环企业务系统的待申请开票数据出现异常:{}", errorMsg);
                BillErrorVo billErrorVo = new BillErrorVo();
                billErrorVo.setErrorMsg(errorMsg);
                billErrorVo.setFailNum(1);
                applyBillList.add(billErrorVo);
                return applyBillList;
            } finally {
                // unlock runs on every exit from the inner block, including the early returns and
                // the catch. close in the outer finally also runs when tryLock failed.
                lock.unlock();
            }
        } finally {
            if (lock != null) {
                lock.close();
            }
        }

        // Reached only when the whole pull completed, with the formatted rows in the list.
        return applyBillList;
    }

    /**
     * 获取单据的传递的日期
     *
     * @param paramContent
     * @return
     */
    private String getBillExtractedDate(String paramContent) {
        // Each call parses paramContent again; the key is read as a string, and a missing key
        // gives null.
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String date = paramObject.getString("date");
        return date;
    }

    /**
     * 获取外部系统传递的提取码参数
     */
    private String getBillNoParamMethod(String paramContent) {
        // codeNo is the extraction code. It selects the system source, keys the duplicate check,
        // and is sent as CodeNO in the GetSign and GetDealInfo envelopes.
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String codeNo = paramObject.getString("codeNo");
        return codeNo;
    }

    /**
     * 校验单据拉取设置的生效时间，将生效时间之后的数据，才会去进行拉取单据数据的处理。
     *
     * @param systemCode
     * @return
     */
    private String dealCheckNoPullBillDataMethod(String systemCode, String result) {
        // The configuration is looked up by the request's systemCode, not by the derived source,
        // so the limit is set per calling system.
        QFilter qFilter = new QFilter("number", "=", systemCode);

        DynamicObject simClassMappingCfg = SimClassMappingService.getInterfaceByCondition(qFilter);
        if (simClassMappingCfg != null) {
            //判断当前定义的生效日期前的，不允许进行开票处理的操作。
            Date limitDate = null;
            try {
                // A failure while reading limit_date is ignored and treated like an unset date,
                // which turns the check off.
                limitDate = simClassMappingCfg.getDate("limit_date");
            } catch (Exception e) {
            }

            if (limitDate == null) {
                return null;
            }

            //解析返回值的销售日期
            GalaSysQueryOrderDataVO galaSysQueryOrderDataVO = this.getGalaSysOrderDataMethod(result);
            String sellDate = galaSysQueryOrderDataVO.getSellDate();
            // Without a sale date, the current time is compared against the limit.
            Date billDate = new Date();
            if (StringUtils.isNotEmpty(sellDate)) {
                // Slash-separated dates such as yyyy/MM/dd are rewritten to yyyy-MM-dd before
                // DateUtils.stringToDate parses them. The header and each item row use the same
                // normalisation.
                if (sellDate.contains(XIE_GANG_FLAG)) {
                    sellDate = sellDate.replace(XIE_GANG_FLAG, HENG_GANG_FLAG);
                }

                billDate = DateUtils.stringToDate(sellDate);
            }

            logger.info("GalaSysDataImpl, limitDate:{}, sellDate:{},  billDate:{}", limitDate, sellDate, billDate);
            // compareTo <= 0 rejects a sale date equal to the limit as well as earlier ones; only
            // dates strictly after the limit can be pulled.
            if (billDate.compareTo(limitDate) <= 0) {
                String errorMsg = String.format(ResManager.loadKDString("当前日期:%1$s前的，为避免重复开票，不允许拉取数据！"
                        , "GalaSysDataImpl_CHECK_DATE_0", "imc-sim-service"), DateUtils.format(limitDate));
                return errorMsg;
            }
        }

        return null;
    }

    /**
     * 处理获取系统来源的方法
     *
     * @param paramContent
     * @return
     */
    private String dealGetSystemSourceMethod(String paramContent) {
        // startsWith is tested in order against 11, 12, 13, 14 and 15, each mapping to one
        // BillCenterSystemEnum code. For example, a code beginning 13 gives SYSTEM_GALA_ZHPW, and
        // a code beginning 1123 matches 11.
        JSONObject paramObject = JSONObject.parseObject(paramContent);

        String codeNo = paramObject.getString("codeNo");
        if (StringUtils.isNotEmpty(codeNo)) {
            if (codeNo.startsWith("11")) {
                return BillCenterSystemEnum.SYSTEM_GALA_GZPW.getCode();
            } else if (codeNo.startsWith("12")) {
                return BillCenterSystemEnum.SYSTEM_GALA_GZCY.getCode();
            } else if (codeNo.startsWith("13")) {
                return BillCenterSystemEnum.SYSTEM_GALA_ZHPW.getCode();
            } else if (codeNo.startsWith("14")) {
                return BillCenterSystemEnum.SYSTEM_GALA_ZHCY.getCode();
            } else if (codeNo.startsWith("15")) {
                return BillCenterSystemEnum.SYSTEM_GALA_QYCY.getCode();
            }
        }


        // Null for an empty code or any other prefix; getData treats that as an invalid source and
        // stops.
        return null;
    }

    /**
     * 保存开票日志对象
     *
     * @param systemCode
     * @param opType
     * @param billNo
     * @param paramContent
     * @param result
     * @return
     */
    private void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNo,
                                                String paramContent, String result, String billStatus) {
        // Thin delegate: the log service records the request and reply under the given system,
        // operation type, bill number and status.
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        //保存开票日志对象
        billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType, billNo,
                paramContent, result, billStatus);
    }

    /**
     * 获取返回的环亚数据内容
     *
     * @param result
     * @return
     */
    private GalaSysQueryOrderDataVO getGalaSysOrderDataMethod(String result) {
        // Parses the JSON reply into GalaSysQueryOrderVO and returns its resultJson only when
        // result is the string 0. An empty reply, a null parsed object, a non-zero result (thrown
        // with the remote resultMsg) and a missing resultJson each raise KDBizException.
        if (StringUtils.isNotEmpty(result)) {
            GalaSysQueryOrderVO galaSysQueryOrderVO = JSONObject.parseObject(result, GalaSysQueryOrderVO.class);
            if (galaSysQueryOrderVO == null) {
                String errorMsg = ResManager.loadKDString("当前环企返回的开票数据对象为空。"
                        , "GalaSysDataImpl_10", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }

            String resultCode = galaSysQueryOrderVO.getResult();
            String resultMsg = galaSysQueryOrderVO.getResultMsg();
            logger.info("dealFormatBillDataMethod, resultCode:{}, resultMsg:{}", resultCode, resultMsg);
            if (!"0".equals(resultCode)) {
                //说明是失败的拉取数据，只有0说明是拉取数据成功的
                logger.error("当前环企返回的开票数据对象失败！");
                throw new KDBizException(resultMsg);
            }

            GalaSysQueryOrderDataVO galaSysQueryOrderDataVO = galaSysQueryOrderVO.getResultJson();
            if (galaSysQueryOrderDataVO == null) {
                String errorMsg = ResManager.loadKDString("当前环企返回的开票数据对象为空。"
                        , "GalaSysDataImpl_8", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }

            return galaSysQueryOrderDataVO;
        } else {
            String errorMsg = ResManager.loadKDString("石基环企系统获取不到相关的账单数据。"
                    , "GalaSysDataImpl_9", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * 单据数据下游处理的方法
     *
     * @param result
     * @return
     */
    private void dealCreateBillCenterDataMethod(String result, String systemSource, String extractedCode,
                                                String extractedDate, List<BillVo> applyBillList) {
        //更新账单的待查询数据内容
        GalaSysQueryOrderDataVO galaSysQueryOrderDataVO = this.getGalaSysOrderDataMethod(result);

        // flag only records, for the log, whether a stored bill was found; both cases go through
        // the same header and item setters.
        boolean flag = false;

        // The bill number is the remote dealID, not the extraction code. Together with the system
        // source it identifies the stored bill to refresh.
        String billNo = galaSysQueryOrderDataVO.getDealID();
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

        logger.info("dealCreateBillCenterDataMethod, billNo:{}, systemSource:{}", billNo, systemSource);
        // 按单据编号和前置系统的系统编码查询已有账单
        QFilter qFilter = new QFilter("billno", "=", billNo)
                .and("system_code", "=", systemSource);
        // Reuses the stored bill for this deal ID and source when one exists, otherwise starts a
        // new sim_isomerism_bill_data object. Either way it is saved before
        // dealFormatBillDataMethod turns it into rows for applyBillList.
        DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
        if (dynamicObject == null) {
            //新增账单的主对象
            dynamicObject = BusinessDataServiceHelper
                    .newDynamicObject("sim_isomerism_bill_data");
        } else {
            flag = true;
        }

        // The header must be filled before the items, because dealCreateBillItemDataMethod reads
        // system_code from this object for each row's apply_no; on a new object only the header
        // step sets that field.
        logger.info("dealCreateBillCenterDataMethod, GalaSysDataImpl, flag:{}", flag);

        //处理保存发票头对象的方法
        this.dealCreateBillHeaderDataMethod(dynamicObject, billNo, systemSource,
                extractedCode, extractedDate, galaSysQueryOrderDataVO);

        //处理保存发票行对象的方法
        this.dealCreateBillItemDataMethod(dynamicObject, galaSysQueryOrderDataVO);

        //调用save服务保存数据
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        //格式化处理账单数据，表格数据的组装处理的方法
        billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);
    }

    /**
     * 处理获取单据的明细对象
     *
     * @param dynamicObject
     * @return
     */
    private void dealCreateBillItemDataMethod(DynamicObject dynamicObject,
                                              GalaSysQueryOrderDataVO galaSysQueryOrderDataVO) {
        // A null item collection means the entity has no such entry, and the pull stops with an
        // error.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        if (dynamicObjectCollection == null) {
            String errorMsg = ResManager.loadKDString("当前账单中心商品明细区元数据不存在！"
                    , "GalaSysDataImpl_11", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        //每次拉取数据的时候，因此清空明细区域的数据的（如果存在明细区域数据了，避免，关闭当前页面，造成，重复的进行拉取数据的操作处理）
        if (dynamicObjectCollection.size() > 0) {
            dynamicObjectCollection.clear();
        }

        List<GalaSysQueryOrderDataDetailVO> details = galaSysQueryOrderDataVO.getItems();
        // product_id numbers rows from 1 in reply order; for example, three reply items get 1, 2
        // and 3.
        int row = 1;

        // Read from the header set just before; each row copies it into apply_no.
        String systemCode = dynamicObject.getString("system_code");

        DynamicObject itemObject;
        for (GalaSysQueryOrderDataDetailVO orderDataDetailVO : details) {
            itemObject = dynamicObjectCollection.addNew();
            itemObject.set("product_id", row);
            itemObject.set("product_name", orderDataDetailVO.getName());

            itemObject.set("product_code", null);
            itemObject.set("specification", orderDataDetailVO.getType());
            //如果没有相关的数量时，默认设置为1
            int quantity = orderDataDetailVO.getQty();
            // A quantity of 0 is treated as 1, so the price division below and unpushnum do not
            // use zero.
            if (quantity == 0) {
                quantity = 1;
            }

            itemObject.set("product_quantity", new BigDecimal(quantity));
            //如果金额为空时，设置为0
            Object productAmount = orderDataDetailVO.getAmount();
            // A missing amount becomes zero. That value feeds product_amount, avg_amount, the tax
            // base and unpushamount.
            if (productAmount == null) {
                productAmount = BigDecimal.ZERO;
            }

            itemObject.set("product_amount", productAmount);

            //单价
            BigDecimal price = orderDataDetailVO.getPrice();
            if (price == null) {
                // When no price is sent, it is amount divided by quantity, kept to 2 decimals with
                // rounding mode 4 (HALF_UP). For example, amount 10.00 and quantity 3 give 3.33,
                // and 10.005 with quantity 1 gives 10.01.
                price = new BigDecimal(productAmount.toString()).divide(new BigDecimal(quantity), 2, 4);
            }
            itemObject.set("product_price", price);
            itemObject.set("avg_amount", productAmount);

            String taxCode = orderDataDetailVO.getTaxCode();
            itemObject.set("tax_code", taxCode);

            //如果当前的税率返回是空时，默认将税率设置为0
            Object taxRate = orderDataDetailVO.getTaxRate();
            // A missing tax rate defaults to zero and reaches TaxCalcUtil in its string form.
            if (taxRate == null) {
                taxRate = BigDecimal.ZERO;
            }
            itemObject.set("tax_rate", taxRate);

            // hasTax equal to 1 is passed to TaxCalcUtil.calTax as true and any other value as
            // false. The computed tax is stored as tax_amount and also as unpushtax.
            boolean hasTaxFlag = orderDataDetailVO.getHasTax() == 1;
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(productAmount.toString()),
                    BigDecimal.ZERO, taxRate.toString(), hasTaxFlag);
            itemObject.set("tax_amount", taxAmount);
            itemObject.set("invoicable_switch", "1");

            //消费日期取销售日期，为空时取当前日期
            String sellDate = galaSysQueryOrderDataVO.getSellDate();
            // Every row gets the order's single sell date, normalised and parsed as for the
            // header, or the current time when it is empty.
            Date billDate;
            if (StringUtils.isNotEmpty(sellDate)) {
                if (sellDate.contains(XIE_GANG_FLAG)) {
                    sellDate = sellDate.replace(XIE_GANG_FLAG, HENG_GANG_FLAG);
                }

                billDate = DateUtils.stringToDate(sellDate);
            } else {
                billDate = new Date();
            }

            itemObject.set("consume_time", billDate);

            itemObject.set("folio_no", null);
            itemObject.set("tc_group", null);
            // The seller tax ID of each row sets tax_no and splitkey and selects the organisation
            // through TaxUtils, so rows of one order can map to different organisations.
            String sellerTaxId = orderDataDetailVO.getSellerTaxId();
            itemObject.set("tax_no", sellerTaxId);
            itemObject.set("splitkey", sellerTaxId);
            //还需要补齐一个组织：【这个组织，不能随意的进行指定的，需要根据当前传递的税号来进行处理的】
            DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(sellerTaxId);
            itemObject.set("orgid", orgObject);

            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            // The item type is looked up from the row's tax code alone.
            DynamicObject itemTypeObject = billCenterInvoiceCommonService.getBillCenterItemType(taxCode);

            itemObject.set("itemtype", itemTypeObject);
            //待下推金额，税额等
            itemObject.set("unpushamount", productAmount);
            itemObject.set("unpushtax", taxAmount);
            itemObject.set("unpushnum", quantity);
            // Rows start fully unpushed: the unpushed amount, tax and quantity equal the row
            // values, and rowpushstatus is -1, the same value the header gets for pushstatus.
            itemObject.set("rowpushstatus", "-1");

            // 设置当前的行中的开票类型（默认认为是 普票）
            this.dealSetItemOpenInvoiceTypeMethod(itemObject, taxCode);

            //前置系统的系统编码
            itemObject.set("apply_no", systemCode);
            row++;
        }
    }

    /**
     * 设置当前的行中的开票类型（默认认为是 普票）
     *
     * @param itemObject
     * @param taxCode
     * @return
     */
    private void dealSetItemOpenInvoiceTypeMethod(DynamicObject itemObject, String taxCode) {
        // The special-invoice lookup uses only the tax code. With no record, or with
        // is_special_invoice blank or 0, the row gets type 02; any other value gives 01.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        //查询是否存在特殊的商品
        DynamicObject specialInvoiceObject = billCenterInvoiceCommonService.dealGetSpecialInvoiceMethod(
                null, null, null, taxCode);
        if (specialInvoiceObject == null) {
            itemObject.set("openinvoicetype", "02");
        } else {
            // 特殊开票的话，设置为专票
            String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");
            if (StringUtils.isBlank(is_special_invoice) || "0".equals(is_special_invoice)) {
                itemObject.set("openinvoicetype", "02");
            } else {
                itemObject.set("openinvoicetype", "01");
            }
        }
    }

    /**
     * 处理获取单据的头对象
     *
     * @param dynamicObject
     * @return
     */
    private void dealCreateBillHeaderDataMethod(DynamicObject dynamicObject, String billNo,
                                                String systemSource, String extractedCode,
                                                String extractedDate, GalaSysQueryOrderDataVO galaSysQueryOrderDataVO) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();

        // Each pull resets the status and amount fields. A refreshed bill returns to billstatus C,
        // pushstatus -1 and invoice_status 0, which getData's duplicate check lets through again.
        dynamicObject.set("billno", billNo);
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("pushstatus", "-1");

        //前置系统的系统编码
        dynamicObject.set("system_code", systemSource);

        //前置系统的系统名称
        String systemName = billCenterInvoiceCommonService.getSystemNameMethod(systemSource);
        dynamicObject.set("system_name", systemName);

        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        // The front-system configuration is loaded again by system code and linked on the header
        // as system.
        DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemSource);
        dynamicObject.set("system", frontSystemObject);
        dynamicObject.set("org_code", null);

        dynamicObject.set("org_name", null);
        //组织对象
        dynamicObject.set("org", billCenterInvoiceCommonService.getOrgMethod(systemSource));

        //客户名称
        dynamicObject.set("custom_name", null);
        // 账单创建时间
        dynamicObject.set("bill_create_time", new Date());

        dynamicObject.set("createtime", new Date());
        // The creator is the user of the current request.
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());

        //将账单日期设置为销售日期，为空时取当前日期
        String sellDate = galaSysQueryOrderDataVO.getSellDate();
        Date billDate;
        if (StringUtils.isNotEmpty(sellDate)) {
            if (sellDate.contains(XIE_GANG_FLAG)) {
                sellDate = sellDate.replace(XIE_GANG_FLAG, HENG_GANG_FLAG);
            }

            billDate = DateUtils.stringToDate(sellDate);
        } else {
            billDate = new Date();
        }
        dynamicObject.set("bill_date", billDate);

        dynamicObject.set("user_phone", null);
        dynamicObject.set("remark", null);

        //获取相关的账单金额的数据内容
        BigDecimal totalAmount = this.getBillTotalAmountMethod(galaSysQueryOrderDataVO);

        // Total, invoicable and remaining amount all start at the sum of the item amounts, and
        // invoice_amount is zero. For example, items of 12.50 and 7.50 give 20.00 in each of the
        // three.
        dynamicObject.set("total_amount", totalAmount);
        dynamicObject.set("invoicable_amount", totalAmount);
        dynamicObject.set("invoice_amount", BigDecimal.ZERO);
        dynamicObject.set("remain_amount", totalAmount);
        //发票状态
        dynamicObject.set("invoice_status", "0");
        //提取码参数
        dynamicObject.set("extracted_code", extractedCode);

        dynamicObject.set("hsbz", "1");
    }

    /**
     * 获取当前单据的金额
     *
     * @param galaSysQueryOrderDataVO
     * @return
     */
    private BigDecimal getBillTotalAmountMethod(GalaSysQueryOrderDataVO galaSysQueryOrderDataVO) {
        // Starts at 0.00 so the sum keeps at least two decimals. Items without an amount are
        // skipped, matching the zero used for them in the rows; for example, 12.5, null and 7.50
        // add up to 20.00.
        BigDecimal totalAmount = new BigDecimal("0.00");

        List<GalaSysQueryOrderDataDetailVO> items = galaSysQueryOrderDataVO.getItems();
        for (GalaSysQueryOrderDataDetailVO galaSysQueryOrderDataDetailVO : items) {
            BigDecimal amount = galaSysQueryOrderDataDetailVO.getAmount();
            if (amount != null) {
                totalAmount = totalAmount.add(amount);
            }
        }

        return totalAmount;
    }

    /**
     * 执行获取数据的方法
     *
     * @param frontSystemObject
     * @return
     */
    private String doGetDataService(DynamicObject frontSystemObject, String paramContent) throws Exception {
        //首先需要获取签名的数据
        String sign = this.getSignMethod(frontSystemObject, paramContent);
        // The sign is fetched first with the same codeNo and date. Without a sign no data request
        // is made and null comes back, which getGalaSysOrderDataMethod later rejects as missing
        // bill data.
        logger.info("GalaSysDataImpl, doGetDataService, sign:{}", sign);
        if (StringUtils.isNotEmpty(sign)) {
            String systemUrl = frontSystemObject.getString("system_url");
            // The operation is chosen by the op query parameter appended to the configured
            // system_url.
            String requestUrl = systemUrl + "/Service1.asmx?op=GetDealInfo";
            logger.info("GalaSysDataImpl, doGetDataService, requestUrl{}", requestUrl);

            JSONObject paramObject = JSONObject.parseObject(paramContent);
            String codeNO = paramObject.getString("codeNo");
            String date = paramObject.getString("date");

            try {
                String dataXml = getDataXml(codeNO, date, sign);
                logger.info("GalaSysDataImpl, doGetDataService, dataXml{}", dataXml);

                String result = this.getHttpResult(requestUrl, dataXml, "text/xml;charset=utf-8");

                logger.info("GalaSysDataImpl, doGetDataService, 获取开票数据，result返回内容是：{}", result);
                if (StringUtils.isNotEmpty(result)) {
                    // The payload is taken by index, without XML parsing, from between the
                    // GetDealInfoResult tags, so the reply must contain both tags. The start adds
                    // the 19-character tag length to the opening tag's position: a tag at 120
                    // gives a start of 139.
                    int startIndex = result.indexOf("<GetDealInfoResult>")
                            + "<GetDealInfoResult>".length();
                    int endIndex = result.indexOf("</GetDealInfoResult>");

                    String dealInfo = result.substring(startIndex, endIndex);

                    logger.info("GalaSysDataImpl, doGetDataService, 获取开票数据，GetDealInfoResult返回内容是：{}", dealInfo);

                    return dealInfo;
                }
            } catch (Exception e) {
                // 打印异常堆栈信息并向上抛出
                e.printStackTrace();
                // Exceptions are printed and rethrown, so getData's catch reports them as a
                // BillErrorVo.
                throw e;
            }
        } else {
            logger.error("GalaSysDataImpl，获取sign为空！");
        }
        // Null is also returned when the data reply is empty.
        return null;
    }

    /**
     * 获取sign的方法
     *
     * @return
     */
    private String getSignMethod(DynamicObject frontSystemObject, String paramContent) throws Exception {
        // Overload for pulls: requests a sign for the codeNo and date taken from the request JSON.
        // The sign is the text between the GetSignResult tags, and errors are rethrown.
        String systemUrl = frontSystemObject.getString("system_url");
        String requestUrl = systemUrl + "/Service1.asmx?op=GetSign";
        logger.info("GalaSysDataImpl, getSignMethod, requestUrl{}", requestUrl);

        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String codeNO = paramObject.getString("codeNo");
        String date = paramObject.getString("date");

        try {
            String signXml = getSignXml(codeNO, date);
            logger.info("GalaSysDataImpl, getSignMethod, signXml{}", signXml);

            String result = this.getHttpResult(requestUrl, signXml, "text/xml;charset=utf-8");

            logger.info("GalaSysDataImpl, getSignMethod, 获取sign数据，result返回内容是：{}", result);
            if (StringUtils.isNotEmpty(result)) {
                // The tag is 15 characters, so a tag found at 40 gives a start of 55; both tags
                // must be present for substring to succeed.
                int startIndex = result.indexOf("<GetSignResult>")
                        + "<GetSignResult>".length();
                int endIndex = result.indexOf("</GetSignResult>");

                String sign = result.substring(startIndex, endIndex);

                logger.info("GalaSysDataImpl, getSignMethod, 获取sign数据，sign是：{}", sign);

                return sign;
            }
        } catch (Exception e) {
            // 打印异常堆栈信息并向上抛出
            e.printStackTrace();
            throw e;
        }
        return null;
    }

    /**
     * 获取sign的方法
     *
     * @return
     */
    private String getSignMethod(DynamicObject frontSystemObject, String systemCode,
                                 String billNo) throws Exception {
        // Overload for result callbacks: the code and date come from the stored bill found by
        // billno and system code. createUpdateResultStatusMethod derives CodeNO and Date the same
        // way, so the signed values match the Confirm envelope.
        String systemUrl = frontSystemObject.getString("system_url");
        String requestUrl = systemUrl + "/Service1.asmx?op=GetSign";
        logger.info("GalaSysDataImpl, getSignMethod, requestUrl{}", requestUrl);

        BillCenterInvoiceCommonService billCenterInvoiceCommonService =
                new BillCenterInvoiceCommonService();

        // 校验单据中心的数据，并返回当前的账单对象。
        DynamicObject billDataObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod(
                "billno", billNo, systemCode);
        // A missing bill is thrown out of this method, outside its try, and reaches the catch in
        // dealUpdateOpenInvoiceStatus.
        if (billDataObject == null) {
            String errorMsg = ResManager.loadKDString("回调异构系统时，未匹配到账单中心的原始订单数据。",
                    "GalaSysDataImpl_4", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }

        String codeNo = billDataObject.getString("extracted_code");
        Date billDate = billDataObject.getDate("bill_date");
        if (billDate == null) {
            billDate = new Date();
        }
        // A missing bill_date falls back to the current time, formatted with DateUtils' default
        // pattern.
        String date = DateUtils.format(billDate);

        logger.info("GalaSysDataImpl, getSignMethod, codeNo:{}, date:{}", codeNo, date);
        try {
            String signXml = getSignXml(codeNo, date);
            logger.info("GalaSysDataImpl, getSignMethod, signXml{}", signXml);

            String result = this.getHttpResult(requestUrl, signXml, "text/xml;charset=utf-8");

            logger.info("GalaSysDataImpl, getSignMethod, 获取sign数据，result返回内容是：{}", result);
            if (StringUtils.isNotEmpty(result)) {
                int startIndex = result.indexOf("<GetSignResult>")
                        + "<GetSignResult>".length();
                int endIndex = result.indexOf("</GetSignResult>");

                String sign = result.substring(startIndex, endIndex);

                logger.info("GalaSysDataImpl, getSignMethod, 获取sign数据，sign是：{}", sign);

                return sign;
            }
        } catch (Exception e) {
            // 打印异常堆栈信息
            e.printStackTrace();
        }
        // Unlike the other overload, transport errors here are only printed; the resulting null
        // makes the caller skip the Confirm request.
        return null;
    }

    /**
     * 回传开票结果到前置系统
     *
     * @return
     */
    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {

        //如果回传的是个空对象，直接返回，不做后续的处理
        if (invoiceVo == null) {
            logger.error("GalaSysDataImpl, dealUpdateOpenInvoiceStatus, 回传开票对象为空！");
            return;
        }

        // 判断是否是走开票异常回调的的结果，如果是需要走下回调更新的处理
        if (this.invociceFailCallBack(dynamicObject)) {
            // When invociceFailCallBack returns true, that handling replaces this one and no
            // Confirm is sent.
            return;
        }
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();

        String systemCode = invoiceVo.getSystemSource();
        String billNo = invoiceVo.getBillNo();
        if (StringUtils.isBlank(billNo)) {
            // The batch number stands in for a blank bill number, as in
            // createUpdateResultStatusMethod.
            billNo = invoiceVo.getBatch();
        }
        logger.info("GalaSysDataImpl, dealUpdateOpenInvoiceStatus, systemCode:{}, billNo:{}",
                systemCode, billNo);
        //前置系统信息对象
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);

        // 日志记录中，请求的内容，以及请求的结果
        String requestContent = "";
        // requestContent and result start empty so the log in finally has values even when nothing
        // is sent.
        String result = "";

        // dealStatus stays null when missing configuration, a missing sign or an empty reply means
        // nothing was sent or parsed; the log then records a null status.
        String dealStatus = null;
        try {
            if (frontSystemObject != null) {
                //首先需要获取签名的数据
                String sign = this.getSignMethod(frontSystemObject, systemCode, billNo);
                logger.info("GalaSysDataImpl, dealUpdateOpenInvoiceStatus, sign:{}", sign);

                if (StringUtils.isNotEmpty(sign)) {
                    String systemUrl = frontSystemObject.getString("system_url");
                    String requestUrl = systemUrl + "/Service1.asmx?op=Confirm";

                    requestContent = this.createUpdateResultStatusMethod(invoiceVo, sign);
                    logger.info("GalaSysDataImpl, dealUpdateResultStatus, 请求参数内容是:{}", requestContent);

                    String resultXml = this.getHttpResult(requestUrl, requestContent, "text/xml;charset=utf-8");
                    logger.info("GalaSysDataImpl, dealUpdateResultStatus, resultXml结果返回内容是：{}", resultXml);

                    if (StringUtils.isNotEmpty(resultXml)) {
                        int startIndex = resultXml.indexOf("<ConfirmResult>") + "<ConfirmResult>".length();
                        int endIndex = resultXml.indexOf("</ConfirmResult>");

                        // The text between the ConfirmResult tags is kept as the result and is
                        // parsed later as JSON by dealStaticsCallbackMethod.
                        result = resultXml.substring(startIndex, endIndex);
                        dealStatus = BillCenterLogEnum.SUCCESS_DEAL_TYPE.getBillStatus();
                        logger.info("GalaSysDataImpl, dealUpdateResultStatus, result：{}", result);
                    }
                }
            } else {
                logger.error("回传结果状态时，未匹配到环企的系统配置数据！");
            }
        } catch (Exception e) {
            dealStatus = BillCenterLogEnum.FAIL_DEAL_TYPE.getBillStatus();
            logger.error("推送石基环企，更新状态与结果处理失败，异常信息是：{}", e.getMessage());
            // This return does not skip finally: the log with the FAIL status, the statistics
            // update and the DaoKong check all still run.
            return;
        } finally {
            // invoiceProperty 0 logs under the blue result type and updates callback statistics, 1
            // logs under the red type only, and any other value logs nothing. The DaoKong check
            // afterwards runs in every case.
            int invoiceProperty = invoiceVo.getInvoiceProperty();
            if (0 == invoiceProperty) {
                this.dealSaveInterfaceLogDataByType(systemCode,
                        BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus(),
                        invoiceVo.getBillNo(), requestContent, result, dealStatus);

                // An empty result, for example after a transport failure, marks the callback as
                // failed.
                this.dealStaticsCallbackMethod(billNo, systemCode, result);
            } else if (1 == invoiceProperty) {
                this.dealSaveInterfaceLogDataByType(systemCode,
                        BillCenterLogEnum.RED_INV_RESULT_OP_TYPE.getBillStatus(),
                        invoiceVo.getBillNo(), requestContent, result, dealStatus);
            }

            //判断当前账单是否含有道控订单参数，含有则回调道控系统
            this.dealCheckDataSourceByDaoKong(billNo, systemCode, invoiceVo);
        }
    }

    /**
     * 判断当前账单是否含有道控订单参数，含有则回调道控系统
     *
     * @param billNo
     * @param systemCode
     * @param invoiceVo
     * @return
     */
    private void dealCheckDataSourceByDaoKong(String billNo, String systemCode, InvoiceVo invoiceVo) {
        // Forwards the invoice result to DaoKongDataImpl only when the stored bill has all three
        // daokong fields; otherwise it logs and returns.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService =
                new BillCenterInvoiceCommonService();

        // 校验单据中心的数据，并返回当前的账单对象。
        DynamicObject billDataObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod(
                "billno", billNo, systemCode);
        if (billDataObject == null) {
            logger.error("dealCheckDataSourceByDaoKong, 账单编号:{}，系统编码:{}, 未匹配到账单数据。",
                    billNo, systemCode);
            return;
        }

        String daoKongOrderNo = billDataObject.getString("daokong_order_no");
        String daoKongAreaNo = billDataObject.getString("daokong_area_no");
        String daoKongOrderSource = billDataObject.getString("daokong_order_source");

        logger.info("dealCheckDataSourceByDaoKong, daoKongOrderNo:{}, daoKongAreaNo:{}, daoKongOrderSource:{}",
                daoKongOrderNo, daoKongAreaNo, daoKongOrderSource);

        if (StringUtils.isEmpty(daoKongOrderNo) || StringUtils.isEmpty(daoKongAreaNo)
                || StringUtils.isEmpty(daoKongOrderSource)) {
            logger.error("dealCheckDataSourceByDaoKong, 当前账单不含有道控订单的参数。");
            return;
        }

        // 走道控的接口数据
        ExternalSystemsDataService externalSystemsDataService = new DaoKongDataImpl();

        // The invoice is loaded by invoice number with all sim_vatinvoice properties and passed to
        // DaoKongDataImpl together with the same InvoiceVo.
        QFilter qFilter = new QFilter("invoiceno", "=", invoiceVo.getInvoiceNum());
        final String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false);
        DynamicObject invoiceObject = BusinessDataServiceHelper
                .loadSingle("sim_vatinvoice", selectProperties, qFilter.toArray());
        externalSystemsDataService.dealUpdateOpenInvoiceStatus(invoiceObject, invoiceVo);
    }

    private void dealStaticsCallbackMethod(String billNo, String systemCode, String result) {
        // The status is 1 for result 0 with message 成功 or for result 1 with message 已开电子发票, and 2
        // otherwise, including an empty reply or a parse that yields null. A reply that is not
        // JSON makes parseObject throw out of this method.
        String callbackStatus;
        if (StringUtils.isNotBlank(result)) {
            //解析回调结果，判断确认是否成功
            GalaSysQueryOrderVO galaSysQueryOrderVO = JSONObject.parseObject(result, GalaSysQueryOrderVO.class);
            if (galaSysQueryOrderVO != null) {
                String status = galaSysQueryOrderVO.getResult();
                String resultMsg = galaSysQueryOrderVO.getResultMsg();
                if ("0".equals(status) && "成功".equals(resultMsg)) {
                    callbackStatus = "1";
                } else if ("1".equals(status) && "已开电子发票".equals(resultMsg)) {
                    callbackStatus = "1";
                } else {
                    //如果不是成功的，则设置为失败回调
                    callbackStatus = "2";
                }
            } else {
                //如果不是成功的，则设置为失败回调
                callbackStatus = "2";
            }
        } else {
            //如果不是成功的，则设置为失败回调
            callbackStatus = "2";
        }

        BillCenterInvoiceCommonService billCenterInvoiceCommonService =
                new BillCenterInvoiceCommonService();
        // A failure calls the overload that takes an extra argument of 1; a success calls the
        // three-argument form.
        if ("2".equals(callbackStatus)) {
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, 1, callbackStatus);
        } else {
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, callbackStatus);
        }
    }

    /**
     * 传递回调用开票结果数据的处理
     *
     * @param invoiceVo
     * @param sign
     * @return
     */
    private String createUpdateResultStatusMethod(InvoiceVo invoiceVo, String sign) {
        logger.info("GalaSysDataImpl, createUpdateResultStatusMethod, billNo:{}, batch:{}, systemCode:{}",
                invoiceVo.getBillNo(), invoiceVo.getBatch(), invoiceVo.getSystemSource());

        // 单据编号为空时使用批次号
        String systemCode = invoiceVo.getSystemSource();
        String billNo = invoiceVo.getBillNo();
        if (StringUtils.isBlank(billNo)) {
            billNo = invoiceVo.getBatch();
        }

        // 发票日期
        Date date = invoiceVo.getInvoiceDate();
        // A missing invoice date becomes today, formatted yyyy-MM-dd for InvData.
        if (date == null) {
            date = new Date();
        }

        //发票日期
        String invoiceDate = DateUtils.format(date, "yyyy-MM-dd");

        //发票代码
        String invoiceCode = invoiceVo.getInvoiceCode();
        // A blank invoice code is sent as an empty InvCode element.
        if (StringUtils.isBlank(invoiceCode)) {
            invoiceCode = "";
        }

        // 发票号码
        String invoiceNum = invoiceVo.getInvoiceNum();

        // 发票类型
        String InvType = invoiceVo.getInvoiceType();

        // pdf下载地址
        String pdfUrl = invoiceVo.getInvoicePdfFileUrl();
        if (StringUtils.isNotEmpty(pdfUrl)) {
            // The PDF link is sent Base64-encoded, with its bytes taken in the platform default
            // charset; an empty link is left as it is.
            pdfUrl = Base64.getEncoder().encodeToString(pdfUrl.getBytes());
        }

        // 校验码
        String checkCode = invoiceVo.getCheckCode();

        // 销方纳税人识别号
        String sellerTaxpayerId = invoiceVo.getSellerTaxpayerId();

        BillCenterInvoiceCommonService billCenterInvoiceCommonService =
                new BillCenterInvoiceCommonService();

        // 校验单据中心的数据，并返回当前的账单对象。
        DynamicObject billDataObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod(
                "billno", billNo, systemCode);
        // A missing bill throws. In dealUpdateOpenInvoiceStatus this reaches the catch and is
        // logged as a failure.
        if (billDataObject == null) {
            String errorMsg = ResManager.loadKDString("回调异构系统时，未匹配到账单中心的原始订单数据。",
                    "GalaSysDataImpl_3", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }

        String codeNo = billDataObject.getString("extracted_code");
        Date billDate = billDataObject.getDate("bill_date");
        if (billDate == null) {
            billDate = new Date();
        }
        // Uses the same extracted_code and bill_date formatting as the callback getSignMethod, so
        // CodeNO and Date match the values the sign was requested for.
        String codeDate = DateUtils.format(billDate);

        logger.info("GalaSysDataImpl, createUpdateResultStatusMethod, codeNo:{}, codeDate:{}", codeNo, codeDate);
        // Builds the Confirm SOAP body with a single InvInfo element; each value is concatenated
        // into the XML text.
        final String param = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +
                " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <soap:Body>\n" +
                "    <Confirm xmlns=\"http://tempuri.org/\">\n" +
                "      <CodeNO>" + codeNo + "</CodeNO>\n" +
                "      <Date>" + codeDate + "</Date>\n" +
                "      <InvInfos>\n" +
                "        <InvInfo>\n" +
                "          <InvCode>" + invoiceCode + "</InvCode>\n" +
                "          <InvNumber>" + invoiceNum + "</InvNumber>\n" +
                "          <InvData>" + invoiceDate + "</InvData>\n" +
                "          <InvType>" + InvType + "</InvType>\n" +
                "          <PDFURL>" + pdfUrl + "</PDFURL>\n" +
                "          <JYM>" + checkCode + "</JYM>\n" +
                "          <SellerTaxId>" + sellerTaxpayerId + "</SellerTaxId>\n" +
                "        </InvInfo>\n" +
                "      </InvInfos>\n" +
                "      <Sign>" + sign + "</Sign>\n" +
                "    </Confirm>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>";
        return param;
    }

    /**
     * 推送回调状态到前置系统的方法
     *
     * @param paramObject
     * @return
     */
    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {

        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();

        // 审批驳回通知回调方法的处理
        if (paramObject.containsKey("approvalResult")) {
            billCenterInvoiceLogService.dealNoticeApprovalRejectMethod(paramObject);
            return;
        }

        // 审批处理中通知回调方法的处理
        if (paramObject.containsKey("approvalProcess")) {
            billCenterInvoiceLogService.dealNoticeApprovalProcessMethod(paramObject);
            return;
        }

        // 审批成功通知回调方法的处理
        if (paramObject.containsKey("approvalSuccess")) {
            billCenterInvoiceLogService.dealNoticeApprovalSuccessMethod(paramObject);
            return;
        }

        // 推送回调状态到前置系统
        this.dealNoticeCallBackStatusToFrontSystem(paramObject);
    }

    /**
     * 推送回调状态到前置系统
     *
     * @param paramObject
     * @return
     */
    private void dealNoticeCallBackStatusToFrontSystem(JSONObject paramObject) {
        // Sends innerParam to the Confirm operation exactly as given. No sign is requested here,
        // unlike dealUpdateOpenInvoiceStatus.
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();

        String systemCode = paramObject.getString("systemCode");
        String innerParam = paramObject.getString("innerParam");
        String billNo = paramObject.getString("billNo");
        String opType = paramObject.getString("opType");

        logger.info("GalaSysDataImpl, dealPushCallBackStatusToFrontSystem, systemCode:{}, billNo:{}",
                systemCode, billNo);
        //前置系统信息对象
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);

        String result = "";
        String dealStatus = null;
        try {
            if (frontSystemObject != null) {
                String systemUrl = frontSystemObject.getString("system_url");
                String requestUrl = systemUrl + "/Service1.asmx?op=Confirm";

                String requestContent = innerParam;

                logger.info("GalaSysDataImpl, dealPushCallBackStatusToFrontSystem, 请求参数内容是:{}", requestContent);
                String resultXml = this.getHttpResult(requestUrl, requestContent, "text/xml;charset=utf-8");
                logger.info("GalaSysDataImpl, dealPushCallBackStatusToFrontSystem, resultXml结果返回内容是：{}", resultXml);

                if (StringUtils.isNotEmpty(resultXml)) {
                    int startIndex = resultXml.indexOf("<ConfirmResult>") + "<ConfirmResult>".length();
                    int endIndex = resultXml.indexOf("</ConfirmResult>");

                    result = resultXml.substring(startIndex, endIndex);
                    dealStatus = BillCenterLogEnum.SUCCESS_DEAL_TYPE.getBillStatus();
                    logger.info("GalaSysDataImpl, dealPushCallBackStatusToFrontSystem, result：{}", result);
                } else {
                    // An empty reply counts as a failure, with a fixed message logged as the
                    // result.
                    dealStatus = BillCenterLogEnum.FAIL_DEAL_TYPE.getBillStatus();
                    result = ResManager.loadKDString("手工推送回调结果返回的内容为空。", "GalaSysDataImpl_12",
                            "imc-sim-service");
                }
            } else {
                dealStatus = BillCenterLogEnum.FAIL_DEAL_TYPE.getBillStatus();
                String errorMeg = ResManager.loadKDString("环企餐饮和票务系统%1$s参数配置匹配失败。"
                        , "GalaSysDataImpl_2", "imc-sim-service");
                // Missing configuration is thrown and caught just below, so it ends as a failure
                // log instead of leaving the method.
                throw new KDBizException(String.format(errorMeg, systemCode));
            }
        } catch (Exception e) {
            // The exception's message becomes the logged result.
            result = e.getMessage();
            dealStatus = BillCenterLogEnum.FAIL_DEAL_TYPE.getBillStatus();
            logger.error("手工推送环企餐饮和票务系统，更新状态与结果处理失败，异常信息是：{}", result);
        } finally {
            //保存开票日志对象
            this.dealSaveInterfaceLogDataByType(systemCode, opType, billNo,
                    innerParam, result, dealStatus);

            // Callback statistics are updated only for the blue-invoice result operation type; a
            // failed push passes no reply, so its message text is not parsed as one.
            if (BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus().equals(opType)) {
                this.dealStaticsCallbackMethod(billNo, systemCode,
                        BillCenterLogEnum.FAIL_DEAL_TYPE.getBillStatus().equals(dealStatus) ? "" : result);
            }
        }
    }

    /**
     * 拉取二维码的参数内容
     *
     * @param paramObject
     * @return
     */
    @Override
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        // Returns null for every input; callers must handle a null QR-code payload.
        return null;
    }

    /**
     * 获取sign的参数内容
     *
     * @return
     */
    private static String getSignXml(String codeNO, String date) {
        // Builds the GetSign envelope. codeNO and date are XML-escaped, so a code containing & is
        // sent as &amp;.
        String signXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
                + "  <soap:Body>\n"
                + "    <GetSign xmlns=\"http://tempuri.org/\">\n"
                + "      <CodeNO>" + StringEscapeUtils.escapeXml10(codeNO) + "</CodeNO>\n"
                + "      <Date>" + StringEscapeUtils.escapeXml10(date) + "</Date>\n"
                + "    </GetSign>\n"
                + "  </soap:Body>\n"
                + "</soap:Envelope>";
        return signXml;
    }

    /**
     * 获取开票数据的参数内容
     *
     * @return
     */
    private static String getDataXml(String codeNO, String date, String sign) {
        // Same envelope shape as getSignXml with a Sign element added; the sign is placed as
        // returned from GetSign.
        String dataXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
                + "  <soap:Body>\n"
                + "    <GetDealInfo xmlns=\"http://tempuri.org/\">\n"
                + "      <CodeNO>" + StringEscapeUtils.escapeXml10(codeNO) + "</CodeNO>\n"
                + "      <Date>" + StringEscapeUtils.escapeXml10(date) + "</Date>\n"
                + "      <Sign>" + sign + "</Sign>\n"
                + "    </GetDealInfo>\n"
                + "  </soap:Body>\n"
                + "</soap:Envelope>";

        return dataXml;
    }

    /**
     * Http 请求
     *
     * @throws IOException
     */
    private static String getHttpResult(String sendUrl, String param, String contentType) throws IOException {
        String result = "";
        HttpURLConnection conn = null;
        try {

            // 存在测试结果时直接返回
            String result1 = ExternalSystemDataHandler.getUntilTestResult(sendUrl, sendUrl, param);
            if (result1 != null) {
                return result1;
            }

            URL url = new URL(sendUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Connection", "Keep-Alive");
            //请求header
            conn.setRequestProperty("Content-Type", contentType);
            // Connect timeout is 15 seconds and read timeout 150 seconds; expiry raises
            // SocketTimeoutException to the caller.
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(150 * 1000);

            conn.connect();
            try (OutputStream out = conn.getOutputStream();) {

                // The body is written as UTF-8 to match the charset named in the content type.
                out.write(param.getBytes(StandardCharsets.UTF_8));
                out.flush();
                out.close();

                // getInputStream throws IOException for HTTP status 400 and above, so an error
                // reply reaches the caller as an exception rather than as text.
                try (InputStream inputStream = conn.getInputStream();) {
                    result = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                }
            }
        } finally {
            if (conn != null) {
                // disconnect runs on every exit; on the test short-circuit conn is still null and
                // is skipped.
                conn.disconnect();
            }
        }
        return result;
    }
}
