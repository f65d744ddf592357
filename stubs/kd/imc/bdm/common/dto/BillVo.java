// Replacement for the base-data module's BillVo: one bill (sim_original_bill head) as pushed or validated.
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillCoBuyerItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;

public class BillVo {

    private String billNo;
    private String billDate;
    private String batchNo;
    private Long orgId;
    private String invoiceType;
    private String specialType;
    private String isElePaper;
    private String taxationStyle;
    private String reductionTaxType;
    private String systemSource;
    private String billSource;
    @DynamicField("billproperties")
    private int billProperty;
    @DynamicField("hsbz")
    private int includeTaxFlag;
    private int autoInvoice;
    private int autoMerge;
    private int priority;
    private String buyerName;
    private int buyerProperty;
    @DynamicField("buyertaxno")
    private String buyerTaxpayerId;
    @DynamicField("buyeraddr")
    private String buyerAddressAndTel;
    @DynamicField("buyerbank")
    private String buyerBankAndAccount;
    @DynamicField("buyeremail")
    private String buyerRecipientMail;
    @DynamicField("buyerphone")
    private String buyerRecipientPhone;
    private String cardType;
    private DynamicObject nation;
    @DynamicField("salername")
    private String sellerName;
    @DynamicField("salertaxno")
    private String sellerTaxpayerId;
    @DynamicField("saleraddr")
    private String sellerAddressAndTel;
    @DynamicField("salerbank")
    private String sellerBankAndAccount;
    @DynamicField("invoiceamount")
    private BigDecimal totalAmount;
    @DynamicField("totaltax")
    private BigDecimal totalTaxAmount;
    @DynamicField("totalamount")
    private BigDecimal includeTaxAmount;
    @DynamicField("oldtotalamount")
    private BigDecimal originalIncludeTaxAmount;
    private BigDecimal deduction;
    private String drawer;
    private String payee;
    private String reviewer;
    @DynamicField("invoiceremark")
    private String remark;
    @DynamicField("billremark")
    private String note;
    private String contractNo;
    private String contractDate;
    private String exchangeDate;
    private String purchaserName;
    private String purchaserContact;
    private String purchaserPhone;
    private String blueInvoiceType;
    private String blueinvoiceCode;
    private String blueinvoiceNo;
    private String originalIssueTime;
    private String redReason;
    private String agencyTaxRefundFlag;
    private String wxId;
    private String pushMatchRules;
    private String fillValueRule;
    private String scrapSaleType;
    private String coBuyerFlag;
    @DynamicField("sim_original_bill_item")
    private List<BillDetailVo> billDetail;
    @DynamicField("deductions")
    private List<BillDeductionItemVo> deductionItems;
    @DynamicField("freights")
    private List<BillFreightItemVo> freightItems;
    @DynamicField("travelers")
    private List<BillTravlerInfoVo> travelerList;
    private List<JSONObject> vehicheVesselShipList;
    @DynamicField("extra")
    private List<ExtraInfoItemVo> extraInfoItems;
    private BillBuildInfoVo buildInfo;
    private BillEstateLeaseInfoVo estateLeaseInfo;
    private List<BillEstateSaleItemVo> estateLeaseItems;
    private BillEstateSaleInfoVo estateSaleInfo;
    @DynamicField("estatesales")
    private List<BillEstateSaleItemVo> estateSaleItems;
    private List<BillCoBuyerItemVo> coBuyerItems;
    private BillCoalQualityVo coalQuality;
    private TractorInfo tractorInfo;
    private BillInpatientMedicalVO inpatientMedicalService;
    private BillOutpatientMedicalVO outpatientMedicalService;
    private boolean fromBillPush;
    private boolean normalRowCheck;
    private boolean checkAmountDiff;
    private boolean notCheckTaxDiff;
    /** The electronic tax bureau account to issue with. */
    private String account;
    /** A free text field of the bill ("textfield2"). */
    private String textField2;
    /** The id of the stored bill with the same number that this pushed bill replaces. */
    private Object sameBillNoPk;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillDate() {
        return billDate;
    }

