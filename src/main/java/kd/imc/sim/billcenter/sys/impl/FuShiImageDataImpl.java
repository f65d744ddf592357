/*
 * Pulls invoice-application orders from an external front system into the bill center, and reports
 * invoicing results back to that system. getData validates the request and takes a cluster lock.
 * It then checks whether the bill number already exists locally as invoiced, partly invoiced or
 * pushed. If not, it fetches the order with a signed HTTP POST, or uses a fixed sample payload
 * when a configured switch is on, logs the exchange, and turns the reply into a saved
 * "sim_isomerism_bill_data" record with item rows plus BillVo entries. dealUpdateOpenInvoiceStatus
 * and dealNoticeCallBackStatusToFrontSystem post a notification body to the front system's notify
 * endpoint and always record an interface log, updating callback statistics for blue-invoice
 * results. The front-system order id stored in "bill_json_data" during the pull is what the result
 * notification later sends back as "id".
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.MD5;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.domain.FuShiImageDataVO;
import kd.imc.sim.billcenter.domain.FuShiImageDetailVO;
import kd.imc.sim.billcenter.domain.FuShiImageOrderVO;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the ExternalSystemsDataService contract for one front system; apart from the logger
 * it holds no fields, and every method creates its own service helpers, so calls share no mutable
 * state through the instance.
 */
public class FuShiImageDataImpl implements ExternalSystemsDataService {

    private static final Log logger = LogFactory.getLog(FuShiImageDataImpl.class);

