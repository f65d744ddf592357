/*
 * Records bill-center interface calls in sim_bill_center_log and keeps one approval row per
 * applicant and system in sim_bill_center_approval, driven by approval notices. Each notice
 * handler first turns the notice's paramContent into an ApprovalProcessFlowVO, using the notice's
 * systemCode and billNo to fill gaps. The in-process and approved notices then insert or update
 * the approval row, while the reject notice deletes it. The approved and rejected handlers also
 * write a log row keyed by the applicant id, or by the bill number when that id is blank.
 */
package kd.imc.sim.billcenter;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.billcenter.domain.ApprovalProcessFlowVO;
import kd.imc.sim.common.constant.BillCenterLogEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 账单中心的接口日志与审批流程数据服务。
 * 接口日志（sim_bill_center_log）：system_code 系统编码，op_type 操作类型，billno 单据编号，
 * param_content 请求内容，result 返回内容，deal_status 处理状态，createtime、creator。
 * 审批流程数据（sim_bill_center_approval）：每个申请人（wx_open_id）在一个系统（system_code）下一条，
 * bill_center_no 账单编号，order_id、sub_order_id 前置系统订单，approval_status 审批状态，
 * param_content 审批通知内容，createtime、modifytime。
 */
public class BillCenterInvoiceLogService {

    private static final Log logger = LogFactory.getLog(BillCenterInvoiceLogService.class);

    /** 接口日志 */
    public static final String LOG_ENTITY = "sim_bill_center_log";

    /** 审批流程数据 */
    public static final String APPROVAL_ENTITY = "sim_bill_center_approval";

    /** 审批状态：审批中 */
    public static final String APPROVAL_PROCESS = "1";

    /** 审批状态：审批通过 */
    public static final String APPROVAL_SUCCESS = "2";

    /** 日志内容的最大长度 */
    private static final int MAX_CONTENT_LENGTH = 100000;

