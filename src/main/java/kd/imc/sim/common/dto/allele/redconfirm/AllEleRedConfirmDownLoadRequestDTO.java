/*
 * Describes a red confirmation bill download. It says which side is querying and which
 * organization receives the bills, and it filters by party, bill, status, original blue invoice
 * and entry date. It also holds paging and flags that limit writing to existing bills. Paging
 * starts at page 1 with 50 rows per page. updateHead starts as FALSE, while onlyUpdate has no
 * default.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import java.util.Date;

/**
 * 红字确认单下载请求
 */
public class AllEleRedConfirmDownLoadRequestDTO {

    /**
     * 查询身份：0 销方，1 购方
     */
    private String identity;

    /**
     * 下载到的组织
     */
    private Long orgId;

    /**
     * 销方税号
     */
    private String salerTaxNo;

    /**
     * 销方名称
     */
    private String salerName;

    /**
     * 购方税号
     */
    private String buyerTaxNo;

    /**
     * 购方名称
     */
    private String buyerName;

    /**
     * 发起查询的税号
     */
    private String taxNo;

    /**
     * 红字确认单编号
     */
    private String redConfirmBillNo;

    /**
     * 红字确认单状态代码
     */
    private String redConfirmBillStatus;

    /**
     * 原蓝票代码
     */
    private String blueInvoiceCode;

    /**
     * 原蓝票号码
     */
    private String blueInvoiceNo;

    /**
     * 录入日期起
     */
    private Date startDate;

    /**
     * 录入日期止
     */
    private Date endDate;

    /**
     * 页码，从1开始
     */
    private Integer pageNo = 1;

    /**
     * 每页条数
     */
    private Integer pageSize = 50;

    /**
     * 只更新已有的红字确认单，不新增
     */
    private Boolean onlyUpdate;

    /**
     * 只更新已有单据表头，跳过本地不存在的单据
     */
    private Boolean updateHead = Boolean.FALSE;

    /**
     * 是否来自自动业务（后台任务）
     */
    private boolean fromAutoBusiness;

    /**
     * identity is a code string; a value other than 0 or 1 is stored as given.
     */
    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    /**
     * orgId is a boxed Long and is null until set.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    /**
     * taxNo is separate from salerTaxNo and buyerTaxNo. None of them is derived from identity
     * here, so the caller sets each one that is needed.
     */
    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }

    public String getBlueInvoiceCode() {
        return blueInvoiceCode;
    }

    public void setBlueInvoiceCode(String blueInvoiceCode) {
        this.blueInvoiceCode = blueInvoiceCode;
    }

    public String getBlueInvoiceNo() {
        return blueInvoiceNo;
    }

    public void setBlueInvoiceNo(String blueInvoiceNo) {
        this.blueInvoiceNo = blueInvoiceNo;
    }

    /**
     * startDate and endDate are mutable java.util.Date objects held by reference, so changing the
     * object after setStartDate or setEndDate changes this request too. No check keeps startDate
     * before endDate.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * With pageNo counted from 1 and pageSize 50, page 3 covers the 101st to 150th bills. Both
     * values are boxed, so setting null removes the default.
     */
    public Integer getPageNo() {
        return pageNo;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * onlyUpdate has no default, so it is null until set. Unboxing it in a condition throws
     * NullPointerException, so callers must handle null as well as true and false.
     */
    public Boolean getOnlyUpdate() {
        return onlyUpdate;
    }

    public void setOnlyUpdate(Boolean onlyUpdate) {
        this.onlyUpdate = onlyUpdate;
    }

    /**
     * updateHead starts as Boolean.FALSE but can still be set to null.
     */
    public Boolean getUpdateHead() {
        return updateHead;
    }

    public void setUpdateHead(Boolean updateHead) {
        this.updateHead = updateHead;
    }

    /**
     * fromAutoBusiness is primitive, so it defaults to false.
     */
    public boolean isFromAutoBusiness() {
        return fromAutoBusiness;
    }

    public void setFromAutoBusiness(boolean fromAutoBusiness) {
        this.fromAutoBusiness = fromAutoBusiness;
    }
}