    /**
     * Returns a list holding either the BillVo rows built from the fetched order, or a single
     * BillErrorVo with failNum 1 explaining why nothing was pulled. Most failures after the lock
     * is taken become such an error entry rather than an exception.
     */
    @Override
    public List<BillVo> getData(JSONObject paramObject) {

        List<BillVo> applyBillList = new ArrayList<>();

        String paramContent = paramObject.getString("paramContent");
        String systemCode = paramObject.getString("systemCode");
        logger.info("FuShiImageDataImpl, paramContent:{}, systemCode:{}", paramContent, systemCode);
        // Both fields are required. This check and the lock refusal below throw to the caller
        // instead of becoming an error entry, because they run outside the inner try.
        if(StringUtils.isEmpty(paramContent) || StringUtils.isEmpty(systemCode)){
            throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(),
                    ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }

        // The lock has a fixed name, so only one pull runs at a time across all callers and all
        // bill numbers. tryLock does not wait: a second concurrent request fails at once with a
        // "retry later" message.
        DLock lock = DLock.create("getFuShiImageOrderThread", "getFuShiImageOrderLogic");
        try(lock){
            if(!lock.tryLock()) {
                String errorMsg = ResManager.loadKDString("当前正在拉取订单数据，请稍候重试。", "CenterElectronicsDataImpl_14",
                        "imc-sim-service", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            try {
                BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
                DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
                if (frontSystemObject == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("富士影像系统%1$s参数配置匹配失败。",
                            "FuShiImageDataImpl_1", "imc-sim-service", new Object[0]), systemCode));
                }
                // The "client_enc_key" column of the front-system configuration is read as a
                // boolean switch here. Only the text "true" in any case turns it on; empty or any
                // other text leaves flag false.
                String client_enc_key = frontSystemObject.getString("client_enc_key");
                // 判断是本地数据还是前置系统数据
                String billNoParam = this.getBillNoParamMethod(paramContent, null);
                boolean flag = false;
                if(StringUtils.isNotEmpty(client_enc_key)) {
                    flag = Boolean.parseBoolean(client_enc_key);
                }
                String result = null;
                if (flag) {
                    // With the switch on, a fixed sample reply from the resource string is parsed
                    // instead of calling the front system. No duplicate check runs on this path,
                    // so the same sample order is rewritten on every call.
                    result = ResManager.loadKDString("{'err_no': 0,'message': 'success','data': " +
                            "[{'id': '00000000021','noticeSn': '2023102490442705F8','tradeTime': '1696819467'," +
                            "'details': [{'oid': '2023100910902EB82D','name': 'mini照片书','price': '','quantity': ''," +
                            "'amount': 50,'taxrate': 0.13,'hastax': '1','taxcode': '1060201050000000000'}]," +
                            "'sellerName': '示例商贸有限公司','sellerTaxId': '91000000MA0000000X'," +
                            "'sellerAddrTel': '示例市示例路1号 010-00000000','sellerBankAcct': '示例银行示例支行 6200000000000000000'}]}",
                            "FuShiImageDataImpl_0", "imc-sim-service", new Object[0]);
                } else {
                    // 进一步校验单据编号是否已经存在，可能是开票成功或者下推成功
                    BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
                    // Looks up an existing bill-center record by bill number for this system; null
                    // means the order was never pulled, so it is fetched fresh.
                    DynamicObject dynamicObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno",
                            billNoParam, systemCode);
                    if (dynamicObject == null) {
                        result = this.doGetDataService(frontSystemObject, paramContent);
                    } else {
                        // 已开票、部分开票或已下推的订单直接返回提示信息，其他的重新拉取
                        String billno = dynamicObject.getString("billno");
                        String invoice_status = dynamicObject.getString("invoice_status");
                        String push_status = dynamicObject.getString("pushstatus");
                        logger.info("FuShiImageDataImpl, 原始订单编号:{}, 发票状态:{}, 下推状态:{}", billno, invoice_status, push_status);
                        // The checks run in order. Invoice status "1" or "5" (already invoiced) or
                        // "2" (partly invoiced) stops first, then push status "0" or "1". A record
                        // passing all three, for example invoice status "0" with push status "-1",
                        // is fetched again and overwritten.
                        if ("1".equals(invoice_status) || "5".equals(invoice_status)) {
                            BillErrorVo billErrorVo = new BillErrorVo();
                            String errorMsg = String.format(ResManager.loadKDString("当前订单编号:%1$s，已经完成开票操作！", "FuShiImageDataImpl_2",
                                    "imc-sim-service", new Object[0]), billNoParam);
                            billErrorVo.setErrorMsg(errorMsg);
                            billErrorVo.setFailNum(1);
                            ((List) applyBillList).add(billErrorVo);
                            return applyBillList;
                        }else if ("2".equals(invoice_status)) {
                            BillErrorVo billErrorVo = new BillErrorVo();
                            String errorMsg = ResManager.loadKDString("此订单已部分开票，请联系客服开具剩余发票金额!","FuShiImageDataImpl_3",
                                    "imc-sim-service",new Object[0]);
                            billErrorVo.setErrorMsg(errorMsg);
                            billErrorVo.setFailNum(1);
                            ((List) applyBillList).add(billErrorVo);
                            return applyBillList;
                        }
                        if ("0".equals(push_status) || "1".equals(push_status)) {
                            BillErrorVo billErrorVo = new BillErrorVo();
                            String errorMsg = ResManager.loadKDString("此订单已下推或部分下推处理，不能重复拉取账单数据。",
                                    "GalaSysDataImpl_13", "imc-sim-service", new Object[0]);
                            billErrorVo.setErrorMsg(errorMsg);
                            billErrorVo.setFailNum(1);
                            ((List) applyBillList).add(billErrorVo);
                            return applyBillList;
                        }
                        // A re-fetch for an existing record that is neither invoiced nor pushed;
                        // dealCreateBillCenterDataMethod later finds and reuses that record
                        // instead of creating a second one.
                        result = this.doGetDataService(frontSystemObject, paramContent);
                    }
                }
                /*
                 * 1、处理接口日志对象数据
                 * 2、处理获取数据集合里面的内容
                 * */
                this.dealSaveInterfaceLogDataByType(systemCode, "1", billNoParam, paramContent, result);
                // 进一步处理返回的数据内容
                this.dealFormatBillDataMethod(applyBillList, result, systemCode);
            } catch (Exception e) {
                // Any failure after the lock is taken, such as a bad status code, an empty data
                // list, a parse error or a save error, is returned as one BillErrorVo carrying the
                // exception message. The finally below releases the lock on this path and on the
                // early returns above.
                String errorMsg = e.getMessage();
                logger.error("获取富基业务系统的待申请开票数据出现异常:{}", errorMsg);
                BillErrorVo billErrorVo = new BillErrorVo();
                billErrorVo.setErrorMsg(errorMsg);
                billErrorVo.setFailNum(1);
                ((List) applyBillList).add(billErrorVo);
                return applyBillList;
            }finally {
                // 释放锁
                lock.unlock();
            }
        }
        // Reached after a successful pull; the list then holds whatever the common service
        // appended for each saved order.
        return applyBillList;
    }


    /**
     * @Desc 获取单据编号
     */
    private String getBillNoParamMethod(String paramContent, InvoiceVo invoiceVo) {
        // paramContent takes precedence when both are given. getData passes only paramContent, and
        // the invoice callback passes only invoiceVo; with neither the result is null.
        if (StringUtils.isNotEmpty(paramContent)) {
            JSONObject paramObject = JSONObject.parseObject(paramContent);
            String noticeSn = paramObject.getString("billNo");
            return noticeSn;
        } else if (invoiceVo != null) {
            return invoiceVo.getBillNo();
        }
        return null;
    }


    /**
     * @Desc 日志存储
     */
    private void dealSaveInterfaceLogDataByType(String systemCode, String opType,
                                                String billNoParam, String paramContent, String result) {
        // Storage is delegated to BillCenterInvoiceLogService. Pulls use opType "1", invoice
        // callbacks use the blue or red result op type, and manual pushes pass through the opType
        // they received.
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        // 处理更新子表对象
        billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent, result);
    }

    /**
     * @Desc 处理生成账单中心的实体单据
     */
    public void dealFormatBillDataMethod(List<BillVo> applyBillList, String result, String systemCode) {
        // An empty result also ends here, and that is reported as the "no bill data" exception.
        if(StringUtils.isNotEmpty(result)){
            FuShiImageOrderVO fuShiImageOrderVO = JSONObject.parseObject(result,FuShiImageOrderVO.class);
            String err_no = fuShiImageOrderVO.getErr_no();
            String message = fuShiImageOrderVO.getMessage();
            logger.info("dealFormatBillDataMethod, err_no:{}, message:{}",err_no,message);
            // The reply is accepted only when err_no is "0" and message is exactly "success"; any
            // other pair throws, and getData turns that into an error entry.
            if (!"0".equals(err_no) || !"success".equals(message)) {
                String errorMsg = ResManager.loadKDString("“富士影像”返回的开票数据“状态码”不正确。",
                        "FuShiImageDataImpl_4", "imc-sim-service", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            // 获取富基订单的明细列表数据
            List<FuShiImageDataVO> fuShiImageDataVOList = fuShiImageOrderVO.getData();
            logger.info("dealFormatBillDataMethod, fuShiImageDataVOList大小是:{}",
                    fuShiImageDataVOList== null ? 0 : fuShiImageDataVOList.size() );
            // A missing or empty data list is rejected as well, so at least one order reaches
            // dealCreateBillCenterDataMethod.
            if(fuShiImageDataVOList == null || fuShiImageDataVOList.isEmpty()){
                String errorMsg = ResManager.loadKDString("当前富士影像返回的开票数据结果集内容为空。",
                        "FuShiImageDataImpl_5", "imc-sim-service", new Object[0]);
                throw new KDBizException(errorMsg);
            }
            //  处理生成账单中心的实体数据
            this.dealCreateBillCenterDataMethod(fuShiImageDataVOList, systemCode, applyBillList);
        } else {
            String errorMsg = ResManager.loadKDString("“富士影像系统”获取不到相关的“账单数据”。", "FuShiImageDataImpl_6",
                    "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }

    }

    /** @Desc 处理生成账单中心的实体数据 */
    private void dealCreateBillCenterDataMethod(List<FuShiImageDataVO> fuShiImageDataVOList, String systemCode, List<BillVo> applyBillList) {
        // Each order in data is handled on its own: find or create the record, fill the header
        // then the items, save, and append its BillVo. An exception on one order stops the loop,
        // but orders saved before it stay saved.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        for(FuShiImageDataVO fuShiImageDataVO : fuShiImageDataVOList) {
            boolean flag = false;
            // serialNo is the front system's own order id, while billNo comes from noticeSn and is
            // the key the bill center matches on.
            String serialNo = fuShiImageDataVO.getId();
            String billNo = fuShiImageDataVO.getNoticeSn();
            logger.info("dealCreateBillCenterDataMethod, serialNo:{}, billNo:{}, systemCode:{}", serialNo, billNo, systemCode);

            // The match key is bill number plus system code, so the same number arriving from two
            // front systems gives two separate records.
            QFilter qFilter = new QFilter("billno", "=", billNo)
                    .and("system_code", "=", systemCode);
            DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
            if(dynamicObject == null) {
                // No record yet, so a new "sim_isomerism_bill_data" object is created and first
                // persisted by the save below.
                dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
            } else {
                // flag only feeds the log line. New and existing records go through the same
                // filling, so a re-pull overwrites header fields and replaces all items.
                flag = true;
            }
            logger.info("dealCreateBillCenterDataMethod, FuShiImageDataImpl, flag:{}", flag);
            /*
             * 1、处理生成账单中心的头数据
             * */
            this.dealCreateBillHeaderDataMethod(dynamicObject, billNo, systemCode, serialNo, fuShiImageDataVO);
            /*
             * 2、处理生成账单中心的明细数据
             * */
            this.dealCreateBillItemDataMethod(dynamicObject, fuShiImageDataVO);

            //实体对象全部组装完成后保存
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            //处理生成返回的账单数据
            billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);
        }
    }

    /** @Desc 处理生成账单中心的分录明细数据 */
    private void dealCreateBillItemDataMethod(DynamicObject dynamicObject, FuShiImageDataVO fuShiImageDataVO) {
        // Items live in the "sim_isomerism_item_data" entry collection; if the entity has no such
        // collection, this is reported as a business error.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        if(dynamicObjectCollection == null) {
            String errorMsg = ResManager.loadKDString("当前账单中心商品明细区元数据不存在！", "FuShiImageDataImpl_7",
                    "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        // Clearing first makes a re-pull replace the old rows instead of appending duplicates
        // after them.
        if(dynamicObjectCollection.size() > 0) {
            dynamicObjectCollection.clear();
        }
        //订单的明细，是一个数组数据
        List<FuShiImageDetailVO> details = fuShiImageDataVO.getDetails();
        // Row numbers start at 1 and follow the order of the details in the reply.
        int row = 1;
        // system_code is read from the header filled just before, so
        // dealCreateBillHeaderDataMethod must run first or apply_no would receive a stale or empty
        // value.
        String systemCode = dynamicObject.getString("system_code");
        for(FuShiImageDetailVO fuShiImageDetailVO : details) {
            DynamicObject itemObject = dynamicObjectCollection.addNew();
            //行号
            itemObject.set("product_id", row);
            //商品名称
            itemObject.set("product_name", fuShiImageDetailVO.getName());
            //商品编码
            itemObject.set("product_code", fuShiImageDetailVO.getOid());
            //商品型号
            itemObject.set("product_type", null);
            //商品数量
            BigDecimal productNum = BigDecimal.ONE;
            // Quantity defaults to 1 when blank. Non-numeric text makes the BigDecimal constructor
            // throw, and getData reports that as an error entry.
            String quantity = fuShiImageDetailVO.getQuantity();
            if(StringUtils.isNotEmpty(quantity)) {
                productNum = new BigDecimal(quantity);
            }
            itemObject.set("product_quantity", productNum);
            //含税总金额
            Object productAmount = fuShiImageDetailVO.getAmount();
            if(productAmount == null) {
                productAmount = BigDecimal.ZERO;
            }
            itemObject.set("product_amount", productAmount);
            //含税单价
            String price = fuShiImageDetailVO.getPrice();
            // A blank price is derived as amount / quantity, rounded half-up to 2 places. Amount
            // 50 with blank quantity gives 50 / 1 = "50.00"; amount 10 with quantity "3" gives
            // "3.33".
            if(StringUtils.isEmpty(price)) {
                price = String.valueOf(new BigDecimal(productAmount.toString()).divide(productNum, 2, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP));
            }
            itemObject.set("product_price", price);
            //含税均价
            itemObject.set("avg_amount", productAmount);
            //税收分类编码
            String taxCode = fuShiImageDetailVO.getTaxcode();
            // taxCode drives three values on the row: tax_code, the item type lookup and the
            // open-invoice type.
            itemObject.set("tax_code", taxCode);
            //税率
            Object taxRate = fuShiImageDetailVO.getTaxrate();
            if(taxRate == null) {
                taxRate = BigDecimal.ZERO;
            }
            itemObject.set("tax_rate", taxRate);
            //根据hastax判断返回的金额是否含税
            boolean hasTaxFlag = "1".equals(fuShiImageDetailVO.getHastax()) ? true : false;
            //税额
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(productAmount.toString()),
                    BigDecimal.ZERO, taxRate.toString(), hasTaxFlag);
            itemObject.set("tax_amount", taxAmount);
            //可开票默认是1
            itemObject.set("invoicable_switch", "1");
            //消费时间，tradeTime为秒级时间戳
            String tradeTime = fuShiImageDataVO.getTradeTime();
            Date billDate = null;
            if(StringUtils.isEmpty(tradeTime)) {
                billDate = new Date();
            } else {
                tradeTime = String.valueOf(Long.parseLong(tradeTime)*1000L);
                billDate = new Date(Long.parseLong(tradeTime));
            }
            itemObject.set("consume_time", billDate);
            //折扣行
            itemObject.set("folio_no", null);
            //结算组
            itemObject.set("tc_group", null);
            //纳税人识别号
            itemObject.set("tax_no", fuShiImageDataVO.getSellerTaxId());
            //拆分关键字
            itemObject.set("splitkey", fuShiImageDataVO.getSellerTaxId());
            //实际开票主体
            DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(fuShiImageDataVO.getSellerTaxId());
            itemObject.set("orgid", orgObject);
            //商品项目分类id
            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            // A new common-service instance is created for each row to look up the item type by
            // tax classification code.
            DynamicObject itemTypeObject = billCenterInvoiceCommonService.getBillCenterItemType(taxCode);
            itemObject.set("itemtype", itemTypeObject);
            //未下推金额
            itemObject.set("unpushamount", productAmount);
            //未下推税额
            itemObject.set("unpushtax", taxAmount);
            //未下推数量
            itemObject.set("unpushnum", productNum);
            //行下推状态
            itemObject.set("rowpushstatus", "-1");
            //设置开票类型
            this.dealSetItemOpenInvoiceTypeMethod(itemObject, taxCode);
            itemObject.set("apply_no", systemCode);
            row++;
        }
    }

    /** @Desc 处理设置明细行中的开票类型 */
    private void dealSetItemOpenInvoiceTypeMethod(DynamicObject itemObject, String taxCode) {
        //设置开票类型是普通、专用
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // Only taxCode is passed; the other three criteria are null. With no matching record, or
        // with is_special_invoice blank or "0", the row gets "02"; any other value gives "01".
        DynamicObject specialInvoiceObject = billCenterInvoiceCommonService.dealGetSpecialInvoiceMethod(null, null,
                null, taxCode);
        if(specialInvoiceObject == null) {
            itemObject.set("openinvoicetype", "02");
        } else {
            String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");
            if(StringUtils.isBlank(is_special_invoice) || "0".equals(is_special_invoice)) {
                itemObject.set("openinvoicetype", "02");
            } else {
                itemObject.set("openinvoicetype", "01");
            }
        }
    }

    /** @Desc 处理生成账单中心的账单数据 */
    private void dealCreateBillHeaderDataMethod(DynamicObject dynamicObject, String billNo, String systemCode,
                                                String serialNo, FuShiImageDataVO fuShiImageDataVO) {
        // Every call overwrites the header. A re-pulled record gets fresh creation times, creator
        // and amounts, and billstatus "C", pushstatus "-1" and invoice_status "0" reset it to the
        // states getData treats as fit for re-pulling.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        //单据编号
        dynamicObject.set("billno", billNo);
        //账单原始数据，存储前置系统的id
        dynamicObject.set("bill_json_data", serialNo);
        //单据状态
        dynamicObject.set("billstatus", "C");
        //下推状态
        dynamicObject.set("pushstatus", "-1");
        //前置系统编码
        dynamicObject.set("system_code", systemCode);
        //前置系统名称
        String systemName = billCenterInvoiceCommonService.getSystemNameMethod(systemCode);
        dynamicObject.set("system_name", systemName);
        //获取前置系统对象中的数据
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        // The front-system configuration is loaded again for each order to link the record through
        // "system".
        DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
        dynamicObject.set("system", frontSystemObject);
        //原单位代码
        dynamicObject.set("org_code", null);
        //原单位名称
        dynamicObject.set("org_name", null);
        //实际开票主体
        DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(fuShiImageDataVO.getSellerTaxId());
        dynamicObject.set("org", orgObject);
        //客户名称
        dynamicObject.set("custom_name", null);
        //账单中心创建时间
        dynamicObject.set("bill_create_time", new Date());

        //单据创建时间
        dynamicObject.set("createtime", new Date());
        //创建人
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        //消费时间，tradeTime为秒级时间戳
        String tradeTime = fuShiImageDataVO.getTradeTime();
        Date billDate = null;
        if(StringUtils.isEmpty(tradeTime)) {
            billDate = new Date();
        } else {
            tradeTime = String.valueOf(Long.parseLong(tradeTime)*1000L);
            // Same seconds-to-milliseconds conversion as on the item rows, with the current time
            // as the fallback.
            billDate = new Date(Long.parseLong(tradeTime));
        }
        dynamicObject.set("bill_date", billDate);

        //用户手机号
        dynamicObject.set("user_phone", null);
        //开票备注
        dynamicObject.set("remark", null);
        //价税合计
        BigDecimal totalAmount = this.getBillTotalAmountMethod(fuShiImageDataVO);
        dynamicObject.set("total_amount", totalAmount);
        //可开票金额
        dynamicObject.set("invoicable_amount", totalAmount);
        //本次开票金额
        dynamicObject.set("invoice_amount", BigDecimal.ZERO);
        //剩余开票金额
        dynamicObject.set("remain_amount", totalAmount);
        //是否开票
        dynamicObject.set("invoice_status", "0");
        //含税标记
        dynamicObject.set("hsbz","1");
    }

    /** @Desc 获取订单中的账单总金额 */
    private BigDecimal getBillTotalAmountMethod(FuShiImageDataVO fuShiImageDataVO) {
        //算出订单的总金额
        List<FuShiImageDetailVO> details = fuShiImageDataVO.getDetails();
        //金额
        BigDecimal totalAmount = new BigDecimal("0.00");
        // Adds each detail amount to a scale-2 zero. A single detail of 50 gives 50.00, and
        // details of 50 and 30.5 give 80.50.
        for(FuShiImageDetailVO fuShiImageDetailVO : details) {
            if(fuShiImageDetailVO.getAmount() != null) {
                totalAmount = totalAmount.add(new BigDecimal(fuShiImageDetailVO.getAmount()));
            }
        }
        return totalAmount;
    }

    /** @Desc 处理请求获取订单信息的接口服务 */
    private String doGetDataService(DynamicObject frontSystemObject, String paramContent) throws Exception {
        // The endpoint is the configured system_url plus a fixed path; noticeSn is again the
        // "billNo" from paramContent.
        String systemUrl = frontSystemObject.getString("system_url");
        String requestUrl = systemUrl + "/thirdpart/getOrderInfoByApply";
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String noticeSn = paramObject.getString("billNo");
        //密钥
        String secret = frontSystemObject.getString("client_secret");
        //时间戳
        long timestamp = System.currentTimeMillis() / 1000;
        //生成sign
        StringBuilder bs = new StringBuilder();
        // The sign is the upper-cased MD5 hex of secret + "noticeSn" + noticeSn + "timestamp" +
        // timestamp + secret. For secret "k", noticeSn "A1" and timestamp 100, the input is
        // "knoticeSnA1timestamp100k"; changing any part, its order or its case changes the sign.
        bs.append(secret).append("noticeSn").append(noticeSn)
                .append("timestamp").append(timestamp).append(secret);
        String sign = MD5.md5Hex(bs.toString());
        sign = sign.toUpperCase();
        logger.info("FuShiImageDataImpl, doGetDataService, 加密内容sign是:{}", sign);
        Map<String, Object> body = new HashMap<>();
        body.put("noticeSn", noticeSn);
        body.put("timestamp", timestamp);
        body.put("sign", sign);
        try {
            // An IOException is printed and rethrown; like other exceptions it propagates to
            // getData's catch.
            String result = HttpClientUtils.postAppJson(requestUrl, null, body);
            logger.info("FuShiImageDataImpl, doGetDataService, 返回的结果内容是:{}", result);
            return result;
        } catch (IOException e) {
           e.printStackTrace();
           throw e;
        }
    }

    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        logger.info("FuShiImageDataImpl, dealUpdateOpenInvoiceStatus, dynamicObject：{}",
                SerializationUtils.toJsonString(dynamicObject));
        // A null record only logs and returns, so neither a notification nor an interface log is
        // written.
        if(dynamicObject == null) {
            logger.error("FuShiImageDataImpl, dealUpdateOpenInvoiceStatus, 回传开票对象为空！");
            return;
        }
        //失败不回传前置系统
        if(this.invociceFailCallBack(dynamicObject)){
            return;
        }
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        // systemCode and billNo come from invoiceVo, not from the record. They must match the
        // system_code and billno stored by the pull, or the lookup in
        // createUpdateResultStatusMethod fails.
        String systemCode = invoiceVo.getSystemSource();
        String billNo = invoiceVo.getBillNo();
        logger.info("FuShiImageDataImpl, dealUpdateOpenInvoiceStatus, systemCode:{}, billNo:{}", systemCode, billNo);
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
        Map<String, Object> body = new HashMap<>();
        String result = "";
        try {
            // Inside the try, a missing configuration, a missing bill-center record or an HTTP
            // error is only logged. The finally still writes the interface log: with an empty body
            // if the failure came before the body was built, and with result "" when no reply
            // arrived.
            if(frontSystemObject == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("富士影像系统%1$s参数配置匹配失败。",
                        "FuShiImageDataImpl_1", "imc-sim-service", new Object[0]), systemCode));
            }
            String systemUrl = frontSystemObject.getString("system_url");
            String requestUrl = systemUrl + "/thirdpart/notify/invoice";
            //封装申请状态等接口参数数据
            body = this.createUpdateResultStatusMethod(dynamicObject, invoiceVo);
            logger.info("FuShiImageDataImpl, dealUpdateResultStatus, 请求参数内容是：{}", body);
            result = HttpClientUtils.postAppJson(requestUrl, null, body);
            logger.info("FuShiImageDataImpl, dealUpdateResultStatus, 结果返回内容是：{}", result);
        } catch (Exception e) {
            logger.error("推送富士影像系统，更新状态与结果处理失败，异常信息是：{}", e.getMessage());
            return;
        }finally {
            //处理并存日志的状态
            JSONObject innerParamObject = new JSONObject(body);
            String billNoParam = this.getBillNoParamMethod(null, invoiceVo);
            // Invoice property 0 logs under the blue-result op type and updates callback
            // statistics. Property 1 logs under the red-result op type only, and any other value
            // writes no log.
            int invoiceProperty = invoiceVo.getInvoiceProperty();
            if (0 == invoiceProperty) {
                this.dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus(),
                        billNoParam, innerParamObject.toJSONString(), result);
                this.dealStaticsCallbackMethod(billNo, systemCode, result);
            }else if (1 == invoiceProperty) {
                this.dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.RED_INV_RESULT_OP_TYPE.getBillStatus(),
                        billNoParam, innerParamObject.toJSONString(), result);
            }
        }
    }

    /**
     * @Desc 处理统计反馈结果内容
     */
    private void dealStaticsCallbackMethod(String billNo, String systemCode, String result) {
        // The reply maps to callback status "1" only for err_no "0" with message "success"; a
        // blank, null-parsing or other reply gives "2". Status "2" goes to the service overload
        // with the extra argument 1, and status "1" goes to the three-argument one.
        String callbackStatus = null;
        if (StringUtils.isNotBlank(result)) {
            FuShiImageOrderVO fuShiImageOrderVO = JSONObject.parseObject(result, FuShiImageOrderVO.class);
            if (fuShiImageOrderVO != null) {
                String err_no = fuShiImageOrderVO.getErr_no();
                String message = fuShiImageOrderVO.getMessage();
                if ("0".equals(err_no) && "success".equals(message)) {
                    callbackStatus = "1";
                }else {
                    callbackStatus = "2";
                }
            } else {
                callbackStatus = "2";
            }
        } else {
            callbackStatus = "2";
        }
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        if ("2".equals(callbackStatus)) {
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode,1, callbackStatus);
        } else {
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, callbackStatus);
        }
    }

    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
        // Dispatch is by key presence in a fixed order: approvalResult, then approvalProcess, then
        // approvalSuccess. A parameter holding several of these keys takes only the first matching
        // branch, and one with none is re-sent to the front system as a manual push.
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        //申请不通过方法
        if (paramObject.containsKey("approvalResult")) {
            billCenterInvoiceLogService.dealNoticeApprovalRejectMethod(paramObject);
        } else if (paramObject.containsKey("approvalProcess")) {
            //待审批方法
            billCenterInvoiceLogService.dealNoticeApprovalProcessMethod(paramObject);
        }else if (paramObject.containsKey("approvalSuccess")) {
            //审批已通过
            billCenterInvoiceLogService.dealNoticeApprovalSuccessMethod(paramObject);
        }else {
            this.dealNoticeCallBackStatusToFrontSystem(paramObject);
        }
    }



    private void dealNoticeCallBackStatusToFrontSystem(JSONObject paramObject) {
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        String systemCode = paramObject.getString("systemCode");
        // innerParam is the JSON body that is sent unchanged, and opType decides the log type and
        // whether callback statistics are updated.
        String innerParam = paramObject.getString("innerParam");
        String billNo = paramObject.getString("billNo");
        String opType = paramObject.getString("opType");
        logger.info("FuShiImageDataImpl, dealPushCallBackStatusToFrontSystem, systemCode:{}, billNo:{}", systemCode, billNo);
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
        String result = "";
        boolean pushFailed = false;
        try {
            if(frontSystemObject == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("富士影像系统%1$s参数配置匹配失败。",
                        "FuShiImageDataImpl_1", "imc-sim-service", new Object[0]), systemCode));
            }
            String systemUrl = frontSystemObject.getString("system_url");
            String requestUrl = systemUrl + "/thirdpart/notify/invoice";

            //封装申请状态等接口参数数据
            Map<String, Object> bodyMap = this.dealFormatBodyContentMethod(innerParam);
            logger.info("FuShiImageDataImpl, dealPushCallBackStatusToFrontSystem, 请求参数内容是：{}", bodyMap);
            result = HttpClientUtils.postAppJson(requestUrl, null, bodyMap);
            logger.info("FuShiImageDataImpl, dealPushCallBackStatusToFrontSystem, 结果返回内容是：{}", result);
        } catch (Exception e) {
            // The exception message replaces result, so the log written in finally records why the
            // push failed. The return only ends the catch; the finally still runs.
            result = e.getMessage();
            pushFailed = true;
            logger.error("手工推送富士影像系统，更新状态与结果处理失败，异常信息是：{}", result);
            return;
        }finally {
            this.dealSaveInterfaceLogDataByType(systemCode, opType, billNo, innerParam, result);
            //处理统计反馈内容
            if (BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus().equals(opType)) {
                this.dealStaticsCallbackMethod(billNo, systemCode, pushFailed ? "" : result);
            }
        }
    }

    @Override
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        return null;
    }

    /**
     * @Desc 处理获取更新状态的内容
     */
    private Map<String, Object> dealFormatBodyContentMethod(String innerParam) {
        if (StringUtils.isNotEmpty(innerParam)) {
            JSONObject jsonObject = JSON.parseObject(innerParam);
            // fastjson's JSONObject implements Map<String, Object>, so the parsed object serves
            // directly as the request body.
            Map<String, Object> bodyMap = jsonObject;
            return bodyMap;
        }
        return null;
    }

    /** @desc 构建申请开票状态与结果推送参数 */
    private Map<String, Object> createUpdateResultStatusMethod(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        logger.info("FuShiImageDataImpl, createUpdateResultStatusMethod, invoiceVo：{}",
                SerializationUtils.toJsonString(invoiceVo));
        // status stays "success" unless issuestatus equals the failed code. An underway issue or
        // an empty invoicestatus also sets invoiceVo's invoice status to "1"; the caller's object
        // keeps this change, and it becomes the "code" sent below.
        String status = "success";
        if (IssueStatusEnum.underway.getCode().equals(dynamicObject.getString("issuestatus"))
                || StringUtils.isEmpty(dynamicObject.getString("invoicestatus"))) {
            invoiceVo.setInvoiceStatus("1");
        } else if (IssueStatusEnum.failed.getCode().equals(dynamicObject.getString("issuestatus"))) {
            status = "error";
        }
        String billNo = invoiceVo.getBillNo();
        String systemCode = invoiceVo.getSystemSource();
        logger.info("FuShiImageDataImpl, createUpdateResultStatusMethod, billNo:{}, systemCode:{}", billNo, systemCode);
        //处理获取序列化数据
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        DynamicObject billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno",
                billNo, systemCode);
        // The record must exist because its bill_json_data supplies the front system's order id;
        // when it is missing, this throws and dealUpdateOpenInvoiceStatus only logs.
        if (billCenterObject == null) {
            String errorMsg = String.format(ResManager.loadKDString("当前订单编号:%1$s，无法匹配到账单中心的订单数据！",
                    "FuShiImageDataImpl_8", "imc-sim-service", new Object[0]), billNo);
            throw new KDBizException(errorMsg);
        }
        String serialNo = billCenterObject.getString("bill_json_data");
        logger.info("FuShiImageDataImpl, createUpdateResultStatusMethod, serialNo:{}", serialNo);
        //定义body对象
        Map<String, Object> body = new HashMap<>();
        //解析状态
        body.put("status", status);
        //推送备注
        body.put("message", dynamicObject.getString("result"));
        // data is a one-element list holding this invoice's fields; the outer message is the
        // record's "result" text, while the inner message is always empty.
        List<Map<String ,String>> dataList = new ArrayList<>();
        //定义data数据
        Map<String, String> dataMap = new HashMap<>();
        //原始发票序号
        dataMap.put("id", serialNo);
        //开票状态码
        dataMap.put("code", invoiceVo.getInvoiceStatus());
        //提示信息
        dataMap.put("message", "");
        //发票代码
        dataMap.put("invoicecode", invoiceVo.getInvoiceCode());
        //发票号码
        dataMap.put("invoiceno", invoiceVo.getInvoiceNum());
        //发票日期(yyyy-MM-dd HH:mm:ss)
        dataMap.put("invoicetime", DateUtils.format(invoiceVo.getInvoiceDate(), "yyyy-MM-dd HH:mm:ss"));
        //pdf文件下载地址
        dataMap.put("pdfurl", invoiceVo.getInvoicePdfFileUrl());
        //ofd文件下载地址
        dataMap.put("ofdurl", invoiceVo.getInvoiceFileUrl());
        //xml文件下载地址
        dataMap.put("xmlurl", invoiceVo.getInvoiceXmlFileUrl());
        //发票性质：0对应1，1对应2
        String type = "";
        // Invoice property 0 is sent as type "1" and property 1 as "2"; any other value sends an
        // empty string.
        if(invoiceVo.getInvoiceProperty() == 0) {
            type = "1";
        } else if(invoiceVo.getInvoiceProperty() == 1) {
            type = "2";
        }
        dataMap.put("type", type);
        //发票种类：028、026对应0，004、007对应1
        String invoicetype = "";
        // Invoice type codes "028" or "026" are sent as "0", "004" or "007" as "1", and any other
        // code as an empty string.
        if(StringUtils.equalsAny(invoiceVo.getInvoiceType(), "028", "026")) {
            invoicetype = "0";
        } else if(StringUtils.equalsAny(invoiceVo.getInvoiceType(), "004", "007")) {
            invoicetype = "1";
        }
        dataMap.put("invoicetype", invoicetype);
        //原蓝票代码
        dataMap.put("applyinvoicecode", invoiceVo.getOriginalInvoiceCode());
        //原蓝票号码
        dataMap.put("applyinvoiceno", invoiceVo.getOriginalInvoiceNumber());
        dataList.add(dataMap);
        //数据信息
        body.put("data", dataList);
        return body;
    }

}