    public void setBillDate(String billDate) {
        this.billDate = billDate;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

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

    public String getIsElePaper() {
        return isElePaper;
    }

    public void setIsElePaper(String isElePaper) {
        this.isElePaper = isElePaper;
    }

    public String getTaxationStyle() {
        return taxationStyle;
    }

    public void setTaxationStyle(String taxationStyle) {
        this.taxationStyle = taxationStyle;
    }

    public String getReductionTaxType() {
        return reductionTaxType;
    }

    public void setReductionTaxType(String reductionTaxType) {
        this.reductionTaxType = reductionTaxType;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public int getBillProperty() {
        return billProperty;
    }

    public void setBillProperty(int billProperty) {
        this.billProperty = billProperty;
    }

    public int getIncludeTaxFlag() {
        return includeTaxFlag;
    }

    public void setIncludeTaxFlag(int includeTaxFlag) {
        this.includeTaxFlag = includeTaxFlag;
    }

    public int getAutoInvoice() {
        return autoInvoice;
    }

    public void setAutoInvoice(int autoInvoice) {
        this.autoInvoice = autoInvoice;
    }

    public int getAutoMerge() {
        return autoMerge;
    }

    public void setAutoMerge(int autoMerge) {
        this.autoMerge = autoMerge;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public int getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(int buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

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

    public String getBuyerRecipientMail() {
        return buyerRecipientMail;
    }

    public void setBuyerRecipientMail(String buyerRecipientMail) {
        this.buyerRecipientMail = buyerRecipientMail;
    }

    public String getBuyerRecipientPhone() {
        return buyerRecipientPhone;
    }

    public void setBuyerRecipientPhone(String buyerRecipientPhone) {
        this.buyerRecipientPhone = buyerRecipientPhone;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public DynamicObject getNation() {
        return nation;
    }

    public void setNation(DynamicObject nation) {
        this.nation = nation;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getSellerAddressAndTel() {
        return sellerAddressAndTel;
    }

    public void setSellerAddressAndTel(String sellerAddressAndTel) {
        this.sellerAddressAndTel = sellerAddressAndTel;
    }

    public String getSellerBankAndAccount() {
        return sellerBankAndAccount;
    }

    public void setSellerBankAndAccount(String sellerBankAndAccount) {
        this.sellerBankAndAccount = sellerBankAndAccount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    public BigDecimal getOriginalIncludeTaxAmount() {
        return originalIncludeTaxAmount;
    }

    public void setOriginalIncludeTaxAmount(BigDecimal originalIncludeTaxAmount) {
        this.originalIncludeTaxAmount = originalIncludeTaxAmount;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getContractDate() {
        return contractDate;
    }

    public void setContractDate(String contractDate) {
        this.contractDate = contractDate;
    }

    public String getExchangeDate() {
        return exchangeDate;
    }

    public void setExchangeDate(String exchangeDate) {
        this.exchangeDate = exchangeDate;
    }

    public String getPurchaserName() {
        return purchaserName;
    }

    public void setPurchaserName(String purchaserName) {
        this.purchaserName = purchaserName;
    }

    public String getPurchaserContact() {
        return purchaserContact;
    }

    public void setPurchaserContact(String purchaserContact) {
        this.purchaserContact = purchaserContact;
    }

    public String getPurchaserPhone() {
        return purchaserPhone;
    }

    public void setPurchaserPhone(String purchaserPhone) {
        this.purchaserPhone = purchaserPhone;
    }

    public String getBlueInvoiceType() {
        return blueInvoiceType;
    }

    public void setBlueInvoiceType(String blueInvoiceType) {
        this.blueInvoiceType = blueInvoiceType;
    }

    public String getBlueinvoiceCode() {
        return blueinvoiceCode;
    }

    public void setBlueinvoiceCode(String blueinvoiceCode) {
        this.blueinvoiceCode = blueinvoiceCode;
    }

    public String getBlueinvoiceNo() {
        return blueinvoiceNo;
    }

    public void setBlueinvoiceNo(String blueinvoiceNo) {
        this.blueinvoiceNo = blueinvoiceNo;
    }

    public String getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getAgencyTaxRefundFlag() {
        return agencyTaxRefundFlag;
    }

    public void setAgencyTaxRefundFlag(String agencyTaxRefundFlag) {
        this.agencyTaxRefundFlag = agencyTaxRefundFlag;
    }

    public String getWxId() {
        return wxId;
    }

    public void setWxId(String wxId) {
        this.wxId = wxId;
    }

    public String getPushMatchRules() {
        return pushMatchRules;
    }

    public void setPushMatchRules(String pushMatchRules) {
        this.pushMatchRules = pushMatchRules;
    }

    public String getFillValueRule() {
        return fillValueRule;
    }

    public void setFillValueRule(String fillValueRule) {
        this.fillValueRule = fillValueRule;
    }

    public String getScrapSaleType() {
        return scrapSaleType;
    }

    public void setScrapSaleType(String scrapSaleType) {
        this.scrapSaleType = scrapSaleType;
    }

    public String getCoBuyerFlag() {
        return coBuyerFlag;
    }

    public void setCoBuyerFlag(String coBuyerFlag) {
        this.coBuyerFlag = coBuyerFlag;
    }

    public List<BillDetailVo> getBillDetail() {
        return billDetail;
    }

    public void setBillDetail(List<BillDetailVo> billDetail) {
        this.billDetail = billDetail;
    }

    public List<BillDeductionItemVo> getDeductionItems() {
        return deductionItems;
    }

    public void setDeductionItems(List<BillDeductionItemVo> deductionItems) {
        this.deductionItems = deductionItems;
    }

    public List<BillFreightItemVo> getFreightItems() {
        return freightItems;
    }

    public void setFreightItems(List<BillFreightItemVo> freightItems) {
        this.freightItems = freightItems;
    }

    public List<BillTravlerInfoVo> getTravelerList() {
        return travelerList;
    }

    public void setTravelerList(List<BillTravlerInfoVo> travelerList) {
        this.travelerList = travelerList;
    }

    public List<JSONObject> getVehicheVesselShipList() {
        return vehicheVesselShipList;
    }

    public void setVehicheVesselShipList(List<JSONObject> vehicheVesselShipList) {
        this.vehicheVesselShipList = vehicheVesselShipList;
    }

    public List<ExtraInfoItemVo> getExtraInfoItems() {
        return extraInfoItems;
    }

    public void setExtraInfoItems(List<ExtraInfoItemVo> extraInfoItems) {
        this.extraInfoItems = extraInfoItems;
    }

    public BillBuildInfoVo getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(BillBuildInfoVo buildInfo) {
        this.buildInfo = buildInfo;
    }

    public BillEstateLeaseInfoVo getEstateLeaseInfo() {
        return estateLeaseInfo;
    }

    public void setEstateLeaseInfo(BillEstateLeaseInfoVo estateLeaseInfo) {
        this.estateLeaseInfo = estateLeaseInfo;
    }

    public List<BillEstateSaleItemVo> getEstateLeaseItems() {
        return estateLeaseItems;
    }

    public void setEstateLeaseItems(List<BillEstateSaleItemVo> estateLeaseItems) {
        this.estateLeaseItems = estateLeaseItems;
    }

    public BillEstateSaleInfoVo getEstateSaleInfo() {
        return estateSaleInfo;
    }

    public void setEstateSaleInfo(BillEstateSaleInfoVo estateSaleInfo) {
        this.estateSaleInfo = estateSaleInfo;
    }

    public List<BillEstateSaleItemVo> getEstateSaleItems() {
        return estateSaleItems;
    }

    public void setEstateSaleItems(List<BillEstateSaleItemVo> estateSaleItems) {
        this.estateSaleItems = estateSaleItems;
    }

    public List<BillCoBuyerItemVo> getCoBuyerItems() {
        return coBuyerItems;
    }

    public void setCoBuyerItems(List<BillCoBuyerItemVo> coBuyerItems) {
        this.coBuyerItems = coBuyerItems;
    }

    public BillCoalQualityVo getCoalQuality() {
        return coalQuality;
    }

    public void setCoalQuality(BillCoalQualityVo coalQuality) {
        this.coalQuality = coalQuality;
    }

    public TractorInfo getTractorInfo() {
        return tractorInfo;
    }

    public void setTractorInfo(TractorInfo tractorInfo) {
        this.tractorInfo = tractorInfo;
    }

    public BillInpatientMedicalVO getInpatientMedicalService() {
        return inpatientMedicalService;
    }

    public void setInpatientMedicalService(BillInpatientMedicalVO inpatientMedicalService) {
        this.inpatientMedicalService = inpatientMedicalService;
    }

    public BillOutpatientMedicalVO getOutpatientMedicalService() {
        return outpatientMedicalService;
    }

    public void setOutpatientMedicalService(BillOutpatientMedicalVO outpatientMedicalService) {
        this.outpatientMedicalService = outpatientMedicalService;
    }

    public boolean isFromBillPush() {
        return fromBillPush;
    }

    public void setFromBillPush(boolean fromBillPush) {
        this.fromBillPush = fromBillPush;
    }

    public boolean isNormalRowCheck() {
        return normalRowCheck;
    }

    public void setNormalRowCheck(boolean normalRowCheck) {
        this.normalRowCheck = normalRowCheck;
    }

    public boolean isCheckAmountDiff() {
        return checkAmountDiff;
    }

    public void setCheckAmountDiff(boolean checkAmountDiff) {
        this.checkAmountDiff = checkAmountDiff;
    }

    public boolean isNotCheckTaxDiff() {
        return notCheckTaxDiff;
    }

    public void setNotCheckTaxDiff(boolean notCheckTaxDiff) {
        this.notCheckTaxDiff = notCheckTaxDiff;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getTextField2() {
        return textField2;
    }

    public void setTextField2(String textField2) {
        this.textField2 = textField2;
    }

    public Object getSameBillNoPk() {
        return sameBillNoPk;
    }

    public void setSameBillNoPk(Object sameBillNoPk) {
        this.sameBillNoPk = sameBillNoPk;
    }
}
