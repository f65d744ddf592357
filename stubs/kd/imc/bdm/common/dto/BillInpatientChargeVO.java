// Replacement for the base-data module's BillInpatientChargeVO: one inpatient charge row.
package kd.imc.bdm.common.dto;

public class BillInpatientChargeVO {

    private String detailSeq;
    private String expenseDetail;
    private String unit;
    private String medicalServiceStandardCode;
    private String remark;

    public String getDetailSeq() {
        return detailSeq;
    }

    public void setDetailSeq(String detailSeq) {
        this.detailSeq = detailSeq;
    }

    public String getExpenseDetail() {
        return expenseDetail;
    }

    public void setExpenseDetail(String expenseDetail) {
        this.expenseDetail = expenseDetail;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getMedicalServiceStandardCode() {
        return medicalServiceStandardCode;
    }

    public void setMedicalServiceStandardCode(String medicalServiceStandardCode) {
        this.medicalServiceStandardCode = medicalServiceStandardCode;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
