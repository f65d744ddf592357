// Replacement for the separately shipped split engine's invoice: one invoice a bill is split into.
package kd.imc.sim.split.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class InvoiceSubjectDto {
    private String billNO;
    /** The bill went into this one invoice unchanged. */
    private boolean oneUnchange;
    /** 1 when the invoice carries a goods list. */
    private String listFlag;
    private String invoiceNote;
    /** Amount without tax. */
    private BigDecimal invAmount;
    private BigDecimal invTaxAmount;
    private List<InvoiceDetailDto> invoiceDetailList = new ArrayList<>();

    public String getBillNO() {
        return billNO;
    }

    public void setBillNO(String billNO) {
        this.billNO = billNO;
    }

    public boolean isOneUnchange() {
        return oneUnchange;
    }

    public void setOneUnchange(boolean oneUnchange) {
        this.oneUnchange = oneUnchange;
    }

    public String getListFlag() {
        return listFlag;
    }

    public void setListFlag(String listFlag) {
        this.listFlag = listFlag;
    }

    public String getInvoiceNote() {
        return invoiceNote;
    }

    public void setInvoiceNote(String invoiceNote) {
        this.invoiceNote = invoiceNote;
    }

    public BigDecimal getInvAmount() {
        return invAmount;
    }

    public void setInvAmount(BigDecimal invAmount) {
        this.invAmount = invAmount;
    }

    public BigDecimal getInvTaxAmount() {
        return invTaxAmount;
    }

    public void setInvTaxAmount(BigDecimal invTaxAmount) {
        this.invTaxAmount = invTaxAmount;
    }

    public List<InvoiceDetailDto> getInvoiceDetailList() {
        return invoiceDetailList;
    }

    public void setInvoiceDetailList(List<InvoiceDetailDto> invoiceDetailList) {
        this.invoiceDetailList = invoiceDetailList;
    }
}
