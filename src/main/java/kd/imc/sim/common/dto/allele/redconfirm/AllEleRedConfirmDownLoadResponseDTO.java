/*
 * Carries one red confirmation bill returned by a download, with its lines held as
 * AllEleRedConfirmItemDownLoadResponseDTO. Each property's DynamicField value, not its Java name,
 * names the stored field, and several pairs differ. identity maps to applicant and thirdPartyTaxNo
 * to partytaxno. The blue properties map to the original fields, and the red properties map to
 * invoiceno, issuetime, invoiceamount and totaltax. Dates are text while amounts are BigDecimal,
 * and items starts as an empty ArrayList.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.imc.bdm.common.dto.DynamicField;

/**
 * 下载的红字确认单，属性按 DynamicField 对应红字确认单（sim_red_confirm_bill）的字段
 */
public class AllEleRedConfirmDownLoadResponseDTO {

    /**
     * 红字确认单编号
     */
    @DynamicField("number")
    private String redConfirmBillNo;

    /**
     * 税局红字确认单UUID
     */
    @DynamicField("govuuid")
    private String govRedConfirmBillUuid;

    /**
     * 红字确认单状态代码
     */
    @DynamicField("confirmstatus")
    private String redConfirmBillStatus;

    /**
     * 录入日期
     */
    @DynamicField("uploaddate")
    private String redConfirmEnterDate;

    /**
     * 确认日期
     */
    @DynamicField("confirmdate")
    private String confirmDate;

    /**
     * 录入方身份：0 销方，1 购方
     */
    @DynamicField("enteridentity")
    private String enterIdentity;

    /**
     * 申请方
     */
    @DynamicField("applicant")
    private String identity;

    /**
     * 销方税号
     */
    @DynamicField("salertaxno")
    private String salerTaxNo;

    /**
     * 销方名称
     */
    @DynamicField("salername")
    private String salerName;

    /**
     * 购方税号
     */
    @DynamicField("buyertaxno")
    private String buyerTaxNo;

    /**
     * 购方名称
     */
    @DynamicField("buyername")
    private String buyerName;

    /**
     * 第三方税号
     */
    @DynamicField("partytaxno")
    private String thirdPartyTaxNo;

    /**
     * 原蓝票代码
     */
    @DynamicField("originalinvoicecode")
    private String blueInvoiceCode;

    /**
     * 原蓝票号码
     */
    @DynamicField("originalinvoiceno")
    private String blueInvoiceNo;

    /**
     * 原蓝票开票日期
     */
    @DynamicField("originalissuetime")
    private String blueInvoiceDate;

    /**
     * 原蓝票发票类型（基础编码）
     */
    @DynamicField("originalinvoicetype")
    private String blueInvoiceType;

    /**
     * 原蓝票金额
     */
    @DynamicField("originalinvoiceamount")
    private BigDecimal blueInvoiceAmount;

    /**
     * 原蓝票税额
     */
    @DynamicField("originaltotaltax")
    private BigDecimal blueTaxAmount;

    /**
     * 红字发票号码
     */
    @DynamicField("invoiceno")
    private String redInvoiceNo;

    /**
     * 红字发票开票日期
     */
    @DynamicField("issuetime")
    private String redInvoiceDate;

    /**
     * 红冲金额
     */
    @DynamicField("invoiceamount")
    private BigDecimal redInvoiceAmount;

    /**
     * 红冲税额
     */
    @DynamicField("totaltax")
    private BigDecimal redTaxAmount;

    /**
     * 冲红原因代码
     */
    @DynamicField("redreason")
    private String redReason;

    /**
     * 特殊票种
     */
    @DynamicField("specialtype")
    private String specialType;

    /**
     * 原蓝票特殊票种
     */
    @DynamicField("originalspecialtype")
    private String originalSpecialType;

    /**
     * 项目名称与货物名称是否一致：Y/N
     */
    @DynamicField("goodsnamesame")
    private String goodsNameIsSame;

    /**
     * 已开具红字纸质发票标志：Y/N
     */
    @DynamicField("paperflag")
    private String paperFlag;

    /**
     * 明细
     */
    @DynamicField("items")
    private List<AllEleRedConfirmItemDownLoadResponseDTO> items = new ArrayList<>();

