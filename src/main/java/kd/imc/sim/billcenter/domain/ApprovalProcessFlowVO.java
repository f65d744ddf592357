/*
 * A plain holder that BillCenterInvoiceLogService fills by parsing a notice's paramContent,
 * matching keys to field names, and then reads to find or delete approval rows.
 */
package kd.imc.sim.billcenter.domain;

/**
 * 账单中心开票申请的审批流程数据（前端审批结果通知的参数内容）
 */
public class ApprovalProcessFlowVO {

    /** 系统编码 */
    private String systemCode;

    /** 账单编号，多个以逗号分隔 */
    private String billCenterNo;

    /** 前置系统的订单编号 */
    private String orderId;

    /** 前置系统的子订单编号 */
    private String subOrderId;

    /** 申请人标识（微信 openId） */
    private String wxOpenId;

    /** 驳回原因 */
    private String rejectReason;

    public String getSystemCode() {
        return systemCode;
    }

    /**
     * The log service replaces the parsed code with the notice's systemCode when that code is not
     * blank.
     */
    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public String getBillCenterNo() {
        return billCenterNo;
    }

    /**
     * Filled from the notice's billNo only when the content leaves it blank.
     */
    public void setBillCenterNo(String billCenterNo) {
        this.billCenterNo = billCenterNo;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getSubOrderId() {
        return subOrderId;
    }

    public void setSubOrderId(String subOrderId) {
        this.subOrderId = subOrderId;
    }

    public String getWxOpenId() {
        return wxOpenId;
    }

    public void setWxOpenId(String wxOpenId) {
        this.wxOpenId = wxOpenId;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    /**
     * Set from the notice's approvalResult only when the content brings no reason.
     */
    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }
}
