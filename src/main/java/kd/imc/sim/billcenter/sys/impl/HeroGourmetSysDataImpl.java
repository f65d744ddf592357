/*
 * Pulls one dining check from an external POS service and turns it into a bill-center record
 * (`sim_isomerism_bill_data`) with item and payment rows, then returns formatted bill, warning or
 * error entries to the caller. getData is the entry point: under a cluster-wide lock it validates
 * the request, loads the system configuration, and then takes one of three paths. It may reuse a
 * stored bill, refuse the bill because of its invoice status, or fetch fresh JSON (or the embedded
 * sample JSON) and hand it to dealCommonLogicMethod. That method logs the call, builds and saves
 * the bill, and sets the tax-included flag. Building fills the header, then the item rows, then
 * the payment rows, and then spreads the invoicable amount over the items, putting the rounding
 * remainder on the last row. The other entry points forward invoice results to DaoKongDataImpl
 * when the bill carries its order fields, route approval notifications, and build a receipt
 * QR-code URL from the stored request JSON.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.Base64Util;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.domain.HeroGourmetDepartmentVO;
import kd.imc.sim.billcenter.domain.HeroGourmetErrorVO;
import kd.imc.sim.billcenter.domain.HeroGourmetItemsVO;
import kd.imc.sim.billcenter.domain.HeroGourmetOrderVO;
import kd.imc.sim.billcenter.domain.HeroGourmetPaymentVO;
import kd.imc.sim.billcenter.domain.HeroGourmetServiceChargeVO;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.billcenter.util.HttpRequestUtil;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.model.billcenter.BillWarnVo;
import kd.imc.sim.common.service.SimClassMappingService;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Hero、Gourmet开票系统的实现类
 */
public class HeroGourmetSysDataImpl implements ExternalSystemsDataService {

    /**
     * 日志记录
     */
    private static final Log logger = LogFactory.getLog(HeroGourmetSysDataImpl.class);

    /**
     * Most failures inside the locked block are caught and returned as a single BillErrorVo with
     * failNum 1, so callers usually see errors in the list rather than as exceptions. Only the
     * empty-parameter check and the busy-lock check throw to the caller. If the stored bill's
     * invoice status is not 1, 2 or 5 and its push status is none of 1, 2 or -1, no branch matches
     * and the list comes back empty.
     */
    @Override
    public List<BillVo> getData(JSONObject jsonObject) {
        // 返回结果对象
        List<BillVo> applyBillList = new ArrayList<>();
        // 获取请求参数内容
        String paramContent = jsonObject.getString("paramContent");
        // 获取系统编码
        String systemCode = jsonObject.getString("systemCode");
        logger.info("HeroGourmetSysDataImpl, paramContent:{}, systemCode:{}", paramContent, systemCode);
        // Both the system code and the request JSON are required; this check runs before the lock
        // is created, so a bad call never holds the lock.
        if (StringUtils.isEmpty(paramContent) || StringUtils.isEmpty(systemCode)) {
            throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(), ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }
        // 控制同类型数据，只能顺序执行，不能并发调用
        final DLock lock = DLock.create("getHeroGourmetOrderThread", "getHeroGourmetOrderLogic");
        // The resource block closes the lock when it exits, and this happens after the inner
        // finally has already called unlock.
        try (lock) {
            if (!lock.tryLock()) {
                String errorMsg = ResManager.loadKDString("当前正在扫码拉单处理，请稍候重试。", "GalaSysDataImpl_5", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            try {
                // 检测前端数据，是否为不拉单的。
                String errorMsg = dealCheckNoPullBillDataMethod(systemCode, paramContent);
                if (StringUtils.isNotEmpty(errorMsg)) {
                    throw new KDBizException(errorMsg);
                }
                // 获取前端配置的系统对象
                BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
                DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
                if (frontSystemObject == null) {
                    String tipMsg = ResManager.loadKDString("根据系统编码“%1$s”无法匹配到系统配置数据。", "HeroGourmetSysDataImpl_4", "imc-sim-service");
                    tipMsg = String.format(tipMsg, systemCode);
                    throw new KDBizException(tipMsg);
                }
                BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
                // client_enc_key这个字段复用，用于配置是否使用测试数据。
                String client_enc_key = frontSystemObject.getString("client_enc_key");
                // 获取原始订单编号
                String billNoParam = getBillNoParamMethod(paramContent);
                boolean flag = false;
                if (StringUtils.isNotEmpty(client_enc_key)) {
                    flag = Boolean.parseBoolean(client_enc_key);
                }
                // The sample path skips both the token request and the existing-bill lookup. It
                // always rebuilds and saves the bill from the fixed JSON in getTestDemo.
                if (flag) {
                    // 使用测试数据
                    String result = getTestDemo();
                    dealCommonLogicMethod(systemCode, billNoParam, paramContent, result, applyBillList);
                    return applyBillList;
                }
                // 根据配置的信息，获取access_token的值
                String accessToken = getAccessTokenMethod(frontSystemObject);
                logger.info("返回的access_token授权码是否为空:{}", StringUtils.isEmpty(accessToken));
                if (StringUtils.isEmpty(accessToken)) {
                    throw new KDBizException(ResManager.loadKDString("获取Hero、Gourmet系统的Access_token授权码为空。", "HeroGourmetSysDataImpl_0", "imc-sim-service"));
                }
                // 获取电子账单中心的账单数据
                DynamicObject dynamicObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNoParam, systemCode);
                if (dynamicObject == null) {
                    // 账单数据不存在，则进行创建账单中心数据。
                    String result = doGetDataService(frontSystemObject, paramContent, accessToken);
                    dealCommonLogicMethod(systemCode, billNoParam, paramContent, result, applyBillList);
                    return applyBillList;
                }
                // 若存在账单数据，则获取对应的字段属性值
                String billno = dynamicObject.getString("billno");
                String invoice_status = dynamicObject.getString("invoice_status");
                String push_status = dynamicObject.getString("pushstatus");
                logger.info("HeroGourmetSysDataImpl, 原始订单编号:{}, 发票状态:{}, 下推状态:{}", billno, invoice_status, push_status);
                // 若状态为：已完成开票:1， 全部退款:5. 则做相关的处理
                if ("1".equals(invoice_status) || "5".equals(invoice_status)) {
                    // 创建错误对象，并进行返回
                    BillErrorVo billErrorVo = new BillErrorVo();
                    // 错误提示信息, 当前订单编号:%1$s
                    String tipMsg = ResManager.loadKDString("当前订单编号:%1$s，已经完成开票操作！", "HeroGourmetSysDataImpl_2", "imc-sim-service");
                    tipMsg = String.format(tipMsg, billNoParam);
                    billErrorVo.setErrorMsg(tipMsg);
                    billErrorVo.setFailNum(1);
                    applyBillList.add(billErrorVo);
                    return applyBillList;
                }
                // 若状态为：部分开票(2)，则弹窗提示：此订单已部分开票，请联系客服开具剩余发票金额！
                if ("2".equals(invoice_status)) {
                    // 创建错误对象，并进行返回
                    BillErrorVo billErrorVo = new BillErrorVo();
                    // 错误提示信息
                    String tipMsg = ResManager.loadKDString("此订单已部分开票，请联系客服开具剩余发票金额!", "HeroGourmetSysDataImpl_3", "imc-sim-service");
                    billErrorVo.setErrorMsg(tipMsg);
                    billErrorVo.setFailNum(1);
                    applyBillList.add(billErrorVo);
                    return applyBillList;
                }
                // 若下推状态为1 2，则直接使用已有的账单数据
                if ("1".equals(push_status) || "2".equals(push_status)) {
                    // 格式化账单对象
                    billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);
                    // 判断总金额是否超过30w
                    billCenterInvoiceCommonService.dealCheckMoreThan30Method(applyBillList);
                    dealAmountIsNullMethod(dynamicObject, paramContent, billno, applyBillList);
                    return applyBillList;
                }
                // 若状态为：-1,则重新发起调用Hero、Gourmet系统的接口进行拉单。
                if ("-1".equals(push_status)) {
                    // 重新进行接口调用拉单。
                    String result = doGetDataService(frontSystemObject, paramContent, accessToken);
                    dealCommonLogicMethod(systemCode, billNoParam, paramContent, result, applyBillList);
                    return applyBillList;
                }
            } catch (Exception e) {
                // The exception message is stored in the error entry as it is, so business
                // exceptions thrown anywhere in the build chain reach the caller's list with their
                // localized text.
                String errorMsg = e.getMessage();
                logger.error("获取Hero、Gourmet系统的待申请开票数据，出现异常:{}", errorMsg);
                // 创建错误对象，并进行返回
                BillErrorVo billErrorVo = new BillErrorVo();
                billErrorVo.setErrorMsg(errorMsg);
                billErrorVo.setFailNum(1);
                applyBillList.add(billErrorVo);
            }  finally {
                lock.unlock();
            }
        }
        // This point is reached after the catch above, or when no status branch matched.
        return applyBillList;
    }

