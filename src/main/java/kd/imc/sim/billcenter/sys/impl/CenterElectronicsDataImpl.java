/*
 * Pulls order lines from a direct-sales middle platform, saves them as bill-center bills of type
 * sim_isomerism_bill_data, and reports invoicing, red-reversal and approval outcomes back to that
 * platform. On the pull side, getData turns the request JSON into order numbers and checks the
 * bills already stored. It then calls doGetDataService, which gets an access token and then POSTs,
 * and groups the returned lines by sub-order id so that dealCreateBillCenterDataMethod can save
 * one bill per group. On the push side, dealUpdateOpenInvoiceStatus and
 * dealPushCallBackStatusToFrontSystem route to notice methods that build a body, get a fresh
 * token, POST it and write an interface log in a finally block. No state lives between calls
 * except the logger, and every remote call first gets a token from getAccessTokenMethod.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.net.URLEncoder;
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
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceDetailVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.domain.ApprovalProcessFlowVO;
import kd.imc.sim.billcenter.domain.CenterElectronicsAmountVO;
import kd.imc.sim.billcenter.domain.CenterElectronicsDataVO;
import kd.imc.sim.billcenter.domain.CenterElectronicsDetailVO;
import kd.imc.sim.billcenter.domain.CenterElectronicsErrorVO;
import kd.imc.sim.billcenter.domain.CenterElectronicsInvoiceDetailVO;
import kd.imc.sim.billcenter.domain.CenterElectronicsOrderVO;
import kd.imc.sim.billcenter.domain.CenterElectronicsPriceVO;
import kd.imc.sim.billcenter.domain.CenterElectronicsStatusVO;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 直销中台获取数据
 */
public class CenterElectronicsDataImpl implements ExternalSystemsDataService {

    private static final Log logger = LogFactory.getLog(CenterElectronicsDataImpl.class);

