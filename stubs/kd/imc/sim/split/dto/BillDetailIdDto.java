// Replacement for the separately shipped split engine's reference to one bill line.
package kd.imc.sim.split.dto;

import java.util.Objects;

public class BillDetailIdDto {
    /** The bill id. */
    private String billNO;
    /** The bill line id. */
    private String billDetailNO;

    public BillDetailIdDto() {
    }

    public BillDetailIdDto(String billNO, String billDetailNO) {
        this.billNO = billNO;
        this.billDetailNO = billDetailNO;
    }

    public String getBillNO() {
        return billNO;
    }

    public void setBillNO(String billNO) {
        this.billNO = billNO;
    }

    public String getBillDetailNO() {
        return billDetailNO;
    }

    public void setBillDetailNO(String billDetailNO) {
        this.billDetailNO = billDetailNO;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BillDetailIdDto)) {
            return false;
        }
        BillDetailIdDto other = (BillDetailIdDto) o;
        return Objects.equals(billNO, other.billNO) && Objects.equals(billDetailNO, other.billDetailNO);
    }

    @Override
    public int hashCode() {
        return Objects.hash(billNO, billDetailNO);
    }
}
