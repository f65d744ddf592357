/*
 * Defines the contract that each front-system adapter implements: pull pending orders into
 * bill-center data, send invoice results back, push approval or manual callbacks, and build a
 * receipt QR address. Only the failure callback has a body here. It lets an adapter stop before
 * its own send-back when an invoice issued from the bill center has failed, and it records that
 * failure in the bill center's interface log instead.
 */
package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.common.constant.BillCenterLogEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 外部系统（前置系统）数据服务：每个前置系统一个实现，由 ExternalSystemDataHandler 按系统编码反射创建。
 */
public interface ExternalSystemsDataService {

    /**
     * 拉取前置系统的待开票订单，生成或更新账单中心数据（sim_isomerism_bill_data）
     *
     * @param paramObject {systemCode, paramContent}
     * @return 账单（BillCenterVo）或结果信息（BillErrorVo、BillWarnVo）
     */
    List<BillVo> getData(JSONObject paramObject);

    /**
     * 回传开票结果给前置系统
     *
     * @param dynamicObject 发票对象
     * @param invoiceVo     开票结果
     */
    void dealUpdateOpenInvoiceStatus(DynamicObject dynamicObject, InvoiceVo invoiceVo);

    /**
     * 推送审批结果或手工回调内容给前置系统
     *
     * @param paramObject {systemCode, billNo, paramContent | innerParam, opType, approvalResult | approvalProcess | approvalSuccess}
     */
    void dealPushCallBackStatusToFrontSystem(JSONObject paramObject);

    /**
     * 生成账单的小票码地址，不支持的系统返回 null
     *
     * @param paramObject {systemCode, billNo}
     * @return 小票码地址
     */
    String dealGetQrCodeMethod(JSONObject paramObject);

    /**
     * 开票失败的回调处理：账单中心来源的发票开具失败（且有失败原因）时，不回传前置系统，
     * 只在账单中心的接口日志里记下失败原因（蓝票回传、处理失败），返回 true；其他情况返回 false，由实现继续回传。
     *
     * @param dynamicObject 发票对象
     * @return 是否已按开票失败处理
     */
    default boolean invociceFailCallBack(DynamicObject dynamicObject) {
        // With no invoice there is nothing to handle, so returning false lets the adapter carry on
        // with its normal send-back.
        if (dynamicObject == null) {
            return false;
        }
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        // dealCheckInvoicedFailMethod decides whether this invoice counts as a failed bill-center
        // issue; when it does not, returning false hands control back to the adapter.
        if (!billCenterInvoiceCommonService.dealCheckInvoicedFailMethod(dynamicObject)) {
            return false;
        }
        Log logger = LogFactory.getLog(ExternalSystemsDataService.class);
        // The log entry is keyed by the source system and the original bill number, and it falls
        // back to the invoice's own billno when lbsv_oribillno is empty, so the failure is logged
        // against the bill it came from.
        String systemCode = dynamicObject.getString("systemsource");
        String billNo = dynamicObject.getString("lbsv_oribillno");
        if (StringUtils.isEmpty(billNo)) {
            billNo = dynamicObject.getString("billno");
        }
        String result = dynamicObject.getString("result");
        logger.info("invociceFailCallBack, systemCode:{}, billNo:{}, 开票失败原因:{}", systemCode, billNo, result);
        // The request part of the log keeps the order number, issue status and issue source, while
        // the failure reason goes in as the reply text.
        JSONObject paramContent = new JSONObject();
        paramContent.put("orderno", dynamicObject.getString("orderno"));
        paramContent.put("issuestatus", dynamicObject.getString("issuestatus"));
        paramContent.put("issuesource", dynamicObject.getString("issuesource"));
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, BillCenterLogEnum.BLUE_INV_RESULT_OP_TYPE.getBillStatus(),
                billNo, paramContent.toJSONString(), result, BillCenterLogEnum.FAIL_DEAL_TYPE.getBillStatus());
        return true;
    }
}
