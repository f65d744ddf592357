/*
 * Pulls bill data for one external system code and returns it as BillVo results, answers invoice
 * and approval callbacks, and builds receipt-code links for stored bill-center records. getData
 * reads opKey from the JSON paramContent. "APP" queries stored bill-center records by bill number
 * or phone, drops stale ones and converts the rest. "PC" syncs each configured data source over a
 * database connection, deletes records that end on or before the configured limit date, then folds
 * success and error tallies into BillErrorVo entries. "PC_BLOCK" hands the block sync to a
 * background task. The success and error lists are shared by reference: the sync helpers append to
 * them and the summary step reads them, so the date filter must run after the sync and before
 * summarising.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.Base64Util;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceCoreService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.billcenter.sys.OperaBlockDataLogicService;
import kd.imc.sim.billcenter.sys.OperaCommonLogicService;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.service.SimClassMappingService;

import org.apache.commons.lang3.StringUtils;

/**
 * 拉取Opera业务系统的数据
 */
public class OperaDataImpl implements ExternalSystemsDataService {
    private static final Log logger = LogFactory.getLog(OperaDataImpl.class);

    /**
     * Failures inside the try are not thrown to the caller, including an unknown or absent opKey.
     * Each comes back as one BillErrorVo with failNum 1. Only the empty-parameter check runs
     * before the try, so it is the only error that escapes as an exception.
     */
    @Override
    public List<BillVo> getData(JSONObject paramObject) {
        List<BillVo> applyBillList = new ArrayList<>();
        String paramContent = paramObject.getString("paramContent");
        String systemCode = paramObject.getString("systemCode");
        logger.info("OperaDataImpl, paramContent:{}, systemCode:{}", paramContent, systemCode);
        // Both values are required; if either is blank, the method throws with the system code as
        // the argument, outside the catch below.
        if (StringUtils.isEmpty(paramContent) || StringUtils.isEmpty(systemCode)) {
            throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(), ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }
        try {
            // opKey is null when paramContent has no opKey field; that case falls through to the
            // final else and is reported as an error entry.
            String opKey = getOpKeyMethod(paramContent);
            logger.info("OperaDataImpl, opKey:{}", opKey);
            // These lists start empty and are filled by the sync helpers: successMsgList holds
            // bill-center DynamicObjects, and errorMsgList holds maps from error key to a set of
            // values.
            List<Object> successMsgList = new ArrayList<>(16);
            List<Object> errorMsgList = new ArrayList<>(16);
            if ("APP".equals(opKey)) {//移动端查询
                DynamicObjectCollection dynamicObjectCollection = doGetDataService(paramContent, systemCode);
                // A scan lookup means a bill number with no phone number; it decides how stale
                // bills are treated in the next step.
                boolean isScanFlag = dealCheckIsScanMethod(paramContent);
                List<String> tipMsgList = new ArrayList<>(8);
                dynamicObjectCollection = dealRecentlyOrderDataMethod(dynamicObjectCollection, isScanFlag, tipMsgList);
                logger.info("OperaDataImpl， 移动端查询到数据大小是:{}, isScanFlag:{}, tipMsgList大小:{}", new Object[]{dynamicObjectCollection.size(), isScanFlag, tipMsgList.size()});
                // For a scan, any stale bill aborts the whole lookup: only the first tip message
                // is returned, and none of the found bills are converted.
                if (isScanFlag && !tipMsgList.isEmpty()) {
                    BillErrorVo billErrorVo = new BillErrorVo();
                    billErrorVo.setErrorMsg(tipMsgList.get(0));
                    billErrorVo.setFailNum(1);
                    applyBillList.add(billErrorVo);
                    return applyBillList;
                }
                //统一转换到标准数据上
                BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
                // dealFormatBillDataMethod appends each converted record to applyBillList itself,
                // so the list grows as a side effect of the call.
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);
                }
            } else if ("PC".equals(opKey)) {//通过数据库连接同步数据
                // The sync fills the shared success and error lists. The date filter on the next
                // line prunes that success list and adds one error map per removed record, so it
                // has to come after the sync and before the summary.
                dealSyncOperaDataByDBConnect(systemCode, paramContent, successMsgList, errorMsgList);
                //对于Opera系统的数据进行过滤，过滤日期的前面的数据
                dealCheckBillCenterMoreThanDate(systemCode, successMsgList, errorMsgList);
                logger.info("当前执行成功的数量是:{}，错误的数量是:{}", successMsgList.size(), errorMsgList.size());
                //汇总错误信息
                dealFormatBillErrorDataMethod(successMsgList, errorMsgList, applyBillList);
            } else if ("PC_BLOCK".equals(opKey)) {//异步同步block账单数据
                long startTime = System.currentTimeMillis();
                // The task runs on a pool thread with the request context carried over, and this
                // method does not wait for it. The lists it fills are not read here, the timing
                // below measures only the hand-off, and applyBillList stays empty unless the
                // submission itself throws.
                ThreadPools.executeOnceIncludeRequestContext("sync_block_opera_bill_data", () -> {
                    OperaBlockDataLogicService simGetBillDataService = new OperaBlockDataLogicService();
                    simGetBillDataService.dealSyncOperaBlockBillDataMethod(systemCode, paramContent, successMsgList, errorMsgList);
                });
                long endTime = System.currentTimeMillis();
                logger.info("执行的时间差是:{}", (endTime - startTime));
            } else {
                // Reached for any other opKey, including null; the exception is caught below and
                // returned as an error entry.
                String errorMsg = ResManager.loadKDString("当前操作类型不存在。", "OperaDataImpl_1", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
        } catch (Exception e) {
            // getMessage can be null, in which case the error entry carries a null message.
            String errorMsg = e.getMessage();
            logger.error("获取Opera业务系统的待申请开票数据出现异常:{}", errorMsg);
            BillErrorVo billErrorVo = new BillErrorVo();
            billErrorVo.setErrorMsg(errorMsg);
            billErrorVo.setFailNum(1);
            applyBillList.add(billErrorVo);
        }
        return applyBillList;
    }

