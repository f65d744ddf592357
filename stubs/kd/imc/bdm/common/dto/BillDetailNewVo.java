// Replacement for the base-data module's BillDetailNewVo: one detail row of the newer bill-push format.
package kd.imc.bdm.common.dto;

public class BillDetailNewVo {

    private String lineid;
    private String detailId;
    private int lineProperty;

    public String getLineid() {
        return lineid;
    }

    public void setLineid(String lineid) {
        this.lineid = lineid;
    }

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }
}
