/*
 * Adds the seller, maker, certificate, engine and capacity details of a new motor vehicle invoice
 * to the shared vehicle invoice fields. Every added field is a String with no initializer, so
 * missing values read as null. The accessors copy values in and out without checks.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电机动车销售统一发票同步的返回
 */
public class VehicleInvoiceResponseDTO extends AllVehicleBillResponseDTO {

    /**
     * Same names and types as the seller fields of UsedCarFullInvoiceResponseDTO, but declared
     * separately, so a change to one set does not reach the other.
     */
    private String salerName;

    private String salerTaxNo;

    private String salerAddress;

    private String salerPhone;

    private String producingName;

    private String producingArea;

    /**
     * certificateNum, importCertificate and commodityInspectionNum are independent strings; none
     * is required here or checked against another.
     */
    private String certificateNum;

    private String importCertificate;

    private String commodityInspectionNum;

    private String engineNum;

    /**
     * totalTon and limitePeople look numeric but are text, with no unit or format fixed here, so
     * parse them before any arithmetic.
     */
    private String totalTon;

    private String limitePeople;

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

    public String getSalerAddress() {
        return salerAddress;
    }

    public void setSalerAddress(String salerAddress) {
        this.salerAddress = salerAddress;
    }

    public String getSalerPhone() {
        return salerPhone;
    }

    public void setSalerPhone(String salerPhone) {
        this.salerPhone = salerPhone;
    }

    public String getProducingName() {
        return producingName;
    }

    public void setProducingName(String producingName) {
        this.producingName = producingName;
    }

    public String getProducingArea() {
        return producingArea;
    }

    public void setProducingArea(String producingArea) {
        this.producingArea = producingArea;
    }

    public String getCertificateNum() {
        return certificateNum;
    }

    public void setCertificateNum(String certificateNum) {
        this.certificateNum = certificateNum;
    }

    public String getImportCertificate() {
        return importCertificate;
    }

    public void setImportCertificate(String importCertificate) {
        this.importCertificate = importCertificate;
    }

    public String getCommodityInspectionNum() {
        return commodityInspectionNum;
    }

    public void setCommodityInspectionNum(String commodityInspectionNum) {
        this.commodityInspectionNum = commodityInspectionNum;
    }

    public String getEngineNum() {
        return engineNum;
    }

    public void setEngineNum(String engineNum) {
        this.engineNum = engineNum;
    }

    public String getTotalTon() {
        return totalTon;
    }

    public void setTotalTon(String totalTon) {
        this.totalTon = totalTon;
    }

    public String getLimitePeople() {
        return limitePeople;
    }

    public void setLimitePeople(String limitePeople) {
        this.limitePeople = limitePeople;
    }
}