    /**
     * 保存接口日志，处理状态按操作类型与返回内容得出：拉取订单为“已接收”，其他操作返回内容为空时“处理失败”，否则“处理成功”
     *
     * @param systemCode   系统编码
     * @param opType       操作类型（BillCenterLogEnum 的操作类型）
     * @param billNo       单据编号
     * @param paramContent 请求内容
     * @param result       返回内容
     */
    public void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNo, String paramContent, String result) {
        // Example: an opType equal to the pull-order type gets the received status even when
        // result is blank; any other type with a result that is null, empty or whitespace gets the
        // failed status; everything else gets the success status.
        String dealStatus;
        if (BillCenterLogEnum.GET_ORDER_OP_TYPE.getBillStatus().equals(opType)) {
            dealStatus = BillCenterLogEnum.RECEIVE_DEAL_TYPE.getBillStatus();
        } else if (StringUtils.isBlank(result)) {
            dealStatus = BillCenterLogEnum.FAIL_DEAL_TYPE.getBillStatus();
        } else {
            dealStatus = BillCenterLogEnum.SUCCESS_DEAL_TYPE.getBillStatus();
        }
        dealSaveInterfaceLogDataByType(systemCode, opType, billNo, paramContent, result, dealStatus);
    }

    /**
     * 保存接口日志
     *
     * @param systemCode   系统编码
     * @param opType       操作类型（BillCenterLogEnum 的操作类型）
     * @param billNo       单据编号
     * @param paramContent 请求内容
     * @param result       返回内容
     * @param dealStatus   处理状态（BillCenterLogEnum 的处理状态），可为空
     */
    public void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNo, String paramContent, String result,
                                               String dealStatus) {
        logger.info("dealSaveInterfaceLogDataByType, systemCode:{}, opType:{}, billNo:{}, dealStatus:{}", systemCode, opType, billNo, dealStatus);
        // A new row is built on each call, so logging the same bill twice stores two rows.
        DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        logObject.set("system_code", systemCode);
        logObject.set("op_type", opType);
        logObject.set("billno", billNo);
        // Both texts go through cutContent, so a response longer than 100000 characters is stored
        // as its first 100000 characters.
        logObject.set("param_content", cutContent(paramContent));
        logObject.set("result", cutContent(result));
        logObject.set("deal_status", dealStatus);
        logObject.set("createtime", new Date());
        // The creator is the user id of the current request context.
        logObject.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{logObject});
    }

    /**
     * 审批驳回通知：清空申请人的审批流程数据，并记下驳回结果（审批结果、处理成功），单据编号记为申请人标识
     *
     * @param paramObject {systemCode, paramContent: 审批流程数据, approvalResult: 驳回原因}
     */
    public void dealNoticeApprovalRejectMethod(JSONObject paramObject) {
        // The raw content is read before parsing, so the log stores exactly what the notice sent
        // rather than the parsed object.
        String paramContent = paramObject.getString("paramContent");
        ApprovalProcessFlowVO approvalProcessFlowVO = getApprovalProcessFlowMethod(paramObject);
        // A reason carried inside the content wins; approvalResult fills in only when the
        // content's reason is null, empty or whitespace.
        if (StringUtils.isBlank(approvalProcessFlowVO.getRejectReason())) {
            approvalProcessFlowVO.setRejectReason(paramObject.getString("approvalResult"));
        }
        logger.info("dealNoticeApprovalRejectMethod, systemCode:{}, wxOpenId:{}, billCenterNo:{}, rejectReason:{}",
                approvalProcessFlowVO.getSystemCode(), approvalProcessFlowVO.getWxOpenId(), approvalProcessFlowVO.getBillCenterNo(),
                approvalProcessFlowVO.getRejectReason());
        // A rejection removes the approval row instead of storing a rejected status, so no row
        // remains for that applicant and system until a later in-process or approved notice
        // creates one.
        dealClearApprovalDataMethod(approvalProcessFlowVO);
        // The result text has the form {"billCenterNo":..., "rejectReason":...} and is stored as
        // the response; the status is passed directly as success.
        JSONObject resultObject = new JSONObject();
        resultObject.put("billCenterNo", approvalProcessFlowVO.getBillCenterNo());
        resultObject.put("rejectReason", approvalProcessFlowVO.getRejectReason());
        dealSaveInterfaceLogDataByType(approvalProcessFlowVO.getSystemCode(), BillCenterLogEnum.APPROVAL_RESULT_OP_TYPE.getBillStatus(),
                getLogBillNoMethod(approvalProcessFlowVO), paramContent, resultObject.toJSONString(),
                BillCenterLogEnum.SUCCESS_DEAL_TYPE.getBillStatus());
    }

    /**
     * 审批处理中通知：申请人的审批流程数据记为“审批中”
     *
     * @param paramObject {systemCode, paramContent: 审批流程数据}
     */
    public void dealNoticeApprovalProcessMethod(JSONObject paramObject) {
        ApprovalProcessFlowVO approvalProcessFlowVO = getApprovalProcessFlowMethod(paramObject);
        logger.info("dealNoticeApprovalProcessMethod, systemCode:{}, wxOpenId:{}, billCenterNo:{}",
                approvalProcessFlowVO.getSystemCode(), approvalProcessFlowVO.getWxOpenId(), approvalProcessFlowVO.getBillCenterNo());
        // The in-process notice writes no log row; it only inserts or updates the approval row
        // with status 1.
        dealSaveApprovalFlowMethod(approvalProcessFlowVO, APPROVAL_PROCESS, paramObject.getString("paramContent"));
    }

    /**
     * 审批通过通知：申请人的审批流程数据记为“审批通过”，并记下通过结果（审批通过、处理成功）
     *
     * @param paramObject {systemCode, paramContent: 审批流程数据}
     */
    public void dealNoticeApprovalSuccessMethod(JSONObject paramObject) {
        String paramContent = paramObject.getString("paramContent");
        ApprovalProcessFlowVO approvalProcessFlowVO = getApprovalProcessFlowMethod(paramObject);
        logger.info("dealNoticeApprovalSuccessMethod, systemCode:{}, wxOpenId:{}, billCenterNo:{}",
                approvalProcessFlowVO.getSystemCode(), approvalProcessFlowVO.getWxOpenId(), approvalProcessFlowVO.getBillCenterNo());
        // The approval row is saved before the log, so an exception from this save means no log
        // row is written.
        dealSaveApprovalFlowMethod(approvalProcessFlowVO, APPROVAL_SUCCESS, paramContent);
        JSONObject resultObject = new JSONObject();
        resultObject.put("billCenterNo", approvalProcessFlowVO.getBillCenterNo());
        resultObject.put("approvalStatus", APPROVAL_SUCCESS);
        // Logged under the success-result operation type, with a result such as
        // {"billCenterNo":"B1","approvalStatus":"2"}.
        dealSaveInterfaceLogDataByType(approvalProcessFlowVO.getSystemCode(), BillCenterLogEnum.SUCCESS_RESULT_OP_TYPE.getBillStatus(),
                getLogBillNoMethod(approvalProcessFlowVO), paramContent, resultObject.toJSONString(),
                BillCenterLogEnum.SUCCESS_DEAL_TYPE.getBillStatus());
    }

    /**
     * 清空这些申请人在该系统下的审批流程数据
     *
     * @param wxOpenIdList 申请人标识
     * @param systemCode   系统编码
     */
    public void dealClearApprovalDataMethod(List<String> wxOpenIdList, String systemCode) {
        // A null or empty list returns without touching the database.
        if (wxOpenIdList == null || wxOpenIdList.isEmpty()) {
            return;
        }
        // The list is copied into an ArrayList for the in filter. Rows must match on applicant id
        // and system code together, so the same applicant under another system is kept.
        QFilter qFilter = new QFilter("wx_open_id", "in", new ArrayList<>(wxOpenIdList)).and("system_code", "=", systemCode);
        // count is the number of deleted rows and is logged for tracing; zero means nothing
        // matched.
        int count = DeleteServiceHelper.delete(APPROVAL_ENTITY, new QFilter[]{qFilter});
        logger.info("dealClearApprovalDataMethod, systemCode:{}, wxOpenIdList:{}, 清空条数:{}", systemCode, wxOpenIdList, count);
    }

    /**
     * 清空审批流程对应的审批数据：有申请人标识时按申请人与系统清空，否则按账单编号与系统清空
     *
     * @param approvalProcessFlowVO 审批流程数据
     */
    public void dealClearApprovalDataMethod(ApprovalProcessFlowVO approvalProcessFlowVO) {
        if (approvalProcessFlowVO == null) {
            return;
        }
        String systemCode = approvalProcessFlowVO.getSystemCode();
        String wxOpenId = approvalProcessFlowVO.getWxOpenId();
        // The applicant id takes priority: when it is present, the bill number is ignored.
        if (StringUtils.isNotBlank(wxOpenId)) {
            List<String> wxOpenIdList = new ArrayList<>(1);
            wxOpenIdList.add(wxOpenId);
            dealClearApprovalDataMethod(wxOpenIdList, systemCode);
            return;
        }
        String billCenterNo = approvalProcessFlowVO.getBillCenterNo();
        // When both the applicant id and the bill number are blank, nothing is deleted and nothing
        // is logged.
        if (StringUtils.isNotBlank(billCenterNo)) {
            QFilter qFilter = new QFilter("bill_center_no", "=", billCenterNo).and("system_code", "=", systemCode);
            int count = DeleteServiceHelper.delete(APPROVAL_ENTITY, new QFilter[]{qFilter});
            logger.info("dealClearApprovalDataMethod, systemCode:{}, billCenterNo:{}, 清空条数:{}", systemCode, billCenterNo, count);
        }
    }

    /**
     * 保存申请人的审批流程数据（同一申请人在同一系统下只保留一条）
     */
    private void dealSaveApprovalFlowMethod(ApprovalProcessFlowVO approvalProcessFlowVO, String approvalStatus, String paramContent) {
        String systemCode = approvalProcessFlowVO.getSystemCode();
        String wxOpenId = approvalProcessFlowVO.getWxOpenId();
        String billCenterNo = approvalProcessFlowVO.getBillCenterNo();
        // Without either key there is nothing to match an existing row on, so the notice is logged
        // as an error and no row is stored.
        if (StringUtils.isBlank(wxOpenId) && StringUtils.isBlank(billCenterNo)) {
            logger.error("dealSaveApprovalFlowMethod, 审批通知中没有申请人与账单编号，不记录审批流程数据。");
            return;
        }
        QFilter qFilter;
        // Matching follows the same priority as clearing: applicant id plus system code when the
        // id is present, otherwise bill number plus system code.
        if (StringUtils.isNotBlank(wxOpenId)) {
            qFilter = new QFilter("wx_open_id", "=", wxOpenId).and("system_code", "=", systemCode);
        } else {
            qFilter = new QFilter("bill_center_no", "=", billCenterNo).and("system_code", "=", systemCode);
        }
        // This lookup reads only the id; an existing row is then reloaded in full before its
        // fields are set and saved.
        DynamicObject approvalObject = BusinessDataServiceHelper.loadSingle(APPROVAL_ENTITY, "id", new QFilter[]{qFilter});
        if (approvalObject == null) {
            approvalObject = BusinessDataServiceHelper.newDynamicObject(APPROVAL_ENTITY);
            // createtime is set only on insert; an update keeps the original creation time and
            // changes only modifytime.
            approvalObject.set("createtime", new Date());
        } else {
            approvalObject = BusinessDataServiceHelper.loadSingle(approvalObject.getLong("id"), APPROVAL_ENTITY);
        }
        // Every field below is overwritten from the notice, including a blank applicant id or bill
        // number, so an update can clear a value stored earlier.
        approvalObject.set("system_code", systemCode);
        approvalObject.set("wx_open_id", wxOpenId);
        approvalObject.set("bill_center_no", billCenterNo);
        approvalObject.set("order_id", approvalProcessFlowVO.getOrderId());
        approvalObject.set("sub_order_id", approvalProcessFlowVO.getSubOrderId());
        approvalObject.set("approval_status", approvalStatus);
        approvalObject.set("param_content", cutContent(paramContent));
        approvalObject.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{approvalObject});
    }

    /**
     * 从通知参数中读取审批流程数据，系统编码以通知参数的 systemCode 为准
     */
    private ApprovalProcessFlowVO getApprovalProcessFlowMethod(JSONObject paramObject) {
        String systemCode = paramObject.getString("systemCode");
        String paramContent = paramObject.getString("paramContent");
        ApprovalProcessFlowVO approvalProcessFlowVO = null;
        // Blank content skips parsing, and content that parses to null also falls back to an empty
        // object, so the caller never gets null.
        if (StringUtils.isNotBlank(paramContent)) {
            approvalProcessFlowVO = JSONObject.parseObject(paramContent, ApprovalProcessFlowVO.class);
        }
        if (approvalProcessFlowVO == null) {
            approvalProcessFlowVO = new ApprovalProcessFlowVO();
        }
        // The notice's systemCode overrides any code inside the content, but a blank one leaves
        // the parsed value in place.
        if (StringUtils.isNotBlank(systemCode)) {
            approvalProcessFlowVO.setSystemCode(systemCode);
        }
        // The notice's billNo fills in the bill number only when the content has none.
        if (StringUtils.isBlank(approvalProcessFlowVO.getBillCenterNo())) {
            approvalProcessFlowVO.setBillCenterNo(paramObject.getString("billNo"));
        }
        return approvalProcessFlowVO;
    }

    /**
     * 日志的单据编号：有申请人标识时记申请人标识，否则记账单编号
     */
    private String getLogBillNoMethod(ApprovalProcessFlowVO approvalProcessFlowVO) {
        // Example: openId "o1" with bill "B1" logs "o1"; a blank openId logs whatever the bill
        // number holds.
        if (StringUtils.isNotBlank(approvalProcessFlowVO.getWxOpenId())) {
            return approvalProcessFlowVO.getWxOpenId();
        }
        return approvalProcessFlowVO.getBillCenterNo();
    }

    /**
     * null and any text of 100000 characters or fewer are returned unchanged; a text of 150000
     * characters becomes its first 100000 characters.
     */
    private String cutContent(String content) {
        if (content != null && content.length() > MAX_CONTENT_LENGTH) {
            return content.substring(0, MAX_CONTENT_LENGTH);
        }
        return content;
    }
}
