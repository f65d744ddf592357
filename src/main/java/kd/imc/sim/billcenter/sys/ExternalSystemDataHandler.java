/*
 * Turns a caller's request into a call on a per-source service implementation. A source code is
 * looked up through SimClassMappingService to get a fully qualified class name; for PW the code
 * first gets the first two characters of a bill or code number appended. createRequestParam uses
 * that name only to choose how to reshape page input into a {systemCode, paramContent} object. The
 * other public methods take such an object, resolve the same class, create it by reflection and
 * delegate to it. No state is kept between calls, so every call repeats the lookup and builds a
 * fresh instance.
 */
package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.sim.common.constant.ErrorType;
import kd.imc.sim.common.service.SimClassMappingService;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 类描述：外部系统数据接口服务
 */
public class ExternalSystemDataHandler {

    private static final Log LOG = LogFactory.getLog(ExternalSystemDataHandler.class);

    /**
     * 功能描述：构建请求参数
     * @param param
     * @return com.alibaba.fastjson.JSONObject
     */
    public static JSONObject createRequestParam(JSONObject param) {
        JSONObject returnObject = new JSONObject();
        /**
         1，构建的参数方式 = { "systemCode" : "Opera", "paramContent" : {"billNo":"22XX12370002"}};
         2，页面调用传入的参数方式 = { "sysSource": "Opera", "ddh" : "22XX12370002"};
         */
        // 先从前端页面传入的参数获取 系统编码
        String systemCode = param.getString("sysSource");
        returnObject.put("systemCode", systemCode);
        // 根据系统编码获取子类实现是哪个
        String classImpl = getClassImplMethod(systemCode, param);
        LOG.info("createRequestParam, classImpl:{}", classImpl);
        if(StringUtils.isEmpty(classImpl)) {
            // 如果发现 classImpl 是空的，不再进一步做判断
            return null;

        }

        // Stripping the package prefix lets the branches compare bare class names; a mapped class
        // in any other package keeps its full name and falls through to the default branch.
        classImpl = classImpl.replace("kd.imc.sim.billcenter.sys.impl.", "");
        if("OperaDataImpl".equals(classImpl)) {
            // 获取对应的单据编码获取业务数据信息
            JSONObject paramContent = new JSONObject();
            // getString yields null when a key is absent, so a missing phoneNumber or ddh simply
            // becomes a null field in paramContent.
            paramContent.put("billNo", param.getString("ddh"));
            paramContent.put("phoneNumber", param.getString("phoneNumber"));
            paramContent.put("opKey", "APP");
            returnObject.put("paramContent", paramContent);
        } else if("GalaSysDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            // This branch sends the order number under codeNo, not billNo; for PW,
            // getClassImplMethod looks at ddh, then codeNo, then billNo, so this key still
            // supplies the prefix.
            paramContent.put("codeNo", param.getString("ddh"));
            paramContent.put("date", param.getString("date"));
            paramContent.put("opKey", "APP");
            returnObject.put("paramContent", paramContent);
        } else if("FuJiSysDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            // 未传入FPHM时，使用订单号
            String fphm = param.getString("FPHM");
            // Example: {ddh:"A1"} with no FPHM gives FPHM "A1"; an FPHM present in the input
            // always wins over ddh.
            if(StringUtils.isEmpty(fphm)) {
                fphm = param.getString("ddh");
            }
            paramContent.put("FPHM", fphm);
            paramContent.put("SYJH", param.getString("SYJH"));
            paramContent.put("opKey", "APP");
            returnObject.put("paramContent", paramContent);
        } else if("HeroGourmetSysDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            // 按照门店+营业日期+单号来组装查询参数
            paramContent.put("location", param.getString("location"));
            paramContent.put("businessDate", param.getString("businessDate"));
            paramContent.put("checkNumber", param.getString("checkNumber"));
            paramContent.put("opKey", "APP");
            returnObject.put("paramContent", paramContent);
        } else if("CenterElectronicsDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            JSONArray billNoList = new JSONArray();
            String ddh = param.getString("ddh");
            // 按照逗号分隔的方式批量录入单据编号
            String[] billNos = ddh == null ? new String[0] : ddh.split(",");
            for(String billNo : billNos) {
                JSONObject noObject = new JSONObject();
                noObject.put("billNo", billNo);
                billNoList.add(noObject);
            }
            paramContent.put("billNoList", billNoList);
            returnObject.put("paramContent", paramContent);
        } else if("FuShiImageDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            paramContent.put("billNo", param.getString("ddh"));
            paramContent.put("opKey", "APP");
            returnObject.put("paramContent", paramContent);
        } else if("JieShunDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            // Only billNo is sent here, with no opKey, unlike the neighbouring branches.
            paramContent.put("billNo", param.getString("ddh"));
            returnObject.put("paramContent", paramContent);
        } else if("NewTaxSysDataImpl".equals(classImpl)) {
            JSONObject paramContent = new JSONObject();
            paramContent.put("billNo", param.getString("ddh"));
            paramContent.put("opKey", "APP");
            returnObject.put("paramContent", paramContent);
        } else {
            // 处理其他的业务信息-按照统一的方式来做处理
            LOG.info("包装其他系统的参数开始。。。");
            JSONObject paramContent = new JSONObject();
            paramContent.put("billNo", param.getString("ddh"));
            paramContent.put("opKey", "APP");
            returnObject.put("paramContent", paramContent);
        }
        return returnObject;
    }

