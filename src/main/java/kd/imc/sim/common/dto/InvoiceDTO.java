/*
 * Groups the original-invoice details so they can pass between forms as one serializable object;
 * fields are set by the five-argument constructor or by setters, and none are checked.
 */
package kd.imc.sim.common.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 发票的原票信息，空白红冲时由红字发票输入窗口返回：原发票代码、号码、开票日期、发票类型和红冲原因
 */
public class InvoiceDTO implements Serializable {

    /**
     * Fixed at 1 so that serialized forms stay readable after compatible changes; changing it
     * makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String invoiceCode;

    private String invoiceNo;

    private Date issueTime;

    private String invoiceType;

    private String redReason;

    public InvoiceDTO() {
    }

    /**
     * Argument order is code, number, time, type, reason; code and number are adjacent Strings, as
     * are type and reason, so swapping either pair still compiles.
     */
    public InvoiceDTO(String invoiceCode, String invoiceNo, Date issueTime, String invoiceType, String redReason) {
        this.invoiceCode = invoiceCode;
        this.invoiceNo = invoiceNo;
        this.issueTime = issueTime;
        this.invoiceType = invoiceType;
        this.redReason = redReason;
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

    public Date getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(Date issueTime) {
        this.issueTime = issueTime;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }
}
