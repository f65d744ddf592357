// Replacement for the base-data module's BillTravlerInfoVo: one traveller row of a bill.
package kd.imc.bdm.common.dto.allelespecial;

import kd.imc.bdm.common.dto.DynamicField;

public class BillTravlerInfoVo {

    @DynamicField("travelerseatclass")
    private String seatClass;
    private String traveler;
    @DynamicField("travelercardtype")
    private String cardType;
    @DynamicField("travelercardno")
    private String cardNo;
    @DynamicField("traveldate")
    private String travelDate;
    @DynamicField("travelerstartplace")
    private String startPlace;
    @DynamicField("travelerendplace")
    private String endPlace;
    @DynamicField("travelertransporttype")
    private String transportType;

    public String getSeatClass() {
        return seatClass;
    }

    public void setSeatClass(String seatClass) {
        this.seatClass = seatClass;
    }

    public String getTraveler() {
        return traveler;
    }

    public void setTraveler(String traveler) {
        this.traveler = traveler;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getTravelDate() {
        return travelDate;
    }

    public void setTravelDate(String travelDate) {
        this.travelDate = travelDate;
    }

    public String getStartPlace() {
        return startPlace;
    }

    public void setStartPlace(String startPlace) {
        this.startPlace = startPlace;
    }

    public String getEndPlace() {
        return endPlace;
    }

    public void setEndPlace(String endPlace) {
        this.endPlace = endPlace;
    }

    public String getTransportType() {
        return transportType;
    }

    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }
}
