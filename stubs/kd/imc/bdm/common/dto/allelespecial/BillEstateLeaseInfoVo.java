// Replacement for the base-data module's BillEstateLeaseInfoVo: real-estate lease info of a bill.
package kd.imc.bdm.common.dto.allelespecial;

public class BillEstateLeaseInfoVo {

    private String specialIndustryNumber;
    private Long salebasedata;
    private String simpleAddress;
    private String detailAddress;
    private String crossCitySign;
    private String areaunit;
    private String estateId;
    private String startLeaseDate;
    private String endLeaseDate;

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
}
