// Replacement for the base-data module's BaseInvoice: the invoice fields the all-electronic checks read.
package kd.imc.bdm.common.model;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import kd.imc.bdm.common.dto.BillDeductionItemVo;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.BillInpatientMedicalVO;
import kd.imc.bdm.common.dto.BillOutpatientMedicalVO;
import kd.imc.bdm.common.dto.allelespecial.BillCoBuyerItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;

public class BaseInvoice {

    private String billno;
    private String invoicetype;
    private String specialtype;
    private String iselepaper;
    private String issuetype;
    private String taxedtype;
    private String salertaxno;
    private Integer buyerproperty;
    private String buyertaxno;
    private BigDecimal invoiceamount;
    private BigDecimal deduction;
    private boolean arIssue;
    private String simpleaddress;
    private String detailaddress;
    private String crosscitysign;
    private String buildingname;
    private String landtaxno;
    private String crossCityTaxVerifyNo;
    private String areaunit;
    private String coBuyerFlag;
    private String scrapSaleType;
    private String forRegister;
    private String engineNo;
    private String chassisNo;
    private List<BaseInvoiceItem> invoiceItemList;
    private List<BillDeductionItemVo> deductionItems;
    private List<BillFreightItemVo> freightItems;
    private List<BillTravlerInfoVo> travelerList;
    private List<JSONObject> vehicheVesselShipList;
    private List<BillEstateSaleItemVo> estateSaleItems;
    private List<BillCoBuyerItemVo> coBuyerItems;
    private BillInpatientMedicalVO inpatientMedicalService;
    private BillOutpatientMedicalVO outpatientMedicalService;

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getSpecialtype() {
        return specialtype;
    }

    public void setSpecialtype(String specialtype) {
        this.specialtype = specialtype;
    }

    public String getIselepaper() {
        return iselepaper;
    }

    public void setIselepaper(String iselepaper) {
        this.iselepaper = iselepaper;
    }

    public String getIssuetype() {
        return issuetype;
    }

    public void setIssuetype(String issuetype) {
        this.issuetype = issuetype;
    }

    public String getTaxedtype() {
        return taxedtype;
    }

    public void setTaxedtype(String taxedtype) {
        this.taxedtype = taxedtype;
    }

    public String getSalertaxno() {
        return salertaxno;
    }

    public void setSalertaxno(String salertaxno) {
        this.salertaxno = salertaxno;
    }

    public Integer getBuyerproperty() {
        return buyerproperty;
    }

    public void setBuyerproperty(Integer buyerproperty) {
        this.buyerproperty = buyerproperty;
    }

    public String getBuyertaxno() {
        return buyertaxno;
    }

    public void setBuyertaxno(String buyertaxno) {
        this.buyertaxno = buyertaxno;
    }

    public BigDecimal getInvoiceamount() {
        return invoiceamount;
    }

    public void setInvoiceamount(BigDecimal invoiceamount) {
        this.invoiceamount = invoiceamount;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public boolean isArIssue() {
        return arIssue;
    }

    public void setArIssue(boolean arIssue) {
        this.arIssue = arIssue;
    }

    public String getSimpleaddress() {
        return simpleaddress;
    }

    public void setSimpleaddress(String simpleaddress) {
        this.simpleaddress = simpleaddress;
    }

    public String getDetailaddress() {
        return detailaddress;
    }

    public void setDetailaddress(String detailaddress) {
        this.detailaddress = detailaddress;
    }

    public String getCrosscitysign() {
        return crosscitysign;
    }

    public void setCrosscitysign(String crosscitysign) {
        this.crosscitysign = crosscitysign;
    }

    public String getBuildingname() {
        return buildingname;
    }

    public void setBuildingname(String buildingname) {
        this.buildingname = buildingname;
    }

    public String getLandtaxno() {
        return landtaxno;
    }

    public void setLandtaxno(String landtaxno) {
        this.landtaxno = landtaxno;
    }

    public String getCrossCityTaxVerifyNo() {
        return crossCityTaxVerifyNo;
    }

    public void setCrossCityTaxVerifyNo(String crossCityTaxVerifyNo) {
        this.crossCityTaxVerifyNo = crossCityTaxVerifyNo;
    }

    public String getAreaunit() {
        return areaunit;
    }

    public void setAreaunit(String areaunit) {
        this.areaunit = areaunit;
    }

    public String getCoBuyerFlag() {
        return coBuyerFlag;
    }

    public void setCoBuyerFlag(String coBuyerFlag) {
        this.coBuyerFlag = coBuyerFlag;
    }

    public String getScrapSaleType() {
        return scrapSaleType;
    }

    public void setScrapSaleType(String scrapSaleType) {
        this.scrapSaleType = scrapSaleType;
    }

    public String getForRegister() {
        return forRegister;
    }

    public void setForRegister(String forRegister) {
        this.forRegister = forRegister;
    }

    public String getEngineNo() {
        return engineNo;
    }

    public void setEngineNo(String engineNo) {
        this.engineNo = engineNo;
    }

    public String getChassisNo() {
        return chassisNo;
    }

    public void setChassisNo(String chassisNo) {
        this.chassisNo = chassisNo;
    }

    public List<BaseInvoiceItem> getInvoiceItemList() {
        return invoiceItemList;
    }

    public void setInvoiceItemList(List<BaseInvoiceItem> invoiceItemList) {
        this.invoiceItemList = invoiceItemList;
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
}
