// Replacement for the base-data module's BillEstateSaleItemVo: one real-estate sale or lease row of a bill.
package kd.imc.bdm.common.dto.allelespecial;

import java.math.BigDecimal;

import kd.imc.bdm.common.dto.DynamicField;

public class BillEstateSaleItemVo {

    private String specialIndustryNumber;
    private Long salebasedata;
    @DynamicField("saleestatecode")
    private String estateCode;
    private String onLineContracteNo;
    private String simpleAddress;
    @DynamicField("saleprincename")
    private String provinceAdress;
    @DynamicField("salecityname")
    private String cityAdreess;
    @DynamicField("saledetailaddress")
    private String detailAddress;
    @DynamicField("salecrosscitysign")
    private String crossCitySign;
    @DynamicField("salelandtaxno")
    private String landTaxNo;
    @DynamicField("assessmenttaxamount")
    private BigDecimal approvedPrice;
    @DynamicField("actualtotalamount")
    private BigDecimal actualTurnover;
    @DynamicField("saleunit")
    private String areaunit;
    @DynamicField("saleestateid")
    private String estateId;
    @DynamicField("leasestartdate")
    private String startLeaseDate;
    @DynamicField("leaseenddate")
    private String endLeaseDate;
    /** The vehicle plate of a leased parking space. */
    private String carBrandNo;

    public String getSpecialIndustryNumber() {
        return specialIndustryNumber;
    }

    public void setSpecialIndustryNumber(String specialIndustryNumber) {
        this.specialIndustryNumber = specialIndustryNumber;
    }

    public Long getSalebasedata() {
        return salebasedata;
    }

    public void setSalebasedata(Long salebasedata) {
        this.salebasedata = salebasedata;
    }

    public String getEstateCode() {
        return estateCode;
    }

    public void setEstateCode(String estateCode) {
        this.estateCode = estateCode;
    }

    public String getOnLineContracteNo() {
        return onLineContracteNo;
    }

    public void setOnLineContracteNo(String onLineContracteNo) {
        this.onLineContracteNo = onLineContracteNo;
    }

    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
    }

    public String getProvinceAdress() {
        return provinceAdress;
    }

    public void setProvinceAdress(String provinceAdress) {
        this.provinceAdress = provinceAdress;
    }

    public String getCityAdreess() {
        return cityAdreess;
    }

    public void setCityAdreess(String cityAdreess) {
        this.cityAdreess = cityAdreess;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }

    public BigDecimal getApprovedPrice() {
        return approvedPrice;
    }

    public void setApprovedPrice(BigDecimal approvedPrice) {
        this.approvedPrice = approvedPrice;
    }

    public BigDecimal getActualTurnover() {
        return actualTurnover;
    }

    public void setActualTurnover(BigDecimal actualTurnover) {
        this.actualTurnover = actualTurnover;
    }

    public String getAreaunit() {
        return areaunit;
    }

    public void setAreaunit(String areaunit) {
        this.areaunit = areaunit;
    }

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }

    public String getStartLeaseDate() {
        return startLeaseDate;
    }

    public void setStartLeaseDate(String startLeaseDate) {
        this.startLeaseDate = startLeaseDate;
    }

    public String getEndLeaseDate() {
        return endLeaseDate;
    }

    public void setEndLeaseDate(String endLeaseDate) {
        this.endLeaseDate = endLeaseDate;
    }

    public String getCarBrandNo() {
        return carBrandNo;
    }

    public void setCarBrandNo(String carBrandNo) {
        this.carBrandNo = carBrandNo;
    }
}
