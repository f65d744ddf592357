/*
 * Synchronises group bills for one source or for all Opera sources. It resolves the system
 * configuration records, runs dealCreateDBConnMethod once per record with the same parameter
 * array, and then writes one interface log with the success and error counts. The caller's two
 * lists gather results across all records.
 */
package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;

public class OperaBlockDataLogicService {

    private static final Log logger =  LogFactory.getLog(OperaBlockDataLogicService.class);

    /**
     * 功能描述：处理同步会议团数据信息
     * @param systemCode 系统编码
     * @param paramContent 参数数据
     * @param successMsgList 成功数据集合
     * @param errorMsgList 失败数据集合
     * @return void
     */
    public void dealSyncOperaBlockBillDataMethod(String systemCode, String paramContent, List<Object> successMsgList, List<Object> errorMsgList) {
        logger.info("dealSyncOperaBlockBillDataMethod, systemCode:{}, paramContent:{}", systemCode, paramContent);
        // 首先读取Opera数据源的信息
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        QFilter qFilter = null;
        // Plain "Opera" expands to every code from getSystemCodeListMethod; any other code matches
        // exactly one number.
        if("Opera".equals(systemCode)) {
            List<String> systemCodeList = orgMappingService.getSystemCodeListMethod();
            qFilter = new QFilter("number", "in", systemCodeList);
        } else {
            qFilter = new QFilter("number", "=", systemCode);
        }

        DynamicObjectCollection dynamicObjectCollection = orgMappingService.loadSystemCfgDataByCondition(qFilter);
        // A null or empty configuration aborts before the parameters are parsed or any log entry
        // is written.
        if(dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前系统编码“%1$s”，未匹配相关的系统配置数据。", "OperaDataImpl_0", "imc-sim-service", new Object[0]), systemCode));
        } else {
            logger.info("dealSyncOperaBlockBillDataMethod, 读取的Opera数据源共有：{}", dynamicObjectCollection.size());
        }

        OperaCommonLogicService operaCommonLogicService = new OperaCommonLogicService();
        // 然后解析出当前的参数信息
        JSONObject jsonObject = JSONObject.parseObject(paramContent);
        String billNo = jsonObject.getString("billNo");
        String phoneNumber = jsonObject.getString("phoneNumber");
        String blockCode = jsonObject.getString("blockCode");
        String date = jsonObject.getString("date");
        logger.info("dealSyncOperaBlockBillDataMethod, billNo:{}, phoneNumber:{}, blockCode:{}, date:{}",
                billNo, phoneNumber, blockCode, date);

        // Slot order is billNo, phoneNumber, blockCode, date and a null fifth slot; the same array
        // goes to every record and to the log call.
        String[] paramArray = {billNo, phoneNumber, blockCode, date, null };
        for(DynamicObject frontSystemObject : dynamicObjectCollection) {
            operaCommonLogicService.dealCreateDBConnMethod(frontSystemObject, paramArray, successMsgList, errorMsgList);
        }

        logger.info("dealSyncOperaBlockBillDataMethod, blockCode:{}, 同步会议团订单数据结束！", blockCode);

        // 还需要存储对应的日志信息
        String billNoParam = ResManager.loadKDString("手工同步账单数据——会议团", "OperaDataImpl_18", "imc-sim-service", new Object[0]);
        // The counts are list sizes after all records are processed, so they include any entries
        // the caller's lists already held.
        operaCommonLogicService.dealSaveInterfaceLogMethod(systemCode, paramArray, billNoParam, successMsgList.size(), errorMsgList.size());
    }
}
