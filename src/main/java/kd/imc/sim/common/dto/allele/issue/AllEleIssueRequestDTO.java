/*
 * Extends AllEleRequestDTO with plain fields and accessors for a fully digital invoice request.
 * These cover the header parties, the red-flush reason and bill identifiers, the three totals, the
 * original blue invoice and a list of AllEleIssueItemDTO lines. Codes are held as strings and
 * money as BigDecimal, and no field is derived from another. items starts as an empty ArrayList,
 * so a new request can take lines without a setItems call.
 */
package kd.imc.sim.common.dto.allele.issue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.imc.bdm.common.dto.allele.AllEleRequestDTO;

/**
 * 数电开票请求。红字确认单录入、查询时由红字确认单构造，红冲相关字段记录原蓝票信息。
 */
public class AllEleIssueRequestDTO extends AllEleRequestDTO {

    /**
     * 只查询不录入：按流水号查询税局已有的红字确认单
     */
    private boolean justQuery;

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 发票类型
     */
    private String invoiceType;

    /**
     * 特殊票种
     */
    private String specialType;

    /**
     * 申请方：1 购方，2 销方，3 第三方
     */
    private String applicant;

    /**
     * 录入方身份：0 销方，1 购方
     */
    private String enterIdentity;

    /**
     * 冲红原因代码
     */
    private String redReason;

    /**
     * 红字确认单编号
     */
    private String redConfirmBillNo;

    /**
     * 税局红字确认单UUID
     */
    private String govRedConfirmBillUuid;

    /**
     * 购方性质：0 企业，1 个人
     */
    private String buyerProperty;

    /**
     * 购方名称
     */
    private String buyerName;

    /**
     * 购方税号
     */
    private String buyerTaxNo;

    /**
     * 购方地址电话
     */
    private String buyerAddressAndTel;

    /**
     * 购方开户行及账号
     */
    private String buyerBankAndAccount;

    /**
     * 销方名称
     */
    private String salerName;

    /**
     * 销方税号
     */
    private String salerTaxNo;

    /**
     * 销方地址电话
     */
    private String salerAddressAndTel;

    /**
     * 销方开户行及账号
     */
    private String salerBankAndAccount;

    /**
     * 第三方税号
     */
    private String partyTaxNo;

    /**
     * 第三方名称
     */
    private String partyName;

    /**
     * 开票人
     */
    private String drawer;

    /**
     * 备注
     */
    private String remark;

    /**
     * 合计金额（红字为负数）
     */
    private BigDecimal invoiceAmount;

    /**
     * 合计税额（红字为负数）
     */
    private BigDecimal totalTax;

    /**
     * 价税合计（红字为负数）
     */
    private BigDecimal totalAmount;

    /**
     * 原蓝票代码
     */
    private String originalInvoiceCode;

    /**
     * 原蓝票号码
     */
    private String originalInvoiceNo;

    /**
     * 原数电票号码
     */
    private String originalEtaxInvoiceNo;

    /**
     * 原蓝票发票类型
     */
    private String originalInvoiceType;

    /**
     * 原蓝票开票日期 yyyy-MM-dd HH:mm:ss
     */
    private String originalIssueTime;

    /**
     * 原蓝票金额
     */
    private BigDecimal originalInvoiceAmount;

    /**
     * 原蓝票税额
     */
    private BigDecimal originalTotalTax;

    /**
     * 明细
     */
    private List<AllEleIssueItemDTO> items = new ArrayList<>();

    /**
     * justQuery is a primitive boolean, so a new request reads false until it is set to true.
     */
    public boolean getJustQuery() {
        return justQuery;
    }

    public void setJustQuery(boolean justQuery) {
        this.justQuery = justQuery;
    }

    /**
     * billNo is a plain string; no uniqueness or format is checked here.
     */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * invoiceType and specialType are codes kept as strings, with no lookup or validation.
     */
    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    /**
     * The applicant codes differ from the enterIdentity codes. Here 2 is the seller, while in
     * enterIdentity 0 is the seller and 1 the buyer, so one value cannot be copied into the other.
     */
    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public String getEnterIdentity() {
        return enterIdentity;
    }

