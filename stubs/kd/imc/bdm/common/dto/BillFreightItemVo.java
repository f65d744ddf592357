// Replacement for the base-data module's BillFreightItemVo: one goods-transport row of a bill.
package kd.imc.bdm.common.dto;

public class BillFreightItemVo {

    private String transportType;
    private String licensePlate;
    private String startPlace;
    private String endPlace;
    private String transportGoods;

    public String getTransportType() {
        return transportType;
    }

    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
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

    public String getTransportGoods() {
        return transportGoods;
    }

    public void setTransportGoods(String transportGoods) {
        this.transportGoods = transportGoods;
    }
}
