// Replacement for the sibling base-data module's MergeRemoveBillDTO: a bill taken out of a merge.
package kd.imc.bdm.common.dto.merge;

import java.math.BigDecimal;

public class MergeRemoveBillDTO {

    private Long billId;
    private String billNo;
    /** The bill's total including tax. */
    private BigDecimal totalAmount;

    public MergeRemoveBillDTO() {
    }

    public MergeRemoveBillDTO(Long billId, String billNo, BigDecimal totalAmount) {
        this.billId = billId;
        this.billNo = billNo;
        this.totalAmount = totalAmount;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