    /**
     * Returns a mixed list of bill objects and BillErrorVo entries, which are added through a raw
     * List cast. Only an empty paramContent or systemCode and a busy lock are thrown to the
     * caller. Any later failure, including a non-success reply from the platform, becomes one
     * BillErrorVo with failNum 1 appended to whatever entries were already there.
     */
    @Override
    public List<BillVo> getData(JSONObject paramObject) {
        List<BillVo> applyBillList = new ArrayList<>();
        String paramContent = paramObject.getString("paramContent");
        String systemCode = paramObject.getString("systemCode");
        logger.info("CenterElectronicsDataImpl, paramContent:{}, systemCode:{}",paramContent, systemCode);
        // Both values are required before any lock or lookup is attempted, and systemCode is
        // passed as the message argument of the PARAM_IS_NULL error.
        if (StringUtils.isEmpty(paramContent)
         || StringUtils.isEmpty(systemCode)) {
            throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(),
                    ErrorType.PARAM_IS_NULL.getDescription()), new Object[]{systemCode});
        }
        // The lock name is fixed and does not include systemCode, so only one pull can run at a
        // time across all configured systems. The try-with-resources closes the lock even when
        // tryLock fails.
        try (DLock lock = DLock.create("getCenterElectronicsOrderThread", "getCenterElectronicsOrderLogic")) {
            // tryLock does not wait, so a second concurrent pull fails at once with a please-retry
            // message instead of queueing behind the first one.
            if (!lock.tryLock()) {
                String errorMsg = ResManager.loadKDString("当前正在拉取订单数据，请稍候重试。", "CenterElectronicsDataImpl_14", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            try {
                BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
                // This configuration row supplies the base URL, the client credentials, the user
                // name and password used for the token, and the client_enc_key switch read below.
                DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
                if (frontSystemObject == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("当前未匹配到中台电子系统:%1$s，参数配置！",
                            "CenterElectronicsDataImpl_0", "imc-sim-service"), systemCode));
                }
                // Gives a string ending in a separator. A semicolon list such as "A1;B2;" holds PC
                // order ids. A comma list such as "S1,S2," holds sub-order ids, either in PC mode
                // with subBillNoList or from the app. An empty result throws, and the catch below
                // turns that into an error entry.
                String billNoParam = getBillNoParamMethod(paramContent);
                logger.info("CenterElectronicsDataImpl, billNoParam:{}", billNoParam);
                boolean flag = false;
                // client_enc_key is read as a boolean. Only "true", in any letter case, selects
                // the getTestDemo branch, and any other value, including empty, uses the remote
                // call.
                String flagStr = frontSystemObject.getString("client_enc_key");
                if (StringUtils.isNotEmpty(flagStr)) {
                    flag = Boolean.parseBoolean(flagStr);
                }
               if (flag) {
                   String result = getTestDemo();
                   dealBillDataCommonLogic(systemCode, billNoParam, paramContent, result, applyBillList);
               } else {
                   BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
                   // A semicolon can only come from dealGetDataByPcMethod without sub-order ids.
                   // The order is then looked up by its parent order id rather than by each
                   // sub-order.
                   if (billNoParam.contains(";")) {
                       String [] billNoArray = billNoParam.split(";");
                       // bill_json_data holds the parent order id, written by
                       // dealCreateBillHeaderDataMethod. This filter therefore finds every stored
                       // sub-order bill of all listed orders.
                       QFilter qFilter = new QFilter("bill_json_data", "in", billNoArray);
                       DynamicObjectCollection dynamicObjectCollection = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod(qFilter);
                       if (dynamicObjectCollection == null
                        || dynamicObjectCollection.isEmpty()) {
                           // When no bill of that order exists yet, everything the platform
                           // returns is converted. The other branch fetches the same data but
                           // drops sub-orders that are already invoiced or pushed.
                           String result = doGetDataService(frontSystemObject, paramContent);
                           dealBillDataCommonLogic(systemCode, billNoParam, paramContent, result, applyBillList);
                       } else {
                           String result = doGetDataService(frontSystemObject, paramContent);
                           dealFilterExistDataMethod(dynamicObjectCollection, systemCode, billNoParam, paramContent, result, applyBillList);
                       }
                   } else {
                       // String.split drops trailing empty strings, so "S1,S2," gives ["S1","S2"].
                       // Each sub-order id is checked separately against the bill center for this
                       // system code.
                       String [] billNoArray = billNoParam.split(",");
                       for (String subOrderId: billNoArray) {
                           // Matches on billno, which stores the sub-order id, together with the
                           // system code. It gives at most one stored bill or null.
                           DynamicObject dynamicObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", subOrderId, systemCode);
                           if (dynamicObject != null) {
                               // Approval data tied to the stored bill's wx_open_id is cleared
                               // before the status checks. This happens even when the checks below
                               // then reject the pull.
                               dealClearApprovalDataMethod(dynamicObject, systemCode);
                               String billno = dynamicObject.getString("billno");
                               String invoice_status = dynamicObject.getString("invoice_status");
                               String push_status = dynamicObject.getString("pushstatus");
                               logger.info("CenterElectronicsDataImpl, 原始订单编号:{}, 发票状态:{}, 下推状态:{}", billno, invoice_status, push_status);
                               // The checks run in order: invoice_status first, then pushstatus.
                               // Statuses 1 and 5 produce the already-invoiced message and return
                               // at once, so the ids after this one in the list are not processed.
                               if ("1".equals(invoice_status)
                                       || "5".equals(invoice_status)) {
                                   BillErrorVo billErrorVo = new BillErrorVo();
                                   String errorMsg = String.format(ResManager.loadKDString("当前订单编号%1$s，已经完成开票操作。",
                                           "CenterElectronicsDataImpl_2", "imc-sim-service"), billNoParam);
                                   billErrorVo.setErrorMsg(errorMsg);
                                   billErrorVo.setFailNum(1);
                                   billErrorVo.setSuccessNum(0);
                                   ((List) applyBillList).add(billErrorVo);
                                   return applyBillList;
                               } else if ("2".equals(invoice_status)) {
                                   // Status 2 produces the partly-invoiced message. successNum is
                                   // not set here, unlike the branch above.
                                   BillErrorVo billErrorVo = new BillErrorVo();
                                   String errorMsg = ResManager.loadKDString("此订单已部分开票，请联系客服开具剩余发票金额。",
                                           "CenterElectronicsDataImpl_3", "imc-sim-service");
                                   billErrorVo.setErrorMsg(errorMsg);
                                   billErrorVo.setFailNum(1);
                                   ((List) applyBillList).add(billErrorVo);
                                   return applyBillList;
                               } else if ("0".equals(push_status)
                                       || "1".equals(push_status)) {
                                   // Bills are created with pushstatus "-1", so only bills that
                                   // were pushed or partly pushed later stop here. A fresh bill
                                   // can be pulled again and overwritten.
                                   BillErrorVo billErrorVo = new BillErrorVo();
                                   String errorMsg = ResManager.loadKDString("此订单已下推或部分下推处理，不能重复拉取账单数据。", "GalaSysDataImpl_13", "imc-sim-service");
                                   billErrorVo.setErrorMsg(errorMsg);
                                   billErrorVo.setFailNum(1);
                                   ((List) applyBillList).add(billErrorVo);
                                   return applyBillList;
                               }
                           }
                       }
                       // Reached only when no blocking status was found for any listed sub-order.
                       // The refetched lines replace the lines of existing bills, because
                       // dealCreateBillCenterDataMethod reloads them by billno and system code.
                       String result = doGetDataService(frontSystemObject, paramContent);
                       dealBillDataCommonLogic(systemCode, billNoParam, paramContent, result, applyBillList);
                   }
               }
                logger.info("直销中台查询得到的账单中心对象列表大小是：{}", applyBillList.size());
            } catch (Exception e) {
                // Only the message is logged, without the stack trace. The same message, which may
                // be null, becomes the single failure entry returned to the caller.
                logger.error("获取中台电子业务系统的待申请开票数据出现异常:{}", e.getMessage());
                BillErrorVo billErrorVo = new BillErrorVo();
                billErrorVo.setFailNum(1);
                billErrorVo.setErrorMsg(e.getMessage());
                ((List) applyBillList).add(billErrorVo);
                return applyBillList;
            } finally {
                // Runs before both return statements, so the lock is released whether the pull
                // succeeded, returned early with a status error or failed.
                lock.unlock();
            }
            return applyBillList;
        }
    }

    /**
     * 清空已有审批数据
     * @param dynamicObject
     * @param systemCode
     */
    private void dealClearApprovalDataMethod(DynamicObject dynamicObject, String systemCode) {
        // Single-bill form of the clearing. A blank open id means no approval data is attached, so
        // the log service is not called.
        String wxOpenId = dynamicObject.getString("wx_open_id");
        if (StringUtils.isNotBlank(wxOpenId)) {
            List<String> wxOpenIdList = new ArrayList<>(10);
            wxOpenIdList.add(wxOpenId);
            BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
            billCenterInvoiceLogService.dealClearApprovalDataMethod(wxOpenIdList, systemCode);
        }
    }

    /**
     * 处理过滤已有的单据数据
     *
     * @param systemCode systemCode
     */
    private void dealFilterExistDataMethod(DynamicObjectCollection dynamicObjectCollection, String systemCode,
                                           String billNoParam, String paramContent, String result, List<BillVo> applyBillList) {
        // The raw request and response are logged before parsing, so a reply that fails conversion
        // below is still recorded.
        dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.GET_ORDER_OP_TYPE.getBillStatus(), billNoParam, paramContent, result);
        Map<String, List<CenterElectronicsDetailVO>> billDetailMap = new HashMap<>(8);
        // Fills billDetailMap keyed by sub-order id. It throws when the platform reply is empty,
        // unsuccessful or has a data block without lines.
        dealFormatCenterElectronicsMethod(result, billDetailMap);
        logger.info("dealFilterExistDataMethod, 转换之后，直销中台的数据结构大小是:{}", billDetailMap.size());
        Map<String, List<CenterElectronicsDetailVO>> hasExistBillDetailMap = new HashMap<>(billDetailMap.size());
        Map<String, List<CenterElectronicsDetailVO>> centerElectronicsBillDetailMap = new HashMap<>(billDetailMap.size());
        List<String> wxOpenIdList = new ArrayList<>(dynamicObjectCollection.size());
        // Only stored bills whose billno appears in the fresh reply are considered. Their open ids
        // are collected so that approval data can be cleared in one service call.
        for (DynamicObject dynamicObject: dynamicObjectCollection) {
            String billNo = dynamicObject.getString("billno");
            List<CenterElectronicsDetailVO> subList = billDetailMap.get(billNo);
            logger.info("dealFilterDataMethod, billNo:{}, subList大小:{}", billNo, subList == null ? 0 : subList.size());
            if (billDetailMap.containsKey(billNo)) {
                String wxOpenId = dynamicObject.getString("wx_open_id");
                if (StringUtils.isNotBlank(wxOpenId)) {
                    wxOpenIdList.add(wxOpenId);
                }
                String push_status = dynamicObject.getString("pushstatus");
                String invoice_status = dynamicObject.getString("invoice_status");
                logger.info("dealFilterDataMethod, billNo:{}, push_status:{}, invoice_status:{}", billNo, push_status, invoice_status);
                // A sub-order is blocked when invoice_status is 1, 5 or 2, or when pushstatus is 0
                // or 1. These are the same conditions getData checks one by one in comma mode.
                if ("1".equals(invoice_status)
                        || "5".equals(invoice_status)
                        || "2".equals(invoice_status)) {
                    hasExistBillDetailMap.put(billNo, subList);
                } else if ("0".equals(push_status)
                        || "1".equals(push_status)) {
                    hasExistBillDetailMap.put(billNo, subList);
                }
            }
        }
        if (!wxOpenIdList.isEmpty()) {
            BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
            billCenterInvoiceLogService.dealClearApprovalDataMethod(wxOpenIdList, systemCode);
        }
        // Every returned sub-order that is not blocked is kept, including sub-orders that have no
        // stored bill yet.
        for (Map.Entry<String, List<CenterElectronicsDetailVO>> entryMap : billDetailMap.entrySet()) {
            String billNo = entryMap.getKey();
            List<CenterElectronicsDetailVO> subList = entryMap.getValue();
            if (hasExistBillDetailMap.containsKey(billNo)) {
                continue;
            }
            centerElectronicsBillDetailMap.put(billNo, subList);
        }
        // Blocked sub-orders are reported as one entry whose failNum is their count. For example,
        // if three sub-orders are returned and one is invoiced, one entry with failNum 1 is added
        // and the other two are saved.
        if (hasExistBillDetailMap.size() > 0) {
            BillErrorVo billErrorVo = new BillErrorVo();
            billErrorVo.setFailNum(hasExistBillDetailMap.size());
            String errorMsg = ResManager.loadKDString("当前账单数据已下推或已开票处理。",
                    "CenterElectronicsDataImpl_17", "imc-sim-service");
            billErrorVo.setErrorMsg(errorMsg);
            ((List) applyBillList).add(billErrorVo);
        }
        // When every returned sub-order is blocked, only the error entry is returned and nothing
        // is saved.
        if (centerElectronicsBillDetailMap.isEmpty()) {
            return;
        }
        logger.info("dealFilterDataMethod, centerElectronicsBillDetailMap大小:{}", centerElectronicsBillDetailMap.size());
        dealCreateBillCenterDataMethod(centerElectronicsBillDetailMap, systemCode, applyBillList);
    }

    /**
     * 获取订单编号
     *
     * @param paramContent 参数配置
     * @return 订单编号
     */
    private String getBillNoParamMethod(String paramContent) {
        // Only an opKey of exactly "PC" uses the PC parser. A missing opKey, or any other value,
        // goes to the app parser.
        String opKey = getOpKeyMethod(paramContent);
        String billNoParam;
        if ("PC".equals(opKey)) {
            billNoParam = dealGetDataByPcMethod(paramContent);
        } else {
            billNoParam = dealGetDataByAppMethod(paramContent);
        }
        // An empty string means no usable ids were found, for example in PC mode when both lists
        // are missing or empty.
        if (StringUtils.isEmpty(billNoParam)) {
            String errorMsg = ResManager.loadKDString("请求参数不能为空！", "CenterElectronicsDataImpl_16", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        return billNoParam;
    }

    /**
     * 非PC模式下获取订单编号，以逗号分隔
     *
     * @param paramContent 请求参数
     * @return 订单编号
     */
    private String dealGetDataByAppMethod(String paramContent) {
        StringBuilder stringBuilder = new StringBuilder();
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        // Each billNo is followed by a comma, so [{billNo:"A"},{billNo:"B"}] gives "A,B,". A
        // missing billNo is appended as the text null.
        JSONArray billNoList = paramObject.getJSONArray("billNoList");
        for (Object obj : billNoList) {
            JSONObject jsonObject = (JSONObject) obj;
            String billNo = jsonObject.getString("billNo");
            stringBuilder.append(billNo).append(",");
        }
        return stringBuilder.toString();
    }

    /**
     * PC模式下获取订单编号
     * 订单编号以分号分隔，存在子订单编号时以子订单编号为准，以逗号分隔
     *
     * @param paramContent 请求参数配置
     * @return 订单编号
     */
    private String dealGetDataByPcMethod(String paramContent) {
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        StringBuilder  builder = new StringBuilder();
        // Order ids are joined with semicolons, so [{billNo:"A"}] gives "A;". getData uses that
        // semicolon to choose the lookup by parent order id.
        JSONArray billNoList = paramObject.getJSONArray("billNoList");
        if (billNoList != null
                && !billNoList.isEmpty()) {
            for (int i = 0; i < billNoList.size(); i++) {
                JSONObject jsonObject = billNoList.getJSONObject(i);
                String billNo = jsonObject.getString("billNo");
                builder.append(billNo).append(";");
            }
        }
        // A non-empty subBillNoList replaces the builder, so the sub-orders win. For example,
        // billNoList [A] with subBillNoList [S1,S2] gives "S1,S2,".
        JSONArray subBillNoList = paramObject.getJSONArray("subBillNoList");
        if (subBillNoList != null
                && !subBillNoList.isEmpty()) {
            builder = new StringBuilder();
            for (int i = 0; i < subBillNoList.size(); i ++) {
                JSONObject jsonObject = subBillNoList.getJSONObject(i);
                String subBillNo = jsonObject.getString("subBillNo");
                builder.append(subBillNo).append(",");
            }
        }
        return builder.toString();
    }

    /**
     * 处理账单数据通用逻辑
     *
     * @param systemCode   中台系统编码
     * @param billNoParam  订单编号
     * @param paramContent 请求参数
     * @param result       返回的结果数据
     */
    private void dealBillDataCommonLogic(String systemCode, String billNoParam, String paramContent, String result, List<BillVo> applyBillList) {
        //保存接口交互日志
        dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.GET_ORDER_OP_TYPE.getBillStatus(), billNoParam, paramContent, result);
        // Groups the reply lines by sub-order id before deciding which groups to save.
        Map<String, List<CenterElectronicsDetailVO>> billDetailMap = new HashMap<>(8);
        dealFormatCenterElectronicsMethod(result, billDetailMap);
        logger.info("转换之后，直销中台的数据结构大小是:{}", billDetailMap.size());
        Map<String, List<CenterElectronicsDetailVO>> centerElectronicsBillDetailMap = new HashMap<>(billDetailMap.size());
        String opKey = getOpKeyMethod(paramContent);
        // In PC mode the reply may hold more sub-orders than were asked for, so it is narrowed to
        // the requested ones. Other modes save every group the platform returned.
        if (StringUtils.isNotEmpty(opKey)
                && "PC".equals(opKey)) {
            JSONObject paramObject = JSONObject.parseObject(paramContent);
            JSONArray billNoList = paramObject.getJSONArray("billNoList");
            JSONArray subBillNoList = paramObject.getJSONArray("subBillNoList");
            // When only order ids were sent, every returned sub-order of those orders is kept, and
            // the map is shared rather than copied.
            if (ObjectUtils.isNotEmpty(billNoList)
                    && (subBillNoList == null || subBillNoList.isEmpty())) {
                centerElectronicsBillDetailMap = billDetailMap;
            } else {
                // Keeps only the requested sub-order ids that are present in the reply. For
                // example, a reply with S1, S2 and S3 and a request for S2 and S9 keeps only S2.
                if (subBillNoList != null) {
                    for (int i = 0; i < subBillNoList.size(); i ++) {
                        JSONObject jsonObject = subBillNoList.getJSONObject(i);
                        String subBillNo = jsonObject.getString("subBillNo");
                        if (billDetailMap.containsKey(subBillNo)) {
                            centerElectronicsBillDetailMap.put(subBillNo, billDetailMap.get(subBillNo));
                        }
                    }
                }
                // No requested sub-order was returned, so one failure entry is added and nothing
                // is saved. This path also runs in PC mode when both lists are empty.
                if (centerElectronicsBillDetailMap.isEmpty()) {
                    BillErrorVo billErrorVo = new BillErrorVo();
                    String errorMsg = ResManager.loadKDString("未查到相关的账单数据列表。", "CenterElectronicsDataImpl_15", "imc-sim-service");
                    billErrorVo.setErrorMsg(errorMsg);
                    billErrorVo.setFailNum(1);
                    ((List) applyBillList).add(billErrorVo);
                    return;
                }
            }
        } else {
            // Outside PC mode the request already listed sub-order ids, so the whole reply is
            // used.
            centerElectronicsBillDetailMap = billDetailMap;
        }
        dealCreateBillCenterDataMethod(centerElectronicsBillDetailMap, systemCode, applyBillList);
    }

    /**
     * 从请求参数中获取opKey
     * @param paramContent paramContent
     * @return opKey
     */
    private String getOpKeyMethod(String paramContent) {
        // The JSON is parsed again on every call. The result is null when opKey is absent, and the
        // callers treat that as non-PC mode.
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        return jsonObject.getString("opKey");
    }

    /**
     * 处理将直销中台的数据结构转换为一个map对象数据结构
     *
     * @param result 根据中台的订单编号获取到的数据
     * @param billDetailMap 返回结果
     */
    private void dealFormatCenterElectronicsMethod(String result, Map<String, List<CenterElectronicsDetailVO>> billDetailMap) {
        // Throws on an empty reply, a reply without status, a non-success status or an empty data
        // list. Such failures reach getData's catch.
        List<CenterElectronicsDataVO> einvoiceDataList = getCenterElectronicsDataMethod(result);
        for (CenterElectronicsDataVO centerElectronicsDataVO : einvoiceDataList) {
            List<CenterElectronicsDetailVO> einvoiceDetailDataList = centerElectronicsDataVO.getEinvoiceDetailDataList();
            String sellerTaxId = centerElectronicsDataVO.getSellerTaxId();
            // A single data block without lines aborts the whole conversion, even when other
            // blocks hold valid lines.
            if (einvoiceDetailDataList == null
                    || einvoiceDetailDataList.isEmpty()) {
                String errorMsg = ResManager.loadKDString("直销中台返回的订单明细数据为空。", "CenterElectronicsDataImpl_4", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            for (CenterElectronicsDetailVO centerElectronicsDetailVO: einvoiceDetailDataList) {
                // The seller tax id lives on the parent block. It is copied onto each line because
                // lines from different blocks are mixed once they are grouped.
                centerElectronicsDetailVO.setSellerTaxId(sellerTaxId);
                String subOrderId = centerElectronicsDetailVO.getSubOrderId();
                // Lines are grouped by sub-order id across all blocks, so lines S1, S1 and S2 give
                // {S1: two lines, S2: one line}. The map is a HashMap, so groups are later
                // processed in no fixed order.
                if (billDetailMap.containsKey(subOrderId)) {
                    List<CenterElectronicsDetailVO> subList = billDetailMap.get(subOrderId);
                    subList.add(centerElectronicsDetailVO);
                    continue;
                }
                List<CenterElectronicsDetailVO> subList = new ArrayList<>();
                subList.add(centerElectronicsDetailVO);
                billDetailMap.put(subOrderId, subList);
            }
        }
    }

    /**
     * 构建账单数据对象
     *
     * @param billDetailMap billDetailMap
     * @param systemCode systemCode
     * @param applyBillList applyBillList
     */
    private void dealCreateBillCenterDataMethod(Map<String, List<CenterElectronicsDetailVO>> billDetailMap, String systemCode, List<BillVo> applyBillList) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // Each group is saved on its own, so an exception part way through leaves the earlier
        // bills saved and their results already in applyBillList.
        for (Map.Entry<String, List<CenterElectronicsDetailVO>> entryObject : billDetailMap.entrySet()) {
            List<CenterElectronicsDetailVO> centerElectronicsDetailVOList = entryObject.getValue();
            // The first line of a group supplies the parent order id and the seller tax id for the
            // whole bill header.
            CenterElectronicsDetailVO centerElectronicsDetail = centerElectronicsDetailVOList.get(0);
            //原始订单编号
            String orderId = centerElectronicsDetail.getOrderId();
            String subOrderId = centerElectronicsDetail.getSubOrderId();
            String taxNo = centerElectronicsDetail.getSellerTaxId();
            logger.info("dealCreateBillCenterDataMethod, orderId:{}, subOrderId:{}, systemSource:{}, taxNo:{}", orderId, subOrderId, systemCode, taxNo);
            boolean flag = false;
            // Reuses an existing bill with the same sub-order id and system code. A re-pull
            // therefore updates that bill instead of creating a duplicate.
            QFilter qFilter = new QFilter("billno", "=", subOrderId).and("system_code", "=", systemCode);
            DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadIsomerismBillDataMethod(qFilter);
            if (dynamicObject == null) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_isomerism_bill_data");
            } else {
                flag = true;
            }
            logger.info("dealCreateBillCenterDataMethod, CenterElectronicsDataImpl, flag:{}", flag);
            // The bill number is the sub-order id, and the parent order id is stored in
            // bill_json_data. That field is what getData and the callback builders query to get
            // the order id back.
            String billNo = subOrderId ;
            String extendField = orderId;
            // The header total is the sum of the line amounts. The lines themselves are rebuilt
            // from scratch by dealCreateBillItemDataMethod.
            BigDecimal totalAmount = dealCountCenterBillAmountMethod(centerElectronicsDetailVOList);
            //构建头部数据
            dealCreateBillHeaderDataMethod(dynamicObject, billNo, extendField, systemCode, taxNo, totalAmount);
            //构建明细数据
            dealCreateBillItemDataMethod(dynamicObject, centerElectronicsDetailVOList);
            //保存账单数据
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            // Converts the saved bill into the caller's result form and appends it to
            // applyBillList.
            billCenterInvoiceCommonService.dealFormatBillDataMethod(dynamicObject, applyBillList);
        }
    }

    /**
     * 计算中心订单金额
     * @param centerElectronicsDetailVOList centerElectronicsDetailVOList
     * @return totalAmount
     */
    private BigDecimal dealCountCenterBillAmountMethod(List<CenterElectronicsDetailVO> centerElectronicsDetailVOList) {
        // Starts at scale two and adds each line's amount value. For example, 10.50 plus 3.25
        // gives 13.75.
        BigDecimal totalAmount = new BigDecimal("0.00");
        for (CenterElectronicsDetailVO centerElectronicsDetailVO: centerElectronicsDetailVOList) {
            CenterElectronicsAmountVO amountObject = centerElectronicsDetailVO.getAmount();
            // Lines without an amount are left to the checks in dealCreateBillItemDataMethod.
            if (amountObject == null || amountObject.getValue() == null) {
                continue;
            }
            BigDecimal detailAmount = amountObject.getValue();
            totalAmount = totalAmount.add(detailAmount);
        }
        return totalAmount;
    }

    /**
     * 构建账单头数据内容
     * @param dynamicObject dynamicObject
     * @param billNo billNo
     * @param extendField extendField
     * @param systemCode systemCode
     * @param totalAmount totalAmount
     */
    private void dealCreateBillHeaderDataMethod(DynamicObject dynamicObject, String billNo, String extendField, String systemCode, String taxNo, BigDecimal totalAmount) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // Overwrites every header field. For a reloaded bill this resets it to the just-fetched,
        // uninvoiced state.
        dynamicObject.set("billno", billNo);
        dynamicObject.set("bill_json_data", extendField);
        dynamicObject.set("billstatus", "C");
        // pushstatus "-1" and invoice_status "0" are not among the blocking values that getData
        // checks. A bill stays open to re-pulls until it is pushed or invoiced.
        dynamicObject.set("pushstatus", "-1");
        dynamicObject.set("system_code", systemCode);
        // 根据系统编码，获取系统名称
        String systemName = billCenterInvoiceCommonService.getSystemNameMethod(systemCode);
        dynamicObject.set("system_name", systemName);
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        // The front-system row is loaded again by code and stored as the bill's system reference.
        DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
        //设置前置系统
        dynamicObject.set("system", frontSystemObject);
        // 集团组织编码 设置为空
        dynamicObject.set("org_code", null);
        //组织名称编码 设置为空
        dynamicObject.set("org_name", null);
        // The bill's organisation is resolved from the seller tax id of the first line, not from
        // any org mapping of the system.
        DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
        dynamicObject.set("org", orgObject);
        dynamicObject.set("custom_name", null);
        dynamicObject.set("bill_create_time",  new Date());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        Date billDate = new Date();
        dynamicObject.set("bill_date", billDate);
        dynamicObject.set("user_phone", null);
        dynamicObject.set("remark", null);
        // Total, invoiceable and remaining amounts all start at the full line sum, and the
        // invoiced amount starts at zero.
        dynamicObject.set("total_amount", totalAmount);
        dynamicObject.set("invoicable_amount", totalAmount);
        dynamicObject.set("invoice_amount", BigDecimal.ZERO);
        dynamicObject.set("remain_amount", totalAmount);
        dynamicObject.set("invoice_status", "0");
        dynamicObject.set("hsbz", "1");
    }

    /**
     * 构建账单明细数据对象
     *
     * @param dynamicObject dynamicObject
     */
    private void dealCreateBillItemDataMethod(DynamicObject dynamicObject, List<CenterElectronicsDetailVO> centerElectronicsDetailVOList) {
        // The collection must exist on the entity. A null value means the entry metadata is not
        // defined, and the method throws before any line is built.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sim_isomerism_item_data");
        if (dynamicObjectCollection == null) {
            String errorMsg = ResManager.loadKDString("当前账单中心商品明细区元数据不存在。",
                    "CenterElectronicsDataImpl_5", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        // Clearing first makes a re-pull replace the lines of an existing bill rather than add to
        // them.
        if (dynamicObjectCollection.size() > 0) {
            dynamicObjectCollection.clear();
        }
        String systemCode = dynamicObject.getString("system_code");
        for (CenterElectronicsDetailVO centerElectronicsDetailVO: centerElectronicsDetailVOList) {
            DynamicObject itemObject = dynamicObjectCollection.addNew();
            // product_id stores the sub-order id and product_type stores the unit. These are the
            // only source fields mapped to them.
            itemObject.set("product_id", centerElectronicsDetailVO.getSubOrderId());
            itemObject.set("product_name", centerElectronicsDetailVO.getProductName());
            //商品编号,设置成空
            itemObject.set("product_code", null);
            itemObject.set("product_type", centerElectronicsDetailVO.getUnit());
            // A quantity of 0 becomes 1. This keeps the price division below from dividing by zero
            // and makes unpushnum at least 1. Negative values pass through unchanged.
            int quantity = centerElectronicsDetailVO.getQuantity();
            // 如果当前数量获取的是0，值默认为1
            if (quantity == 0) {
                quantity = 1;
            }
            itemObject.set("product_quantity", new BigDecimal(quantity));
            CenterElectronicsAmountVO amountObject = centerElectronicsDetailVO.getAmount();
            if (amountObject == null || amountObject.getValue() == null) {
                String errorMsg = ResManager.loadKDString("产品金额对象不存在。",
                        "CenterElectronicsDataImpl_6", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            BigDecimal productAmount = amountObject.getValue();
            itemObject.set("product_amount", productAmount);
            CenterElectronicsPriceVO priceObject = centerElectronicsDetailVO.getPrice();
            if (priceObject == null) {
                String errorMsg = ResManager.loadKDString("产品价格对象不存在。",
                        "CenterElectronicsDataImpl_7", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            BigDecimal price = priceObject.getValue();
            // When the platform sends no unit price, it is derived as amount divided by quantity,
            // half-up to two decimals. For example, 100.00 with quantity 3 gives 33.33.
            if (price == null) {
                price = new BigDecimal(productAmount.toString()).divide(new BigDecimal(quantity), 2, BigDecimal.ROUND_HALF_UP);
            }
            itemObject.set("product_price", price);
            itemObject.set("avg_amount", productAmount);
            String taxCode = centerElectronicsDetailVO.getTaxNo();
            itemObject.set("tax_code", taxCode);
            // A missing rate becomes zero, so the tax calculation always gets a rate string.
            Object taxRate = centerElectronicsDetailVO.getTaxRate();
            if (taxRate == null) {
                taxRate = BigDecimal.ZERO;
            }
            itemObject.set("tax_rate", taxRate);
            // Only withTax equal to 1 treats the amount as tax-inclusive. Every other value is
            // treated as tax-exclusive.
            boolean hasTaxFlag = centerElectronicsDetailVO.getWithTax() == 1 ? true: false;
            // Tax is computed from the line amount, a zero second argument, the rate as text and
            // the inclusive flag. The result is also used below as the starting unpushed tax.
            BigDecimal taxAmount = TaxCalcUtil.calTax(new BigDecimal(productAmount.toString()), BigDecimal.ZERO, taxRate.toString(), hasTaxFlag);
            itemObject.set("tax_amount", taxAmount);
            itemObject.set("invoicable_switch", "1");
            Date billDate = new Date();
            itemObject.set("consume_time", billDate);
            itemObject.set("folio_no", null);
            itemObject.set("tc_group", null);
            String taxNo = centerElectronicsDetailVO.getSellerTaxId();
            itemObject.set("tax_no", taxNo);
            // splitkey is set to the seller tax id, so lines with different seller tax ids carry
            // different keys.
            itemObject.set("splitkey", taxNo);
            DynamicObject orgObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
            itemObject.set("orgid", orgObject);
            BillCenterInvoiceCommonService  billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            DynamicObject itemTypeObject = billCenterInvoiceCommonService.getBillCenterItemType(taxCode);
            itemObject.set("itemtype", itemTypeObject);
            // Unpushed amount, tax and quantity start at the line's full values. The row push
            // status "-1" matches the header's initial push status.
            itemObject.set("unpushamount", productAmount);
            itemObject.set("unpushtax", taxAmount);
            itemObject.set("unpushnum", quantity);
            itemObject.set("rowpushstatus", "-1");
            // The invoice type depends only on the tax code, through the special-invoice lookup.
            dealSetItemOpenInvoiceTypeMethod(itemObject, taxCode);
            itemObject.set("apply_no", systemCode);
        }
    }

    /**
     * 处理设置明细区的开票类型
     * @param itemObject itemObject
     * @param taxCode taxCode
     */
    private void dealSetItemOpenInvoiceTypeMethod(DynamicObject itemObject, String taxCode) {
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // Looks up the special-invoice setting using only the tax code, with the other three
        // arguments null.
        DynamicObject specialInvoiceObject = billCenterInvoiceCommonService.dealGetSpecialInvoiceMethod(null, null, null, taxCode);
        // "02" is the default. It is used when no setting is found, or when is_special_invoice is
        // blank or "0". Any other value, for example "1", gives "01".
        if (specialInvoiceObject == null) {
            itemObject.set("openinvoicetype", "02");
        } else {
            String is_special_invoice = specialInvoiceObject.getString("is_special_invoice");
            if (StringUtils.isBlank(is_special_invoice)
             || "0".equals(is_special_invoice)) {
                itemObject.set("openinvoicetype", "02");
            } else {
                itemObject.set("openinvoicetype", "01");
            }
        }
    }

    private String getTestDemo() {
        String result = "";
        return  result;
    }

    /**
     * 保存接口交互日志
     *
     * @param systemCode    systemCode
     * @param opType        opType
     * @param billNoParam   billNoParam
     * @param paramCodeContent paramCodeContent
     * @param result        result
     */
    private void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNoParam, String paramCodeContent, String result) {
        // Logging errors are swallowed. A failed log write therefore never aborts a pull, and it
        // cannot replace the outcome of the finally blocks that call this method.
        try {
            BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
            billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramCodeContent, result);
        } catch (Exception e) {
            logger.error("保存接口交互日志出现异常：{}", e.getMessage());
        }
    }

    /**
     * 获取中台返回的数据
     *
     * @param result 返回中台的结果
     * @return List<CenterElectronicsDataVO> 中台返回的数据
     */
    private List<CenterElectronicsDataVO> getCenterElectronicsDataMethod(String result) {
        // An empty or null reply is an error, which covers the null that doGetDataService returns
        // when no token was obtained.
        if (StringUtils.isNotEmpty(result)) {
            CenterElectronicsOrderVO centerElectronicsOrderVO = JSONObject.parseObject(result, CenterElectronicsOrderVO.class);
            if (centerElectronicsOrderVO == null) {
                String errorMsg = ResManager.loadKDString("当前中台电子返回的开票数据对象为空。",
                        "CenterElectronicsDataImpl_8", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            CenterElectronicsStatusVO centerElectronicsStatusVO = centerElectronicsOrderVO.getStatusInfo();
            if (centerElectronicsStatusVO == null) {
                String errorMsg = ResManager.loadKDString("当前中台电子返回的状态信息为空。",
                        "CenterElectronicsDataImpl_9", "imc-sim-service");
                throw new KDBizException(errorMsg);
            }
            String status = centerElectronicsStatusVO.getStatus();
            // Only the exact lower-case "success" is accepted. Any other status throws, using the
            // platform's own error message when one is present.
            if ("success".equals(status)) {
                List<CenterElectronicsDataVO> einvoiceDataList = centerElectronicsOrderVO.getEinvoiceDataList();
                if (einvoiceDataList == null || einvoiceDataList.isEmpty()) {
                    String errorMsg = ResManager.loadKDString("当前中台电子返回的发票数据集合为空。",
                            "CenterElectronicsDataImpl_10", "imc-sim-service");
                    throw new KDBizException(errorMsg);
                }
                return einvoiceDataList;
            } else {
                CenterElectronicsErrorVO error = centerElectronicsStatusVO.getError();
                String errorMsg;
                if (error == null) {
                    errorMsg = ResManager.loadKDString("直销中台系统当前返回的状态不成功。",
                            "CenterElectronicsDataImpl_11", "imc-sim-service");
                } else {
                    errorMsg = error.getErrorMsg();
                }
                throw new KDBizException(errorMsg);
            }
        } else {
            String errorMsg = ResManager.loadKDString("直销中台系统，获取不到相关的账单数据。",
                    "CenterElectronicsDataImpl_12", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * 开始提交数据拉取请求
     *
     * @param frontSystemObject frontSystemObject
     * @param paramContent paramContent
     * @return  请求响应结果
     * @throws Exception Exception
     */
    private String doGetDataService(DynamicObject frontSystemObject, String paramContent) throws Exception {
        // Both arrays are read up front. Which one is used depends on opKey, and either may be
        // null.
        JSONObject paramObject = JSONObject.parseObject(paramContent);
        JSONArray billNoList = paramObject.getJSONArray("billNoList");
        JSONArray subBillNoList = paramObject.getJSONArray("subBillNoList");
        //执行获取token操作
        String accessToken = getAccessTokenMethod(frontSystemObject);
        logger.info("CenterElectronicsDataImpl, doGetDataService, accessToken内容是:{}", maskSecret(accessToken));
        // Without a token no data request is made and null is returned. The caller then reports
        // that no bill data was found.
        if (StringUtils.isNotEmpty(accessToken)) {
            String systemUrl = frontSystemObject.getString("system_url");
            String requestUrl = systemUrl + "/clinboundwebservice/v2/clb2c/eInvoice/eInvoiceDataList";
            Map<String, String> header = new HashMap<>();
            // The token goes in the Authorization header with a lower-case "bearer " prefix.
            header.put("Authorization", "bearer " + accessToken);
            Map<String, Object> body = new HashMap<>();
            String opKey = getOpKeyMethod(paramContent);
            logger.info("CenterElectronicsDataImpl, doGetDataService, opKey:{}", opKey);
            // PC requests may mix order-id and sub-order-id entries. Other requests send each
            // billNo as a subOrderId.
            if ("PC".equals(opKey)) {
                body.put("orderList", getOrderListMethod(billNoList, subBillNoList));
            } else {
                body.put("orderList", getOrderListMethod(billNoList));
            }
            logger.info("CenterElectronicsDataImpl, doGetDataService, 发起请求参数为：{}", body);
            // The map body is posted as JSON, and the raw reply text is returned for parsing and
            // interface logging.
            String result = HttpClientUtils.postAppJson(requestUrl, header, body);
            logger.info("CenterElectronicsDataImpl, doGetDataService, 获取开票数据，result返回内容是：{}", result);
            return result;
        }
        return null;
    }

    /**
     * 构建获取数据参数的集合
     *
     * @param billNoList billNoList
     * @return List<Map < String, String>>
     */
    private List<Map<String, String>> getOrderListMethod(JSONArray billNoList) {
        // An empty or null array gives null, so the posted body then carries a null orderList.
        if (ObjectUtils.isEmpty(billNoList)) {
            return null;
        }
        // Each billNo becomes one entry keyed subOrderId, so [{billNo:"S1"}] gives
        // [{subOrderId:"S1"}].
        List<Map<String, String>> list = new ArrayList<>();
        for (Object obj : billNoList) {
            JSONObject jsonObject = (JSONObject) obj;
            Map<String, String> map = new HashMap<>();
            map.put("subOrderId", jsonObject.getString("billNo"));
            list.add(map);
        }
        return list;
    }

    /**
     * 特殊处理pc模式下的逻辑
     *
     * @param billNoList Array<billNo>
     * @param subBillNoList Array<subBillNo>
     * @return 全部合并的结果数据
     */
    private List<Map<String, String>> getOrderListMethod(JSONArray billNoList, JSONArray subBillNoList) {
        // Null is returned only when both arrays are empty. Otherwise the two lists are joined
        // into one list.
        if (ObjectUtils.isEmpty(billNoList)
         && ObjectUtils.isEmpty(subBillNoList)) {
            return null;
        }
        List<Map<String, String>> list = new ArrayList<>();
        // Order ids come first, then sub-order ids. For example, billNoList [A] with subBillNoList
        // [S1] gives [{orderId:A},{subOrderId:S1}].
        if (ObjectUtils.isNotEmpty(billNoList)) {
            for (Object obj : billNoList) {
                JSONObject jsonObject = (JSONObject) obj;
                Map<String, String> map = new HashMap<>();
                map.put("orderId", jsonObject.getString("billNo"));
                list.add(map);
            }
        }

        if (ObjectUtils.isNotEmpty(subBillNoList)) {
            for (Object obj : subBillNoList) {
                JSONObject jsonObject = (JSONObject) obj;
                Map<String, String> map = new HashMap<>();
                map.put("subOrderId", jsonObject.getString("subBillNo"));
                list.add(map);
            }
        }
        return list;
    }

    /**
     * 获取AccessToken token参数
     *
     * @param frontSystemObject 前置系统对象
     * @return AccessToken 内容
     */
     private String getAccessTokenMethod(DynamicObject frontSystemObject) throws Exception {
         // Uses the OAuth password grant, with the client and user credentials stored on the
         // front-system row.
         String systemUrl = frontSystemObject.getString("system_url");
         String clientId = frontSystemObject.getString("client_id");
         String clientSecret = frontSystemObject.getString("client_secret");
         String grantType = "password";
         String username = frontSystemObject.getString("db_username");
         String password = frontSystemObject.getString("db_password");
         logger.info("CenterElectronicsDataImpl, doGetDataService, systemUrl:{}, clientId:{}, clientSecret:{}, username:{}, password:{}",
                 systemUrl, clientId, maskSecret(clientSecret), username, maskSecret(password));
         // The token endpoint is built from the same base URL as the data endpoints. All
         // credentials are sent as query parameters.
         String access_token_url = systemUrl + "/authorizationserver/oauth/token";
         access_token_url = access_token_url + "?client_id=" + encodeQueryParam(clientId) + "&client_secret=" + encodeQueryParam(clientSecret) + "&grant_type=" + grantType
                 + "&username=" + encodeQueryParam(username) + "&password=" + encodeQueryParam(password);
         // 请求地址中带有凭据，只记录查询参数之前的部分
         logger.info("CenterElectronicsDataImpl, getAccessTokenMethod, access_token_url是:{}", StringUtils.substringBefore(access_token_url, "?"));
         // Posts with no headers and no body, because all token parameters are in the URL.
         String result = HttpClientUtils.postAppJson(access_token_url, null, null);
         logger.info("CenterElectronicsDataImpl, getAccessTokenMethod, 获取AccessToken，结果返回内容是:{}", maskSecret(result));
         // An empty reply gives null. Otherwise the access_token field is returned, which is also
         // null when the field is absent.
         if (StringUtils.isNotEmpty(result)) {
             JSONObject jsonObject = JSONObject.parseObject(result);
             return jsonObject.getString("access_token");
         }
         return null;
    }

    /**
     * 日志中隐藏敏感内容，空值原样返回
     *
     * @param value 敏感内容
     * @return 隐藏后的内容
     */
    private String maskSecret(String value) {
        // Empty and null values pass through, so the logs still show whether a value was missing.
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        // Every non-empty value becomes the same fixed mask, so its length is not shown either.
        return "******";
    }

    private String encodeQueryParam(String value) throws Exception {
        if (value == null) {
            return null;
        }
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * 创建结果状态更新参数对象
     *
     * @param invoiceVo invoiceVo 开票结果数据对象
     * @return Map<String, Object> 结果状态更新参数对象
     */
    private Map<String, Object> createUpdateResultStatusMethod(InvoiceVo invoiceVo) {
        // Builds one order entry that holds the order id, the status, the dates and the invoice
        // detail entries, wrapped in an orderList.
        Map<String, Object> body = new HashMap<>();
        List<Map<String, Object>> orderList = new ArrayList<>();
        Map<String, Object> orderMap = new HashMap<>();
        String billNo = invoiceVo.getBillNo();
        String systemCode = invoiceVo.getSystemSource();
        logger.info("CenterElectronicsDataImpl, createUpdateResultStatusMethod, batch:{}, billNo:{}, systemCode:{}", invoiceVo.getBatch(), billNo, systemCode);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // This fallback happens before the bill lookup, so the batch number is used both for the
        // lookup and for the subOrderId that is sent.
        if (StringUtils.isBlank(billNo)) {
            billNo = invoiceVo.getBatch();
        }
        // Everything from the first underscore on is dropped, so "S1_2" becomes "S1".
        if (StringUtils.isNotEmpty(billNo) && billNo.contains("_")) {
            int idx = billNo.indexOf("_");
            billNo = billNo.substring(0, idx);
        }
        // The bill must exist for this bill number and system. Otherwise the method throws, and
        // dealNoticeBlueInvoiceMethod logs the exception and sends nothing.
        DynamicObject billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if (billCenterObject == null) {
            String errorMsg = String.format(ResManager.loadKDString("当前订单编号:%1$s，无法匹配到账单中心的订单数据。",
                    "CenterElectronicsDataImpl_13", "imc-sim-service"), billNo);
            throw new KDBizException(errorMsg);
        }
        // The platform identifies orders by the parent order id stored in bill_json_data, not by
        // the bill number.
        String orderId = billCenterObject.getString("bill_json_data");
        orderMap.put("orderId", orderId);
        String invoiceStatus = invoiceVo.getInvoiceStatus();
        // Only status "0" is mapped to "INVOICED". Any other value is sent unchanged.
        if (StringUtils.equals(invoiceStatus, "0")) {
            invoiceStatus = "INVOICED";
        }
        orderMap.put("invoiceStatus", invoiceStatus);
        Date invoiceDate = invoiceVo.getInvoiceDate();
        if (invoiceDate == null) {
            invoiceDate = new Date();
        }
        orderMap.put("invoiceDate", DateUtils.format(invoiceDate, "yyyy-MM-dd HH:mm:ss"));
        orderMap.put("updateDate", DateUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
        // Detail lines are summed by invoice number and code before being sent.
        Map<String, CenterElectronicsInvoiceDetailVO> invoiceDetailMap = new HashMap<>(8);
        List<InvoiceDetailVo> invoiceDetailVoList = invoiceVo.getInvoiceDetail();
        // Without detail lines no detail entry is built, and einvoiceDetailDatas is sent as an
        // empty list.
        if (invoiceDetailVoList == null) {
            invoiceDetailVoList = new ArrayList<>();
        } else {
            dealGroupInvoiceDetailMethod(invoiceDetailMap, invoiceDetailVoList, invoiceVo.getInvoiceNum(), invoiceVo.getInvoiceCode());
        }
        List<Map<String,Object>> detailList = new ArrayList<>(invoiceDetailVoList.size());
        // All lines are summed under one key, so at most one detail entry is sent.
        for (Map.Entry<String, CenterElectronicsInvoiceDetailVO> entryObject :invoiceDetailMap.entrySet()){
            CenterElectronicsInvoiceDetailVO invoiceDetailVo = entryObject.getValue();
            Map<String,Object> detailMap = new HashMap<>();
            // Every detail entry carries the trimmed bill number as its subOrderId.
            String subOrderId = billNo;
            logger.info("createUpdateResultStatusMethod, subOrderId:{}", subOrderId);
            detailMap.put("subOrderId", subOrderId);
            //订单明细行号,默认为1
            detailMap.put("subOrderEntryNumber", 1);
            BigDecimal taxAmount = invoiceDetailVo.getTaxAmount();
            if (taxAmount != null) {
                // Tax is rounded half-up to two decimals, while noTaxAmount is sent unrounded.
                taxAmount = taxAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            detailMap.put("tax", taxAmount);
            detailMap.put("noTaxAmount", invoiceDetailVo.getAmount());
            // A blank invoice code is sent as an empty string rather than null.
            String invoiceCode = invoiceVo.getInvoiceCode();
            if (StringUtils.isBlank(invoiceCode)) {
                invoiceCode = "";
            }
            detailMap.put("invoiceCode", invoiceCode);
            detailMap.put("invoiceNumber", invoiceVo.getInvoiceNum());
            detailMap.put("sellerTaxId", invoiceVo.getSellerTaxpayerId());
            detailMap.put("xmlFileUrl", invoiceVo.getInvoiceXmlFileUrl());
            detailMap.put("ofdFileUrl", invoiceVo.getInvoiceFileUrl());
            detailMap.put("pdfFileUrl", invoiceVo.getInvoicePdfFileUrl());
            detailMap.put("imageFileUrl", invoiceVo.getInvoiceImageUrl());
            detailList.add(detailMap);
        }
        orderMap.put("einvoiceDetailDatas", detailList);
        orderList.add(orderMap);
        body.put("orderList", orderList);
        return body;
    }

    /**
     * 按发票号码与发票代码汇总明细的金额与税额
     *
     * @param invoiceDetailMap 汇总结果
     * @param invoiceDetailVoList 发票明细数据
     * @param invoiceNum 发票号码
     * @param invoiceCode 发票代码
     */
    private void dealGroupInvoiceDetailMethod(Map <String, CenterElectronicsInvoiceDetailVO> invoiceDetailMap, List<InvoiceDetailVo> invoiceDetailVoList, String invoiceNum, String invoiceCode) {
        // The key does not depend on the line, so every line sums into one entry. For example,
        // taxes 1.30 and 0.70 give 2.00. A null code gives a key ending in "-null".
        String key = invoiceNum + "-" + invoiceCode;
        for (InvoiceDetailVo invoiceDetailVo: invoiceDetailVoList) {
            // The first line seeds the amount and tax as they are, and later lines are added onto
            // them.
            if (invoiceDetailMap.containsKey(key)) {
                CenterElectronicsInvoiceDetailVO subInvoiceDetailVo = invoiceDetailMap.get(key);
                subInvoiceDetailVo.setTaxAmount(subInvoiceDetailVo.getTaxAmount().add(invoiceDetailVo.getTaxAmount()));
                subInvoiceDetailVo.setAmount(subInvoiceDetailVo.getAmount().add(invoiceDetailVo.getAmount()));
            } else {
                CenterElectronicsInvoiceDetailVO subInvoiceDetailVo = new CenterElectronicsInvoiceDetailVO();
                subInvoiceDetailVo.setTaxAmount(invoiceDetailVo.getTaxAmount());
                subInvoiceDetailVo.setAmount(invoiceDetailVo.getAmount());
                invoiceDetailMap.put(key, subInvoiceDetailVo);
            }
        }
    }

    /**
     * 处理通知审批的状态结果
     *
     * @param approvalProcessFlowVO approvalProcessFlowVO
     * @param auditStatus auditStatus
     */
    private void dealNoticeApprovalStatusMethod(ApprovalProcessFlowVO approvalProcessFlowVO, String auditStatus) {
        String systemCode = approvalProcessFlowVO.getSystemCode();
        String billCenterNo = approvalProcessFlowVO.getBillCenterNo();
        // Without a bill number nothing is sent and no interface log is written.
        if (StringUtils.isEmpty(billCenterNo)) {
            logger.error("dealNoticeApprovalStatusMethod, 原始账单编号为空！");
            return;
        }
        // Sends one request and writes one log per comma-separated sub-order id.
        String [] array = billCenterNo.split(",");
        for (String subOrderId: array) {
            logger.info("CenterElectronicsSysDataImpl, dealNoticeApprovalStatusMethod, systemCode:{}, subOrderId:{}", systemCode, subOrderId);
            // The front-system row is reloaded on each iteration.
            BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
            DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
            Map<String, Object> body = new HashMap<>();
            String result = "";
            try {
                if (frontSystemObject != null) {
                    // The shared flow object is changed on each pass, so that
                    // createApprovalResultMethod reads the current sub-order id.
                    approvalProcessFlowVO.setSubOrderId(subOrderId);
                    body = createApprovalResultMethod(approvalProcessFlowVO, auditStatus);
                    String accessToken = getAccessTokenMethod(frontSystemObject);
                    logger.info("CenterElectronicsDataImpl, dealNoticeApprovalStatusMethod, accessToken内容是:{}", maskSecret(accessToken));
                    if (StringUtils.isNotEmpty(accessToken)) {
                        String systemUrl = frontSystemObject.getString("system_url");
                        String requestUrl = systemUrl + "/clinboundwebservice/v2/clb2c/eInvoice/updateAuditStatus";
                        Map<String, String> header = new HashMap<>();
                        header.put("Authorization", "bearer " + accessToken);
                        logger.info("CenterElectronicsDataImpl, dealNoticeApprovalStatusMethod, 请求参数内容是:{}", body);
                        result = HttpClientUtils.postAppJson(requestUrl, header, body);
                        logger.info("CenterElectronicsDataImpl, dealNoticeApprovalStatusMethod, 响应结果内容是：{}", result);
                    }
                }
            } catch (Exception e) {
                // Failures are only logged, so the callers' local approval handling still runs
                // after this method returns.
                logger.error("推送直销中台，审核结果-通知处理失败，异常信息是：{}", e.getMessage());
            } finally {
                // Always logs the body and reply. The body is an empty map if the front system was
                // not found or the body could not be built.
                JSONObject innerParamObject = new JSONObject(body);
                String opType;
                // REJECTED is logged under the approval-result type, and any other status under
                // the success-result type.
                if ("REJECTED".equals(auditStatus)) {
                    opType = BillCenterLogEnum.APPROVAL_RESULT_OP_TYPE.getBillStatus();
                } else {
                    opType = BillCenterLogEnum.SUCCESS_RESULT_OP_TYPE.getBillStatus();
                }
                dealSaveInterfaceLogDataByType(systemCode, opType, subOrderId, innerParamObject.toJSONString(), result);
            }
        }
    }

    /**
     * 构建审批结果数据参数对象
     *
     * @param approvalProcessFlowVO approvalProcessFlowVO
     * @param auditStatus auditStatus
     * @return Map<String, Object> 审批结果数据参数对象
     */
    private Map<String, Object> createApprovalResultMethod(ApprovalProcessFlowVO approvalProcessFlowVO, String auditStatus) {
        Map<String, Object> body = new HashMap<>();
        // When the flow carries no order id, it is looked up through the bill matching the
        // sub-order id and system code.
        String orderId = approvalProcessFlowVO.getOrderId();
        if (StringUtils.isEmpty(orderId)) {
            BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
            DynamicObject billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", approvalProcessFlowVO.getSubOrderId(), approvalProcessFlowVO.getSystemCode());
            orderId = billCenterObject.getString("bill_json_data");
        }
        body.put("orderId", orderId );
        // Each request carries the parent order id, the current sub-order id, the audit status and
        // the reject reason.
        body.put("subOrderid", approvalProcessFlowVO.getSubOrderId());
        body.put("auditStatus", auditStatus);
        body.put("rejectedReason", approvalProcessFlowVO.getRejectReason());
        return body;
    }

    /**
     * 推送直销中台，更新开票状态与结果
     *
     * @param dynamicObject dynamicObject
     * @param invoiceVo invoiceVo
     */
    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        // Routes invoice feedback. It returns first when invociceFailCallBack reports true. A bill
        // object without an invoice means invoicing is in progress. Otherwise invoiceProperty
        // chooses the blue or red notice.
        logger.info("CenterElectronicsSysDataImpl, dealUpdateOpenInvoiceStatus, 回传开票的状态给到直销中台系统！");
        if (invociceFailCallBack(dynamicObject)) {
            return;
        }
        // 处理通知更新开票申请数据
        if (dynamicObject != null
                && invoiceVo == null) {
            // Only the bill object is available here, so only the in-progress status can be sent.
            dealNoticeProcessInvoiceMethod(dynamicObject);
            return;
        }
        // invoiceProperty 0 sends the issued-invoice update and 1 sends the red-reversal notice.
        // Any other value sends nothing.
        int invoiceProperty = invoiceVo.getInvoiceProperty();
        logger.info("CenterElectronicsSysDataImpl, dealUpdateOpenInvoiceStatus, invoiceProperty:{}", invoiceProperty);
        if (0 == invoiceProperty) {
            dealNoticeBlueInvoiceMethod(invoiceVo);
        } else if (1 == invoiceProperty) {
            // 处理通知红冲结果
            dealNoticeRedInvoiceMethod(invoiceVo);
        }
    }

    /**
     * 处理通知更新开票进行中的数据
     *
     * @param dynamicObject dynamicObject
     */
    private void dealNoticeProcessInvoiceMethod(DynamicObject dynamicObject) {
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        // The system code and original bill number are read from the systemsource and
        // lbsv_oribillno fields of the passed object.
        String systemCode = dynamicObject.getString("systemsource");
        String billNo = dynamicObject.getString("lbsv_oribillno");
        logger.info("CenterElectronicsDataImpl, dealNoticeProcessInvoiceMethod, systemCode:{}, billNo:{}", systemCode, billNo);
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
        Map<String, Object> body = new HashMap<>();
        String result = "";
        try {
            // A missing front system skips the request, but the finally block still logs an empty
            // body.
            if (frontSystemObject != null) {
                body = createProcessInvoiceMethod(dynamicObject);
                String accessToken = getAccessTokenMethod(frontSystemObject);
                logger.info("CenterElectronicsDataImpl, dealNoticeProcessInvoiceMethod, accessToken内容是:{}", maskSecret(accessToken));
                if (StringUtils.isNotEmpty(accessToken)) {
                    String systemUrl = frontSystemObject.getString("system_url");
                    String requestUrl = systemUrl + "/clinboundwebservice/v2/clb2c/eInvoice/updateInvoiceStatusList";
                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization", "bearer " + accessToken);
                    logger.info("CenterElectronicsDataImpl, dealNoticeProcessInvoiceMethod, 请求参数内容是:{}", body);
                    result = HttpClientUtils.postAppJson(requestUrl, header, body);
                    logger.info("CenterElectronicsDataImpl, dealNoticeProcessInvoiceMethod, 响应结果内容是：{}", result);
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the in-progress notice never breaks the caller's
            // invoicing.
            logger.error("推送直销中台开票中的状态，处理失败，异常信息是：{}", e.getMessage());
        } finally {
            // Logged under the blue-invoice result type, the same type used for the issued-invoice
            // update.
            JSONObject innerParamObject = new JSONObject(body);
            dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus(), billNo, innerParamObject.toJSONString(), result);
        }
    }

    /**
     * 构建更新开票中的状态对象
     *
     * @param dynamicObject dynamicObject
     * @return Map<String, Object>
     */
    private Map<String, Object> createProcessInvoiceMethod(DynamicObject dynamicObject) {
        Map<String, Object> body = new HashMap<>();
        List<Map<String, Object>> orderList = new ArrayList<>();
        Map<String, Object> orderMap = new HashMap<>();
        String billNo = dynamicObject.getString("lbsv_oribillno");
        String systemCode = dynamicObject.getString("systemsource");
        logger.info("CenterElectronicsDataImpl, createProcessInvoiceMethod, billNo:{}, systemCode:{}", billNo, systemCode);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // The bill must exist for the original bill number and system. Otherwise the method
        // throws, and no request is sent.
        DynamicObject billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if (billCenterObject == null) {
            String errorMsg = String.format(ResManager.loadKDString("当前订单编号:%1$s，无法匹配到账单中心的订单数据。",
                    "CenterElectronicsDataImpl_13", "imc-sim-service"), billNo);
            throw new KDBizException(errorMsg);
        }
        String orderId = billCenterObject.getString("bill_json_data");
        orderMap.put("orderId", orderId);
        // 处理为处于开票中的状态
        String invoiceStatus = "IN_INVOICED";
        orderMap.put("invoiceStatus", invoiceStatus);
        Date invoiceDate = new Date();
        orderMap.put("invoiceDate", DateUtils.format(invoiceDate, "yyyy-MM-dd HH:mm:ss"));
        orderMap.put("updateDate", DateUtils.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
        // The invoice collection only sets the list's starting capacity. The body always holds
        // exactly one detail entry.
        DynamicObjectCollection invoiceDetailCollection = billCenterObject.getDynamicObjectCollection("invoice");
        int size;
        if (invoiceDetailCollection != null && invoiceDetailCollection.size() > 0) {
            size = invoiceDetailCollection.size();
        } else {
            size = 8;
        }
        List<Map<String,Object>> detailList = new ArrayList<>(size);
        Map<String,Object> detailMap = new HashMap<>();
        String subOrderId = billNo;
        logger.info("CenterElectronicsDataImpl, createProcessInvoiceMethod, subOrderId:{}", subOrderId);
        detailMap.put("subOrderId", subOrderId);
        //订单明细行号,默认为1
        int index = 1;
        // The single detail entry carries the bill number as subOrderId, with the line number
        // fixed at 1.
        detailMap.put("subOrderEntryNumber", index);
        detailList.add(detailMap);
        orderMap.put("einvoiceDetailDatas", detailList);
        orderList.add(orderMap);
        body.put("orderList", orderList);
        return body;
    }

    /**
     * 处理通知红冲结果
     *
     * @param invoiceVo invoiceVo
     */
    private void dealNoticeRedInvoiceMethod(InvoiceVo invoiceVo) {
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        String systemCode = invoiceVo.getSystemSource();
        String billNo = invoiceVo.getBillNo();
        logger.info("CenterElectronicsDataImpl, dealNoticeRedInvoiceMethod, systemCode:{}, billNo:{}", systemCode, billNo);
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
        Map<String, Object> body = new HashMap<>();
        String result = "";
        try {
            if (frontSystemObject != null) {
                // The body is built before the token request, so a failure while building it skips
                // the token call as well.
                body = createRedNoticeResultMethod(invoiceVo);
                String accessToken = getAccessTokenMethod(frontSystemObject);
                logger.info("CenterElectronicsDataImpl, dealNoticeRedInvoiceMethod, accessToken内容是:{}", maskSecret(accessToken));
                if (StringUtils.isNotEmpty(accessToken)) {
                    String systemUrl = frontSystemObject.getString("system_url");
                    String requestUrl = systemUrl + "/clinboundwebservice/v2/clb2c/eInvoice/updateRedDetail";
                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization", "bearer " + accessToken);
                    logger.info("CenterElectronicsDataImpl, dealNoticeRedInvoiceMethod, 请求参数内容是:{}", body);
                    result = HttpClientUtils.postAppJson(requestUrl, header, body);
                    logger.info("CenterElectronicsDataImpl, dealNoticeRedInvoiceMethod, 响应结果内容是：{}", result);
                }
            }
        } catch (Exception e) {
            logger.error("推送直销中台，红冲结果通知处理失败，异常信息是：{}", e.getMessage());
        } finally {
            JSONObject innerParamObject = new JSONObject(body);
            // Logged under the red-invoice result type. Unlike the blue notice, no callback
            // statistics are recorded.
            dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.RED_INV_RESULT_OP_TYPE.getBillStatus(), billNo, innerParamObject.toJSONString(), result);
        }
    }

    /**
     * 处理回调状态统计
     *
     * @param billNo billNo
     * @param systemCode systemCode
     * @param result result
     */
    private void dealStaticsCallbackMethod(String billNo, String systemCode, String result) {
        String callbackStatus;
        // The callback counts as "1" only when the reply parses and its status is exactly
        // "success". A blank reply, a null parse, missing status info or any other status counts
        // as "2".
        if (StringUtils.isNotBlank(result)) {
            CenterElectronicsOrderVO centerElectronicsOrderVO = null;
            try {
                centerElectronicsOrderVO = JSONObject.parseObject(result, CenterElectronicsOrderVO.class);
            } catch (Exception e) {
                // A reply that is not JSON, such as the message of a failed push, counts as "2".
                logger.error("CenterElectronicsDataImpl, dealStaticsCallbackMethod, 回传结果解析异常:{}", e.getMessage());
            }
            if (centerElectronicsOrderVO != null) {
                CenterElectronicsStatusVO statusInfo = centerElectronicsOrderVO.getStatusInfo();
                if (statusInfo != null
                 && "success".equals(statusInfo.getStatus())) {
                    callbackStatus = "1";
                } else {
                    callbackStatus = "2";
                }
            } else {
                callbackStatus = "2";
            }
        } else {
            callbackStatus = "2";
        }
        logger.info("dealStaticsCallbackMethod, billNo:{}, systemCode:{}, callbackStatus:{}", billNo, systemCode, callbackStatus);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // A failed callback uses the four-argument overload with an extra argument of 1. A
        // successful one uses the three-argument form.
        if ("2".equals(callbackStatus)) {
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, 1, callbackStatus);
        } else {
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, callbackStatus);
        }
    }

    /**
     * 创建红冲结果数据对象
     *
     * @param invoiceVo 开票返回中的对象
     * @return Map<String, Object> 创建红冲结果数据对象
     */
    private Map<String, Object> createRedNoticeResultMethod(InvoiceVo invoiceVo) {
        // Unlike the other notices, this body is a flat map and is not wrapped in an orderList.
        Map<String, Object> redInvoiceMap = new HashMap<>();
        //原始发票代码
        String invoiceCode = invoiceVo.getOriginalInvoiceCode();
        redInvoiceMap.put("invoiceCode", invoiceCode);
        //原始发票号码
        String invoiceNumber = invoiceVo.getOriginalInvoiceNumber();
        redInvoiceMap.put("invoiceNumber", invoiceNumber);
        // 负数发票开具原因
        String reason = invoiceVo.getRedReason();
        redInvoiceMap.put("reason", reason);
        // 不含税金额
        BigDecimal totalAmount = invoiceVo.getTotalAmount();
        // Missing totals are sent as "0" rather than null. Amounts are sent as strings.
        if (totalAmount == null) {
            totalAmount = BigDecimal.ZERO;
        }
        String amount = totalAmount.toString();
        redInvoiceMap.put("amount", amount);
        // 税额
        BigDecimal totalTaxAmount = invoiceVo.getTotalTaxAmount();
        if (totalTaxAmount == null) {
            totalTaxAmount = BigDecimal.ZERO;
        }
        String tax = totalTaxAmount.toString();
        redInvoiceMap.put("tax", tax);
        // 红冲发票代码
        String redInvoiceCode = invoiceVo.getInvoiceCode();
        redInvoiceMap.put("redInvoiceCode", redInvoiceCode);
        // 红冲发票号码
        String redInvoiceNumber = invoiceVo.getInvoiceNum();
        redInvoiceMap.put("redInvoiceNumber", redInvoiceNumber);
        return redInvoiceMap;
    }

    /**
     * 处理通知蓝票开具结果
     *
     * @param invoiceVo invoiceVo
     */
    private void dealNoticeBlueInvoiceMethod(InvoiceVo invoiceVo) {
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        String systemCode = invoiceVo.getSystemSource();
        String billNo = invoiceVo.getBillNo();
        logger.info("CenterElectronicsDataImpl, dealUpdateOpenInvoiceStatus, systemCode:{}, billNo:{}", systemCode, billNo);
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
        Map<String, Object> body = new HashMap<>();
        String result = "";
        try {
            if (frontSystemObject != null) {
                // The body is built first, so a missing bill throws before any token request and
                // is caught below.
                body = createUpdateResultStatusMethod(invoiceVo);
                String accessToken = getAccessTokenMethod(frontSystemObject);
                logger.info("CenterElectronicsDataImpl, dealUpdateResultStatus, accessToken内容是:{}", maskSecret(accessToken));
                if (StringUtils.isNotEmpty(accessToken)) {
                    String systemUrl = frontSystemObject.getString("system_url");
                    String requestUrl = systemUrl + "/clinboundwebservice/v2/clb2c/eInvoice/updateInvoiceStatusList";
                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization", "bearer " + accessToken);
                    logger.info("CenterElectronicsDataImpl, dealUpdateResultStatus, 请求参数内容是:{}", body);
                    result = HttpClientUtils.postAppJson(requestUrl, header, body);
                    logger.info("CenterElectronicsDataImpl, dealUpdateResultStatus, 响应结果内容是：{}", result);
                }
            }
        } catch (Exception e) {
            logger.error("推送直销中台，更新状态与结果处理失败，异常信息是：{}", e.getMessage());
        } finally {
            JSONObject innerParamObject = new JSONObject(body);
            // Statistics are recorded even when no request was sent. An empty reply then counts as
            // a failed callback.
            dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus(), billNo, innerParamObject.toJSONString(), result);
            //处理回调状态统计
            dealStaticsCallbackMethod(billNo, systemCode, result);
        }
    }

    /**
     * 推送账单回调内容
     *
     * @param paramObject paramObject
     */
    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        // The keys are checked in order: approvalResult, then approvalProcess, then
        // approvalSuccess. If several are present, the first one wins, and a payload with none of
        // them is forwarded as a plain callback.
        if (paramObject.containsKey("approvalResult")) {
            // 处理驳回数据
            dealNoticeApprovalRejectMethod(paramObject);
        } else if (paramObject.containsKey("approvalProcess")) {
            // 处理审批中的操作结果
            billCenterInvoiceLogService.dealNoticeApprovalProcessMethod(paramObject);
        } else if (paramObject.containsKey("approvalSuccess")) {
            // 处理审核通过的操作数据
            dealNoticeApprovalSuccessMethod(paramObject);
        } else {
            // 其他基本操作回传数据
            dealNoticeCallBackStatusToFrontSystem(paramObject);
        }
    }

    /**
     * 处理审批通过操作
     *
     * @param paramObject paramObject
     */
    private void dealNoticeApprovalSuccessMethod(JSONObject paramObject) {
        String systemCode = paramObject.getString("systemCode");
        String paramContent = paramObject.getString("paramContent");
        // Throws before any remote or local step when no flow data was given.
        if (StringUtils.isBlank(paramContent)) {
            String errorMsg = ResManager.loadKDString("审核通过返回的参数不能为空。",
                    "CenterElectronicsDataImpl_19", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        logger.info("dealNoticeApprovalSuccessMethod, paramContent:{}", paramContent);
        // A body that parses to null skips both the notice and the local success handling.
        ApprovalProcessFlowVO approvalProcessFlowVo = JSONObject.parseObject(paramContent, ApprovalProcessFlowVO.class);
        if (approvalProcessFlowVo != null) {
            // 设置系统编码
            approvalProcessFlowVo.setSystemCode(systemCode);
            // The platform is told first, then local success handling runs. The notice swallows
            // its own errors, so local handling runs even if the remote call failed.
            dealNoticeApprovalStatusMethod(approvalProcessFlowVo, "APPROVED");
            BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
            billCenterInvoiceLogService.dealNoticeApprovalSuccessMethod(paramObject);
            logger.info("审批通过的操作结果已经完成！");
        }
    }

    /**
     * 处理通知驳回结果
     *
     * @param paramObject paramObject
     */
    private void dealNoticeApprovalRejectMethod(JSONObject paramObject) {
        // Rejection handling has three steps: tell the platform, clear the approval flow data,
        // then keep a log entry of the rejection.
        String systemCode = paramObject.getString("systemCode");
        String paramContent = paramObject.getString("paramContent");
        if (StringUtils.isBlank(paramContent)) {
            String errorMsg = ResManager.loadKDString("驳回返回的参数不能为空。",
                    "CenterElectronicsDataImpl_18", "imc-sim-service");
            throw new KDBizException(errorMsg);
        }
        logger.info("dealNoticeApprovalRejectMethod, paramContent:{}", paramContent);
        ApprovalProcessFlowVO approvalProcessFlowVo = JSONObject.parseObject(paramContent, ApprovalProcessFlowVO.class);
        if (approvalProcessFlowVo != null) {
            // 设置系统编码
            approvalProcessFlowVo.setSystemCode(systemCode);
            // The notice runs first, so the flow's sub-order id is already set before the clearing
            // and saving below use the same object.
            dealNoticeApprovalStatusMethod(approvalProcessFlowVo, "REJECTED");
            BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
            //清空审批流程中的数据
            billCenterInvoiceLogService.dealClearApprovalDataMethod(approvalProcessFlowVo);
            //存储审批驳回中的数据内容
            dealSaveApprovalRejectMethod(approvalProcessFlowVo, paramContent);
            logger.info("驳回通知的操作结果已经完成！");
        }
    }

    /**
     * 其他基本操作回传数据
     *
     * @param paramObject paramObject
     */
    private void dealNoticeCallBackStatusToFrontSystem(JSONObject paramObject) {
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        String systemCode = paramObject.getString("systemCode");
        // innerParam is a JSON body that is forwarded to the platform after being parsed into a
        // map.
        String innerParam = paramObject.getString("innerParam");
        String billNo = paramObject.getString("billNo");
        String opType = paramObject.getString("opType");
        logger.info("CenterElectronicsDataImpl, dealPushCallBackStatusToFrontSystem, systemCode:{}, billNo:{}", systemCode, billNo);
        DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
        String result = "";
        try {
            // This throw happens inside the try, so a missing system ends up as the logged result
            // text instead of reaching the caller.
            if (frontSystemObject == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前未匹配到直销中台系统:%1$s，参数配置！",
                        "CenterElectronicsDataImpl_1", "imc-sim-service"), systemCode));
            }
            //格式化相关参数信息内容
            Map<String, Object> bodyContentMap = dealFormatBodyContentMethod(innerParam);
            // A token is requested for every callback. An empty token skips the request and leaves
            // the result empty.
            String accessToken = getAccessTokenMethod(frontSystemObject);
            logger.info("CenterElectronicsDataImpl, dealPushCallBackStatusToFrontSystem, accessToken内容是:{}", maskSecret(accessToken));
            if (StringUtils.isNotEmpty(accessToken)) {
                String systemUrl = frontSystemObject.getString("system_url");
                String requestUrl = systemUrl + "/clinboundwebservice/v2/clb2c/eInvoice/updateInvoiceStatusList";
                Map<String, String> header = new HashMap<>();
                header.put("Authorization", "bearer " + accessToken);
                logger.info("CenterElectronicsDataImpl, dealPushCallBackStatusToFrontSystem, 请求参数内容是:{}", bodyContentMap);
                result = HttpClientUtils.postAppJson(requestUrl, header, bodyContentMap);
                logger.info("CenterElectronicsDataImpl, dealPushCallBackStatusToFrontSystem, 响应结果内容是：{}", result);
            }
        } catch (Exception e) {
            // The exception message replaces the result, so the interface log records why the push
            // failed.
            result = e.getMessage();
            logger.error("手动推送中台回调结果，异常信息是：{}", e.getMessage());
        } finally {
            // Always logs the original innerParam text. Callback statistics are recorded only for
            // the blue-invoice result type.
            dealSaveInterfaceLogDataByType(systemCode, opType, billNo, innerParam, result);
            //处理回调状态统计
            if (BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus().equals(opType)) {
                dealStaticsCallbackMethod(billNo, systemCode, result);
            }
        }
    }

    /**
     * 存储审批驳回中的数据内容
     *
     * @param approvalProcessFlowVO approvalProcessFlowVO
     * @param paramContent paramContent
     */
    private void dealSaveApprovalRejectMethod(ApprovalProcessFlowVO approvalProcessFlowVO, String paramContent) {
        // The rejection is logged with the open id in the bill-number slot and a null result.
        // Nothing is logged when the open id is blank.
        String wxOpenId = approvalProcessFlowVO.getWxOpenId();
        if (StringUtils.isNotBlank(wxOpenId)) {
            String systemCode = approvalProcessFlowVO.getSystemCode();
            dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.APPROVAL_RESULT_OP_TYPE.getBillStatus(), wxOpenId, paramContent, null);
        }
    }

    /**
     * 获取中台二维码
     *
     * @param paramObject paramObject
     * @return result
     */
    @Override
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        return null;
    }

    /**
     * 格式化相关参数信息内容
     *
     * @param innerParam innerParam
     * @return Map<String, Object>
     */
    private Map<String, Object> dealFormatBodyContentMethod(String innerParam) {
        // An empty parameter gives null, so the posted body is then null.
        if (StringUtils.isNotEmpty(innerParam)) {
            // fastjson returns a JSONObject, which is a Map<String,Object>, so it can be posted
            // directly. Text that is not valid JSON throws, and the caller's catch handles that.
            Map<String, Object> bodyMap = JSON.parseObject(innerParam);
            return bodyMap;
        }
        return null;
    }
}