    /**
     * redConfirmBillNo maps to number and govRedConfirmBillUuid to govuuid. Both are plain
     * strings, and neither is checked or generated here.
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
     * The status is the raw code string; this class does no mapping to a local status.
     */
    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }

    /**
     * redConfirmEnterDate and confirmDate are text and are not parsed here; either stays null when
     * the download leaves it out.
     */
    public String getRedConfirmEnterDate() {
        return redConfirmEnterDate;
    }

    public void setRedConfirmEnterDate(String redConfirmEnterDate) {
        this.redConfirmEnterDate = redConfirmEnterDate;
    }

    public String getConfirmDate() {
        return confirmDate;
    }

    public void setConfirmDate(String confirmDate) {
        this.confirmDate = confirmDate;
    }

    /**
     * enterIdentity maps to enteridentity, while identity maps to applicant. They are separate
     * codes, and neither is derived from the other.
     */
    public String getEnterIdentity() {
        return enterIdentity;
    }

    public void setEnterIdentity(String enterIdentity) {
        this.enterIdentity = enterIdentity;
    }

    /**
     * identity feeds the applicant field. It is not the querying side held in
     * AllEleRedConfirmDownLoadRequestDTO.identity.
     */
    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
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
     * thirdPartyTaxNo maps to partytaxno, which is the lowercase form of the partyTaxNo property
     * in AllEleIssueRequestDTO.
     */
    public String getThirdPartyTaxNo() {
        return thirdPartyTaxNo;
    }

    public void setThirdPartyTaxNo(String thirdPartyTaxNo) {
        this.thirdPartyTaxNo = thirdPartyTaxNo;
    }

    /**
     * blueInvoiceDate is text with no pattern fixed here, unlike the pattern noted on
     * AllEleIssueRequestDTO.originalIssueTime.
     */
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

    public String getBlueInvoiceDate() {
        return blueInvoiceDate;
    }

    public void setBlueInvoiceDate(String blueInvoiceDate) {
        this.blueInvoiceDate = blueInvoiceDate;
    }

    public String getBlueInvoiceType() {
        return blueInvoiceType;
    }

    public void setBlueInvoiceType(String blueInvoiceType) {
        this.blueInvoiceType = blueInvoiceType;
    }

    /**
     * blueInvoiceAmount and blueTaxAmount are BigDecimal, and nothing here compares them with the
     * red amounts, so a red amount larger in size than the blue one is not caught in this class.
     */
    public BigDecimal getBlueInvoiceAmount() {
        return blueInvoiceAmount;
    }

    public void setBlueInvoiceAmount(BigDecimal blueInvoiceAmount) {
        this.blueInvoiceAmount = blueInvoiceAmount;
    }

    public BigDecimal getBlueTaxAmount() {
        return blueTaxAmount;
    }

    public void setBlueTaxAmount(BigDecimal blueTaxAmount) {
        this.blueTaxAmount = blueTaxAmount;
    }

    /**
     * redInvoiceNo and redInvoiceDate map to invoiceno and issuetime, and they stay null when the
     * download carries no red invoice.
     */
    public String getRedInvoiceNo() {
        return redInvoiceNo;
    }

    public void setRedInvoiceNo(String redInvoiceNo) {
        this.redInvoiceNo = redInvoiceNo;
    }

    public String getRedInvoiceDate() {
        return redInvoiceDate;
    }

    public void setRedInvoiceDate(String redInvoiceDate) {
        this.redInvoiceDate = redInvoiceDate;
    }

    /**
     * redInvoiceAmount and redTaxAmount feed invoiceamount and totaltax. No sign is imposed here,
     * so whether they arrive negative, as the red totals of AllEleIssueRequestDTO are documented,
     * depends on the response.
     */
    public BigDecimal getRedInvoiceAmount() {
        return redInvoiceAmount;
    }

    public void setRedInvoiceAmount(BigDecimal redInvoiceAmount) {
        this.redInvoiceAmount = redInvoiceAmount;
    }

    public BigDecimal getRedTaxAmount() {
        return redTaxAmount;
    }

    public void setRedTaxAmount(BigDecimal redTaxAmount) {
        this.redTaxAmount = redTaxAmount;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    /**
     * specialType and originalSpecialType are separate codes, one for the red side and one for the
     * original blue invoice, and they are not compared here.
     */
    public String getOriginalSpecialType() {
        return originalSpecialType;
    }

    public void setOriginalSpecialType(String originalSpecialType) {
        this.originalSpecialType = originalSpecialType;
    }

    /**
     * goodsNameIsSame and paperFlag hold Y or N as text; any other value, or null, is stored as
     * given.
     */
    public String getGoodsNameIsSame() {
        return goodsNameIsSame;
    }

    public void setGoodsNameIsSame(String goodsNameIsSame) {
        this.goodsNameIsSame = goodsNameIsSame;
    }

    public String getPaperFlag() {
        return paperFlag;
    }

    public void setPaperFlag(String paperFlag) {
        this.paperFlag = paperFlag;
    }

    /**
     * Returns the live list, so lines added through it become part of this bill. setItems swaps in
     * the given list by reference, and null leaves getItems returning null.
     */
    public List<AllEleRedConfirmItemDownLoadResponseDTO> getItems() {
        return items;
    }

    public void setItems(List<AllEleRedConfirmItemDownLoadResponseDTO> items) {
        this.items = items;
    }
}