    /**
     * 处理共同逻辑的代码
     * @param systemCode  系统编码
     * @param billNoParam  账单编码
     * @param paramContent   查询参数
     * @param result   返回的结果
     * @param applyBillList  基础账单集合
     */
    private void dealCommonLogicMethod(String systemCode, String billNoParam, String paramContent, String result, List<BillVo> applyBillList) {
        // 接口日志数据处理
        dealSaveInterfaceLogDataByType(systemCode, "1", billNoParam, paramContent, result);
        // 创建账单
        dealCreateBillCenterDataMethod(result, systemCode, paramContent, applyBillList);
        // 更新是否含税标志为：含税
        dealUpdateIncludeTaxMethod(systemCode, paramContent);
        // The order matters: the raw response is logged first, so it is recorded even if building
        // the bill throws. The tax-flag update then reloads the record that
        // dealCreateBillCenterDataMethod has just saved.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // The decision whether to apply the amount-limit check comes from the request content
        // through the common service, not from this class.
        boolean flag = billCenterInvoiceCommonService.dealCheckAppOpKeyMethod(paramContent);
        // 判断总金额是否超过30w
        if (flag) {
            billCenterInvoiceCommonService.dealCheckMoreThan30Method(applyBillList);
        }
    }

    /**
     * 更新是否含税标志为：含税
     * @param systemCode
     * @param paramContent
     */
    private void dealUpdateIncludeTaxMethod(String systemCode, String paramContent) {
        // 获取原始订单编号
        String billNo = getBillNoParamMethod(paramContent);
        // This reloads the saved bill by billno and system code and writes hsbz "1". If no record
        // is found, nothing is changed and no error is raised.
        logger.info("dealUpdateIncludeTaxMethod, billNo:{}, systemSource:{}", billNo, systemCode);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // 创建过滤对象
        QFilter qFilter = new QFilter("billno", "=", billNo).and("system_code", "=", systemCode);
        // 获取账单对象。
        DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
        if (dynamicObject != null) {
            // 设置是否含税标志为：1
            dynamicObject.set("hsbz", "1");
            // 保存动态对象
            SaveServiceHelper.update(new DynamicObject[] {dynamicObject});
        }
    }

    /**
     * 检测是否为不能拉单的数据。
     * @return
     */
    private String dealCheckNoPullBillDataMethod(String systemCode, String paramContent) {
        // 查询条件对象
        QFilter qFilter = new QFilter("number", "=", systemCode);
        // 获取接口配置对象
        DynamicObject simClassMappingCfg  = SimClassMappingService.getInterfaceByCondition(qFilter);
        // Without a mapping configuration, or without a limit date on it, the method returns null
        // and pulling is allowed.
        if (simClassMappingCfg != null) {
            // 获取限制日期，限制日期之前的，不能拉单。
            Date limitDate = simClassMappingCfg.getDate("limit_date");
            if (limitDate == null) return null;
            // 获取请求参数中的营业日期字符串
            String businessDate = getBusinessDateMethod(paramContent);
            // 营业日期字符串转为日期
            Date business_date = DateUtils.stringToDate(businessDate);
            logger.info("HeroGourmetSysDataImpl, limitDate:{}, business_date:{}", limitDate, business_date);
            // 营业日期 小于等于 限制日期，则不能拉单。
            if (business_date.compareTo(limitDate) <= 0) {
                // 当前日期:%1$s前的，为避免重复开票，不允许拉取数据！
                String errorMsg = ResManager.loadKDString("当前日期:%1$s前的，为避免重复开票，不允许拉取数据！", "HeroGourmetSysDataImpl_1", "imc-sim-service");
                errorMsg = String.format(errorMsg, DateUtils.format(limitDate));
                return errorMsg;
            }
        }
        return null;
    }

    /**
     * 根据Hero、Gourmet系统的请求条件，获取单据编号
     * @param paramContent
     * @return
     */
    private String getBillNoParamMethod(String paramContent) {
        // 格式为：checkNumber+"_"+location+"_"+businessDate
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        // The three request fields identify the check; together they form the bill-center key used
        // for every later lookup and save.
        String checkNumber = paramObject.getString("checkNumber");
        String location = paramObject.getString("location");
        String businessDate = paramObject.getString("businessDate");
        String errorMsg = ResManager.loadKDString("请求参数不合法。", "HeroGourmetSysDataImpl_5", "imc-sim-service");
        // Empty values and the literal texts "null" and "NULL" are rejected with the same message.
        // Only those two exact spellings are matched; any other text passes.
        if (StringUtils.isEmpty(checkNumber) || StringUtils.isEmpty(location) || StringUtils.isEmpty(businessDate)) {
            throw new KDBizException(errorMsg);
        }
        if ("null".equals(checkNumber) || "null".equals(location) || "null".equals(businessDate)) {
            throw new KDBizException(errorMsg);
        }
        if ("NULL".equals(checkNumber) || "NULL".equals(location) || "NULL".equals(businessDate)) {
            throw new KDBizException(errorMsg);
        }
        // For example, checkNumber 993179, location L1 and businessDate D give the bill number
        // "993179_L1_D".
        String billNo = checkNumber + "_" + location + "_" + businessDate;
        logger.info("getBillNoParamMethod, billNo:{}", billNo);
        return billNo;
    }

    /**
     * 根据Hero、Gourmet系统的请求条件，获取组织编码
     * @param paramContent
     * @return
     */
    private String getLocationParamMethod(String paramContent) {
        // This parses the JSON again on each call and does no validation. The callers in this
        // class run after getBillNoParamMethod has already rejected an empty location.
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String location = paramObject.getString("location");
        return location;
    }

    /**
     * 获取营业日期
     * @param paramContent
     * @return
     */
    private String getBusinessDateMethod(String paramContent) {
        // The business date is returned as raw text; callers either parse it with DateUtils or
        // prefix it to a time of day.
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String businessDate = paramObject.getString("businessDate");
        return businessDate;
    }

