/*
 * Adds the seller, auction company, used car market and business type of a used car invoice to the
 * shared vehicle invoice fields. The seller fields repeat those in VehicleInvoiceResponseDTO
 * rather than sitting in the base class. Code that holds only an AllVehicleBillResponseDTO must
 * therefore cast to reach them.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电二手车销售统一发票同步的返回
 * 开票方为二手车拍卖企业（auction*）或二手车市场（market*）；businessType 51 为自营、52 为拍卖
 */
public class UsedCarFullInvoiceResponseDTO extends AllVehicleBillResponseDTO {

    private String salerName;

    private String salerTaxNo;

    private String salerAddress;

    private String salerPhone;

    /**
     * Nothing here requires that only one of the auction pair and the market pair is filled; both
     * may be set, or both may be null.
     */
    private String auctionName;

    private String auctionTaxpayerId;

    private String marketName;

    private String marketTaxpayerId;

    /**
     * Kept as text; a value other than 51 or 52 is stored as given.
     */
    private String businessType;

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

    public String getAuctionName() {
        return auctionName;
    }

    public void setAuctionName(String auctionName) {
        this.auctionName = auctionName;
    }

    public String getAuctionTaxpayerId() {
        return auctionTaxpayerId;
    }

    public void setAuctionTaxpayerId(String auctionTaxpayerId) {
        this.auctionTaxpayerId = auctionTaxpayerId;
    }

    public String getMarketName() {
        return marketName;
    }

    public void setMarketName(String marketName) {
        this.marketName = marketName;
    }

    public String getMarketTaxpayerId() {
        return marketTaxpayerId;
    }

    public void setMarketTaxpayerId(String marketTaxpayerId) {
        this.marketTaxpayerId = marketTaxpayerId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }
}