    /**
     * 功能描述：根据请求参数获取对应的数据层处理方法
     * @param paramObject
     * @return kd.imc.sim.billcenter.sys.ExternalSystemsDataService
     */
    private static ExternalSystemsDataService getExternalSystemDataServiceMethod(JSONObject paramObject) {
        // 1，首先会从参数里面提取 systemCode
        String systemCode = paramObject.getString("systemCode");
        // getString renders a nested paramContent object as JSON text, which is parsed back below
        // so the PW prefix can be read from its codeNo or billNo key.
        String paramContent = paramObject.getString("paramContent");

        if(StringUtils.isEmpty(systemCode)) {
            // An empty system code stops dispatch before any mapping lookup, raising
            // KDBizException with the PARAM_IS_NULL description.
            throw new KDBizException(new ErrorCode(ErrorType.FAIL.getErrcode(),
                    ErrorType.PARAM_IS_NULL.getDescription()), new Object[] {systemCode});
        }

        // 根据系统编码获取子类实现是哪个
        String classImpl = null;
        if(StringUtils.isNotEmpty(paramContent)) {
            JSONObject jsonObject = JSONObject.parseObject(paramContent);
            classImpl = getClassImplMethod(systemCode, jsonObject);
        } else {
            // Without paramContent, PW skips the prefix step and is looked up as the plain code.
            classImpl = getClassImplMethod(systemCode, null);
        }

        LOG.info("getExternalSystemDataServiceMethod, classImpl:{}", classImpl);
        // 2，把对应的子类通过反射加载进来
        try {
            // The class is loaded and instantiated on every call; a class that cannot be found,
            // has no accessible no-argument constructor, or does not implement
            // ExternalSystemsDataService makes this block throw.
            Class<ExternalSystemsDataService> clazz = (Class<ExternalSystemsDataService>)Class.forName(classImpl);
            // 3，然后返回对应的子类方法实现类
            ExternalSystemsDataService externalSystemsDataService = clazz.newInstance();
            return externalSystemsDataService;
        } catch (Exception e) {
            // Every reflective failure is logged and turned into null; each public caller converts
            // that null into a KDBizException naming the system code.
            LOG.error("账单中心获取处理对象异常", e);
            return null;
        }
    }

