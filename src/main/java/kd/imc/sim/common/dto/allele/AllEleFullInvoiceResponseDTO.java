/*
 * Collects one full invoice returned by a sync: header fields as text, a list of item rows, and
 * optional special-business data held as one building info object and three lists. The class only
 * stores values; it neither parses amounts or dates nor checks header totals against the items.
 * List and object fields have no initial value, so they stay null until set, and getters hand back
 * the stored object itself.
 */
package kd.imc.sim.common.dto.allele;

import java.util.List;

import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;

/**
 * 数电全量发票（RPA、税局发票同步的返回）：发票头、明细和特定业务信息
 * invoiceType 为发票类型的基础代码（72 为通行费），businessType 为税局的特定要素类型代码
 */
public class AllEleFullInvoiceResponseDTO {

    private String invoiceCode;

    private String invoiceNo;

    /**
     * Kept apart from invoiceCode and invoiceNo; each of the three is set and read on its own, and
     * none is derived from another.
     */
    private String etaxInvoiceNo;

    /**
     * Held as text, so the toll code 72 is the string "72"; comparing it with an int or a padded
     * string will not match.
     */
    private String invoiceType;

    private String businessType;

    /**
     * Date text in whatever format the sender used; no pattern is fixed here.
     */
    private String invoiceDate;

    /**
     * The three totals are text; nothing here ties totalAmount to invoiceAmount plus
     * totalTaxAmount, so 100.00 and 6.00 are never summed into 106.00 by this class.
     */
    private String invoiceAmount;

    private String totalTaxAmount;

    private String totalAmount;

    private String salerName;

    private String salerTaxNo;

    /**
     * Address and phone arrive as one combined string rather than as separate fields, unlike the
     * hotel DTO's buyeraddr and buyerphone.
     */
    private String salerAddressPhone;

    private String salerAccount;

    /**
     * Buyer fields mirror the seller fields one for one, each held as received; an empty buyer tax
     * number is not checked.
     */
    private String buyerName;

    private String buyerTaxNo;

    private String buyerAddressPhone;

    private String buyerAccount;

    private String remark;

    private String drawer;

    private String payee;

    private String reviewer;

    private String password;

    private String checkCode;

    /**
     * Kept as received; the class does not map it to any status constant.
     */
    private String invoiceStatus;

    /**
     * Null until setItems is called, so an invoice with no items and one never filled look the
     * same.
     */
    private List<AllEleFullInvoiceItemDTO> items;

    /**
     * Only one building info object is held, while freight, estate lease and traveler data are
     * lists; all four stay null unless set.
     */
    private BillBuildInfoVo buildInfo;

    private List<BillFreightItemVo> freightList;

    private List<BillEstateSaleItemVo> estateLeaseInfoList;

    private List<BillTravlerInfoVo> travelerList;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getBusinessType() {
        return businessType;
    }

    /**
     * Stored as received; nothing here checks which special-business fields are filled against
     * this code.
     */
    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(String invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(String totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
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

    public String getSalerAddressPhone() {
        return salerAddressPhone;
    }

    public void setSalerAddressPhone(String salerAddressPhone) {
        this.salerAddressPhone = salerAddressPhone;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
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

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    /**
     * Returns the stored list, not a copy, so adding to it changes this object.
     */
    public List<AllEleFullInvoiceItemDTO> getItems() {
        return items;
    }

    public void setItems(List<AllEleFullInvoiceItemDTO> items) {
        this.items = items;
    }

    public BillBuildInfoVo getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(BillBuildInfoVo buildInfo) {
        this.buildInfo = buildInfo;
    }

    public List<BillFreightItemVo> getFreightList() {
        return freightList;
    }

    public void setFreightList(List<BillFreightItemVo> freightList) {
        this.freightList = freightList;
    }

    public List<BillEstateSaleItemVo> getEstateLeaseInfoList() {
        return estateLeaseInfoList;
    }

    public void setEstateLeaseInfoList(List<BillEstateSaleItemVo> estateLeaseInfoList) {
        this.estateLeaseInfoList = estateLeaseInfoList;
    }

    public List<BillTravlerInfoVo> getTravelerList() {
        return travelerList;
    }

    /**
     * Stores the given list reference as is; null is accepted.
     */
    public void setTravelerList(List<BillTravlerInfoVo> travelerList) {
        this.travelerList = travelerList;
    }
}