    public void setEnterIdentity(String enterIdentity) {
        this.enterIdentity = enterIdentity;
    }

    /**
     * redReason is stored as a raw code, with no check against a list.
     */
    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    /**
     * redConfirmBillNo and govRedConfirmBillUuid are separate identifiers; each is stored as
     * given, and either may be null.
     */
    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    /**
     * buyerProperty is a code string; a value outside 0 and 1 is stored as given.
     */
    public String getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(String buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    /**
     * Address and phone travel as one combined string, as do bank and account; nothing here splits
     * or joins them.
     */
    public String getBuyerAddressAndTel() {
        return buyerAddressAndTel;
    }

    public void setBuyerAddressAndTel(String buyerAddressAndTel) {
        this.buyerAddressAndTel = buyerAddressAndTel;
    }

    public String getBuyerBankAndAccount() {
        return buyerBankAndAccount;
    }

    public void setBuyerBankAndAccount(String buyerBankAndAccount) {
        this.buyerBankAndAccount = buyerBankAndAccount;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSalerAddressAndTel() {
        return salerAddressAndTel;
    }

    public void setSalerAddressAndTel(String salerAddressAndTel) {
        this.salerAddressAndTel = salerAddressAndTel;
    }

    public String getSalerBankAndAccount() {
        return salerBankAndAccount;
    }

    public void setSalerBankAndAccount(String salerBankAndAccount) {
        this.salerBankAndAccount = salerBankAndAccount;
    }

    /**
     * partyTaxNo and partyName are filled independently of applicant; nothing checks that a third
     * party is given when applicant is 3.
     */
    public String getPartyTaxNo() {
        return partyTaxNo;
    }

    public void setPartyTaxNo(String partyTaxNo) {
        this.partyTaxNo = partyTaxNo;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * invoiceAmount, totalTax and totalAmount are set one by one, and none is derived from the
     * others: setting -1000.00 and -130.00 leaves totalAmount null until -1130.00 is set. As
     * BigDecimal values they keep their scale, so new BigDecimal("-1000") and new
     * BigDecimal("-1000.00") are not equal under equals.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * originalInvoiceCode with originalInvoiceNo, and originalEtaxInvoiceNo, are stored side by
     * side; nothing here requires either form to be present.
     */
    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public String getOriginalEtaxInvoiceNo() {
        return originalEtaxInvoiceNo;
    }

    public void setOriginalEtaxInvoiceNo(String originalEtaxInvoiceNo) {
        this.originalEtaxInvoiceNo = originalEtaxInvoiceNo;
    }

    public String getOriginalInvoiceType() {
        return originalInvoiceType;
    }

    public void setOriginalInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
    }

    /**
     * Held as text in the noted pattern but not parsed or checked here, so a malformed time passes
     * through unchanged.
     */
    public String getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    /**
     * Unlike the red totals, originalInvoiceAmount and originalTotalTax carry no sign rule here;
     * they are stored as given.
     */
    public BigDecimal getOriginalInvoiceAmount() {
        return originalInvoiceAmount;
    }

    public void setOriginalInvoiceAmount(BigDecimal originalInvoiceAmount) {
        this.originalInvoiceAmount = originalInvoiceAmount;
    }

    public BigDecimal getOriginalTotalTax() {
        return originalTotalTax;
    }

    public void setOriginalTotalTax(BigDecimal originalTotalTax) {
        this.originalTotalTax = originalTotalTax;
    }

    /**
     * Returns the live list, not a copy, so lines added through it become part of the request.
     * setItems replaces the reference with the given list, and a null argument makes getItems
     * return null.
     */
    public List<AllEleIssueItemDTO> getItems() {
        return items;
    }

    public void setItems(List<AllEleIssueItemDTO> items) {
        this.items = items;
    }
}
