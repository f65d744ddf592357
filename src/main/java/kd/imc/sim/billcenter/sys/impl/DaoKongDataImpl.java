/*
 * Fetches pending invoice orders from a remote order system and later reports issued invoices back
 * to it. getData takes a global lock and loads the front-system config for the given systemCode.
 * It then either uses a canned response (test switch) or posts the signed billNo array to
 * GetOrderPosDealID. It logs the exchange and turns each returned order into a per-source request
 * that ExternalSystemDataHandler resolves into BillVo lists. Its finally step stores each order's
 * number, district and source on the matching bill-center record. dealUpdateOpenInvoiceStatus
 * reads those stored fields back, posts a signed orderDatas payload to SetOrderInvoiceInfo, then
 * writes the interface log and, for blue invoices, the callback statistics.
 */
package kd.imc.sim.billcenter.sys.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.domain.DaoKongOrderInfo;
import kd.imc.sim.billcenter.domain.DaoKongResultVO;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.billcenter.sys.ExternalSystemsDataService;
import kd.imc.sim.billcenter.util.HttpRequestUtil;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.BillCenterSystemEnum;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.service.SimGetBillDataService;
import kd.imc.sim.common.utils.MD5Util;

import org.apache.commons.lang3.StringUtils;

/**
 * 道控系统的数据处理方式
 */
public class DaoKongDataImpl implements ExternalSystemsDataService {

    private static final Log logger = LogFactory.getLog(DaoKongDataImpl.class);

    @Override
    public List<BillVo> getData(JSONObject paramObject) {
        // Created before the lock so the catch block below has a list to put the single
        // BillErrorVo into when anything fails.
        List<BillVo> applyBillList = new ArrayList<>();
        String paramContent = paramObject.getString("paramContent");
        String systemCode = paramObject.getString("systemCode");
        logger.info("DaoKongDataImpl, paramContent:{}, systemCode:{}", paramContent, systemCode);
        // Both keys are required; the exception carries systemCode as its argument, which may
        // itself be empty.
        if(StringUtils.isEmpty(paramContent) || StringUtils.isEmpty(systemCode)){
            throw new KDBizException(new ErrorCode(ErrorType.PARAM_IS_NULL.getErrcode(), ErrorType.PARAM_IS_NULL.getDescription()), systemCode);
        }
        // The lock name is fixed and does not include systemCode, so every caller of getData is
        // serialised against every other, whatever system it asks for.
        try (DLock lock = DLock.create("getDaoKongOrderThread", "getDaoKongOrderLogic")) {
            // 如果加锁失败直接异常返回
            if (!lock.tryLock()) {
                // 当前正在扫码拉单处理，请稍候重试。
                String errorMsg = ResManager.loadKDString("\u5f53\u524d\u6b63\u5728\u626b\u7801\u62c9\u5355\u5904\u7406\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5\u3002", "GalaSysDataImpl_5",
                        "imc-sim-service", new Object[0]);
                // tryLock does not wait, so a concurrent call fails at once; this throw happens
                // outside the inner try, so it reaches the caller as an exception rather than
                // being turned into a BillErrorVo.
                throw new KDBizException(errorMsg);
            }
            // Declared outside the try so the finally block can see the raw response; it stays
            // null if the config lookup or the remote call fails, and the field-saving step then
            // returns at once.
            String result = null;
            try {
                BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
                DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode(systemCode);
                if (frontSystemObject == null) {
                    // 根据系统编码“%1$s”无法匹配到系统配置数据。
                    String tipMsg = String.format(ResManager.loadKDString("\u6839\u636e\u7cfb\u7edf\u7f16\u7801\u201c%1$s\u201d\u65e0\u6cd5\u5339\u914d\u5230\u7cfb\u7edf\u914d\u7f6e\u6570\u636e\u3002",
                            "HeroGourmetSysDataImpl_4", "imc-sim-service", new Object[] {}), systemCode);
                    throw new KDBizException(tipMsg);
                }
                // client_enc_key acts as the test switch: Boolean.parseBoolean yields true only
                // for the text "true" in any letter case, so any other value, or an empty one,
                // takes the live remote call.
                String client_enc_key = frontSystemObject.getString("client_enc_key");
                // Parsed before the remote call so the comma-joined order numbers are ready as the
                // key for the interface log; malformed paramContent throws here and ends up as a
                // BillErrorVo.
                String billNoParam = getBillNoParamMethod(paramContent);
                boolean flag = false;
                if(StringUtils.isNotEmpty(client_enc_key)){
                    flag = Boolean.parseBoolean(client_enc_key);
                }
                if(flag){//测试的数据
                    result = getTestDemo();
                    applyBillList = dealCommonLogicMethod(systemCode, billNoParam, paramContent, result);
                }else{
                    result = doGetDataService(frontSystemObject, paramContent);
                    applyBillList = dealCommonLogicMethod(systemCode, billNoParam, paramContent, result);
                }
            }catch (Exception e1){
                // Catches failures from the config lookup, the remote call and the whole result
                // processing; applyBillList is then still the empty list from the start, so the
                // caller gets exactly one error entry with failNum 1 and no partial bills.
                String errorMsg = e1.getMessage();
                logger.error("\u83b7\u53d6\u9053\u63a7\u7cfb\u7edf\u7684\u5f85\u7533\u8bf7\u5f00\u7968\u6570\u636e\uff0c\u51fa\u73b0\u5f02\u5e38:{}", errorMsg);
                BillErrorVo billErrorVo = new BillErrorVo();
                billErrorVo.setErrorMsg(errorMsg);
                billErrorVo.setFailNum(1);
                ((List) applyBillList).add(billErrorVo);
            }finally {
                //在这里处理道控字段信息
                dealSaveDaoKongFieldDataMethod(result);
                // 解锁
                lock.unlock();
            }
            // Runs after the finally block, which has already saved the order fields whenever a
            // response was received, even if turning that response into bills failed.
            return applyBillList;
        }
    }

