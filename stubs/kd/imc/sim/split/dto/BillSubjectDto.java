// Replacement for the separately shipped split engine's bill: its numbers, invoice kind and goods lines.
package kd.imc.sim.split.dto;

import java.util.ArrayList;
import java.util.List;

public class BillSubjectDto {
    /** The bill's own number. */
    private String sBillNo;
    /** The number the invoices of the bill take. */
    private String billNO;
    /** The tax device's invoice kind code (0 paper special, 2 paper normal, 41 volume, 51 electronic normal, 52 electronic special). */
    private int invKind;
    private List<BillDetailDto> billDList = new ArrayList<>();

    public String getsBillNo() {
        return sBillNo;
    }

    public void setsBillNo(String sBillNo) {
        this.sBillNo = sBillNo;
    }

    public String getBillNO() {
        return billNO;
    }

    public void setBillNO(String billNO) {
        this.billNO = billNO;
    }

    public int getInvKind() {
        return invKind;
    }

    public void setInvKind(int invKind) {
        this.invKind = invKind;
    }

    public List<BillDetailDto> getBillDList() {
        return billDList;
    }

    public void setBillDList(List<BillDetailDto> billDList) {
        this.billDList = billDList;
    }
}