    /**
     * Returns true only when billNo is non-empty and phoneNumber is empty. Example: {billNo:B1}
     * gives true, while {billNo:B1, phoneNumber:P} gives false and is treated as a normal query.
     */
    private boolean dealCheckIsScanMethod(String paramContent) {
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        String billNo = jsonObject.getString("billNo");
        String phoneNumber = jsonObject.getString("phoneNumber");
        return StringUtils.isNotEmpty(billNo) && StringUtils.isEmpty(phoneNumber);
    }

    /**
     * 对于Opera系统的数据进行过滤，过滤日期的前面的数据
     */
    public void dealCheckBillCenterMoreThanDate(String systemCode, List<Object> successMsgList, List<Object> errorMsgList) {
        // With no mapping config or no limit_date, the success list is left untouched, so this
        // filtering applies only to system codes that configure a limit.
        DynamicObject simClassMappingCfg = SimClassMappingService.getInterfaceByCode(systemCode);
        if (simClassMappingCfg == null) {
            return;
        }
        Date limitDate = simClassMappingCfg.getDate("limit_date");
        if (limitDate == null) {
            return;
        }
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // Matches are collected first and removed after the loop, because removing from
        // successMsgList while iterating it would break the iteration.
        List<Object> subList = new ArrayList<>(successMsgList.size());
        for (Object object : successMsgList) {
            DynamicObject billCenterObject = (DynamicObject) object;
            String billNo = billCenterObject.getString("billno");
            Date endDate = billCenterObject.getDate("end_date");
            logger.info("dealCheckBillCenterMoreThanDate, billNo:{}, limitDate:{}, endDate:{}", billNo, limitDate, endDate);
            // A record whose end_date is on or before the limit is rejected, and one day after the
            // limit passes. A null end_date is always kept.
            if (endDate != null && endDate.compareTo(limitDate) <= 0) {
                Map<String, Set<String>> subErrorMsgMap = new HashMap<>(8);
                // The error map is keyed "billNo", but its value is the formatted limit date,
                // which the summary step inserts into the date message.
                billCenterInvoiceCommonService.dealAddErrorMsgMethod("billNo", DateUtils.format(limitDate), subErrorMsgMap);
                errorMsgList.add(subErrorMsgMap);
                subList.add(object);
            }
        }
        if (subList.size() > 0) {
            for (Object object : subList) {
                DynamicObject billCenterObject = (DynamicObject) object;
                String billNo = billCenterObject.getString("billno");
                // The stored record is looked up again by bill number and system code and deleted
                // by its primary key. The rejected bill is therefore removed from storage, not
                // only from the result.
                DynamicObject dynamicObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
                Long pkId = dynamicObject.getLong("id");
                DeleteServiceHelper.delete(dynamicObject.getDataEntityType(), new Object[]{pkId});
            }
            // removeAll takes out exactly the objects collected above, and the remaining size
            // becomes the success count reported later.
            successMsgList.removeAll(subList);
        }
        logger.info("dealCheckBillCenterMoreThanDate， subList大小:{}, successMsgList大小:{}", subList.size(), successMsgList.size());
    }