    /**
     * 在这里处理道控字段信息
     * @param result
     */
    private void dealSaveDaoKongFieldDataMethod(String result){
        // Links each returned order to an existing bill-center record by writing daokong_order_no,
        // daokong_area_no and daokong_order_source, the three fields dealUpdateOpenInvoiceStatus
        // needs later to report the invoice back.
        logger.info("dealSaveDaoKongFieldDataMethod, result:{}", result);
        // Blank means no response was obtained, so there is nothing to link.
        if(StringUtils.isBlank(result)){
            return;
        }
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // Parse errors are not caught here; because this runs from getData's finally block, such
        // an exception leaves getData in place of its normal return.
        DaoKongResultVO daoKongResultVO = JSONObject.parseObject(result, DaoKongResultVO.class);
        if(daoKongResultVO == null){
            return;
        }
        // Responses flagged as not successful are ignored here; dealFormatDaoKongResultMethod is
        // the step that turns them into an error.
        boolean flag = daoKongResultVO.isTrue();
        if(flag){
            List<DaoKongOrderInfo> daoKongOrderInfoList = daoKongResultVO.getDatas();
            if(daoKongOrderInfoList == null || daoKongOrderInfoList.isEmpty()){
                return;
            }
            for(DaoKongOrderInfo orderInfo : daoKongOrderInfoList){
                String sysSource = orderInfo.getSysSource();
                String daoKongOrderNo = orderInfo.getOrderNo();
                String daoKongAreaNo = orderInfo.getDistrictCode();
                String daoKongOrderSource = orderInfo.getOrderSource();
                logger.info("dealSaveDaoKongFieldDataMethod, daoKongOrderNo:{}, daoKongAreaNo:{}, sysSource:{}", daoKongOrderNo, daoKongAreaNo, sysSource);
                DynamicObject billCenterObject = null;
                // Sources matched by isHeroGourmet are found by bill number built from three order
                // fields, e.g. checkNumber "1001", location "S01", businessDate "D1" give
                // "1001_S01_D1"; a null field becomes the text "null" in the key.
                if(isHeroGourmet(sysSource)){
                    String checkNumber = orderInfo.getCheckNumber();
                    String location = orderInfo.getLocation();
                    String businessDate = orderInfo.getBusinessDate();
                    String billNo = checkNumber + "_" + location + "_" + businessDate;
                    //通过选单结果参数值到数据中心中匹配单据数据
                    billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, sysSource);
                }else if(StringUtils.equalsAnyIgnoreCase(sysSource, new CharSequence[]{BillCenterSystemEnum.SYSTEM_GALA_GZCY.getCode()
                        , BillCenterSystemEnum.SYSTEM_GALA_ZHCY.getCode(), BillCenterSystemEnum.SYSTEM_GALA_QYCY.getCode()})){
                    // For the three SYSTEM_GALA sources the extracted code goes through the remote
                    // decode call again, the same call getParamContentByGala already made for this
                    // order while building requests.
                    String[] array = dealDecodeParamContentMethod(orderInfo);
                    //解析失败
                    if(array == null || array.length < 2){
                        // dealDecodeParamContentMethod always returns a two-element array, so in
                        // practice the null checks on the next condition are what detect a failed
                        // decode; either throw stops the loop, leaving later orders unlinked.
                        throw new KDBizException(ResManager.loadKDString("\u9053\u63a7\u8fd4\u56de\u7684\u63d0\u53d6\u7801\u53c2\u6570\uff0c\u89e3\u5bc6\u5931\u8d25\u3002", "DaoKongDataImpl_3", "imc-sim-service", new Object[]{}));
                    }
                    if(array[0] == null || array[1] == null){
                        throw new KDBizException(ResManager.loadKDString("\u9053\u63a7\u8fd4\u56de\u7684\u63d0\u53d6\u7801\u53c2\u6570\uff0c\u89e3\u5bc6\u5931\u8d25\u3002", "DaoKongDataImpl_3", "imc-sim-service", new Object[]{}));
                    }
                    // Only the decoded code is used for matching; the date in the second element
                    // plays no part here.
                    String extractedCode = array[0];
                    //通过选单结果参数值到数据中心中匹配单据数据
                    billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("extracted_code", extractedCode, sysSource);
                }
                // Orders whose source is in neither group, or that match no record, leave
                // billCenterObject null and are skipped without error.
                if(billCenterObject != null){
                    billCenterObject.set("daokong_order_no", daoKongOrderNo);
                    billCenterObject.set("daokong_area_no", daoKongAreaNo);
                    billCenterObject.set("daokong_order_source", daoKongOrderSource);
                    // Each matched record is saved on its own, so records handled before a later
                    // failure keep their new values.
                    SaveServiceHelper.update(billCenterObject);
                    logger.info("dealSaveDaoKongFieldDataMethod, \u66f4\u65b0\u9053\u63a7\u8ba2\u5355\u6570\u636e\u6210\u529f\u3002");
                }
            }
        }
    }

    /**
     * 处理道控返回的数据
     * @param result
     * @return
     */
    private JSONArray dealFormatDaoKongResultMethod(String result){
        // 结果数据组装
        DaoKongResultVO daoKongResultVO = JSONObject.parseObject(result, DaoKongResultVO.class);
        // A null parse result or a response without orders both raise the same empty-content
        // error, which getData turns into a BillErrorVo.
        if(daoKongResultVO == null){
            // 道控系统返回的数据内容为空。
            String errorMsg = ResManager.loadKDString("\u9053\u63a7\u7cfb\u7edf\u8fd4\u56de\u7684\u6570\u636e\u5185\u5bb9\u4e3a\u7a7a\u3002", "DaoKongDataImpl_2", "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        // When the response is flagged as failed, its ResultMsg becomes the exception message and
        // so the errorMsg the caller finally sees.
        boolean flag = daoKongResultVO.isTrue();
        if(flag){
            List<DaoKongOrderInfo> daoKongOrderInfoList = daoKongResultVO.getDatas();
            if(daoKongOrderInfoList != null && !daoKongOrderInfoList.isEmpty()){
                JSONArray jsonArray = new JSONArray();
                for(DaoKongOrderInfo orderInfo : daoKongOrderInfoList){
                    String sysSource = orderInfo.getSysSource();
                    // Sources outside both groups keep this empty object, so they are still
                    // forwarded, with an empty paramContent, under their own systemCode.
                    JSONObject subObject = new JSONObject();
                    if(isHeroGourmet(sysSource)){
                        subObject = getParamContentByHeroGourmet(orderInfo);
                    }else if(StringUtils.equalsAnyIgnoreCase(sysSource, new CharSequence[]{BillCenterSystemEnum.SYSTEM_GALA_GZCY.getCode()
                    , BillCenterSystemEnum.SYSTEM_GALA_ZHCY.getCode(), BillCenterSystemEnum.SYSTEM_GALA_QYCY.getCode()})){
                        subObject = getParamContentByGala(orderInfo);
                    }
                    JSONObject jsonObject = new JSONObject();
                    // Each entry uses the same systemCode and paramContent keys that getData
                    // reads, so ExternalSystemDataHandler can route it to the handler for that
                    // source.
                    jsonObject.put("systemCode", sysSource);
                    jsonObject.put("paramContent", subObject);
                    jsonArray.add(jsonObject);
                }
                return jsonArray;
            }else{
                // 道控系统返回的数据内容为空。
                String errorMsg = ResManager.loadKDString("\u9053\u63a7\u7cfb\u7edf\u8fd4\u56de\u7684\u6570\u636e\u5185\u5bb9\u4e3a\u7a7a\u3002", "DaoKongDataImpl_2", "imc-sim-service", new Object[0]);
                throw new KDBizException(errorMsg);
            }
        }else{
            String resultMsg = daoKongResultVO.getResultMsg();
            logger.error("\u9053\u63a7\u7cfb\u7edf\u8fd4\u56de\u7684\u7ed3\u6784\u4f53\u5185\u5bb9\u5931\u8d25:{}", resultMsg);
            throw new KDBizException(resultMsg);
        }
    }

    /**
     * Case-insensitive match of sysSource against twelve BillCenterSystemEnum codes; these sources
     * are addressed by location, businessDate and checkNumber rather than by an extracted code.
     */
    private boolean isHeroGourmet(String sysSource){
        return StringUtils.equalsAnyIgnoreCase(sysSource, new CharSequence[]{BillCenterSystemEnum.SYSTEM_HERO_GZCLXJH1.getCode()
                , BillCenterSystemEnum.SYSTEM_HERO_PANDAH1.getCode(), BillCenterSystemEnum.SYSTEM_HERO_MSH1.getCode()
                , BillCenterSystemEnum.SYSTEM_GOURMET_CHIMEL1.getCode(), BillCenterSystemEnum.SYSTEM_GOURMET_HQBH1.getCode()
                , BillCenterSystemEnum.SYSTEM_GOURMET_PH1.getCode(), BillCenterSystemEnum.SYSTEM_GOURMET_CH1.getCode()
                , BillCenterSystemEnum.SYSTEM_HERO_QYCLGC1.getCode(), BillCenterSystemEnum.SYSTEM_HERO_CH1N.getCode()
                , BillCenterSystemEnum.SYSTEM_HERO_CHIMEL1N.getCode(), BillCenterSystemEnum.SYSTEM_HERO_HQBH1N.getCode()
                , BillCenterSystemEnum.SYSTEM_HERO_PH1N.getCode()});
    }

    /**
     * 道控返回的数据，获取请求参数的方式，属于Gala系列系统的请求参数
     * @param orderInfo
     * @return
     */
    private JSONObject getParamContentByGala(DaoKongOrderInfo orderInfo){
        // Produces {codeNo: decoded code, date: extractedDate, opKey: "PC"} as the request content
        // for the source system.
        JSONObject subObject = new JSONObject();
        String[] array = dealDecodeParamContentMethod(orderInfo);
        //解析失败
        if(array == null || array.length < 2){
            // Thrown when decoding produced no usable pair; getData catches it, so one bad order
            // fails the whole batch.
            throw new KDBizException(ResManager.loadKDString("\u9053\u63a7\u8fd4\u56de\u7684\u63d0\u53d6\u7801\u53c2\u6570\uff0c\u89e3\u5bc6\u5931\u8d25\u3002", "DaoKongDataImpl_3", "imc-sim-service", new Object[]{}));
        }
        if(array[0] == null || array[1] == null){
            throw new KDBizException(ResManager.loadKDString("\u9053\u63a7\u8fd4\u56de\u7684\u63d0\u53d6\u7801\u53c2\u6570\uff0c\u89e3\u5bc6\u5931\u8d25\u3002", "DaoKongDataImpl_3", "imc-sim-service", new Object[]{}));
        }
        subObject.put("codeNo", array[0]);
        subObject.put("date", array[1]);
        subObject.put("opKey", "PC");
        return subObject;
    }

    /**
     * 道控返回的数据，进行解密提取码参数
     * @param orderInfo
     * @return
     */
    private String[] dealDecodeParamContentMethod(DaoKongOrderInfo orderInfo){
        // Pre-sized to two nulls so that any failed step returns nulls in place rather than a
        // shorter array, which is what the callers' null checks rely on.
        String[] array = new String[2];
        //需要对提取码进行解密操作
        String ddh = orderInfo.getExtractedCode();
        String date = orderInfo.getExtractedDate();
        logger.info("dealDecodeParamContentMethod, ddh:{}, date:{}", ddh, date);
        // The decode service address comes from the bdm_ismc_config_move config entry.
        String baseUrl = (String) ImcConfigUtil.getValue("bdm_ismc_config_move").get("bdm_ismc_config_move_cloud_url");
        if (StringUtils.isBlank(baseUrl)) {
            // When the config value is blank this built-in base is used; the trim below then drops
            // its trailing slash.
            baseUrl = "https://invoice.example/";
        }
        baseUrl = baseUrl.substring(0,baseUrl.lastIndexOf("/"));
        // The encoded extracted code travels as the ddh query parameter together with the order's
        // sysSource and fixed scene and source values.
        String decodeContent = baseUrl+"?businessScene=5&billSource=billCenter&sysSource="
                + orderInfo.getSysSource() + "&ddh=" + ddh;
        logger.info("dealDecodeParamContentMethod, decodeContent:{}", decodeContent);
        boolean flag = decodeContent.startsWith("https") || decodeContent.startsWith("http");
        if(StringUtils.isNotEmpty(decodeContent) && flag){
            logger.info("\u53d1\u8d77\u89e3\u5bc6\u8bf7\u6c42\u7684\u5185\u5bb9\u662f:{}", decodeContent);
            SimGetBillDataService simGetBillDataService = new SimGetBillDataService();
            // The decode service answers with JSON whose ddh field holds the decoded code; an
            // empty answer leaves both elements null.
            String responseMsg = simGetBillDataService.dealSplitScanInfoMethod(decodeContent);
            logger.info("\u5f97\u5230\u54cd\u5e94\u89e3\u5bc6\u7684\u5185\u5bb9\u662f:{}", responseMsg);
            if(StringUtils.isNotEmpty(responseMsg)){
                // The date is copied from the order unchanged; only the code comes from the decode
                // response.
                JSONObject jsonObject = JSONObject.parseObject(responseMsg);
                //解析出ddh参数值
                String extractedCode = jsonObject.getString("ddh");
                array[0] = extractedCode;
                array[1] = date;
            }
        }
        return array;
    }

    /**
     * 道控返回的数据，获取请求参数的方式，属于英雄系列系统的请求参数
     * @param orderInfo
     * @return
     */
    private JSONObject getParamContentByHeroGourmet(DaoKongOrderInfo orderInfo){
        // Fields are copied as they are, nulls included, so a missing order field reaches the
        // source system as null.
        JSONObject subObject = new JSONObject();
        subObject.put("location", orderInfo.getLocation());
        subObject.put("businessDate", orderInfo.getBusinessDate());
        subObject.put("checkNumber", orderInfo.getCheckNumber());
        subObject.put("opKey", "PC");
        return subObject;
    }

    /**
     * 处理通用逻辑
     * @param systemCode 前置系统编码
     * @param billNoParam 单据编号参数
     * @param paramContent 请求参数内容
     * @param result 返回结果内容
     */
    private List<BillVo> dealCommonLogicMethod(String systemCode, String billNoParam, String paramContent, String result){
        //保存日志信息
        dealSaveInterfaceLogDataByType(systemCode, "1", billNoParam, paramContent, result);
        // 处理组装后参数
        JSONArray jsonArray = dealFormatDaoKongResultMethod(result);
        // The raw response has already been written to the interface log under opType "1" before
        // parsing, so even a response that fails to parse is recorded.
        if(jsonArray != null && !jsonArray.isEmpty()){
            logger.info("dealCommonLogicMethod, jsonArray\u5927\u5c0f:{}", jsonArray.size());
            // Collects the bills from every forwarded request; entries whose handler returns null
            // or an empty list add nothing, so the overall result may be empty without an error.
            List<BillVo> allList = new ArrayList<>(16);
            for(int i=0;i<jsonArray.size();i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                logger.info("\u9053\u63a7\u7cfb\u7edf\u53d1\u8d77\u8bf7\u6c42\uff0c\u53c2\u6570\u5185\u5bb9\u662f:{}", SerializationUtils.toJsonString(jsonObject));
                // Each entry is dispatched by its systemCode, so one remote response can yield
                // bills from several source systems in one list.
                List<BillVo> applyBillList = ExternalSystemDataHandler.getExternalSystemData(jsonObject);
                logger.info("\u83b7\u53d6\u8d26\u5355\u6570\u636e\u64cd\u4f5c\uff0c\u8fd4\u56de\u7ed3\u679c\u662f\uff1a{}", applyBillList);
                if(applyBillList != null && applyBillList.size() > 0){
                    allList.addAll(applyBillList);
                }
            }
            return allList;
        }else{
            // 解析道控系统返回的内容为空。
            String errorMsg = ResManager.loadKDString("\u89e3\u6790\u9053\u63a7\u7cfb\u7edf\u8fd4\u56de\u7684\u5185\u5bb9\u4e3a\u7a7a\u3002", "DaoKongDataImpl_1", "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * 根据道控系统数据，保存日志信息
     * @param systemCode
     * @param opType
     * @param billNoParam
     * @param paramContent
     * @param result
     */
    private void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNoParam, String paramContent, String result){
        // Delegates to BillCenterInvoiceLogService; opType is "1" for the fetch and the
        // BLUE_INV_RESULT or RED_INV_RESULT status for callbacks.
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, paramContent, result);
    }

    /**
     * 执行调用道控的“GetOrderPosDealID”，获取道控系统的待申请开票数据
     * @param frontSystemObject 前置系统配置数据
     * @param paramContent 请求参数
     * @return
     */
    private String doGetDataService(DynamicObject frontSystemObject, String paramContent) throws Exception {

        /**
         * 添加请求头
         *   */
        //CallBack: CallBack，GetData
        Map<String,String> headerMap = getRequestHeaderMethod(frontSystemObject, paramContent, "GetData");
        /**
         * 添加请求内容，调用道控-GetOrderPosDealID，
         *      Url = API地址 + /api/dccy/GetOrderPosDealID */
        String systemUrl = frontSystemObject.getString("system_url");
        // system_url is concatenated directly, so it must not end with a slash if a double slash
        // is unwanted in the request path.
        String requestUrl = systemUrl + "/api/dccy/GetOrderPosDealID";
        logger.info("doGetDataService, requestUrl\u503c:{}", requestUrl);
        // The body is the billNo array from paramContent; the signature in headerMap was computed
        // from a separate parse of the same array, so the two texts come from separate
        // serialisations of equal arrays.
        JSONArray jsonArray = getRequestParamMethod(paramContent);
        logger.info("DaoKongDataImpl, doGetDataService, \u53d1\u8d77\u8bf7\u6c42\u53c2\u6570\u662f:{}", jsonArray);
        String result = HttpRequestUtil.post(SerializationUtils.toJsonString(jsonArray), requestUrl, headerMap);
        logger.info("DaoKongDataImpl, doGetDataService, \u8fd4\u56de\u7ed3\u679c\u5185\u5bb9\u662f:{}", result);
        if(StringUtils.isNotEmpty(result)){
            return result;
        }else{
            // 道控系统返回的数据为空。
            String errorMsg = ResManager.loadKDString("\u9053\u63a7\u7cfb\u7edf\u8fd4\u56de\u7684\u6570\u636e\u4e3a\u7a7a\u3002", "DaoKongDataImpl_0", "imc-sim-service", new Object[0]);
            // An empty response body is treated as a failure and surfaces to the caller of getData
            // as a BillErrorVo.
            throw new KDBizException(errorMsg);
        }
    }

    /***
     * 组装请求道控的请求头
     * @param frontSystemObject
     * @param paramContent
     * @return
     */
    private Map<String,String> getRequestHeaderMethod(DynamicObject frontSystemObject, String paramContent, String opType) throws Exception{
        // Builds the Timestamp and Sign headers; the same curTime value is sent in the header and
        // hashed into the signature, so the two always agree.
        Map<String,String> headerMap = new HashMap<>();
        long curTime = System.currentTimeMillis();
        headerMap.put("Timestamp", String.valueOf(curTime));
        String client_secret = frontSystemObject.getString("client_secret");
        StringBuilder stringBuilder = new StringBuilder();
        // Example: curTime 1000, secret "s", GetData with billNo [{"OrderNO":"A1"}] hashes
        // "1000sGetOrderPosDealID[{"OrderNO":"A1"}]" to MD5 hex; a missing secret is appended as
        // the text "null".
        stringBuilder.append(curTime).append(client_secret);
        // Only the exact text "GetData" selects the fetch form; any other opType signs the
        // callback method name with paramContent exactly as passed.
        if("GetData".equals(opType)){
            //GetData-Timestamp + client_secret + GetOrderPosDealID + InnerParam。
            stringBuilder.append("GetOrderPosDealID").append(getRequestParamMethod(paramContent));
        }else{
            //CallBack-Timestamp + client_secret + SetOrderInvoiceInfo + InnerParam。
            stringBuilder.append("SetOrderInvoiceInfo").append(paramContent);
        }
        String value =  stringBuilder.toString();
        String sign = MD5Util.md5Hex(value);
        headerMap.put("Sign", sign);
        logger.info("getRequestHeaderMethod, curTime:{}, sign:{}", curTime, sign);
        return headerMap;
    }

    /***
     * 解析参数中billNo字段为数组
     * @param paramContent
     * @return
     */
    private JSONArray getRequestParamMethod(String paramContent){
        // billNo holds a JSON array as a string, e.g. "[{\"OrderNO\":\"A1\"}]"; invalid JSON in
        // either paramContent or billNo throws.
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        String billNo = jsonObject.getString("billNo");
        if (StringUtils.isNotEmpty(billNo)) {
            JSONArray jsonArray = JSONArray.parseArray(billNo);
            return jsonArray;
        }
        // Returns null when billNo is missing or empty, and that null is then both signed and
        // posted as the request body.
        return null;
    }

    /**
     * 道控模拟测试返回的参数数据
     * @return
     */
    private String getTestDemo(){
        // Canned successful response with two orders that carry extractedCode and extractedDate
        // but null location, checkNumber and businessDate, so it exercises the extracted-code path
        // only.
        String testInfo = "{\"IsTrue\":true,\"ResultMsg\":\"Success\",\"ResultDate\":\"1715398670294\",\"Datas\":[{\"location\":null,\"extractedCode\":\"4nKmpfXVWFY2Dl94jhgGGtqg4tH9sOAiw7HVPWiDfH2RnsPtNUSqxcWBK8nCsv-9\",\"checkNumber\":null,\"businessDate\":null,\"extractedDate\":\"2024-05-10\",\"sysSource\":\"QYCY\",\"orderType\":\"1\",\"orderTime\":\"2024/5/10 15:47:02\"},{\"location\":null,\"extractedCode\":\"q16_HWALv29TP_SoHQ7kVFlfvlCHTsNeXlFY5S_K6gE1z3f0M7Ns5ED3t9sOl41C\",\"checkNumber\":null,\"businessDate\":null,\"extractedDate\":\"2024-05-10\",\"sysSource\":\"QYCY\",\"orderType\":\"1\",\"orderTime\":\"2024/5/10 15:46:15\"}]}";
        return testInfo;
    }

    /**
     * 获取单据编号参数值
     * @param paramContent
     * @return
     */
    private String getBillNoParamMethod(String paramContent){
        // Joins the OrderNO values with a trailing comma, e.g. billNo
        // [{"OrderNO":"A1"},{"OrderNO":"B2"}] gives "A1,B2,"; an entry without OrderNO adds
        // "null," and an empty billNo gives "".
        StringBuilder stringBuilder = new StringBuilder();
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        String billNo = jsonObject.getString("billNo");
        if (StringUtils.isNotEmpty(billNo)) {
            JSONArray jsonArray = JSONArray.parseArray(billNo);
            for(int i=0;i<jsonArray.size();i++){
                JSONObject subObject = jsonArray.getJSONObject(i);
                // The key lookup is case-sensitive, so only "OrderNO" is read.
                String orderNo = subObject.getString("OrderNO");
                stringBuilder.append(orderNo).append(",");
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {

    }

    @Override
    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        // Reports an issued invoice back to the remote system; every failure after the early
        // checks is logged instead of thrown, so the caller never sees an exception from the push
        // itself.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        //发票状态判断，是否能进行开票回传
        if (invociceFailCallBack(dynamicObject)) {
            return;
        }
        // Any non-blank switch value enables the callback, including text such as "false"; only a
        // missing or blank value turns it off.
        String call_back_switch = ImcConfigUtil.getValue("Call_Back_Switch", "Call_Back_Switch_DaoKong");
        logger.info("dealUpdateOpenInvoiceStatus, call_back_switch:{}", call_back_switch);
        //开始回传开票状态
        if(StringUtils.isBlank(call_back_switch)){
            return;
        }
        String billNo = invoiceVo.getBillNo();
        String systemCode = invoiceVo.getSystemSource();
        // The bill is found by its bill number and the invoice's system source, the same record
        // the fetch step linked earlier.
        DynamicObject billDataObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
        if(billDataObject == null){
            logger.error("dealCheckDataSourceByDaoKong, \u8d26\u5355\u7f16\u53f7:{}\uff0c\u7cfb\u7edf\u7f16\u7801:{}, \u672a\u5339\u914d\u5230\u8d26\u5355\u6570\u636e\u3002", billNo, systemCode);
            return;
        }
        // These three fields exist only if dealSaveDaoKongFieldDataMethod linked this bill while
        // fetching; without all of them there is nothing to address the callback to, so it is
        // skipped with no interface log.
        String daoKongOrderNo = billDataObject.getString("daokong_order_no");
        String daoKongAreaNo = billDataObject.getString("daokong_area_no");
        String daoKongOrderSource = billDataObject.getString("daokong_order_source");
        logger.info("dealUpdateOpenInvoiceStatus, daoKongOrderNo:{}, daoKongAreaNo:{}, daoKongOrderSource:{}", daoKongOrderNo, daoKongAreaNo, daoKongOrderSource);
        if(StringUtils.isEmpty(daoKongOrderNo) || StringUtils.isEmpty(daoKongAreaNo) || StringUtils.isEmpty(daoKongOrderSource)){
            logger.error("dealCheckDataSourceByDaoKong, \u5f53\u524d\u8d26\u5355\u4e0d\u542b\u6709\u9053\u63a7\u8ba2\u5355\u7684\u53c2\u6570\u3002");
            return;
        }
        String result = null;
        String innerParam = null;
        try{
            BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
            // The config is loaded under the fixed code "DaoKong", not under the invoice's own
            // systemCode, although the error message below reports systemCode.
            DynamicObject frontSystemObject = orgMappingService.loadSingleBySystemCode("DaoKong");
            if (frontSystemObject == null) {
                String tipMsg = String.format(ResManager.loadKDString("\u6839\u636e\u7cfb\u7edf\u7f16\u7801\u201c%1$s\u201d\u65e0\u6cd5\u5339\u914d\u5230\u7cfb\u7edf\u914d\u7f6e\u6570\u636e\u3002",
                        "HeroGourmetSysDataImpl_4", "imc-sim-service", new Object[] {}), systemCode);
                result = tipMsg;
                throw new KDBizException(tipMsg);
            }
            JSONObject jsonObject = createCallBackParamMethod(daoKongOrderNo, daoKongAreaNo, daoKongOrderSource, invoiceVo);
            // Captured before the post so the interface log has the request text even when the
            // post fails; it stays null when the config lookup fails.
            innerParam = jsonObject.toJSONString();
            //执行调用道控的发票开票结果回传
            result = dealPushCallBackToFrontSystem(frontSystemObject, jsonObject);
        }catch (Exception e){
            // The exception message replaces any response, so the log and statistics below record
            // the error text as the result.
            result = e.getMessage();
            logger.error("\u53d1\u7968\u72b6\u6001\u56de\u4f20\u9053\u63a7\u7cfb\u7edf\uff0c\u51fa\u73b0\u4e86\u5f02\u5e38:{}", result);
        }finally {
            // Value 0 writes the blue-invoice log and callback statistics, 1 writes only the
            // red-invoice log, and any other value records nothing.
            int invoiceProperty = invoiceVo.getInvoiceProperty();
            if(0 == invoiceProperty){
                // 保存日志数据
                dealSaveInterfaceLogDataByType("DaoKong", BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus(), billNo, innerParam, result);
                //保存统计-回传状态
                dealStaticsCallbackMethod(billNo, "DaoKong", result);
            }else if(1 == invoiceProperty){
                // 保存日志数据
                dealSaveInterfaceLogDataByType("DaoKong", BillCenterLogEnum.RED_INV_RESULT_OP_TYPE.getBillStatus(), billNo, innerParam, result);
            }
        }
    }

    /**
     * 统计回传状态
     * @param billNo
     * @param systemCode
     * @param result
     */
    private void dealStaticsCallbackMethod(String billNo, String systemCode, String result){
        // Derives "1" or "2" from the callback response; e.g. "{\"isTrue\":true}" gives "1", while
        // an error message kept from the catch block is not JSON and gives "2".
        String callbackStatus;//1成功,2失败
        if(StringUtils.isNotBlank(result)){
            // A key present with a null value makes the unboxing throw, which lands in the catch
            // and counts as failure.
            boolean isTrue;
            try {
                JSONObject jsonObject = JSONObject.parseObject(result);
                // A result that is not a JSON object counts as failure. The key
                // "isTrue" is matched case-sensitively, and its absence counts as failure.
                isTrue = jsonObject.containsKey("isTrue") ? jsonObject.getBoolean("isTrue") : false;
            } catch (Exception e) {
                isTrue = false;
            }
            if (isTrue) {
                callbackStatus = "1";
            }else{
                callbackStatus = "2";
            }
        }else{
            // A blank result, which includes one that was never set, is treated as failure.
            callbackStatus = "2";
        }
        logger.info("dealStaticsCallbackMethod, billNo:{}, systemCode:{}, callbackStatus:{}", billNo, systemCode, callbackStatus);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // Failures use the service overload that takes the extra numeric argument 1; successes use
        // the overload without it.
        if("2".equals(callbackStatus)){
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, 1, callbackStatus);
        }else{
            billCenterInvoiceCommonService.dealStaticsCallbackMethod(billNo, systemCode, callbackStatus);
        }
    }

    /**
     * 组装调用道控的入参
     * @param daoKongOrderNo
     * @param daoKongAreaNo
     * @param daoKongOrderSource
     * @param invoiceVo
     * @return
     */
    private JSONObject createCallBackParamMethod(String daoKongOrderNo, String daoKongAreaNo,
                                                 String daoKongOrderSource, InvoiceVo invoiceVo){
        //InnerParam: orderDatas[{orderNo: ,districtCode: , orderSource: ,invoiceDatas: [{invoiceNo: , invoiceCode: , issueDate: ,  invoiceUrl: , invoiceAmount: , taxAmount: , totalAmount: ,invoiceProperty:}]}]
        JSONObject jsonObject = new JSONObject();
        // Builds {orderDatas: [{orderNo, districtCode, orderSource, invoiceDatas}]} holding
        // exactly one order, filled from the fields stored on the bill record.
        JSONArray jsonArray = new JSONArray();
        JSONObject subObject = new JSONObject();
        subObject.put("orderNo", daoKongOrderNo);
        subObject.put("districtCode", daoKongAreaNo);
        subObject.put("orderSource", daoKongOrderSource);
        // invoiceDatas is always a one-element array describing the single invoice in invoiceVo.
        subObject.put("invoiceDatas", createInvoiceDatasMethod(invoiceVo));
        jsonArray.add(subObject);
        jsonObject.put("orderDatas", jsonArray);
        return jsonObject;
    }

    /**
     * 组装调用道控的入参-创建发票对象信息
     * @param invoiceVo
     * @return
     */
    private JSONArray createInvoiceDatasMethod(InvoiceVo invoiceVo){
        // Maps InvoiceVo fields to the callback names: invoiceNo from getInvoiceNum and invoiceUrl
        // from the image URL.
        JSONObject jsonObject = new JSONObject();
        String invoiceNo = invoiceVo.getInvoiceNum();
        jsonObject.put("invoiceNo", invoiceNo);
        String invoiceCode = invoiceVo.getInvoiceCode();
        jsonObject.put("invoiceCode", invoiceCode);
        // The invoice date is formatted with DateUtils.format, which fixes the text pattern sent
        // as issueDate.
        String issueDate = DateUtils.format(invoiceVo.getInvoiceDate());
        jsonObject.put("issueDate", issueDate);
        String invoiceImageUrl = invoiceVo.getInvoiceImageUrl();
        jsonObject.put("invoiceUrl", invoiceImageUrl);
        // Amounts are sent as strings; a null amount becomes "0", and BigDecimal.toString keeps
        // the scale, so 100.00 is sent as "100.00".
        String invoiceAmount = invoiceVo.getTotalAmount() == null ? BigDecimal.ZERO.toString() : invoiceVo.getTotalAmount().toString();
        jsonObject.put("invoiceAmount", invoiceAmount);
        // taxAmount comes from getTotalTaxAmount and totalAmount from getIncludeTaxAmount, so
        // invoiceAmount carries the amount from getTotalAmount.
        String taxAmount = invoiceVo.getTotalTaxAmount() == null ? BigDecimal.ZERO.toString() : invoiceVo.getTotalTaxAmount().toString();
        jsonObject.put("taxAmount", taxAmount);
        String totalAmount = invoiceVo.getIncludeTaxAmount() == null ? BigDecimal.ZERO.toString() : invoiceVo.getIncludeTaxAmount().toString();
        jsonObject.put("totalAmount", totalAmount);
        // The invoice property is sent as text, e.g. 0 becomes "0".
        String invoiceProperty = String.valueOf(invoiceVo.getInvoiceProperty());
        jsonObject.put("invoiceProperty", invoiceProperty);
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(jsonObject);
        return jsonArray;
    }

    /**
     * 执行调用道控的发票开票结果回传
     * @param frontSystemObject
     * @param jsonObject
     * @return
     */
    private String dealPushCallBackToFrontSystem(DynamicObject frontSystemObject, JSONObject jsonObject) throws Exception{
        // This JSON text is what gets signed, while the body is serialised again with
        // SerializationUtils below, so the signed and posted texts come from two serialisers of
        // the same object.
        String paramContent = jsonObject.toJSONString();
        /**
         * 添加请求头
         *   */
        //CallBack: CallBack，GetData
        Map<String,String> headerMap = getRequestHeaderMethod(frontSystemObject, paramContent, "CallBack");
        /**
         * 添加请求内容，调用道控-SetOrderInvoiceInfo，
         *      Url = API地址 + /api/dccy/SetOrderInvoiceInfo */
        String systemUrl = frontSystemObject.getString("system_url");
        // As in doGetDataService, system_url is joined directly with the fixed API path.
        String requestUrl = systemUrl + "/api/dccy/SetOrderInvoiceInfo";
        logger.info("DaoKongDataImpl, dealPushCallBackToFrontSystem, requestUrl\u503c:{}, \u53d1\u8d77\u8bf7\u6c42\u53c2\u6570\u662f:{}", requestUrl, jsonObject);
        String result = HttpRequestUtil.post(SerializationUtils.toJsonString(jsonObject), requestUrl, headerMap);
        logger.info("DaoKongDataImpl, dealPushCallBackToFrontSystem, \u8fd4\u56de\u7ed3\u679c\u5185\u5bb9\u662f:{}", result);
        // An empty body throws; dealUpdateOpenInvoiceStatus catches it and records the error
        // message as the result.
        if(StringUtils.isNotEmpty(result)){
            return result;
        }else{
            // 道控系统返回的数据为空。
            String errorMsg = ResManager.loadKDString("\u9053\u63a7\u7cfb\u7edf\u8fd4\u56de\u7684\u6570\u636e\u4e3a\u7a7a\u3002", "DaoKongDataImpl_0", "imc-sim-service", new Object[0]);
            throw new KDBizException(errorMsg);
        }
    }

    @Override
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        return null;
    }

}
