// Replacement for the base-data module's BillDeductionItemVo: one deduction evidence row of a bill.
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

public class BillDeductionItemVo {

    private String evidenceType;
    private String evidenceNo;
    private String etaxInvoiceNo;
    @DynamicField("deductioninvoicecode")
    private String invoiceCode;
    @DynamicField("deductioninvoiceno")
    private String invoiceNo;
    private String invoiceDate;
    private BigDecimal evidenceAmount;
    private BigDecimal oriEvidenceAmount;
    @DynamicField("deductionamount")
    private BigDecimal deduction;
    private BigDecimal deductionedAmount;
    @DynamicField("deductionremark")
    private String remark;

    public String getEvidenceType() {
        return evidenceType;
    }

    public void setEvidenceType(String evidenceType) {
        this.evidenceType = evidenceType;
    }

    public String getEvidenceNo() {
        return evidenceNo;
    }

    public void setEvidenceNo(String evidenceNo) {
        this.evidenceNo = evidenceNo;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getEvidenceAmount() {
        return evidenceAmount;
    }

    public void setEvidenceAmount(BigDecimal evidenceAmount) {
        this.evidenceAmount = evidenceAmount;
    }

    public BigDecimal getOriEvidenceAmount() {
        return oriEvidenceAmount;
    }

    public void setOriEvidenceAmount(BigDecimal oriEvidenceAmount) {
        this.oriEvidenceAmount = oriEvidenceAmount;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public BigDecimal getDeductionedAmount() {
        return deductionedAmount;
    }

    public void setDeductionedAmount(BigDecimal deductionedAmount) {
        this.deductionedAmount = deductionedAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