    /**
     * 功能描述：根据系统编码获取子类实现是哪个
     * @param systemCode
     * @return java.lang.String
     */
    private static String getClassImplMethod(String systemCode, JSONObject paramObject) {
        // Never returns null or empty: a missing mapping record or an empty class_name both raise
        // KDBizException with the SYSTEM_TYPE_IS_ENDINFUN error code.
        LOG.info("getClassImplMethod, systemCode:{}, paramObject:{}", systemCode, paramObject);
        // PW系统存在多个渠道，按单据编码前两位拼接系统编码
        if("PW".equals(systemCode) && paramObject != null) {
            String conditionParam = null;
            // The first key present wins even when its value is blank, and a blank value then
            // raises the extraction-rule error below instead of the next key being tried.
            if(paramObject.containsKey("ddh")) {
                conditionParam = paramObject.getString("ddh");
            } else if(paramObject.containsKey("codeNo")) {
                conditionParam = paramObject.getString("codeNo");
            } else if(paramObject.containsKey("billNo")) {
                conditionParam = paramObject.getString("billNo");
            }

            if(conditionParam != null && StringUtils.isNotBlank(conditionParam) && conditionParam.length() >= 2) {
                //处理中单据编码中存在的数据
                String param = conditionParam.substring(0, 2);
                // Example: ddh "AB123" turns "PW" into "PW-AB", which must exist as its own
                // mapping record.
                systemCode = systemCode + "-" + param;
            } else {
                throw new KDBizException(ResManager.loadKDString("提取码的规则不正确，不能够查询相关的订单数据。", "ExternalSystemDataHandler_2", "imc-sim-service", new Object[0]));
            }
        }

        DynamicObject dynamicObject = SimClassMappingService.getInterfaceByCode(systemCode);
        if(dynamicObject == null) {
            String errorMsg = ResManager.loadKDString("获取不到对应的系统来源配置数据。", "ExternalSystemDataHandler_1", "imc-sim-service", new Object[0]);
            throw new KDBizException(new ErrorCode(ErrorType.SYSTEM_TYPE_IS_ENDINFUN.getErrcode(),
                    errorMsg), new Object[] {systemCode});
        }

        // The stored name is returned unchanged, fully qualified, because Class.forName needs the
        // full name.
        String class_name = dynamicObject.getString("class_name");

        if(StringUtils.isEmpty(class_name)) {
            throw new KDBizException(new ErrorCode(ErrorType.SYSTEM_TYPE_IS_ENDINFUN.getErrcode(),
                    ErrorType.PARAM_IS_NULL.getDescription()), new Object[] {systemCode});
        }

        LOG.info("读取映射的实现子类名称是:{}", class_name);

        return class_name;
    }

    /**
     * 功能描述：外部系统获取对应的单据数据请求
     * @param paramObject
     * @return java.util.List<kd.imc.bdm.common.dto.BillVo>
     */
    @SdkDeprecated
    public static List<BillVo> getExternalSystemData(JSONObject paramObject) {
        ExternalSystemsDataService externalSystemsDataService = getExternalSystemDataServiceMethod(paramObject);
        if(externalSystemsDataService != null) {
            // The whole request object, including systemCode, is handed to the implementation's
            // getData.
            List<BillVo> applyBillList = externalSystemsDataService.getData(paramObject);
            return applyBillList;
        } else {
            LOG.error("当前系统编码:{}，未匹配相关的处理业务逻辑类！", paramObject.getString("systemCode"));
            throw new KDBizException(String.format(ResManager.loadKDString("当前系统编码“%1$s”，未匹配相关的处理业务逻辑类。", "ExternalSystemDataHandler_0", "imc-sim-service", new Object[0]),
                    paramObject.getString("systemCode")));
        }
    }

