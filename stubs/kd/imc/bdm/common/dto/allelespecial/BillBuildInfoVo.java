// Replacement for the base-data module's BillBuildInfoVo: construction service info of a bill.
package kd.imc.bdm.common.dto.allelespecial;

public class BillBuildInfoVo {

    private String specialIndustryNumber;
    private Long salebasedata;
    private String simpleAddress;
    private String detailAddress;
    private String crossCitySign;
    private String buildingName;
    private String landTaxNo;
    private String crossCityTaxVerifyNo;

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

    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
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

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }

    public String getCrossCityTaxVerifyNo() {
        return crossCityTaxVerifyNo;
    }

    public void setCrossCityTaxVerifyNo(String crossCityTaxVerifyNo) {
        this.crossCityTaxVerifyNo = crossCityTaxVerifyNo;
    }
}