    /**
     * Returns a new collection holding only the records kept by the age rule. A null or empty
     * input returns an empty collection, and tipMsgList is filled only in scan mode.
     */
    private DynamicObjectCollection dealRecentlyOrderDataMethod(DynamicObjectCollection dynamicObjectCollection, boolean isScanFlag, List<String> tipMsgList) {
        DynamicObjectCollection recentlyOrderCollection = new DynamicObjectCollection();
        if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
            return recentlyOrderCollection;
        }
        // One timestamp is taken for all records, so every record is measured against the same
        // moment.
        Date nowDate = new Date();
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String billNo = dynamicObject.getString("billno");
            Date end_date = dynamicObject.getDate("end_date");
            if (end_date == null) {//结束日期为空时取创建时间
                end_date = dynamicObject.getDate("createtime");
            }
            //判断结束日期距离当前日期是否超过31天，如果超过31天的话，不能够自助开票
            int disDays = DateUtils.timeDifferenceDay(end_date, nowDate);
            logger.info("dealRecentlyOrderDataMethod, billNo:{}, disDays:{}", billNo, disDays);
            if (disDays > 31) {
                if (!isScanFlag) {//非扫码查询时直接过滤掉超期数据
                    continue;
                }
                String tipMsg = String.format(ResManager.loadKDString("当前订单号“%1$s”，已超过30天，不能够自助开票，请联系管理员完成开票。", "OperaDataImpl_20", "imc-sim-service"), billNo);
                tipMsgList.add(tipMsg);
            }
            // In scan mode stale records are still added, so the caller sees both the records and
            // the tips; getData then returns only the first tip.
            recentlyOrderCollection.add(dynamicObject);
        }
        logger.info("dealRecentlyOrderDataMethod, 满足情况的数据量:{}", recentlyOrderCollection.size());
        return recentlyOrderCollection;
    }

    /**
     * 汇总错误信息
     */
    private void dealFormatBillErrorDataMethod(List<Object> successMsgList,
                                               List<Object> errorMsgList, List<BillVo> applyBillList) {
        // Success and failure are reported as separate BillErrorVo entries, so a mixed run yields
        // two entries with success first, and a run with neither yields none.
        if (successMsgList.size() > 0) {
            BillErrorVo billErrorVo = new BillErrorVo();
            billErrorVo.setSuccessNum(successMsgList.size());
            billErrorVo.setFailNum(0);
            applyBillList.add(billErrorVo);
        }
        if (errorMsgList.size() > 0) {
            StringBuilder builder = new StringBuilder();
            // Each error map becomes one line per key, and failNum counts maps, not lines.
            for (Object object : errorMsgList) {
                Map<String, Set<String>> errorMsgMap = (Map<String, Set<String>>) object;
                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<String, Set<String>> entryObject : errorMsgMap.entrySet()) {
                    String key = entryObject.getKey();
                    Set<String> subErrorMsgSet = entryObject.getValue();
                    // The values in a key's set are joined with commas in iteration order;
                    // example: the set {P1, P2} becomes "P1,P2", and a single value stays as it
                    // is.
                    Iterator<String> iterator = subErrorMsgSet.iterator();
                    String errorMsg = "";
                    while (iterator.hasNext()) {
                        String value = iterator.next();
                        if (StringUtils.isEmpty(errorMsg)) {
                            errorMsg = value;
                        } else {
                            errorMsg = errorMsg + "," + value;
                        }
                    }
                    String tipMsg = null;
                    // The key selects a localized message template and the joined values fill its
                    // single placeholder. These key names are the ones the error producers write,
                    // such as "billNo" from dealCheckBillCenterMoreThanDate.
                    if ("systemCode".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前系统编码“%1$s”，未匹配外围系统配置数据。", "OperaDataImpl_2", "imc-sim-service"), errorMsg);
                    } else if ("orgCode".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前产品编码“%1$s”，未匹配到组织映射关系配置数据。", "OperaDataImpl_3", "imc-sim-service"), errorMsg);
                    } else if ("taxRate".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前产品编码“%1$s”，未匹配产品的税率配置数据。", "OperaDataImpl_4", "imc-sim-service"), errorMsg);
                    } else if ("productCode".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前产品编码“%1$s”，未匹配到开票项配置数据。", "OperaDataImpl_6", "imc-sim-service"), errorMsg);
                    } else if ("payCode".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前支付编码“%1$s”，未匹配到支付方式配置数据。", "OperaDataImpl_7", "imc-sim-service"), errorMsg);
                    } else if ("saleOrg".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前产品编码“%1$s”，未匹配到代售组织配置数据。", "OperaDataImpl_8", "imc-sim-service"), errorMsg);
                    } else if ("disableCode".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前支付编码“%1$s”，对应配置数据状态为“禁用”。", "OperaDataImpl_9", "imc-sim-service"), errorMsg);
                    } else if ("approvalCode".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前支付编码“%1$s”，对应配置数据状态为“未审核”。", "OperaDataImpl_10", "imc-sim-service"), errorMsg);
                    } else if ("exceptionDataCode".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前账单编号“%1$s”，明细项总额与支付项总额不相等。", "OperaDataImpl_11", "imc-sim-service"), errorMsg);
                    } else if ("itemType".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前产品编码“%1$s”，未匹配到相关账单中心分类配置。", "OperaDataImpl_19", "imc-sim-service"), errorMsg);
                    } else if ("billNo".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前日期:%1$s前的，为避免重复开票，不允许拉取数据！", "HeroGourmetSysDataImpl_1", "imc-sim-service"), errorMsg);
                    } else if ("dbUser".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("当前数据库用户“%1$s”，没有权限访问此视图。", "OperaCommonLogicService_5", "imc-sim-service"), errorMsg);
                    } else if ("billPush".equals(key)) {
                        tipMsg = String.format(ResManager.loadKDString("订单编号“%1$s”，已下推开票申请单，不能重复下推。", "OperaCommonLogicService_7", "imc-sim-service"), errorMsg);
                    }
                    // Each message ends with a newline, so all errors join into one multi-line
                    // text stored as a single error message.
                    stringBuilder.append(tipMsg).append("\n");
                }
                builder.append(stringBuilder);
            }
            logger.info("错误内容是:{}", builder.toString());
            BillErrorVo billErrorVo = new BillErrorVo();
            billErrorVo.setErrorMsg(builder.toString());
            billErrorVo.setFailNum(errorMsgList.size());
            billErrorVo.setSuccessNum(0);
            applyBillList.add(billErrorVo);
        }
    }

    /**
     * Parses paramContent independently of the other helpers. A missing opKey yields null, and
     * non-JSON content throws, which getData catches.
     */
    private String getOpKeyMethod(String paramContent) {
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        if (jsonObject.containsKey("opKey")) {
            return jsonObject.getString("opKey");
        } else {
            return null;
        }
    }

    /**
     * 根据数据库连接方式进行处理，提取Opera系统的数据
     */
    private void dealSyncOperaDataByDBConnect(String systemCode, String paramContent, List<Object> successMsgList, List<Object> errorMsgList) {
        logger.info("dealSyncOperaDataByDBConnect, systemCode:{}, paramContent:{}", systemCode, paramContent);
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        QFilter qFilter = null;
        // The system code "Opera" selects every system code returned by the mapping service; any
        // other code selects only its own config row.
        if ("Opera".equals(systemCode)) {
            List<String> systemCodeList = orgMappingService.getSystemCodeListMethod();
            qFilter = new QFilter("number", "in", systemCodeList);
        } else {
            qFilter = new QFilter("number", "=", systemCode);
        }
        DynamicObjectCollection dynamicObjectCollection = orgMappingService.loadSystemCfgDataByCondition(qFilter);
        // No matching config throws, and getData turns that into an error entry.
        if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前系统编码“%1$s”，未匹配相关的系统配置数据。", "OperaDataImpl_0", "imc-sim-service"), systemCode));
        }
        logger.info("dealSyncOperaDataByDBConnect, 读取的Opera数据源共有：{}", dynamicObjectCollection.size());
        OperaCommonLogicService operaCommonLogicService = new OperaCommonLogicService();
        //解析入参参数
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        String billNo = jsonObject.getString("billNo");
        String phoneNumber = jsonObject.getString("phoneNumber");
        String blockCode = jsonObject.getString("blockCode");
        logger.info("dealSyncOperaDataByDBConnect, billNo:{}, phoneNumber:{}, blockCode:{}", billNo, phoneNumber, blockCode);
        // Five slots: bill number, phone, block code and two null slots. The same array is passed
        // unchanged to every connection call and to the interface log.
        String[] paramArray = new String[]{billNo, phoneNumber, blockCode, null, null};
        // Each data source appends to the same two lists, so the counts logged below are totals
        // across all sources.
        for (DynamicObject frontSystemObject : dynamicObjectCollection) {
            operaCommonLogicService.dealCreateDBConnMethod(frontSystemObject, paramArray, successMsgList, errorMsgList);
        }
        //增加日志记录
        String billNoParam = ResManager.loadKDString("手工同步账单数据——散客团", "OperaDataImpl_12", "imc-sim-service");
        operaCommonLogicService.dealSaveInterfaceLogMethod(systemCode, paramArray, billNoParam, successMsgList.size(), errorMsgList.size());
    }

    /**
     * 根据订单号或手机号查询账单中心数据
     */
    private DynamicObjectCollection doGetDataService(String paramContent, String systemCode) {
        // A bill number and a phone number given together are combined with AND, either one alone
        // filters on that field, and with neither the query is refused.
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        String billNo = jsonObject.getString("billNo");
        String phoneNumber = jsonObject.getString("phoneNumber");
        QFilter qFilter = null;
        if (StringUtils.isNotEmpty(billNo) && StringUtils.isNotEmpty(phoneNumber)) {
            qFilter = new QFilter("billno", "=", billNo).and("user_phone", "=", phoneNumber);
        } else if (StringUtils.isNotEmpty(billNo)) {
            qFilter = new QFilter("billno", "=", billNo);
        } else if (StringUtils.isNotEmpty(phoneNumber)) {
            qFilter = new QFilter("user_phone", "=", phoneNumber);
        }

        if (qFilter == null) {
            throw new KDBizException(ResManager.loadKDString("当前查询条件参数不合法！", "OperaDataImpl_5", "imc-sim-service"));
        }
        // The same "Opera" rule as the sync path limits results to the mapped system codes.
        if ("Opera".equals(systemCode)) {
            BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
            List<String> systemCodeList = billCenterOrgMappingService.getSystemCodeListMethod();
            qFilter = qFilter.and("system_code", "in", systemCodeList);
        } else {
            qFilter = qFilter.and("system_code", "=", systemCode);
        }
        DynamicObjectCollection receiveBillCollection = new DynamicObjectCollection();
        DynamicObjectCollection dynamicObjectCollection = BillCenterInvoiceCoreService.loadDynamicObjectCollection(qFilter);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            //剔除推送状态为1、2的数据
            String push_status = dynamicObject.getString("pushstatus");
            // Records with push status "1" or "2" are skipped before the amount check.
            if ("1".equals(push_status) || "2".equals(push_status)) {
                continue;
            }
            //剔除总金额为空或为0的数据
            BigDecimal totalAmount = dynamicObject.getBigDecimal("total_amount");
            // Only null and exact zero are dropped; compareTo ignores scale, so 0.00 counts as
            // zero, while negative totals are kept.
            if (totalAmount == null || totalAmount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            receiveBillCollection.add(dynamicObject);
        }
        return receiveBillCollection;
    }

    /**
     * 回写开票状态的统计数据
     */
    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // If invociceFailCallBack returns true, the method stops before touching statistics.
        // Otherwise the bill number and source system are taken from invoiceVo, not from the
        // record.
        if (invociceFailCallBack(dynamicObject)) return;
        String billNo = invoiceVo.getBillNo();
        String systemCode = invoiceVo.getSystemSource();
        //修改统计数据的状态
        billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, 0, "-1");
    }

    /**
     * 反写审批状态、开票状态
     */
    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        // The keys are checked in this order, so a payload carrying more than one of them is
        // handled by the first match. A payload with none of them only updates statistics.
        if (paramObject.containsKey("approvalResult")) {//审批失败
            billCenterInvoiceLogService.dealNoticeApprovalRejectMethod(paramObject);
        } else if (paramObject.containsKey("approvalProcess")) {//审批流程产生中
            billCenterInvoiceLogService.dealNoticeApprovalProcessMethod(paramObject);
        } else if (paramObject.containsKey("approvalSuccess")) {//审批成功
            billCenterInvoiceLogService.dealNoticeApprovalSuccessMethod(paramObject);
        } else {
            dealNoticeCallBackStatusToFrontSystem(paramObject);
        }
    }

    /**
     * 反写外围系统的数据
     *
     * @param paramObject 外围数据
     */
    private void dealNoticeCallBackStatusToFrontSystem(JSONObject paramObject) {
        // Only billNo and systemCode are read from the payload; the statistics update uses the
        // same fixed arguments as the invoice-status callback.
        String billNo = paramObject.getString("billNo");
        String systemCode = paramObject.getString("systemCode");
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        //修改统计数据的状态
        billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, 0, "-1");
    }

    /**
     * 生成二维码内容
     */
    @Override
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        String billNo = paramObject.getString("billNo");
        String systemCode = paramObject.getString("systemCode");
        logger.info("OperaDataImpl, dealGetQrCodeMethod, billNo:{}, systemCode:{}", billNo, systemCode);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // The checks below run in order and each throws a KDBizException with its own message, so
        // the first rule that fails decides the error the caller sees.
        DynamicObject billCenterDO = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if (billCenterDO == null) {
            String errorMsg = String.format(ResManager.loadKDString("当前订单号“%1$s”账单中心的对象不存在。", "OperaDataImpl_13", "imc-sim-service"), billNo);
            throw new KDBizException(errorMsg);
        }
        BigDecimal remainAmount = billCenterDO.getBigDecimal("remain_amount");
        // A missing, zero or negative remaining amount blocks the receipt code.
        if (remainAmount == null || remainAmount.compareTo(BigDecimal.ZERO) <= 0) {
            String errorMsg = ResManager.loadKDString("订单剩余可开票金额小于等于0的情况，不能够生成小票码!", "OperaDataImpl_14", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        String ddh = billCenterDO.getString("billno");
        OperaCommonLogicService operaCommonLogicService = new OperaCommonLogicService();
        // Two separate amount comparisons from OperaCommonLogicService must both pass, each with
        // its own message, before a code can be produced.
        boolean isEqualFlag = operaCommonLogicService.dealCheckItemPaymentAmountMethod(billCenterDO);
        if (!isEqualFlag) {
            String errorMsg = String.format(ResManager.loadKDString("当前订单编号“%1$s”对应的消费项总金额与支付项总金额不相等，不支持自助开票，请联系客服手工开票。", "OperaDataImpl_15", "imc-sim-service"), ddh);
            throw new KDBizException(errorMsg);
        }
        boolean canOpenFlag = operaCommonLogicService.dealComparedAmountIsEqualMethod(billCenterDO);
        logger.info("BillCenterPrintPlugin, ddh:{}, canOpenFlag:{}", ddh, canOpenFlag);
        if (!canOpenFlag) {
            String errorMsg = String.format(ResManager.loadKDString("当前订单编号“%1$s”明细项总额和支付项总额不相等，不支持自助开票，请手工处理开票。", "OperaDataImpl_16", "imc-sim-service"), ddh);
            throw new KDBizException(errorMsg);
        }
        logger.info("允许打印二维码的功能！");
        logger.info("账单中心打印的原始订单内容:{}", ddh);
        String pushStatus = billCenterDO.getString("pushstatus");
        BigDecimal invoiceAmount = billCenterDO.getBigDecimal("invoice_amount");
        // remainAmount is already known to be positive here. This rejects a bill with push status
        // "1" that has both invoiced and remaining amounts, for example invoiced 50 and remaining
        // 30.
        if ("1".equals(pushStatus) && remainAmount.compareTo(BigDecimal.ZERO) > 0 && invoiceAmount.compareTo(BigDecimal.ZERO) > 0) {
            String errorMsg = ResManager.loadKDString("此订单已部分开票，不能够生成“小票码”。", "OperaDataImpl_17", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        // The bill number is Base64-encoded from its UTF-8 bytes so it travels as one query value;
        // the log line above shows the plain number.
        ddh = Base64Util.encode(ddh.getBytes(StandardCharsets.UTF_8));
        logger.info("账单中心打印的加密订单内容:{}", ddh);
        String baseUrl;
        try {
            // Any Throwable from reading the config, not only a missing key, falls back to the
            // client context path of the current request.
            baseUrl = (String) ImcConfigUtil.getValue("bdm_ismc_config_move").get("bdm_ismc_config_move_cloud_url");
        } catch (Throwable ignore) {
            baseUrl = RequestContext.get().getClientFullContextPath();
        }
        // Both sources can yield an empty or null prefix, and this check stops the link from being
        // built without one.
        if (StringUtils.isEmpty(baseUrl)) {
            String errorMsg = ResManager.loadKDString("打印失败：小票码的前缀地址不能为空。", "BillCenterPrint_0", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        // Everything after the last slash is cut off, so a/b/page becomes a/b, and the query
        // string is appended to that base.
        baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf('/'));
        // The system code is inserted as given, while ddh is the Base64 value, not the plain bill
        // number.
        return String.format("%s?businessScene=5&billSource=billCenter&sysSource=%s&ddh=%s", baseUrl, systemCode, ddh);
    }
}