    public void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo) {
        JSONObject paramObject = new JSONObject();
        // Only systemCode is put in the request, so for PW the channel prefix must come from
        // dealSpecialSystemCodeMethod, since no paramContent is available for getClassImplMethod.
        String systemSource = dynamicObject.getString("systemsource");
        String systemCode = dealSpecialSystemCodeMethod(systemSource, invoiceVo);
        paramObject.put("systemCode", systemCode);

        ExternalSystemsDataService externalSystemsDataService = getExternalSystemDataServiceMethod(paramObject);
        if(externalSystemsDataService != null) {
            externalSystemsDataService.dealUpdateOpenInvoiceStatus(dynamicObject, invoiceVo);
        } else {
            LOG.error("当前系统编码:{}，未匹配相关的处理业务逻辑类！", paramObject.getString("systemCode"));
            throw new KDBizException(String.format(ResManager.loadKDString("当前系统编码“%1$s”，未匹配相关的处理业务逻辑类。", "ExternalSystemDataHandler_0", "imc-sim-service", new Object[0]),
                    paramObject.getString("systemCode")));
        }
    }

    /**
     * 功能描述：处理一下pw的系统来源的特殊类型的
     * @param systemSource
     * @param invoiceVo
     * @return java.lang.String
     */
    private String dealSpecialSystemCodeMethod(String systemSource, InvoiceVo invoiceVo) {
        // Only the PW source is rewritten; every other source is returned exactly as given.
        if("PW".equals(systemSource)) {
            if(invoiceVo != null && StringUtils.isNotEmpty(systemSource)) {
                List<String> queryNos = new ArrayList<>(8);
                String batch = invoiceVo.getBatch();
                // batch holds comma-separated bill numbers, and each becomes one value of the
                // billno "in" filter.
                String[] array = batch.split(",");
                for(String billNo : array) {
                    queryNos.add(billNo);
                }

                String value = null;
                QFilter filter1 = new QFilter("billno", "in", queryNos);
                QFilter filter2 = new QFilter("systemsource", "=", systemSource);

                // Rows must match both a bill number and the PW source; textfield2 of the last row
                // iterated wins, so with several rows the prefix follows the query's return order.
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("sim_original_bill", "id,billno,textfield1, textfield2,textfield3", new QFilter[]{filter1, filter2});
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    value = dynamicObject.getString("textfield2");
                }
                LOG.info("dealSpecialSystemCodeMethod, value:{}", value);
                // Example: textfield2 "XY01" gives "PW-XY"; no rows or an empty value leaves plain
                // "PW".
                if(value != null && StringUtils.isNotEmpty(value) && value.length() >= 2) {
                    String param = value.substring(0, 2);
                    systemSource = systemSource + "-" + param;
                }
            }
        }

        LOG.info("dealSpecialSystemCodeMethod, systemSource:{}", systemSource);
        return systemSource;
    }

    /**
     * 功能描述：推送回调状态给前端系统
     * @param paramObject
     */
    public static void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
        // paramObject must carry systemCode and, for PW, a paramContent holding a ddh, codeNo or
        // billNo key.
        ExternalSystemsDataService externalSystemsDataService = getExternalSystemDataServiceMethod(paramObject);
        if(externalSystemsDataService != null) {
            externalSystemsDataService.dealPushCallBackStatusToFrontSystem(paramObject);
        } else {
            LOG.error("当前系统编码:{}，未匹配相关的处理业务逻辑类！", paramObject.getString("systemCode"));
            throw new KDBizException(String.format(ResManager.loadKDString("当前系统编码“%1$s”，未匹配相关的处理业务逻辑类。", "ExternalSystemDataHandler_0", "imc-sim-service", new Object[0]),
                    paramObject.getString("systemCode")));
        }
    }

    /**
     * 功能描述：处理重新获取二维码的请求方法
     * @param paramObject
     * @return java.lang.String
     */
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        ExternalSystemsDataService externalSystemsDataService = getExternalSystemDataServiceMethod(paramObject);
        if(externalSystemsDataService != null) {
            // The implementation's string is returned without any check; only a failed lookup or
            // instantiation raises an error here.
            return externalSystemsDataService.dealGetQrCodeMethod(paramObject);
        } else {
            LOG.error("当前系统编码:{}，未匹配相关的处理业务逻辑类！", paramObject.getString("systemCode"));
            throw new KDBizException(String.format(ResManager.loadKDString("当前系统编码“%1$s”，未匹配相关的处理业务逻辑类。", "ExternalSystemDataHandler_0", "imc-sim-service", new Object[0]),
                    paramObject.getString("systemCode")));
        }
    }

    /**
     * 功能描述：处理推送审批结果的方法
     * @param paramObject
     * @return void
     */
    public void dealPushApprovalResultMethod(JSONObject paramObject) {
        ExternalSystemsDataService externalSystemsDataService = getExternalSystemDataServiceMethod(paramObject);
        if(externalSystemsDataService != null) {
            // Delegates to the implementation's dealPushCallBackStatusToFrontSystem with the
            // unchanged request, the same call the static push method makes.
            externalSystemsDataService.dealPushCallBackStatusToFrontSystem(paramObject);
        } else {
            LOG.error("当前系统编码:{}，未匹配相关的处理业务逻辑类！", paramObject.getString("systemCode"));
            throw new KDBizException(String.format(ResManager.loadKDString("当前系统编码“%1$s”，未匹配相关的处理业务逻辑类。", "ExternalSystemDataHandler_0", "imc-sim-service", new Object[0]),
                    paramObject.getString("systemCode")));
        }
    }

    public static String getUntilTestResult(String url, String reqType,Object param) {
        // Only URLs that contain BillCenterUntilTestService are routed to the reflective call;
        // every other URL, and a null URL, returns null.
        if (url != null && url.indexOf("BillCenterUntilTestService") >= 0 ) {
            try {
                Class<?> clazz = Class.forName("kd.imc.sim.formplugin.common.noplugin.BillCenterUntilTestService");
                Method classMethod = clazz.getDeclaredMethod("getUntilTestResult", new Class[]{String.class , Object.class});
                // A fresh instance is created and getUntilTestResult(String, Object) is invoked on
                // it; any reflective failure, including an exception thrown by the target, yields
                // null rather than propagating.
                String result = (String)classMethod.invoke(clazz.newInstance(), reqType,param);
                return result;
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }
}