    /**
     * 处理创建账单逻辑
     * @param result
     */
    private void dealCreateBillCenterDataMethod(String result, String systemCode, String paramContent, List<BillVo> applyBillList) {
        // 获取Hero、Gourmet系统的对象
        HeroGourmetOrderVO heroGourmetOrderVO = getHeroGourmetOrderVoMethod(result);
        // 是否存在电子账单中心数据标志。
        boolean flag = false;
        // 获取原始订单编号
        String billNo = getBillNoParamMethod(paramContent);
        // The bill is looked up again by billno and system code, so repeated pulls update one
        // record instead of adding duplicates; flag only records which case applied, for the log.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        logger.info("dealCreateBillCenterDataMethod, billNo:{}, systemSource:{}", billNo, systemCode);
        // 创建过滤对象
        QFilter qFilter = new QFilter("billno", "=", billNo).and("system_code", "=", systemCode);
        // 获取账单对象。
        DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
        if (dynamicObject == null) {
            // 如果不存在，则创建新的账单对象
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
        } else {
            // 若存在账单数据，则设置标志为true
            flag = true;
        }
        logger.info("dealCreateBillCenterDataMethod, HeroGourmetSysDataImpl, flag:{}", flag);
        // 处理账单头的数据
        dealCreateBillHeaderDataMethod(dynamicObject, billNo, systemCode, paramContent, heroGourmetOrderVO);
        // 处理账单明细的数据
        dealCreateBillItemDataMethod(dynamicObject, paramContent, systemCode, heroGourmetOrderVO);
        // 处理账单支付的数据
        dealCreateBillPayDataMethod(dynamicObject, heroGourmetOrderVO, systemCode);
        // 处理账单对应的金额
        dealCountBillAmountMethod(dynamicObject);
        // 处理不能申请开票的数据
        billCenterInvoiceCommonService.dealSetNoCanOpenInvoiceMethod(dynamicObject);
        // 保存账单对象
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        // Both callers in this class pass a list, so after saving the bill is always formatted
        // into the response, followed by the zero-amount check.
        if (applyBillList != null) {
            // 格式化账单对象
            billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);
            // 判断，若可开票金额为0，则消息提示：当前订单中“可开票金额”为0。
            dealAmountIsNullMethod(dynamicObject, paramContent, billNo, applyBillList);
        }
    }

    /**
     * 处理可开票金额为0的错误提示消息集合。
     * @param dynamicObject 账单对象
     * @param paramContent 请求参数内容
     * @param billNo 单据编号
     * @param applyBillList 基础账单集合
     */
    private void dealAmountIsNullMethod(DynamicObject dynamicObject, String paramContent, String billNo, List<BillVo> applyBillList) {
        // 获取账单中的可开票金额
        BigDecimal invoicable_amount = dynamicObject.getBigDecimal("invoicable_amount");
        // The invoicable amount read here is the value dealCountBillAmountMethod wrote. On the
        // reuse path in getData it is the value stored from an earlier pull.
        logger.info("dealAmountIsNullMethod, billNo:{},invoicable_amount:{}", billNo, invoicable_amount);
        boolean amountIsNull = false;
        // 若可开票金额为null, 或等于0
        if (invoicable_amount == null || invoicable_amount.compareTo(BigDecimal.ZERO) == 0) {
            amountIsNull = true;
        }
        // 若为PC端单结的
        boolean opKey = dealCheckOpKeyMethod(paramContent);
        // With opKey "PC" a zero amount adds a BillWarnVo with warnNum 1. Otherwise it adds a
        // BillErrorVo with failNum 1. The message text is the same in both cases.
        if (opKey) {
            // 若可开票金额为0
            if (amountIsNull) {
                BillWarnVo billErrorVo = new BillWarnVo();
                // 当前订单中“可开票金额”为0。
                String warnMsg = ResManager.loadKDString("当前订单的“可开票金额”为0。", "HeroGourmetSysDataImpl_6", "imc-sim-service");
                billErrorVo.setWarnMsg(warnMsg);
                billErrorVo.setWarnNum(1);
                applyBillList.add(billErrorVo);
            }
        } else {
            // 若可开票金额为0
            if (amountIsNull) {
                BillErrorVo billErrorVo = new BillErrorVo();
                // 当前订单中“可开票金额”为0。
                String tipMsg = ResManager.loadKDString("当前订单的“可开票金额”为0。", "HeroGourmetSysDataImpl_6", "imc-sim-service");
                billErrorVo.setErrorMsg(tipMsg);
                billErrorVo.setFailNum(1);
                applyBillList.add(billErrorVo);
            }
        }
    }

    /**
     * 处理是否为PC端的标志。
     * @param paramContent
     * @return
     */
    private boolean dealCheckOpKeyMethod(String paramContent) {
        // 将内容转为对象
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        // 获取元素的值
        String opKey = jsonObject.getString("opKey");
        // The match is exact and case-sensitive; a missing or differently cased opKey counts as
        // not PC.
        return "PC".equals(opKey);
    }

    /**
     * 处理计算账单的金额
     * @param dynamicObject
     */
    private void dealCountBillAmountMethod(DynamicObject dynamicObject) {
        // 计算总金额
        BigDecimal totalAmount = dealCountCanItemAmountMethod(dynamicObject);
        // 计算可开票金额
        BigDecimal canPayAmount = dealCountCanPayAmountMethod(dynamicObject);
        // 计算可开票明细的总金额
        BigDecimal canItemAmount = dealCountCanItemAmountMethod(dynamicObject);
        // 比较可开票金额 和 可开票明细总金额 ，取最小的值
        BigDecimal canShareAmount = dealComparedAmountMethod(canPayAmount, canItemAmount);
        // totalAmount and canItemAmount both come from dealCountCanItemAmountMethod, so they are
        // equal. Each item's share is therefore productAmount / canItemAmount × canShareAmount.
        // For example, items of 223.00 and 223.00 with 300.00 of invoicable payments give 150.00
        // each.
        logger.info("dealCountBillAmountMethod, totalAmount:{}, canPayAmount:{}, canItemAmount:{}, canShareAmount:{}",
                totalAmount, canPayAmount, canItemAmount, canShareAmount);
        // 更新可开票金额和剩余金额为当前可开票金额
        dealUpdateOpenInvoiceAmount(dynamicObject, canShareAmount);
        // 若可开票金额和剩余金额为0
        if (canShareAmount.compareTo(BigDecimal.ZERO) == 0) {
            // 不满足金额分摊的处理，可开票金额为0！
            logger.error("不满足金额分摊的处理，可开票金额为0！");
            return;
        }
        // 若剩余金额等于 可开票明细金额，则不需要进行金额分摊逻辑
        if (canShareAmount.compareTo(canItemAmount) == 0) {
            logger.error("可开票金额与可明细项金额相等，不用分摊处理！");
            // 直接设置明细里的开票均摊金额为开票金额
            dealSetAvgAmountMethod(dynamicObject);
            return;
        }
        // 存储符合条件的对象
        List<DynamicObject> itemObjectList = new ArrayList<>();
        // 获取账单对象的明细集合
        DynamicObjectCollection billItemCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        for (DynamicObject billItemObject : billItemCollection) {
            // 获取明细的开票金额
            BigDecimal productAmount = billItemObject.getBigDecimal("product_amount");
            // 是否可以申请开票为：否则跳过
            String invoicable_switch = billItemObject.getString("invoicable_switch");
            // 若不能申请开票，或 开票金额为null，则跳过该数据
            if ("0".equals(invoicable_switch) || productAmount == null || productAmount.compareTo(BigDecimal.ZERO) == 0) continue;
            // 获取产品编码
            String productCode = billItemObject.getString("product_code");
            // 分摊可开票金额逻辑
            BigDecimal avgAmount = countShareAmountMethod(totalAmount, canShareAmount, productAmount);
            // Each share is rounded to 2 decimals on its own, so the rounded shares may not add up
            // to canShareAmount; the tail step below settles the difference.
            logger.info("dealCountBillAmountMethod, productCode:{}, productAmount:{}, avgAmount:{}", productCode, productAmount, avgAmount);
            // 设置开票明细的开票均摊金额
            billItemObject.set("avg_amount", avgAmount);
            // 设置未下推金额为 开票均摊金额
            billItemObject.set("unpushamount", avgAmount);
            // 获取当前的税率
            BigDecimal taxRate = billItemObject.getBigDecimal("tax_rate");
            // 根据税率重新设置 开票均摊价，含税
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(avgAmount.toString()), BigDecimal.ZERO, taxRate.toString(), true);
            // 设置明细的税额 为 开票均摊金额 * 税率
            billItemObject.set("tax_amount", taxAmount);
            // 设置未下推税额
            billItemObject.set("unpushtax", taxAmount);
            // Only rows that actually received a share are collected, and their order is kept so
            // that the tail step can treat the last one as the remainder row.
            itemObjectList.add(billItemObject);
        }
        // 处理尾差额
        dealTailDifferenceAmountMethod(itemObjectList, canShareAmount);
    }

    /**
     * 比较支付可开票金额与明细可开票金额，取较小的值
     * @param canPayAmount
     * @param canItemAmount
     * @return
     */
    private BigDecimal dealComparedAmountMethod(BigDecimal canPayAmount, BigDecimal canItemAmount) {
        BigDecimal canShareAmount;
        // When the two values are equal, either one is returned, since they are the same.
        if (canPayAmount.compareTo(canItemAmount) >= 0) {
            canShareAmount = canItemAmount;
        } else {
            canShareAmount = canPayAmount;
        }
        return canShareAmount;
    }

    /**
     * 计算可开票的明细总金额 （汇总账单明细金额）
     * @param dynamicObject
     * @return
     */
    private BigDecimal dealCountCanItemAmountMethod(DynamicObject dynamicObject) {
        // The sum starts at 0.00 and adds only rows whose invoicable_switch is "1". With no such
        // rows the result is 0.00, which makes dealCountBillAmountMethod stop early.
        BigDecimal canItemAmount = new BigDecimal("0.00");
        // 获取明细的动态对象集合
        DynamicObjectCollection itemDataCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        for (DynamicObject itemDataObject : itemDataCollection) {
            String invoicable_switch = itemDataObject.getString("invoicable_switch");
            BigDecimal product_amount = itemDataObject.getBigDecimal("product_amount");
            if ("1".equals(invoicable_switch)) {
                canItemAmount = canItemAmount.add(product_amount);
            }
        }
        return canItemAmount;
    }

    /**
     * 计算可开票的支付总金额
     * @param dynamicObject
     * @return
     */
    private BigDecimal dealCountCanPayAmountMethod(DynamicObject dynamicObject) {
        // Only payment rows whose is_invoiced is "1" count. That flag was copied from the
        // payment-method configuration in dealCreateBillPayDataMethod.
        BigDecimal canPayAmount = new BigDecimal("0.00");
        // 获取支付的动态对象集合
        DynamicObjectCollection payDataCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_pay_data");
        for (DynamicObject payDataObject : payDataCollection) {
            String is_invoiced = payDataObject.getString("is_invoiced");
            BigDecimal pay_amount = payDataObject.getBigDecimal("pay_amount");
            if ("1".equals(is_invoiced)) {
                canPayAmount = canPayAmount.add(pay_amount);
            }
        }
        return canPayAmount;
    }

    /**
     * 更新可开票金额和剩余金额为当前可开票金额
     * @param dynamicObject
     * @param canShareAmount
     */
    private void dealUpdateOpenInvoiceAmount(DynamicObject dynamicObject, BigDecimal canShareAmount) {
        // This overwrites the header values, which were first set to the full payment total in
        // dealCreateBillHeaderDataMethod.
        dynamicObject.set("invoicable_amount", canShareAmount);
        dynamicObject.set("remain_amount", canShareAmount);
    }

    /**
     * 无需分摊时，明细的开票均摊金额直接取产品金额
     * @param dynamicObject
     */
    private void dealSetAvgAmountMethod(DynamicObject dynamicObject) {
        // 获取账单对象的明细集合
        DynamicObjectCollection billItemCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        // 遍历账单明细对象
        for (DynamicObject billItemObject : billItemCollection) {
            // 获取可开票的明细的金额（即是产品金额）
            BigDecimal productAmount = billItemObject.getBigDecimal("product_amount");
            // 开票均摊金额重新设置
            billItemObject.set("avg_amount", productAmount);
        }
    }

    /**
     * 分摊可开票明细金额
     * @param itemObjectList 开票均摊金额分摊对象集合
     * @param disTotalAmount 分摊可开票的明细总金额
     */
    private void dealTailDifferenceAmountMethod(List<DynamicObject> itemObjectList, BigDecimal disTotalAmount) {
        // 存储开票均摊金额的值
        BigDecimal sumAmount = new BigDecimal("0.00");
        // The loop sums every share except the last one; the last row then takes whatever is left
        // of the target amount.
        for (int i = 0; i < itemObjectList.size() - 1; i++) {
            DynamicObject dynamicObject = itemObjectList.get(i);
            BigDecimal openInvoiceAmount = dynamicObject.getBigDecimal("avg_amount");
            sumAmount = sumAmount.add(openInvoiceAmount);
        }
        // 取得最后一个对象
        DynamicObject lastDynamicObject = itemObjectList.get(itemObjectList.size() - 1);
        // 取出开票均摊金额，用以可开票明细总金额比较。
        BigDecimal lastBillAmount = lastDynamicObject.getBigDecimal("avg_amount");
        // 计算尾差值 = 可开票明细总金额 - 总开票均摊的金额
        BigDecimal disAmount = disTotalAmount.subtract(sumAmount);
        logger.info("dealShareItemOpenAmountMethod, lastBillAmount:{}, disAmount:{}", lastBillAmount, disAmount);
        // The last row is rewritten only when its rounded share differs from the remainder; in
        // that case its unpushed amount, tax and unpushed tax are recalculated to match.
        if (lastBillAmount.compareTo(disAmount) != 0) {
            DynamicObject lastBillObject = itemObjectList.get(itemObjectList.size() - 1);
            // 设置开票均摊金额为尾差值。
            lastBillObject.set("avg_amount", disAmount);
            // 设置未下推金额为 开票均摊金额
            lastBillObject.set("unpushamount", disAmount);
            // 获取当前的税率
            BigDecimal taxRate = lastBillObject.getBigDecimal("tax_rate");
            // 根据税率重新设置 开票均摊价，含税
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(disAmount.toString()), BigDecimal.ZERO, taxRate.toString(), true);
            // 设置明细的税额 为 开票均摊金额 * 税率
            lastBillObject.set("tax_amount", taxAmount);
            // 设置未下推税额
            lastBillObject.set("unpushtax", taxAmount);
        }
    }

    /**
     * 计算分摊金额的金额
     * @param billTotalAmount
     * @param canShareAmount
     * @param productAmount
     * @return
     */
    private BigDecimal countShareAmountMethod(BigDecimal billTotalAmount, BigDecimal canShareAmount, BigDecimal productAmount) {
        logger.info("countShareAmountMethod, productAmount:{}, billTotalAmount:{}, canShareAmount:{}", productAmount, billTotalAmount, canShareAmount);
        // 使用公式计算出均摊的金额。
        double product_amount = productAmount.doubleValue();
        double bill_total_amount = billTotalAmount.doubleValue();
        double can_share_amount = canShareAmount.doubleValue();
        double avg_amount = (product_amount / bill_total_amount) * can_share_amount;
        // The result is rounded half-up to 2 decimals; for example 100 / 300 × 200 = 66.666…
        // becomes 66.67.
        BigDecimal avgAmount = BigDecimal.valueOf(avg_amount).setScale(2, BigDecimal.ROUND_HALF_UP);
        return avgAmount;
    }

    /**
     * 处理账单支付的数据
     * @param dynamicObject
     * @param heroGourmetOrderVO
     * @param systemCode
     */
    private void dealCreateBillPayDataMethod(DynamicObject dynamicObject, HeroGourmetOrderVO heroGourmetOrderVO, String systemCode) {
        // 获取支付明细动态对象集合
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_pay_data");
        // A null collection means the bill entity has no payment entry, and the whole pull stops.
        if (dynamicObjectCollection == null) {
            // 当前账单中心“支付明细区”元数据不存在。
            String errorMsg = ResManager.loadKDString("当前账单中心“支付明细区”元数据不存在。", "HeroGourmetSysDataImpl_9", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        // 若存在明细数据，则清空集合数据。
        if (dynamicObjectCollection.size() > 0) {
            // Clearing the collection makes a re-pull replace the stored payment rows instead of
            // adding to them.
            dynamicObjectCollection.clear();
        }
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // 获取支付的数据
        List<HeroGourmetPaymentVO> payments = heroGourmetOrderVO.getPayments();
        // Every payment code must have a configuration with a non-empty invoicable flag. A single
        // unmatched code throws and aborts the whole pull, and getData turns that into an error
        // entry.
        for (HeroGourmetPaymentVO heroGourmetPaymentVO : payments) {
            // 创建新的支付项对象
            DynamicObject payObject = dynamicObjectCollection.addNew();
            // 获取支付编码
            String paymentMethod = heroGourmetPaymentVO.getCode();
            // 设置支付编码
            payObject.set("pay_code", paymentMethod);
            // 设置支付金额
            payObject.set("pay_amount", heroGourmetPaymentVO.getAmount());
            // 设置支付名称
            payObject.set("pay_name", heroGourmetPaymentVO.getName());
            // 获取支付方式配置数据
            DynamicObject paymentObject = billCenterInvoiceCommonService.getPaymentObjectMethod(paymentMethod, null, systemCode);
            if (paymentObject != null) {
                // 设置支付编码下的支付名称。
                payObject.set("pay_desc", paymentObject.getString("name"));
                // 设置是否支持开票
                String is_invoiced = paymentObject.getString("invoicable");
                if (StringUtils.isEmpty(is_invoiced)) {
                    // 当前支付编码%1$s，对应的支付方式是否开票字段属性为空。
                    String errorMsg = ResManager.loadKDString("当前支付编码%1$s，对应的支付方式是否开票字段属性为空。", "HeroGourmetSysDataImpl_10", "imc-sim-service");
                    errorMsg = String.format(errorMsg, paymentMethod);
                    throw new KDBizException(errorMsg);
                }
                payObject.set("is_invoiced", is_invoiced);
            } else {
                // 当前支付编码：“%1$s”，未匹配到支付方式配置数据。
                String errorMsg = ResManager.loadKDString("当前支付编码：“%1$s”，未匹配到支付方式配置数据。", "HeroGourmetSysDataImpl_11", "imc-sim-service");
                errorMsg = String.format(errorMsg, paymentMethod);
                throw new KDBizException(errorMsg);
            }
        }
    }

    /**
     * 创建账单项的数据
     * @param dynamicObject
     * @param paramContent
     * @param systemCode
     * @param heroGourmetOrderVO
     */
    private void dealCreateBillItemDataMethod(DynamicObject dynamicObject, String paramContent, String systemCode, HeroGourmetOrderVO heroGourmetOrderVO) {
        // Item rows are built first from the check items and then from the service charges, and
        // both kinds go into the same item collection.
        logger.info("dealCreateBillItemDataMethod, paramContent:{}", paramContent);
        // 获取明细动态对象集合
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        if (dynamicObjectCollection == null) {
            // 当前账单中心商品明细区元数据不存在！
            String errorMsg = ResManager.loadKDString("当前账单中心商品明细区元数据不存在！", "HeroGourmetSysDataImpl_12", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        // 若存在明细数据，则清空集合数据。
        if (dynamicObjectCollection.size() > 0) {
            dynamicObjectCollection.clear();
        }
        // 获取账单明细数据
        List<HeroGourmetItemsVO> items = heroGourmetOrderVO.getItems();
        // 商品id
        int row = 1;
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        for (HeroGourmetItemsVO heroGourmetItemsVO : items) {
            // 创建新的账单项对象
            DynamicObject itemObject = dynamicObjectCollection.addNew();
            // 设置商品id
            itemObject.set("product_id", row);
            // 设置商品名称
            itemObject.set("product_name", heroGourmetItemsVO.getName());
            // 设置产品大类
            HeroGourmetDepartmentVO departmentObject = heroGourmetItemsVO.getDepartment();
            // A missing department aborts the pull, because its code is needed to build the
            // product code that the goods configuration is matched by.
            if (departmentObject == null) {
                // 产品大类对象为空。
                String errorMsg = ResManager.loadKDString("产品大类对象为空。", "HeroGourmetSysDataImpl_13", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            // 获取产品编码拼接上组织
            String sourceOrgCode = getLocationParamMethod(paramContent);
            String productType = departmentObject.getCode();
            // 设置商品编码， 产品编码 = 部门编码 + "-" + 组织编码
            String productCode = productType + "-" + sourceOrgCode;
            itemObject.set("product_code", productCode);
            // 设置产品分类 , Hero、Gourmet系统，产品分类=部门编码编码_组织编码 （即：与商品编码字段保持一致，都是主体产品，不是子产品）
            itemObject.set("product_type", productCode);
            String quantity = heroGourmetItemsVO.getQty();
            BigDecimal productNum;
            // An empty qty becomes zero for product_quantity.
            if (StringUtils.isEmpty(quantity)) {
                productNum = BigDecimal.ZERO;
            } else {
                productNum = new BigDecimal(quantity);
            }
            // 设置产品数量
            itemObject.set("product_quantity", productNum);
            String total = heroGourmetItemsVO.getTotal();
            // 设置产品金额
            BigDecimal productAmount;
            if (StringUtils.isEmpty(total)) {
                productAmount = BigDecimal.ZERO;
            } else {
                productAmount = new BigDecimal(total);
            }
            // 设置产品金额
            itemObject.set("product_amount", productAmount);
            String unitPrice = heroGourmetItemsVO.getUnitPrice();
            // 设置产品单价
            BigDecimal price;
            // Without a unit price, the price is the total divided by the qty text, to 2 decimals,
            // rounded half-up; for example 223.00 with qty 2 gives 111.50.
            if (StringUtils.isEmpty(unitPrice)) {
                // 产品金额 除以 产品数量
                price = productNum.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                        : new BigDecimal(productAmount.toString()).divide(productNum, 2, BigDecimal.ROUND_HALF_UP);
            } else {
                price = new BigDecimal(unitPrice);
            }
            itemObject.set("product_price", price);
            // 开票均摊金额，暂时赋值为0
            itemObject.set("avg_amount", BigDecimal.ZERO);
            logger.info("dealCreateBillItemDataMethod, systemCode:{}, sourceOrgCode:{}", systemCode, sourceOrgCode);
            // 获取开票云组织数据对象
            QFilter qFilter = new QFilter("system_code", "=", systemCode).and("number", "=", sourceOrgCode);
            // The billing organisation is matched by the request location within this system; if
            // there is no match the pull stops.
            DynamicObject orgObject = billCenterInvoiceCommonService.getOrgMethod(qFilter);
            if (orgObject == null) {
                // 当前酒餐代码“%1$s”，未匹配到相关的“开票云组织数据”。
                String errorMsg = ResManager.loadKDString("当前酒餐代码“%1$s”，未匹配到相关的“开票云组织数据”。", "HeroGourmetSysDataImpl_8", "imc-sim-service");
                errorMsg = String.format(errorMsg, sourceOrgCode);
                throw new KDBizException(errorMsg);
            }
            logger.info("dealCreateBillItemDataMethod, 匹配到的组织对象是:{}", orgObject);
            // 设置组织
            itemObject.set("orgid", orgObject);
            // 设置Hero、Gourmet系统的相关字段
            dealHeroGourmetDimensionMethod(productCode, orgObject, itemObject);
            // 获取当前的税率
            BigDecimal taxRate = itemObject.getBigDecimal("tax_rate");
            // 根据税率计算税额，含税
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(productAmount.toString()), BigDecimal.ZERO, taxRate.toString(), true);
            // 设置明细的税额
            itemObject.set("tax_amount", taxAmount);
            // 设置消费时间
            String consumeTime = getBusinessDateMethod(paramContent) + " " + heroGourmetOrderVO.getCloseTime();
            // The consume time joins the business date and the close time with a space and is
            // parsed as "yyyy-MM-dd HH:mm:ss".
            itemObject.set("consume_time", DateUtils.stringToDate(consumeTime, "yyyy-MM-dd HH:mm:ss"));
            // 设置账单订单号
            itemObject.set("folio_no", null);
            // 设置餐位费区
            itemObject.set("tc_group", null);
            // 设置子订单号为组织编码
            itemObject.set("sub_order_no", sourceOrgCode);
            // 设置未下推金额
            itemObject.set("unpushamount", productAmount);
            // 设置未下推税额
            itemObject.set("unpushtax", taxAmount);
            // 设置未下推数量
            itemObject.set("unpushnum", quantity);
            // 设置明细序列及下推状态为：-1 未下推
            itemObject.set("rowpushstatus", "-1");
            // 若产品金额为0, 则设置无法申请开票
            if (productAmount.compareTo(BigDecimal.ZERO) == 0) {
                itemObject.set("invoicable_switch", "0");
                itemObject.set("rowpushstatus","1");
            }
            // 设置开票类型
            dealSetItemOpenInvoiceTypeMethod(itemObject, systemCode, productCode, orgObject.getLong("id"));
            // 处理开票申请号
            itemObject.set("apply_no", systemCode);
            row++;
        }
        // 执行记录内容日志数据
        logger.info("执行中Hero、Gourmet消费明细集合大小是:{}", dynamicObjectCollection.size());
        // row值设置为新的值，重复利用
        row = dynamicObjectCollection.size() + 1;
        // 获取服务费账单数据
        List<HeroGourmetServiceChargeVO> serviceChargeList = heroGourmetOrderVO.getServiceCharge();
        // Each service charge becomes its own row with quantity 1, and its code is used as both
        // the name and the base of the product code.
        for (HeroGourmetServiceChargeVO serviceChargeVO : serviceChargeList) {
            // 创建新的账单项对象
            DynamicObject itemObject = dynamicObjectCollection.addNew();
            // 设置商品id
            itemObject.set("product_id", row);
            // 设置商品名称
            itemObject.set("product_name", serviceChargeVO.getCode());
            // 获取产品编码拼接上组织
            String sourceOrgCode = getLocationParamMethod(paramContent);
            String productCode = serviceChargeVO.getCode() + "-" + sourceOrgCode;
            // 设置商品编码， 产品编码 = 服务费编码 + "-" + 组织编码
            itemObject.set("product_code", productCode);
            // 设置产品分类，与商品编码字段保持一致
            itemObject.set("product_type", productCode);
            // With the quantity fixed at 1, dividing by it leaves the amount unchanged.
            BigDecimal productNum = BigDecimal.ONE;
            // 设置产品数量
            itemObject.set("product_quantity", productNum);
            String total = serviceChargeVO.getAmount();
            // 设置产品金额
            BigDecimal productAmount;
            if (StringUtils.isEmpty(total)) {
                productAmount = BigDecimal.ZERO;
            } else {
                productAmount = new BigDecimal(total);
            }
            // 设置产品金额
            itemObject.set("product_amount", productAmount);
            // The unit price is read from the same amount field, so the price equals the amount;
            // an empty amount gives a price of 0.
            String unitPrice = serviceChargeVO.getAmount();
            // 设置产品单价
            BigDecimal price;
            if (StringUtils.isEmpty(unitPrice)) {
                // 产品金额 除以 产品数量
                price = new BigDecimal(productAmount.toString()).divide(productNum).setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                price = new BigDecimal(unitPrice);
            }
            itemObject.set("product_price", price);
            // 开票均摊金额，暂时赋值为0
            itemObject.set("avg_amount", BigDecimal.ZERO);
            logger.info("dealCreateBillChargeDataMethod, systemCode:{}, sourceOrgCode:{}", systemCode, sourceOrgCode);
            // 获取开票云组织数据对象
            QFilter qFilter = new QFilter("system_code", "=", systemCode).and("number", "=", sourceOrgCode);
            // Service-charge rows use the same organisation lookup as item rows and fail the same
            // way when no organisation matches.
            DynamicObject orgObject = billCenterInvoiceCommonService.getOrgMethod(qFilter);
            if (orgObject == null) {
                // 当前酒餐代码“%1$s”，未匹配到相关的“开票云组织数据”。
                String errorMsg = ResManager.loadKDString("当前酒餐代码“%1$s”，未匹配到相关的“开票云组织数据”。", "HeroGourmetSysDataImpl_8", "imc-sim-service");
                errorMsg = String.format(errorMsg, sourceOrgCode);
                throw new KDBizException(errorMsg);
            }
            logger.info("dealCreateBillChargeDataMethod, 匹配到的组织对象是:{}", orgObject);
            // 设置组织
            itemObject.set("orgid", orgObject);
            // 设置Hero、Gourmet系统的相关字段
            dealHeroGourmetDimensionMethod(productCode, orgObject, itemObject);
            // 获取当前的税率
            BigDecimal taxRate = itemObject.getBigDecimal("tax_rate");
            // 根据税率计算税额，含税
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(productAmount.toString()), BigDecimal.ZERO, taxRate.toString(), true);
            // 设置明细的税额
            itemObject.set("tax_amount", taxAmount);
            // 若产品金额为0, 则设置无法申请开票
            if (productAmount.compareTo(BigDecimal.ZERO) == 0) {
                itemObject.set("invoicable_switch", "0");
            }
            // 设置消费时间
            String consumeTime = getBusinessDateMethod(paramContent) + " " + heroGourmetOrderVO.getCloseTime();
            itemObject.set("consume_time", DateUtils.stringToDate(consumeTime, "yyyy-MM-dd HH:mm:ss"));
            // 设置账单订单号
            itemObject.set("folio_no", null);
            // 设置餐位费区
            itemObject.set("tc_group", null);
            // 设置子订单号为组织编码
            itemObject.set("sub_order_no", sourceOrgCode);
            // 设置未下推金额
            itemObject.set("unpushamount", productAmount);
            // 设置未下推税额
            itemObject.set("unpushtax", taxAmount);
            // 设置未下推数量
            itemObject.set("unpushnum", productNum);
            // 设置明细序列及下推状态为：-1 未下推
            itemObject.set("rowpushstatus", "-1");
            // 若产品金额为0, 则设置无法申请开票
            if (productAmount.compareTo(BigDecimal.ZERO) == 0) {
                // Zero charges end with switch "0" and status "1", like zero-amount items.
                itemObject.set("invoicable_switch", "0");
                itemObject.set("rowpushstatus","1");
            }
            // 设置开票类型
            dealSetItemOpenInvoiceTypeMethod(itemObject, systemCode, productCode, orgObject.getLong("id"));
            // 处理开票申请号
            itemObject.set("apply_no", systemCode);
            row++;
        }
        // 执行记录内容日志数据
        logger.info("执行完成Hero、Gourmet消费明细集合大小是:{}", dynamicObjectCollection.size());
    }

    /**
     * 设置开票类型
     * @param itemObject
     * @param systemCode
     * @param productCode
     * @param orgId
     */
    private void dealSetItemOpenInvoiceTypeMethod(DynamicObject itemObject, String systemCode, String productCode, long orgId) {
        // The special-invoice configuration is looked up by system code, organisation id and
        // product code, with the last argument left null.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // 获取专票对象
        DynamicObject specialInvoiceObject = billCenterInvoiceCommonService.dealGetSpecialInvoiceMethod(systemCode, orgId, productCode, null);
        // Without a matching configuration the row gets type "02".
        if (specialInvoiceObject == null) {
            // 开票类型为全电， 01是专普系统下的，规则，02配置为默认前端过来的就是全电
            itemObject.set("openinvoicetype", "02");
        } else {
            String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");
            // 开票类型为全电
            if(StringUtils.isBlank(is_special_invoice) || "0".equals(is_special_invoice)) {
                itemObject.set("openinvoicetype", "02");
            } else {
                // 开票类型为专票(专普系统的关键字字段)
                itemObject.set("openinvoicetype", "01");
            }
        }
    }

    /**
     * 设置Hero、Gourmet系统的相关字段
     * @param productCode
     * @param orgObject
     * @param itemObject
     */
    private void dealHeroGourmetDimensionMethod(String productCode, DynamicObject orgObject, DynamicObject itemObject) {
        // The organisation id starts as the matched organisation and is replaced by the sale
        // organisation when the product is flagged for that.
        Long orgId = orgObject.getLong("id");
        logger.info("dealHeroGourmetDimensionMethod, orgid:{}, productCode:{}", orgId, productCode);
        // 配置条件
        QFilter orgFilter = ImcBaseDataHelper.getGoodsInfoFilter(orgId);
        // 产品编码
        QFilter qFilter2 = new QFilter("number", "=", productCode).and("enable", "=", "1");
        // The first load fetches only the id of an enabled goods record with this number, within
        // the organisation scope from ImcBaseDataHelper; the second load reads the full record by
        // that id.
        DynamicObject productObject = BusinessDataServiceHelper.loadSingle("bdm_goods_info", "id", new QFilter[]{orgFilter, qFilter2});
        if (productObject != null) {
            Long pkId = productObject.getLong("id");
            // 加载完整数据
            productObject = BusinessDataServiceHelper.loadSingle(pkId, "bdm_goods_info");
            String saleFlag = productObject.getString("sale_flag");
            String saleTaxNo = productObject.getString("sale_tax_no");
            // 校验税率不能为空
            if (StringUtils.isEmpty(productObject.getString("taxrate"))) {
                // 当前产品编码%1$s“税率”不能为空。
                String errorMsg = ResManager.loadKDString("当前产品编码%1$s“税率”不能为空。", "HeroGourmetSysDataImpl_15", "imc-sim-service");
                errorMsg = String.format(errorMsg, productCode);
                throw new KDBizException(errorMsg);
            }
            // 设置税率, 税率是小数形式
            itemObject.set("tax_rate", new BigDecimal(productObject.getString("taxrate")));
            // 如果产品已启用代销功能
            if ("1".equals(saleFlag)) {
                // 获取代销组织对象的值
                DynamicObject dynamicObject = productObject.getDynamicObject("sale_org");
                if (dynamicObject == null) {
                    // 当前产品编码“%1$s”，请配置“代售组织”。
                    String errorMsg = ResManager.loadKDString("当前产品编码“%1$s”，请配置“代售组织”。", "HeroGourmetSysDataImpl_16", "imc-sim-service");
                    errorMsg = String.format(errorMsg, productCode);
                    throw new KDBizException(errorMsg);
                }
                // 将orgId设置为代销组织id
                orgId = dynamicObject.getLong("id");
            }
            // 获取是否开票的标志，字段为：“是否开票”---含有文本框：是\否
            if ("1".equals(productObject.getString("isopeninvoice"))) {
                // 允许申请开票
                itemObject.set("invoicable_switch", "1");
            } else {
                // 不允许申请开票
                itemObject.set("invoicable_switch", "0");
            }
            String taxNo;
            // 如果是代销，设置销方税号，使用代销组织税号
            if (StringUtils.isNotEmpty(saleTaxNo)) {
                taxNo = saleTaxNo;
            } else {
                // 获取原始的组织对象的id
                Long orgId2 = orgObject.getLong("id");
                // 根据组织对象查询出对应的企业对象()
                taxNo = TaxUtils.getEnterpriseDynamicObjectByOrg(orgId2).getString("number");
            }
            // orgid is overwritten with a plain id, replacing the organisation object the caller
            // set. splitkey takes the same value as tax_no.
            itemObject.set("orgid", orgId);
            itemObject.set("tax_no", taxNo);
            itemObject.set("splitkey", taxNo);
            // 规格型号
            itemObject.set("specification", productObject.getString("specifications"));
            // 产品单位字段
            itemObject.set("product_unit", productObject.getString("unit"));
            // 获取编码对象
            DynamicObject taxCodeObject = productObject.getDynamicObject("taxcode");
            if (taxCodeObject != null) {
                // 设置商品税码开票云
                itemObject.set("tax_code", taxCodeObject.getString("number"));
            } else {
                itemObject.set("tax_code", null);
            }
            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            // The item type is resolved from the full goods record by the common service.
            DynamicObject itemTypeObject = billCenterInvoiceCommonService.getBillCenterItemType(productObject);
            // 设置商品类型对象
            itemObject.set("itemtype", itemTypeObject);
        } else {
            // 当前产品编码%1$s，未匹配到对应“开票项数据”。请前往“发票云>基础资料>开票项管理” 配置。
            String errorMsg = ResManager.loadKDString("当前产品编码%1$s，未匹配到对应“开票项数据”。请前往“发票云>基础资料>开票项管理” 配置。",
                    "HeroGourmetSysDataImpl_17", "imc-sim-service");
            errorMsg = String.format(errorMsg, productCode);
            // A product code with no enabled goods record in scope aborts the pull, and the
            // message names the code.
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * Hero、Gourmet系统，处理账单头的数据，赋值操作。
     * @param dynamicObject
     * @param billNo
     * @param systemCode
     * @param paramContent
     */
    private void dealCreateBillHeaderDataMethod(DynamicObject dynamicObject, String billNo, String systemCode, String paramContent, HeroGourmetOrderVO heroGourmetOrderVO) {
        // Every rebuild resets the header: push status -1, invoice status "0" and invoiced amount
        // zero, whatever the record held before.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // 原始订单编号
        dynamicObject.set("billno", billNo);
        // 请求参数的原始数据
        dynamicObject.set("bill_json_data", paramContent);
        // 单据状态
        dynamicObject.set("billstatus", "C");
        // 账单下推状态：未下推
        dynamicObject.set("pushstatus", "-1");
        // 系统编码
        dynamicObject.set("system_code", systemCode);
        // 查询系统名称
        String systemName = billCenterInvoiceCommonService.getSystemNameMethod(systemCode);
        logger.info("dealCreateBillHeaderDataMethod, systemName:{}, systemCode:{}", systemName, systemCode);
        // 设置系统名称
        dynamicObject.set("system_name", systemName);
        // 获取前端配置的系统对象
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        // The system configuration is loaded again here rather than passed in, and it is linked to
        // the bill as its system.
        DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
        // 接入系统对象参数
        dynamicObject.set("system", frontSystemObject);
        String orgCode = getLocationParamMethod(paramContent);
        logger.info("dealCreateBillHeaderDataMethod, orgCode:{}", orgCode);
        // 设置组织编码
        dynamicObject.set("org_code", orgCode);
        // 获取组织名称
        String orgName = billCenterInvoiceCommonService.getOrgNameMethod(orgCode, systemCode);
        logger.info("dealCreateBillHeaderDataMethod, orgName:{}", orgName);
        // 设置组织名称
        dynamicObject.set("org_name", orgName);
        // 获取组织数据对象
        QFilter qFilter = new QFilter("system_code", "=", systemCode).and("number", "=", orgCode);
        // Unlike the item rows, a missing organisation does not fail here; the header's org is
        // simply set to null.
        DynamicObject orgObject = billCenterInvoiceCommonService.getOrgMethod(qFilter);
        if (orgObject != null) {
            logger.info("dealCreateBillHeaderDataMethod, orgId:{}", orgObject.getLong("id"));
        }
        // 设置账单归属的组织。
        dynamicObject.set("org", orgObject);
        // 当前自定义名称为空
        dynamicObject.set("custom_name", null);
        // 下推前设置账单中心的账单产生日期
        dynamicObject.set("bill_create_time", new Date());
        // 账单中心的创建日期
        dynamicObject.set("createtime", new Date());
        // 账单中心的创建人
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        // 营业日期字符串
        String billDate = getBusinessDateMethod(paramContent);
        // 设置账单日期
        dynamicObject.set("bill_date", DateUtils.stringToDate(billDate));
        // 设置用户手机号，null
        dynamicObject.set("user_phone", null);
        // 备注字段, null
        dynamicObject.set("remark", null);
        // 总金额
        BigDecimal totalAmount = getTotalAmountMethod(heroGourmetOrderVO);
        // 设置这张账单的总金额，以支付金额为准。
        dynamicObject.set("total_amount", totalAmount);
        // 初始可开票金额就是总金额
        dynamicObject.set("invoicable_amount", totalAmount);
        // 开票金额，默认0
        dynamicObject.set("invoice_amount", BigDecimal.ZERO);
        // 剩余可开票金额，默认值与总金额保持一致
        dynamicObject.set("remain_amount", totalAmount);
        // 账单发票状态：未开票
        dynamicObject.set("invoice_status", "0");
        // 桌台号
        dynamicObject.set("table_no", heroGourmetOrderVO.getTableNumber());
        // 开台员工编码
        dynamicObject.set("open_emp_no", heroGourmetOrderVO.getOpenEmployeeCode());
        // 开台员工姓名
        dynamicObject.set("open_emp_name", heroGourmetOrderVO.getOpenEmployeeName());
        // 设置开台时间
        String beginDate = getBusinessDateMethod(paramContent) + " " + heroGourmetOrderVO.getOpenTime();
        // The open and close times are each joined to the business date with a space and parsed as
        // "yyyy-MM-dd HH:mm:ss".
        dynamicObject.set("begin_date", DateUtils.stringToDate(beginDate, "yyyy-MM-dd HH:mm:ss"));
        // 设置关单时间
        String endDate = getBusinessDateMethod(paramContent) + " " + heroGourmetOrderVO.getCloseTime();
        dynamicObject.set("end_date", DateUtils.stringToDate(endDate, "yyyy-MM-dd HH:mm:ss"));
        // 设置是否含税标志为：1
        dynamicObject.set("hsbz", "1");
    }

    /**
     * 获取当前订单的总金额
     * @param heroGourmetOrderVO
     * @return
     */
    private BigDecimal getTotalAmountMethod(HeroGourmetOrderVO heroGourmetOrderVO) {
        // Payments with an empty amount are skipped; for example, the sample data's single payment
        // gives 446.00.
        List<HeroGourmetPaymentVO> paymentList = heroGourmetOrderVO.getPayments();
        BigDecimal paymentAmount = new BigDecimal("0.00");
        for (HeroGourmetPaymentVO heroGourmetPaymentVO : paymentList) {
            String amount = heroGourmetPaymentVO.getAmount();
            if (StringUtils.isEmpty(amount)) continue;
            paymentAmount = paymentAmount.add(new BigDecimal(amount));
        }
        return paymentAmount;
    }

    /**
     * 获取测试数据
     * @return
     */
    private String getTestDemo() {
        // 获取测试数据
        String result = "{\"tableNumber\":\"0002\",\"tableName\":\"0002\",\"checkNumber\":\"993179\",\"openEmployeeCode\":\"00001\",\"openEmployeeName\":\"00001\",\"openTime\":\"14:45:58\","+
                "\"closeTime\":\"14:46:06\",\"voidTime\":\"\",\"serviceChargeTotal\":\"0.00\",\"serviceCharge\":[{\"code\":\"FSERV_TOT1\",\"amount\":\"0.00\"},"+
                "{\"code\":\"FSERV_TOT2\",\"amount\":\"0.00\"}],\"taxes\":[{\"code\":\"FTAX_TOT1\",\"name\":\"FTAX_TOT1\",\"amount\":\"0.00\"},"+
                "{\"code\":\"FTAX_TOT2\",\"name\":\"FTAX_TOT2\",\"amount\":\"0.00\"},{\"code\":\"FTAX_TOT3\",\"name\":\"FTAX_TOT3\",\"amount\":\"0.00\"}],"+
                "\"checkTotal\":\"446.00\",\"items\":[{\"code\":\"5630\",\"name\":\"团购午餐/平日\",\"qty\":\"1.0\",\"unitPrice\":\"223.00\",\"total\":\"223.00\","+
                "\"department\":{\"code\":\"01\",\"name\":\"团购午餐/平日\"}},{\"code\":\"5630\",\"name\":\"团购午餐/平日\",\"qty\":\"1.0\",\"unitPrice\":\"223.00\","+
                "\"total\":\"223.00\",\"department\":{\"code\":\"01\",\"name\":\"团购午餐/平日\"}}],\"payments\":[{\"code\":\"105\",\"name\":\"现金支付\",\"amount\":\"446.00\"}]}";
        // The sample check has two 223.00 items in department "01", two 0.00 service charges and
        // one 446.00 payment code 105, so it only builds when those codes are configured.
        return result;
    }

    /**
     * If invociceFailCallBack returns true, the failure has been handled and nothing else runs.
     * Otherwise the success is forwarded through dealCheckDataSourceByDaoKong.
     */
    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        // 发票开具失败的回调处理
        if (invociceFailCallBack(dynamicObject)) return;
        // 原始订单号
        String billNo = invoiceVo.getBillNo();
        // 系统编码
        String systemCode = invoiceVo.getSystemSource();
        // 校验当前单据是否为道控的数据，再进行回调处理。
        dealCheckDataSourceByDaoKong(billNo, systemCode, invoiceVo);
    }

    /**
     * 校验当前单据是否为道控的数据，再进行回调处理。
     * @param billNo 单据编号
     * @param systemCode 系统编码
     * @param invoiceVo 发票对象参数
     */
    private void dealCheckDataSourceByDaoKong(String billNo, String systemCode, InvoiceVo invoiceVo) {
        // An unknown bill number is only logged; the callback ends without an error.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // 获取电子账单中心的账单数据
        DynamicObject billDataObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if (billDataObject == null) {
            // 不处理
            logger.error("dealCheckDataSourceByDaoKong, 账单编号:{}，系统编码:{}, 未匹配到账单数据。", billNo, systemCode);
            return;
        }
        // 道控订单
        String daoKongOrderNo = billDataObject.getString("daokong_order_no");
        // 道控订单的区域编码
        String daoKongAreaNo = billDataObject.getString("daokong_area_no");
        // 道控订单的区域来源
        String daoKongOrderSource = billDataObject.getString("daokong_order_source");
        logger.info("dealCheckDataSourceByDaoKong, daoKongOrderNo:{}, daoKongAreaNo:{}, daoKongOrderSource:{}", daoKongOrderNo, daoKongAreaNo, daoKongOrderSource);
        // All three order fields must be present on the bill; otherwise the callback is only
        // logged and not forwarded.
        if (StringUtils.isEmpty(daoKongOrderNo) ||  StringUtils.isEmpty(daoKongAreaNo) || StringUtils.isEmpty(daoKongOrderSource)) {
            logger.error("dealCheckDataSourceByDaoKong, 当前账单不含有道控订单的参数。");
            return;
        }
        // The invoice forwarded to DaoKongDataImpl is reloaded from sim_vatinvoice by invoice
        // number with all its properties, not the object this callback received.
        ExternalSystemsDataService externalSystemsDataService = new DaoKongDataImpl();
        // 查询条件对象
        QFilter qFilter = new QFilter("invoiceno", "=", invoiceVo.getInvoiceNum());
        // 获取发票对象的全部属性
        String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false);
        // 根据发票号码查询发票对象
        DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", selectProperties, qFilter.toArray());
        // 使用道控的方式回调处理
        externalSystemsDataService.dealUpdateOpenInvoiceStatus(invoiceObject, invoiceVo);
    }

    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject jsonObject) {
        BillCenterInvoiceLogService  billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        // The keys are checked in the order rejection, in process, success, and only the first
        // match is handled; a message with none of them is ignored.
        if (jsonObject.containsKey("approvalResult")) {
            // 处理审批驳回的回调
            billCenterInvoiceLogService.dealNoticeApprovalRejectMethod(jsonObject);
        } else if (jsonObject.containsKey("approvalProcess")) {
            // 处理审批中的回调
            billCenterInvoiceLogService.dealNoticeApprovalProcessMethod(jsonObject);
        }  else if (jsonObject.containsKey("approvalSuccess")) {
            // 处理审批成功的回调。
            billCenterInvoiceLogService.dealNoticeApprovalSuccessMethod(jsonObject);
        }
    }

    /**
     * The URL carries the bill's stored request JSON, so it can only be built for a bill that was
     * pulled earlier and still has an amount left to invoice.
     */
    @Override
    public String dealGetQrCodeMethod(JSONObject jsonObject) {
        // 原始订单编号
        String billNo = jsonObject.getString("billNo");
        // 获取系统编码
        String systemCode = jsonObject.getString("systemCode");
        logger.info("HeroGourmetSysDataImpl, dealGetQrCodeMethod, billNo:{}, systemCode:{}", billNo, systemCode);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        DynamicObject billCenterDO = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if (billCenterDO == null) {
            // 订单号“%1$s”账单中心的对象不存在。
            String errorMsg = ResManager.loadKDString("订单号“%1$s”账单中心的对象不存在。", "HeroGourmetSysDataImpl_18", "imc-sim-service");
            errorMsg = String.format(errorMsg, billNo);
            throw new KDBizException(errorMsg);
        }
        // 剩余可开票金额为空或为0时，不能生成小票码
        BigDecimal remainAmount = billCenterDO.getBigDecimal("remain_amount");
        // A null, zero or negative remaining amount refuses the QR code before any encoding is done.
        if (remainAmount == null || remainAmount.compareTo(BigDecimal.ZERO) <= 0) {
            // 订单“剩余可开票金额”小于等于0的情况，不能够生成“小票码”。
            String errorMsg = ResManager.loadKDString("订单“剩余可开票金额”小于等于0的情况，不能够生成“小票码”。", "HeroGourmetSysDataImpl_19", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        // 返回的json原始数据内容
        String ddh = billCenterDO.getString("bill_json_data");
        logger.info("账单中心打印的原始订单内容:{}", ddh);
        String pushStatus = billCenterDO.getString("pushstatus");
        BigDecimal invoiceAmount = billCenterDO.getBigDecimal("invoice_amount");
        // A bill counts as partly invoiced when its push status is "1", some amount remains and
        // something has already been invoiced; such bills are refused.
        if (("1".equals(pushStatus) && remainAmount.compareTo(BigDecimal.ZERO) > 0) && invoiceAmount.compareTo(BigDecimal.ZERO) > 0) {
            // 此订单已“部分开票”，不能够生成“小票码”。
            String errorMsg = ResManager.loadKDString("此订单已“部分开票”，不能够生成“小票码”。", "HeroGourmetSysDataImpl_20", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        // 将结果集使用base64编码
        ddh = Base64Util.encode(ddh.getBytes(StandardCharsets.UTF_8));
        logger.info("账单中心打印的加密订单内容:{}", ddh);
        // 获取前缀地址
        String baseUrl;
        // Any failure reading the configured prefix, including errors, falls back to the client
        // context path of the current request.
        try {
            baseUrl = (String) ImcConfigUtil.getValue("bdm_ismc_config_move").get("bdm_ismc_config_move_cloud_url");
        } catch (Throwable ignore) {
            baseUrl = RequestContext.get().getClientFullContextPath();
        }
        if (StringUtils.isEmpty(baseUrl)) {
            // 打印失败：小票码的前缀地址不能为空。
            String errorMsg = ResManager.loadKDString("打印失败：小票码的前缀地址不能为空。", "BillCenterPrint_0", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        // Everything from the last "/" onward is dropped; for example "a/b/c" becomes "a/b".
        baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
        // The query fixes businessScene 5 and billSource billCenter, and adds the system code and
        // the encoded JSON.
        try {
            return String.format("%s?businessScene=5&billSource=billCenter&sysSource=%s&ddh=%s", baseUrl, systemCode,
                    URLEncoder.encode(ddh, StandardCharsets.UTF_8.name()));
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 保存日志接口数据
     * @param systemCode 系统编码
     * @param opType 操作类型
     * @param billNoParam 单据编码
     * @param paramContent 查询参数
     * @param result 返回结果
     */
    private void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNoParam, String paramContent, String result) {
        // The pull path always logs with operation type "1", together with the bill number, the
        // request and the raw response.
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent, result);
    }

    /**
     * 获取Hero、Gourmet系统的订单数据对象。
     * @param result
     * @return
     */
    private HeroGourmetOrderVO getHeroGourmetOrderVoMethod(String result) {
        // An empty response aborts the pull; otherwise it is parsed with fastjson into the order
        // object.
        if (StringUtils.isNotEmpty(result)) {
            HeroGourmetOrderVO heroGourmetOrderVO = JSONObject.parseObject(result, HeroGourmetOrderVO.class);
            // 若订单对象为空
            if (heroGourmetOrderVO == null) {
                String errorMsg = ResManager.loadKDString("Hero、Gourmet返回的待申请开票账单数据为空。",
                        "HeroGourmetSysDataImpl_21", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            // 获取错误的对象
            HeroGourmetErrorVO heroGourmetErrorVO = heroGourmetOrderVO.getError();
            // Only the error code RESERVATION_NOT_FOUND aborts with the remote message; other
            // error codes carry on to the payment check.
            if (heroGourmetErrorVO != null) {
                // 错误码
                String code =  heroGourmetErrorVO.getCode();
                // 错误信息
                String message = heroGourmetErrorVO.getMessage();
                // 根据当前的错误码进行处理
                if ("RESERVATION_NOT_FOUND".equals(code)) {
                    // 抛出异常
                    throw new KDBizException(message);
                }
            }
            List<HeroGourmetPaymentVO> payments = heroGourmetOrderVO.getPayments();
            // A check without payments cannot be billed, because the header total and the
            // invoicable amount are both derived from the payments.
            if (payments == null || payments.isEmpty()) {
                // Hero、Gourmet返回的待申请开票付款数据为空。
                String errorMsg = ResManager.loadKDString("Hero、Gourmet返回的待申请开票付款数据为空。", "HeroGourmetSysDataImpl_22", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            return heroGourmetOrderVO;
        } else {
            // Hero、Gourmet系统获取不到相关的账单数据。
            String errorMsg = ResManager.loadKDString("Hero、Gourmet系统获取不到相关的账单数据。", "HeroGourmetSysDataImpl_23", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * 发起调用Hero、Gourmet系统的接口进行拉单
     * @param frontSystemObject
     * @param paramContent
     * @param accessToken
     * @return
     */
    private String doGetDataService(DynamicObject frontSystemObject, String paramContent, String accessToken) throws Exception {
        // 获取url路径
        String systemUrl = frontSystemObject.getString("system_url");
        // The configuration's number is used as the system code in the business system name.
        String systemCode = frontSystemObject.getString("number");
        // 业务方名称
        String realm = "themepark";
        // The URL is the configured base, the fixed realm "themepark", and the bill-query path.
        String requestUrl = systemUrl + "/" + realm + "/api/v1/invoice-external/query-pos-original-bill";
        logger.info("doGetDataService, requestUrl值:{}", requestUrl);
        // 头参数
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Authorization", "Bearer " + accessToken);
        // 转为json对象参数
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        String location = paramObject.getString("location");
        String businessDate = paramObject.getString("businessDate");
        String checkNumber = paramObject.getString("checkNumber");
        // 业务系统的名称 = 系统编码 + 固定后缀
        String businessSystemName = systemCode + "-THEMEPARK";
        // 创建json对象
        JSONObject bodyParamJson = new JSONObject();
        bodyParamJson.put("location", location);
        bodyParamJson.put("businessDate", businessDate);
        bodyParamJson.put("checkNumber", checkNumber);
        bodyParamJson.put("businessSystemName", businessSystemName);
        logger.info("HeroGourmetSysDataImpl, doGetDataService, 发起请求参数是:{}", bodyParamJson);
        // 发起请求
        String result = HttpRequestUtil.post(bodyParamJson, requestUrl, headerMap);
        logger.info("HeroGourmetSysDataImpl, doGetDataService, 返回结果内容是:{}", result);
        return result;
    }

    /**
     * 根据配置的信息，获取access_token的值
     * @param frontSystemObject
     * @return
     */
    private String getAccessTokenMethod(DynamicObject frontSystemObject) throws Exception {
        // 头参数
        Map<String, String> headerMap = new HashMap<>();
        // 获取url路径
        String systemUrl = frontSystemObject.getString("system_url");
        String clientId = frontSystemObject.getString("client_id");
        String clientSecret = frontSystemObject.getString("client_secret");
        // This is an OAuth client-credentials request sent as a form body to the same realm on the
        // configured base URL.
        String grantType = "client_credentials";
        // 业务方名称
        String realm = "themepark";
        // 拼接获取access_token的请求地址
        String requestUrl = systemUrl + "/" + realm + "/api/oauth/token";
        // 发起请求的参数
        Map<String, String> bodyParamsMap = new HashMap<>();
        bodyParamsMap.put("grant_type", grantType);
        bodyParamsMap.put("client_id", clientId);
        bodyParamsMap.put("client_secret", clientSecret);
        logger.info("HeroGourmetSysDataImpl, getAccessTokenMethod, requestUrl:{}, clientId:{}", requestUrl, clientId);
        // 请求数据
        String accessTokenResult = HttpRequestUtil.post(bodyParamsMap, requestUrl, headerMap, "application/x-www-form-urlencoded");
        logger.info("HeroGourmetSysDataImpl, getAccessTokenMethod, 响应结果accessTokenResult是否为空:{}", StringUtils.isEmpty(accessTokenResult));
        // An empty response throws here; getData catches it and returns it as an error entry.
        if (StringUtils.isEmpty(accessTokenResult)) {
            String errorMsg = ResManager.loadKDString("获取Hero、Gourmet系统的AccessToken内容返回为空。",
                    "HeroGourmetSysDataImpl_24", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        // 解析查询到的返回结果
        JSONObject jsonObject = JSONObject.parseObject(accessTokenResult);
        // If the JSON has no access_token field, null is returned, and getData then rejects it as
        // an empty token.
        return jsonObject.getString("access_token");
    }
}
